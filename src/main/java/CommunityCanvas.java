/*
 * Full-screen MIDP canvas for an in-game community screen. It draws a header, a login or user-info
 * panel, a five-tab strip of comment and product lists, a popup detail dialog and a soft-key menu,
 * and it builds LCDUI forms for login, registration, activation, password recovery, invites and
 * achievement upload. One thread started by open() calls repaint every 50 ms, and the drawing
 * methods advance their animations one step per paint, so fields such as screenState, menuState,
 * detailState and contentState work as per-frame state machines. Keys, taps and form commands only
 * change these fields or call startRequest. The request itself is launched on a later paint, which
 * starts a GameClient worker thread and a TimeoutTask, then shows the status screen driven by
 * statusCode. Lists, the user panel and the online count are all read through the client's
 * extractSection, extractField, getItemName and parseItemParts calls.
 */
import java.io.UnsupportedEncodingException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * open() creates at most one instance through the private constructor and keeps it in instance;
 * the public no-argument constructor leaves every field at its declared default.
 */
public class CommunityCanvas extends Canvas implements Runnable,
		CommandListener {
	private Image logoImage;
	private Displayable parentScreen;
	private MIDlet midlet;
	private Font menuFont;
	private Font titleFont;
	private Font baseFont;
	/**
	 * Uses the mode constants below. State 4 (modeIdle) has no paint case.
	 */
	byte screenState;
	/**
	 * Paint modes: modeMain redraws the whole community view, modeMarquee repaints only the
	 * scrolling title or user line, modeDetail runs the dialog stages of drawContent, and
	 * modeStatus shows request progress.
	 */
	private final byte modeMain = 0;
	private final byte modeMarquee = 1;
	private final byte modeDetail = 2;
	private final byte modeStatus = 3;
	private final byte modeIdle = 4;
	private String versionText = "v1.0";
	/**
	 * Created by the first open() call and reused afterwards, so on later calls the title, mode
	 * and store name arguments are ignored and only autoLogin still has an effect.
	 */
	private static CommunityCanvas instance;
	/**
	 * Current height of the login or info panel, grown by expandHeight and shrunk by
	 * collapseHeight one step per frame.
	 */
	private int listHeight;
	private TextBox accountBox;
	private TextBox passwordBox;
	private Form registerForm;
	private Form activateForm;
	private Form recoverForm;
	private TextField phoneField;
	private TextField regPasswordField;
	private TextField confirmPasswordField;
	private TextField nicknameField;
	private TextField recoverAccountField;
	private TextField activationCodeField;
	private StringItem welcomeItem;
	private Command backCommand;
	private Command okCommand;
	private Command registerCommand;
	private Command recoverCommand;
	private Command getCodeCommand;
	private Command inputCodeCommand;
	private Command activateOkCommand;
	private Command finishCommand;
	/**
	 * Vertical offset of the tab strip below the panel, animated by drawSlide; drawText declares a
	 * local with the same name.
	 */
	private int scrollIndex;
	/**
	 * Which part of the view has focus: 0 the login fields, 1 the user-info panel, 3 the tab
	 * strip, 4 the list below it. drawMainArea, drawTabRow and keyPressed all switch on it.
	 */
	private int menuState;
	private final int tabFirst = 0;
	private final int tabSecond = 1;
	private final int tabFourth = 3;
	private final int tabFifth = 4;
	/**
	 * The five profile values from loadUserInfo, loaded the first time drawInfoPanel finds this
	 * null.
	 */
	private String[] userInfo;
	private String appName;
	/**
	 * Index 0–4 of the tab whose list is shown; drawSlide recomputes it from scrollX when a tab
	 * scroll ends.
	 */
	private int currentTab;
	/**
	 * True while the tab strip is animating toward savedSelection; keyPressed stops after the
	 * soft-key handling while it is set.
	 */
	private boolean scrolling;
	private TextPanel detailPanel;
	Thread worker;
	boolean autoLogin;
	/**
	 * Recreated for every request in paint: the task fires after 10 s for an invite and after 35 s
	 * otherwise, and finishRequest or drawStatusBar cancel it.
	 */
	Timer pollTimer;
	TimeoutTask pollTask;
	boolean isMember;
	private String networkHint = "您所需要访问的数据需要通过连接网络获取，建议采用移动梦网(cmwap)连接！";
	private String[] tabTitles = { "喜欢本产品的还喜欢", "社区最顶产品", "最新上架产品",
			"社区推荐产品" };
	private String panelTitle = "";
	private String[] profileTabs = { "资料", "消息", "成就", "好友" };
	private String key1 = "s1";
	private String key2 = "s2";
	private String key3 = "s3";
	private String key4 = "s4";
	private String key5 = "s5";
	private String key6 = "s6";
	private String key7 = "s7";
	private String key8 = "s8";
	private String key9 = "s9";
	/**
	 * RGB triples filled by parseColor in the constructor; if that block throws, the remaining
	 * arrays stay {0, 0, 0}.
	 */
	private int[] headerColor = new int[3];
	private int[] panelColor = new int[3];
	private int[] highlightColor = new int[3];
	private int[] accentColor = new int[3];
	private int[] borderColor = new int[3];
	private int[] frameColor = new int[3];
	private int[] focusColor = new int[3];
	private int[] idleColor = new int[3];
	private int[] menuColor = new int[3];
	private int[] selectColor = new int[3];
	private int[] selectBgColor = new int[3];
	private int[] selectTextColor = new int[3];
	private int[] arrowColor = new int[3];
	private int[] dotColor = new int[3];
	private int[] outlineColor = new int[3];
	private int[] activeTextColor = new int[3];
	private int[] textColor = new int[3];
	private int[] labelColor = new int[3];
	private int[] linkColor = new int[3];
	private int[] dividerColor = new int[3];
	private int[] tabBgColor = new int[3];
	private int[] valueColor = new int[3];
	private int[] headerTextColor = new int[3];
	private int[] bodyTextColor = new int[3];
	private int[] menuTextColor = new int[3];
	private int[] dialogTextColor = new int[3];
	private int[] dialogLinkColor = new int[3];
	private int[] menuIdleTextColor = new int[3];
	/**
	 * Each pair holds one raw key code per keyboard layout, indexed by keyMapIndex (0 or 1);
	 * mapKeyCode tests the arrays in declaration order.
	 */
	private final int[] keyLeftCodes = { -21, -6 };
	private final int[] keyRightCodes = { -22, -7 };
	private final int[] keyUpCodes = { -20, -5 };
	private final int[] keyDownCodes = { -2, -3 };
	private final int[] keyFireCodes = { -5, -4 };
	private final int[] keySoftCodes = { -1, -1 };
	private final int[] keyBackCodes = { -6, -2 };
	/**
	 * Chosen in the constructor from modeIndex: 0 selects the first layout, any other value the
	 * second.
	 */
	private int keyMapIndex = 1;
	/**
	 * Request flag, set by requestRefresh or by the invite command and consumed by the next paint,
	 * which starts the worker.
	 */
	boolean pendingRedraw;
	/**
	 * Copied from loginRequest when a request starts; it selects the login wording in
	 * drawStatusBar and gates checkActivation.
	 */
	boolean loggedIn;
	int dotCount;
	long statusTime;
	String dotsText;
	/**
	 * Result of the latest request as shown by drawStatusBar; this class only resets it to 0,
	 * which displays the waiting text.
	 */
	int statusCode;
	private String registerNotice = "为了保证您能长期有效的登陆，并能参与官方提供的(用户抽奖,游戏消费优惠,成就积分,玩家排行)等活动，请您使用真实的手机号码并在注册完成后点击“激活”（短信验证）。如果您一直未对账号进行激活，系统将在一定时间后对账号进行清理，感谢您的理解。";
	private String recoverNotice = "确认以下信息无误的情况下点击“找回”，系统将会通过网络提取出您在注册时所填写的密保问题，您将通过回答密保问题去验证您的账号合法性来直接获取密码!";
	private String securityNotice = "请设置密码保护功能，这将有助于您日后轻松找回密码，填写完毕之后按“完成”提交！";
	private String recoverSmsNotice = "确认以下信息无误的情况下点击“找回”，系统将会在10分钟内以短信的形式将密码发送至以下账号，注意查收！";
	private String activateNotice = "\n点击确定之后系统将在10分钟内发送一条激活码到注册手机号码中！(请根据提示进行激活)激活码有效期为3天，请在有效期内完成激活！";
	String activateCodeNotice = "如果您已经收到短信激活码，请将6位激活码填写到以下文本框中，在确认无误后点击“确定”激活。如果您还没有收到激活码可以点击“返回”，等待收到激活码之后重新点击“激活”-“输入激活码”来重新填写激活码";
	GameClient link;
	byte modeIndex;
	boolean uploadPending;
	String storeName;
	short unused;
	boolean activated;
	boolean activateSuccess;
	String activationCode = "";
	int boxWidth;
	int boxHeight;
	String currentAction;
	String[][][] listData;
	String detailText = "";
	String[] tabKeyNames = { key9, key8, key7, key6 }; // key names for the 4 profile tabs
	/**
	 * Text already drawn on each row's link line in drawList, used to place the next part after
	 * it; seven entries, cleared at the start of every drawList call.
	 */
	String[] rowSuffixes = new String[7];
	/**
	 * Index of the first visible list row; row positions are measured relative to it.
	 */
	int firstRow;
	/**
	 * Rows beyond the visible area, 0 when everything fits.
	 */
	int hiddenRows;
	int rowLimit;
	int rowCapacity;
	/**
	 * Marquee pixel offset used by drawText mode 1; keyPressed, pointerPressed and drawComments
	 * reset it to 0.
	 */
	int scrollPixel;
	boolean scrollReverse;
	/**
	 * Stage 0–4 of the detail dialog in drawContent; keys and taps are ignored below stage 2.
	 */
	byte detailState;
	byte selectedRow; // row selected in main list
	byte selectedSub; // sub-item selected within row
	/**
	 * Rows with content counted by drawList in the current draw; handleDetailKey treats it as the
	 * list length and clears it before each redraw.
	 */
	byte rowItemCount;
	/**
	 * Per-row marker set by drawList to the row index when the row's third part has a non-empty
	 * first value, otherwise -1.
	 */
	byte[] rowFlags;
	/**
	 * Tab highlighted in the profile dialog; -1 while focus is inside its list.
	 */
	byte detailTab;
	/**
	 * Left soft-key label of the dialog, which openNavUrl also uses to decide which page to open.
	 */
	String navAction;
	/**
	 * Soft-key menu. finishRequest swaps it for a five-entry version once, which shifts the
	 * entries handleMenuKey dispatches from index 1 on.
	 */
	String[] menuItems = { "刷新", "爆机", "推荐好友", "退出" };
	/**
	 * True when the menu animation has finished, open or closed; keys move the cursor only when
	 * the menu is open and this is set.
	 */
	boolean menuReady;
	int menuWidth;
	int menuOffset;
	boolean menuAnimating;
	boolean menuOpen;
	/**
	 * Highlighted menu entry, -1 when no menu cursor is active.
	 */
	byte menuCursor;
	/**
	 * Focus inside the panel: 0 is the online count on either panel; on the login panel 1 and 2
	 * are the account and password boxes and 3 upwards the login tabs; on the info panel 1 is "信息"
	 * and 2 "激活".
	 */
	private int focusIndex;
	private int tabCursor; // selected tab in profile detail
	String phoneNumber = "";
	private String password = "";
	/**
	 * Saved account and password from the client, copied into phoneNumber and password by
	 * drawMainArea once and then cleared.
	 */
	String[] pendingUserInfo;
	/**
	 * Height of the online-count strip, set by drawInfoStrip; other layout code adds it to the
	 * logo height.
	 */
	int bannerHeight;
	/**
	 * Makes the menuState 3 branch of drawMainArea draw the panel only once after focus enters the
	 * tab strip.
	 */
	boolean selectionDone;
	int marqueeX;
	boolean marqueeDir;
	/**
	 * 0 makes drawInfoStrip re-read the online count; modeMain painting clears it every frame.
	 */
	int infoLoaded;
	String onlineCount;
	int infoY;
	String infoLine;
	String infoLabel;
	boolean slideDone;
	/**
	 * Set by drawSlide when it finishes collapsing to the info panel and cleared when it finishes
	 * expanding to the login fields; decides which panel is redrawn and hit-tested.
	 */
	boolean infoPanelOpen;
	/**
	 * Client section name for each of the five tabs, indexed by currentTab.
	 */
	private String[] keyNames = { key1, key2, key3, key4, key5 };
	private char[] tabLetters = { '评', '喜', '顶', '新', '推' };
	/**
	 * Parsed rows of the current tab from drawComments; openItem and openNavUrl read ids from it.
	 */
	String[][][] commentData;
	int titleY;
	private byte savedScroll; // saved scroll position (0-4)
	private int scrollX; // current horizontal scroll offset of tab bar
	int contentState; // content loading state
	private int lastTab;
	int cellWidth; // width of one tab cell in the tab bar
	private int infoTop;
	private int labelWidth;
	private int fieldWidth;
	private int fieldHeight;
	private int fieldSpacing;
	/**
	 * Y of the login tab row, saved by drawLoginFields for pointer hit tests.
	 */
	int menuTop;
	/**
	 * Login panel tabs; status 34 adds a fourth entry, reached at focusIndex 6.
	 */
	private String[] loginTabs = { "登陆", "注册", "忘记" };
	/**
	 * Parsed user parts from loadUserInfo; entry 1 is the user value appended to every platform
	 * URL, and an empty pair is substituted when this is null.
	 */
	String[] userRecord;
	/**
	 * Set when a request starts; while true, keys and taps are ignored and the soft-key labels are
	 * hidden.
	 */
	boolean waitingResponse;
	/**
	 * Tab the strip scrolls to; left and right move it within 0–4.
	 */
	private int savedSelection;
	byte savedRow;
	byte savedSub;
	/**
	 * 1 when the list is longer than the view and a scroll thumb is drawn.
	 */
	byte hasScrollbar;
	byte moveAllowed;
	String[] profileItems = { "我的消息", "我的成就", "好友信息" };
	String[] replyNames = { "回复", "", "" };
	/**
	 * Panel (0 login, 1 info) to return to when the up key leaves the tab strip.
	 */
	private int savedViewState;
	int selectedComment;
	/**
	 * True when the selected entry has no id in its second part; the dialog then shows a fixed
	 * text without a request.
	 */
	boolean noDetail;
	boolean voteAfterLoad;
	private int dialogTargetWidth;
	private int dialogTargetHeight;
	private int[] dialogBgColor;
	private int[] dialogFrameColor;
	private int dialogWidth;
	private int dialogHeight;
	private int dialogX;
	private int dialogY;
	private String dialogTitle;
	private String dialogLeftText;
	private String dialogRightText;
	String passwordHint = "";
	boolean loginRequest;
	/**
	 * False until the first request, which shows the network notice dialog instead of starting.
	 */
	boolean networkTried;
	int requestCode;
	/**
	 * currentAction saved by startRequest and restored by finishRequest.
	 */
	String savedDetail;
	/**
	 * Left soft label to show after the next request completes.
	 */
	String navTarget;
	ChoiceGroup recoverChoice;
	Command recoverOkCommand;
	String securityAnswerText = "";
	TextField securityQuestionField;
	TextField securityAnswerField;
	Command answerOkCommand;
	Command recoverFindCommand;
	String explodeReward = "在玩友社区得到成就+50的奖励，每月成就榜前5名者将会得到惊喜奖励！";
	Command uploadCommand;
	Command registerMenuCommand;
	Command loginMenuCommand;
	TextField loginAccountField;
	TextField loginPasswordField;
	Command loginCommand;
	/**
	 * Set once the achievement counts as uploaded; it is never cleared in this class.
	 */
	boolean exploded;
	boolean uploadAfterLogin;
	private Command sendCommand;
	TextField inviteFriendField;
	TextField inviteMessageField;
	/**
	 * True while an invite is being sent; input is ignored and the status timeout is shortened.
	 */
	boolean sendingInvite;
	boolean responded;

	// Parses a nine-digit "RRRGGGBBB" string into a clamped RGB triple.
	int[] parseColor(String colorCode) {
		// Example: "000130000" parses to 130000, giving 0, 130 and 0; a group above 255 such as
		// 300 becomes 255. A non-numeric string throws NumberFormatException, which the
		// constructor's try block catches.
		int colorRaw = Integer.parseInt(colorCode);
		int[] rgb = new int[3];
		rgb[0] = colorRaw / 1000000 >= 255 ? 255 : colorRaw / 1000000;
		rgb[1] = colorRaw / 1000 % 1000 >= 255 ? 255 : colorRaw / 1000 % 1000;
		rgb[2] = colorRaw % 1000 >= 255 ? 255 : colorRaw % 1000;
		return rgb;
	}

	/**
	 * modeIndex 0 selects the first key layout, and 1 or 2 the second; any other value keeps the
	 * default second layout. The GameClient is built from the /parse.txt resource before the
	 * colours, so if it throws, all colours stay zero and pendingUserInfo stays null. The forms,
	 * text boxes and commands created here are reused for the life of the instance.
	 */
	private CommunityCanvas(MIDlet midlet, Displayable parentScreen,
			String appName, int modeIndex, String storeName, boolean autoLogin) {
		this.setFullScreenMode(true);
		menuCursor = -1;
		marqueeDir = false;
		this.autoLogin = autoLogin;
		this.modeIndex = (byte) modeIndex;
		if (modeIndex == 0) {
			keyMapIndex = 0;
		} else if (modeIndex == 1 || modeIndex == 2) {
			keyMapIndex = 1;
		}
		isMember = false;
		detailPanel = new TextPanel();
		navAction = "社区";
		userRecord = null;
		currentAction = "";
		sendingInvite = false;
		this.storeName = storeName;
		try {
			link = new GameClient("/parse.txt", this);
			// Saved account fields, consumed once by drawMainArea on its first call.
			pendingUserInfo = getRecordFields();
			selectTextColor = parseColor("255255000");
			headerColor = parseColor("000130000");
			panelColor = parseColor("255255255");
			highlightColor = parseColor("255255255");
			accentColor = parseColor("142208059");
			borderColor = parseColor("255255255");
			frameColor = parseColor("000000000");
			focusColor = parseColor("255255153");
			idleColor = parseColor("255255255");
			menuColor = parseColor("000130000");
			selectColor = parseColor("255255153");
			selectBgColor = parseColor("000255000");
			arrowColor = parseColor("255000000");
			dotColor = parseColor("000000000");
			outlineColor = parseColor("255000000");
			activeTextColor = parseColor("255000000");
			textColor = parseColor("037170037");
			labelColor = parseColor("000000000");
			linkColor = parseColor("013003188");
			dividerColor = parseColor("216216216");
			tabBgColor = parseColor("255255255");
			valueColor = parseColor("128121253");
			headerTextColor = parseColor("255255255");
			bodyTextColor = parseColor("000000000");
			menuTextColor = parseColor("255255255");
			dialogTextColor = parseColor("255255255");
			dialogLinkColor = parseColor("255255255");
			menuIdleTextColor = parseColor("255255255");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.parentScreen = parentScreen;
		this.midlet = midlet;
		screenState = modeMain;
		listHeight = 0;
		focusIndex = 1;
		passwordBox = null;
		accountBox = null;
		backCommand = null;
		okCommand = null;
		registerForm = null;
		regPasswordField = null;
		phoneField = null;
		menuState = 0;
		scrollIndex = 0;
		currentTab = tabFirst;
		scrollX = 0;
		selectedRow = -1;
		selectedSub = -1;
		this.appName = appName;
		scrolling = false;
		registerCommand = new Command("注册", Command.SCREEN, 0);
		backCommand = new Command("返回", Command.BACK, 0);
		okCommand = new Command("确定", Command.SCREEN, 0);
		recoverCommand = new Command("找回", Command.SCREEN, 0);
		accountBox = new TextBox("请输入账号", "", 11,
				TextField.PHONENUMBER);
		passwordBox = new TextBox("请输入密码", "", 11,
				TextField.PASSWORD);
		menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED,
				Font.SIZE_SMALL);
		baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		voteAfterLoad = false;
		// The SMS recovery form is built once here, and showRecoverForm reuses it.
		StringItem notice = new StringItem("温馨提示\n", recoverSmsNotice);
		recoverForm = new Form("重获密码");
		recoverAccountField = new TextField("您的账号：",
				"", 11, TextField.PHONENUMBER);
		recoverForm.append(notice);
		recoverForm.append(recoverAccountField);
		loggedIn = false;
		activateSuccess = false;
		activated = false;
		resetStatus();
		menuReady = false;
		unused = 0;
		this.navTarget = "社区";
		setNavAction(navTarget);
		try {
			// Header logo; drawHeader, drawSlide and the panels position themselves by its height.
			logoImage = Image.createImage("/top_01.png");
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
	}

	public CommunityCanvas() {
	}

	/**
	 * Shows the canvas, or hands the app's URL property to the platform browser. The canvas is
	 * shown when URL is absent, when autoLogin is set, when the record store named storeName plus
	 * "wan.ko" exists, or when the URL is blank or the fixed portal address; otherwise
	 * platformRequest opens that URL and the canvas is not shown.
	 */
	public static void open(MIDlet midletApp, Displayable returnScreen,
			String title, int mode, String storeName, boolean autoLogin) {
		String appUrl = midletApp.getAppProperty("URL");
		if (instance == null) {
			instance = new CommunityCanvas(midletApp, returnScreen, title, mode,
					storeName, autoLogin);
			// One repaint thread for the life of the instance.
			new Thread(instance).start();
		}

		// With autoLogin an upload is pending unless the client's saved state trims to "1".
		if (autoLogin) {
			// An upload is pending unless the client's saved state is exactly "1" after trimming.
			if (instance.link.savedState.trim().equals("1")) {
				instance.uploadPending = false;
			} else {
				instance.uploadPending = true;
			}
			// The record is written before the display test, so later calls to open() find the
			// store and go straight to the canvas.
			instance.savePassword();
		}

		// The null test comes first, so trim() is never called on a missing property.
		if (appUrl == null || autoLogin || instance.hasPasswordRecord()
				|| appUrl.trim().equals("http://portal.example")
				|| appUrl.trim().equals("http://portal.example")
				|| appUrl.trim().equals("")) {
			Display.getDisplay(midletApp).setCurrent(instance);
			// A pending upload opens the achievement form on top of the canvas at once.
			if (autoLogin && instance.uploadPending) {
				instance.showBurstForm();
			}
		} else {
			try {
				midletApp.platformRequest(appUrl);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Opens or creates the store named storeName plus "wan.ko" and writes a fixed six-character
	 * string: added as the first record when the store is empty, otherwise written over record ID
	 * 1. If opening fails, rs is still null in finally and the resulting exception is swallowed by
	 * the empty catch.
	 */
	void savePassword() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName + "wan.ko",
					true);
			String pass = "123456";

			byte[] passBytes = pass.getBytes();
			if (rs.getNumRecords() == 0) {
				rs.addRecord(passBytes, 0, passBytes.length);
			} else {
				rs.setRecord(1, passBytes, 0, passBytes.length);
			}
		} catch (RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch (RecordStoreNotFoundException ex1) {
			ex1.printStackTrace();
		} catch (RecordStoreException ex2) {
			ex2.printStackTrace();
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Opens with create set to false, so a missing store raises RecordStoreNotFoundException and
	 * any RMS failure gives false. Only the store's existence counts; its records are never read.
	 */
	boolean hasPasswordRecord() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(this.storeName + "wan.ko", false);
			store.closeRecordStore();
			return true;
		} catch (RecordStoreFullException ex1) {
		} catch (RecordStoreNotFoundException ex) {
		} catch (RecordStoreException ex1) {
		}
		return false;
	}

	/**
	 * statusCode 0 shows the waiting text with animated dots, and statusTime 0 makes the
	 * two-second wait in drawStatusBar count as already over.
	 */
	private void resetStatus() {
		dotCount = 0;
		dotsText = "";
		statusTime = 0L;
		statusCode = 0;
	}

	/**
	 * Called about every 50 ms from run(). The online strip is painted first, only in menuState 0
	 * or 1 outside the detail and status modes; otherwise its marquee offset is reset. The
	 * screenState case draws next, the soft-key menu goes on top, and a pending request is
	 * launched last.
	 */
	protected void paint(Graphics g) {
		if ((menuState != 1 && menuState != 0) || screenState == modeDetail
				|| modeStatus == screenState) {
			marqueeX = 0;
		} else {
			drawInfoStrip(g, infoTop);
		}

		switch (screenState) {
		case modeMain:
			infoLoaded = 0;
			drawSlide(g);
			drawMainArea(g);
			drawHeader(g);
			break;

		case modeMarquee:
			// Only the scrolling line is repainted: the list title in menuState 3, or the user
			// line in menuState 1. drawText mode 1 returns the marquee overshoot, which is 0 when
			// the text fits, so the canvas then drops to modeIdle and stops repainting that line.
			int skipped = 0;
			if (menuState == 3) {
				g.setColor(accentColor[0], accentColor[1], accentColor[2]);
				g.fillRect(0, titleY, this.getWidth(), menuFont.getHeight() - 1);
				skipped = drawText(g, panelTitle, 0, titleY, this.getWidth(),
						false, "【", "】", 1, baseFont, bodyTextColor);
			} else if (menuState == 1 && infoLine != null) {
				g.setColor(panelColor[0], panelColor[1], panelColor[2]);
				int widthLeft = this.getWidth() - baseFont.stringWidth(infoLabel) - 20;
				g.fillRect(0, infoY, widthLeft + 16, listHeight - 2);
				skipped = this.drawText(g, infoLine, 0, infoY,
						this.getWidth()
								- baseFont.stringWidth(infoLabel) - 15,
						false, "", "", 1, baseFont, labelColor);
			}
			if (skipped == 0) {
				screenState = modeIdle;
			}
			break;

		case modeDetail:
			drawContent(g);
			break;

		case modeStatus:
			drawStatusBar(g);
			break;
		}
		drawMenu(g);
		// A request is launched on the paint after pendingRedraw is set. The screen switches to
		// modeStatus, the timeout task gets this canvas, and invites get 10 s with waitingResponse
		// cleared. Other requests get 35 s and copy storeName and requestCode into the client
		// before a new worker thread runs it.
		if (pendingRedraw) {
			screenState = modeStatus;
			waitingResponse = true;
			loggedIn = loginRequest;
			pollTimer = null;
			pollTask = null;
			pollTimer = new Timer();
			pollTask = new TimeoutTask();
			pollTask.setCanvas(this);
			if (sendingInvite) {
				waitingResponse = false;
				pollTimer.schedule(pollTask, 10000L);
			} else {
				activateSuccess = false;
				pollTimer.schedule(pollTask, 35000L);
				link.tid = storeName;
				link.requestCode = requestCode;
			}
			resetStatus();
			worker = null;
			worker = new Thread(link);
			worker.start();
			pendingRedraw = false;
		}
	}

	/**
	 * Builds a fresh activation form showing the registered phone number; its commands lead to
	 * request 11 or to showActivationForm, both handled in commandAction.
	 */
	void showActivateMenu() {
		activateForm = null;
		welcomeItem = null;
		getCodeCommand = null;
		inputCodeCommand = null;
		getCodeCommand = new Command("获取激活码",
				Command.SCREEN, 1);
		inputCodeCommand = new Command("输入激活码",
				Command.SCREEN, 1);
		welcomeItem = new StringItem("欢迎您激活！(本过程完全免费)", "");
		activateForm = new Form("获取激活码");
		welcomeItem.setText("\n您注册的手机号码：" + phoneNumber
				+ activateNotice);
		activateForm.addCommand(getCodeCommand);
		activateForm.addCommand(inputCodeCommand);
		activateForm.addCommand(backCommand);
		activateForm.append(welcomeItem);
		activateForm.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(activateForm);
	}

	/**
	 * Runs only for a logged-in member. It puts focus on "信息" in the info panel and reads item 0
	 * of field 1 in section s0: "1" marks the account activated, and anything else clears
	 * activated, sets activateSuccess and schedules a TimeoutTask for this canvas after 5 s.
	 */
	void checkActivation() {
		if (loggedIn && isMember) {
			Timer timeoutTimer;
			TimeoutTask timeoutTask;
			focusIndex = 1;
			menuState = 1;
			link.extractSection("s0");
			link.extractField(1);
			if (link.getItemName(0).equals("1")) {
				activateSuccess = false;
				activated = true;
			} else {
				timeoutTimer = new Timer();
				timeoutTask = new TimeoutTask();
				timeoutTask.setCanvas(this);
				timeoutTimer.schedule(timeoutTask, 5000L);
				activateSuccess = true;
				activated = false;
			}
		}
	}

	/**
	 * Called from drawStatusBar for status 2, or 46 after its delay. It re-checks activation,
	 * cancels the request timeout, restores the nav label and action saved by startRequest, closes
	 * the menu and sets contentState 0 so drawComments reloads the list. After redrawing the view,
	 * requests 3 and 6 open the detail dialog on the response, and every other request returns to
	 * modeMain.
	 */
	void finishRequest(Graphics g) {
		checkActivation();
		pollTask.cancel();
		setNavAction(navTarget);
		setAction(savedDetail);
		menuCursor = -1;
		resetMenu();
		contentState = 0;
		this.drawSlide(g);
		this.drawHeader(g);
		if (infoPanelOpen) {
			drawInfoPanel(g, this.logoImage.getHeight() + bannerHeight);
		} else {
			drawLoginFields(g);
		}
		// Runs once, because the length is 4 only before the swap: the menu gains a comment entry
		// at index 1, and handleMenuKey then maps indexes by the menu's length.
		if (menuItems.length == 4) {
			menuItems = null;
			menuItems = new String[] { "刷新", "发表评论", "爆机", "推荐好友", "退出" };
		}
		switch (link.requestCode) {
		case 3:
		case 6:
			screenState = modeDetail;
			detailState = 0;
			break;
		default:
			screenState = modeMain;
		}
	}

	/**
	 * Picks the message for statusCode; 0 and codes without a case show the waiting text for the
	 * current request kind. Some codes act instead of showing text: 2 finishes the request, 25
	 * also marks the account activated, 33 opens the security-answer form, and 34 adds the fourth
	 * login tab, whose focus index 6 opens the password view in showMenuItem.
	 */
	void drawStatusBar(Graphics graphics) {
		String statusText = "";
		switch (statusCode) {
		case 1:
			if (loggedIn) {
				statusText = "密码或账号错误";
			} else {
				statusText = "数据获取出错";
			}
			break;
		case 2:
			this.finishRequest(graphics);
			break;
		case 3:
			statusText = "网络数据出错";
			break;
		case 4:
			statusText = "请使用手机连接网络";
			break;
		case 5:
			statusText = "账号或密码不能为空";
			break;
		case 6:
			statusText = "网络连接超时";
			break;
		case 7:
			statusText = "选项必须填写完整";
			break;
		case 8:
			statusText = "密码确认不一致";
			break;
		case 9:
			statusText = "手机号不符合规则";
			break;
		case 10:
			statusText = "本手机号已被注册过";
			break;
		case 11:
			statusText = "手机注册失败";
			break;
		case 12:
			statusText = "手机注册成功";
			break;
		case 13:
			statusText = "不存在此手机号码";
			break;
		case 14:
			statusText = "此手机号已激活过";
			break;
		case 15:
			statusText = "操作错误";
			break;
		case 16:
			statusText = "每天只能申请三次";
			break;
		case 17:
			statusText = "请30秒之后再请求";
			break;
		case 18:
			statusText = "申请成功注意查收短信";
			break;
		case 19:
			statusText = "手机号无效";
			break;
		case 20:
			statusText = "操作成功注意查收短信";
			break;
		case 21:
			statusText = "超出当天找回次数";
			break;
		case 22:
			statusText = "输入的参数错误";
			break;
		case 23:
			statusText = "激活码无效";
			break;
		case 24:
			statusText = "系统错误";
			break;
		case 25:
			statusText = "账号成功激活";
			activateSuccess = false;
			activated = true;
			break;
		case 26:
			statusText = "密保提交成功";
			break;
		case 27:
			statusText = "参数不全";
			break;
		case 28:
			statusText = "密保提交失败";
			break;
		case 29:
			statusText = "此手机号没有找到";
			break;
		case 30:
			statusText = "没有输入手机号";
			break;
		case 31:
			statusText = "您没有设置密码问题";
			break;
		case 32:
			statusText = "答案错误！";
			break;
		case 33:
			this.resetHome();
			this.showAnswerForm();
			break;
		case 34:
			loginTabs = null;
			loginTabs = new String[] { "登陆", "注册", "忘记", "查看" };
			statusText = "密码找到点击“查看”";
			break;
		case 35:
			statusText = "昵称,密码长度须大于1";
			break;
		case 40:
			statusText = "好友推荐成功";
			break;
		case 41:
			statusText = "好友推荐失败";
			break;
		case 42:
			statusText = "数据库操作错误";
			break;
		case 43:
			statusText = "短信找回失败";
			break;
		case 44:
			statusText = "激活码申请失败";
			break;
		case 45:
			statusText = "数据库操作错误";
			break;
		case 46:
			statusText = "爆机成就上传成功";
			break;
		case 47:
			statusText = "用户ID错误";
			break;
		case 48:
			statusText = "TID错误";
			break;
		case 49:
			statusText = "数据库错误";
			break;
		default:
			if (loggedIn) {
				statusText = "登陆验证中";
			} else if (sendingInvite) {
				statusText = "信息发送中";
			} else {
				statusText = "数据获取中";
			}
			break;
		}
		// Once the response is in, for anything but an invite, the timeout is cancelled and the
		// message stays until two seconds after statusTime; then the view resets to home.
		if (!waitingResponse && !sendingInvite) {
			if (pollTask != null) {
				pollTask.cancel();
			}
			if (System.currentTimeMillis() - statusTime > 2000L) {
				activationCodeField = null;
				activateOkCommand = null;
				resetHome();
				// statusCode keeps its value here, and keyPressed and pointerPressed ignore input
				// while it is 12, 18 or 33, until the back command sets it to 0.
				if (statusCode == 18) {
					showActivationForm();
				} else if (statusCode == 12) {
					checkActivation();
					showSecurityForm();
				} else if (statusCode == 46) {
					finishRequest(graphics);
				}
			}
		}
		graphics.setColor(0);
		graphics.setFont(baseFont);
		// The black box is as wide as the text plus three dots, so the animated dots stay on it.
		graphics.fillRect(
				(this.getWidth() - baseFont.stringWidth(statusText)) / 2,
				this.getHeight() / 2,
				baseFont.stringWidth(statusText + "..."),
				baseFont.getHeight());
		graphics.setColor(0xFFFFFF);
		graphics.drawString(statusText, this.getWidth() / 2
				- baseFont.stringWidth(statusText) / 2, this.getHeight() / 2, 0);
		if (statusCode == 0) {
			graphics.drawString(dotsText, this.getWidth() / 2
					+ baseFont.stringWidth(statusText) / 2, this.getHeight() / 2,
					0);
			// One step per paint: "" → "." → ".." → "...", then back to "".
			if (dotCount <= 2) {
				dotsText += ".";
				dotCount++;
			} else {
				dotsText = "";
				dotCount = 0;
			}
		}
	}

	void resetHome() {
		navTarget = "社区";
		setNavAction(navTarget);
		menuCursor = -1;
		resetMenu();
		contentState = 0;
		screenState = modeMain;
		statusTime = 0L;
	}

	/**
	 * The 6-character limit matches the length the OK command requires before it sends request 12.
	 */
	void showActivationForm() {
		Form innerForm = new Form("填写激活码");
		activationCodeField = null;
		activateOkCommand = null;
		StringItem notice = new StringItem("温馨提示\n", activateCodeNotice);
		activationCodeField = new TextField("输入您收到的激活码(共为6位)", "", 6,
				TextField.ANY);
		activateOkCommand = new Command("确定", Command.SCREEN, 0);
		innerForm.append(notice);
		innerForm.append(activationCodeField);
		innerForm.addCommand(activateOkCommand);
		innerForm.addCommand(backCommand);
		innerForm.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(innerForm);
	}

	void setAction(String action) {
		this.currentAction = action;
	}

	/**
	 * Detail dialog, one stage per paint: 0 sizes the dialog and picks its left label, 1 grows it
	 * until open and builds the text panel, 2 draws the content, and 3 runs System.gc. Stage 4
	 * draws nothing more until a key sets the stage back to 2.
	 */
	void drawContent(Graphics g) {
		switch (detailState) {
		case 0:
			// Dialog size by screen width: below 176 px it is 100 × 100, below 190 px 170 × 185,
			// otherwise 200 × 240.
			if (this.getWidth() < 176) {
				boxWidth = 100;
				boxHeight = 100;
			} else if (this.getWidth() < 190) {
				boxHeight = 185;
				boxWidth = 170;
			} else {
				boxHeight = 240;
				boxWidth = 200;
			}
			this.setDialog(currentAction, boxWidth, boxHeight, linkColor,
					dividerColor);
			String navLabel;
			// The profile centre gets "修改", and the network dialog gets "连接" with the network
			// notice as its text; every other dialog uses navTarget chosen when its request
			// started.
			if (currentAction.equals("个人中心")) {
				navLabel = "修改";
			} else if (currentAction.equals("网络连接")) {
				detailText = networkHint;
				navLabel = "连接";
			} else {
				navLabel = navTarget;
			}

			setNavAction(navLabel);
			setDialogTexts(navAction, "返回");
			detailState++;
			rowFlags = null;
			rowFlags = new byte[10];
			detailTab = 0;
			rowItemCount = 0;
			// A non-empty client result replaces the text, unless the entry has no detail, in
			// which case the text set by openItem stays.
			String result = link.getResult();
			if (!noDetail && result != null && !result.equals("")) {
				detailText = result;
			}
			break;

		case 1:
			// Once the dialog is open, every row flag is set to -1. The profile centre drops its
			// text panel, which makes handleDetailKey route keys to its tabs and list. Other
			// dialogs get a panel filling the dialog below the title, and message and achievement
			// entries first show the selected list row as "name：text".
			if (drawDialog(g)) {
				detailState++;
				for (int idx = 0; idx < rowFlags.length; idx++) {
					rowFlags[idx] = -1;
				}
				if (currentAction.equals("个人中心")) {
					detailPanel = null;
				} else {
					if (currentAction.equals(profileItems[0])
							|| currentAction.equals(profileItems[1])) {
						if (listData != null) {
							detailText = "" + listData[selectedRow][0][0] + "："
									+ listData[selectedRow][0][1];
						}
					}

					detailPanel = new TextPanel();
					detailPanel.setBounds(dialogX + 7, dialogY + menuFont.getHeight()
							+ (1), boxWidth - 10, boxHeight
							- baseFont.getHeight() - 6);
					detailPanel.setContent(detailText, baseFont, link.image);
				}

			}
			scrolling = false;
			break;
		case 2:
			detailState++;
			drawDialog(g);
			if (currentAction.equals("个人中心")) {
				g.setFont(baseFont);
				g.setColor(tabBgColor[0], tabBgColor[1], tabBgColor[2]);
				g.fillRect(dialogX - 1, dialogY + menuFont.getHeight()
						+ 1, dialogTargetWidth - 2,
						menuFont.getHeight() + 3);
				g.setColor(0xA3A2A2);
				g.drawLine(dialogX - 1,
						dialogY + menuFont.getHeight() * 2 + 3, dialogTargetWidth
								+ (dialogX - 1) - 3,
						dialogY + menuFont.getHeight() * 2 + 3);
				// Each tab label is spaced by the width of the label plus "|" and 2 px; the
				// detailTab one is highlighted.
				for (int idx = 0; idx < profileTabs.length; idx++) {
					if (detailTab == idx) {
						g.setColor(selectColor[0], selectColor[1],
								selectColor[2]);
						g.fillRect(
								dialogX
										+ (2)
										+ idx
										*
												(2 + menuFont
														.stringWidth(profileTabs[idx]
																+ "|")),
								dialogY + menuFont.getHeight()
										+ (2), menuFont
										.stringWidth(profileTabs[idx]),
								menuFont.getHeight());
						g.setColor(activeTextColor[0], activeTextColor[1],
								activeTextColor[2]);
					} else {
						g.setColor(textColor[0], textColor[1], textColor[2]);
					}
					g.drawString(
							profileTabs[idx] + "|",
							dialogX + 2
									+ idx
									*
											(2 + menuFont
													.stringWidth(profileTabs[idx]
															+ "|")),
							dialogY + menuFont.getHeight() + (2), 0);
				}
				// A fresh 5 × 3 × 4 array each frame: tab 0 shows the profile fields, tabs 1–3
				// load section tabKeyNames[tabCursor] into a list.
				listData = null;
				listData = new String[5][3][4];
				g.setFont(menuFont);
				if (tabCursor == 0) {
					drawProfileInfo(g, userInfo, 2);
				} else {
					listData = loadListData(link, listData,
							tabKeyNames[tabCursor]);
					drawList(g, listData, dialogX, dialogY + menuFont.getHeight()
								* 2, boxWidth, false, "", "");
				}
			} else if (currentAction.equals("网络连接")) {
				detailPanel.draw(g, labelColor, valueColor);
			} else {
				// On the comment tab, a user entry with detail shows five profile fields from the
				// response, while message, achievement and no-detail entries use the text panel;
				// on other tabs only the friends entry shows profile fields.
				if (this.currentTab == tabFirst) {
					if (!noDetail && !currentAction.equals(profileItems[0])
							&& !currentAction.equals(profileItems[1])) {
						drawProfileInfo(g, link.getResultParts(), 1);
					} else {
						detailPanel.draw(g, labelColor, valueColor);
					}
				} else {
					if (currentAction.equals(profileItems[2])) {
						drawProfileInfo(g, link.getResultParts(), 1);
					} else {
						detailPanel.draw(g, labelColor, valueColor);
					}
				}
			}

			break;

		case 3:
			detailState++;
			System.gc();
			break;
		}
	}

	/**
	 * Draws five labelled lines from values[0..4], starting section lines below the dialog top, so
	 * values needs at least five entries.
	 */
	void drawProfileInfo(Graphics g, String[] values, int section) {
		String[] labels = { "昵称：", "签名：", "性别：", "地区：", "等级：" };
		g.setFont(baseFont);
		g.setColor(labelColor[0], labelColor[1], labelColor[2]);
		for (int idx = 0; idx < labels.length; idx++) {
			this.drawText(g, labels[idx] + values[idx], dialogX + 5, dialogY
					+ baseFont.getHeight() * section + 3 + idx
					* baseFont.getHeight(), dialogTargetWidth - 15, false, "", "", 0,
					baseFont, labelColor);
		}

	}

	/**
	 * Draws the visible rows of a parsed list. showPrefix selects the two-line comment layout,
	 * with the row name and text on the first line and link parts on the second; otherwise each
	 * row is one line. It also sets rowLimit, hiddenRows, rowCapacity and hasScrollbar, which
	 * keyPressed and openItem use as list bounds.
	 */
	String drawList(Graphics g, String[][][] data, int x, int y,
			int width, boolean showPrefix, String prefix, String suffix) {
		String itemText = null;
		boolean hasContent = false;
		int totalItems = 0;
		// Only rows whose first value is non-null, non-empty and not "0" count as items.
		for (int idx = 0; idx < data.length; idx++) {
			if (data[idx][0][0] != null) {
				if (!data[idx][0][0].equals("")) {
					if (!data[idx][0][0].equals("0")) {
						totalItems++;
					}
				}
			}
		}
		int lineHeight = menuFont.getHeight();
		int rowHeight;
		if (showPrefix) {
			rowHeight = menuFont.getHeight() * 2;
		} else {
			rowHeight = menuFont.getHeight() + 2;
		}
		// Example: height 320, y 100 and a 16-px font in the two-line layout give (320 − 100 − 16)
		// / 32 = 6 visible rows. With 7 items, hiddenRows is 1 and the scroll thumb is (320 − 100
		// − 16) / 2 = 102 px tall, moved down 102 px per hidden row scrolled.
		rowLimit = (this.getHeight() - y - lineHeight) / rowHeight;
		hiddenRows = totalItems - rowLimit;
		g.setColor(valueColor[0], valueColor[1], valueColor[2]);
		if (hiddenRows > 0) {
			rowCapacity = rowLimit;
			hasScrollbar = 1;
			int totalOffset = (this.getHeight() - y - menuFont.getHeight())
					/ (hiddenRows + 1);
			int scrollY = y + firstRow * totalOffset + 2;
			g.fillRect(this.getWidth() - 3, scrollY, 3, totalOffset);
		} else {
			// rowCapacity becomes the last item index, so hiddenRows + rowCapacity − hasScrollbar
			// is that index in both branches: 7 items with 6 visible give 1 + 6 − 1 = 6, and 4
			// items give 0 + 3 − 0 = 3.
			rowCapacity = totalItems - 1;
			hiddenRows = 0;
			hasScrollbar = 0;
		}
		for (int idx = 0; idx < rowSuffixes.length; idx++) {
			rowSuffixes[idx] = "";
		}
		// rowLimit becomes the exclusive end index of the visible rows, clamped to the array
		// length.
		rowLimit += firstRow;
		if (rowLimit > data.length) {
			rowLimit = data.length;
		}
		boolean recommendDrawn = false;

		for (int rowIdx = firstRow; rowIdx < rowLimit; rowIdx++) {
			g.setFont(menuFont);
			// Row y is measured from firstRow, so row firstRow is drawn at y + 2 and each later
			// row one row height lower.
			if (selectedRow == rowIdx) {
				if (showPrefix) {
					g.setColor(selectColor[0], selectColor[1], selectColor[2]);
					g.fillRect(x,
							y
									+ (2)
									+ menuFont.getHeight() * 2 * rowIdx - firstRow
									* menuFont.getHeight() * 2,
							menuFont.stringWidth(data[rowIdx][0][0]),
							menuFont.getHeight());
					g.setColor(activeTextColor[0], activeTextColor[1],
							activeTextColor[2]);
				} else {
					g.setColor(selectColor[0], selectColor[1], selectColor[2]);
					g.fillRect(x,
							y
									+ (2)
									+ menuFont.getHeight() * rowIdx - firstRow
									* menuFont.getHeight(),
							menuFont.stringWidth(data[rowIdx][0][0]),
							menuFont.getHeight());
					g.setColor(activeTextColor[0], activeTextColor[1],
							activeTextColor[2]);
				}
			} else {
				g.setColor(textColor[0], textColor[1], textColor[2]);
			}

			if (data[rowIdx][0][0] != null) {
				if (!data[rowIdx][0][0].equals("")
						&& !data[rowIdx][0][0].equals("0")) {
					if (showPrefix) {
						g.drawString(
								data[rowIdx][0][0],
								x,
								y
										+ (2)
										+ menuFont.getHeight() * 2 * rowIdx - firstRow
										* menuFont.getHeight() * 2, 0);
						this.drawText(g, data[rowIdx][0][1], x
								+ baseFont.stringWidth(data[rowIdx][0][0]) + (2),
								y
										+ (2)
										+ menuFont.getHeight() * 2 * rowIdx - firstRow
										* menuFont.getHeight() * 2, width - x
										- baseFont.stringWidth(data[rowIdx][0][0])
										- 10, true, prefix, suffix, 0,
								baseFont, labelColor);
					} else {
						g.drawString(
								data[rowIdx][0][0],
								x,
								y
										+ (2)
										+ menuFont.getHeight() * rowIdx - firstRow
										* menuFont.getHeight(), 0);
						this.drawText(g, data[rowIdx][0][1], x
								+ baseFont.stringWidth(data[rowIdx][0][0]) + (2),
								y
										+ (2)
										+ menuFont.getHeight() * rowIdx - firstRow
										* menuFont.getHeight(), width - x
										- baseFont.stringWidth(data[rowIdx][0][0])
										- 10, true, prefix, suffix, 0,
								baseFont, labelColor);
					}
					hasContent = true;
					rowItemCount++;
				}

				// Rows whose third part has a non-empty first value and a non-null second one are
				// flagged with their own index.
				if (data[rowIdx][2][0] != null) {
					if (data[rowIdx][2][1] != null) {
						if (!data[rowIdx][2][0].equals("")) {
							rowFlags[rowIdx] = (byte) rowIdx;
						}
					}
				}
			}
			// The placeholder is drawn at the top for every row until a row with content has been
			// drawn.
			if (!hasContent) {
				g.drawString("无最新记录", x, y + 3, 0);
			}
			g.setFont(baseFont);
			// The loop ends before column 3, so only column 2 is drawn here; column 3 gets its own
			// link below.
			for (int colIdx = 2; colIdx < data[rowIdx][0].length && colIdx != 3; colIdx++) {
				if (data[rowIdx][0][colIdx] != null
						&& !data[rowIdx][0][colIdx].equals("")
						&& !data[rowIdx][0][colIdx].equals("0")) {
					int sumWidth = 0;
					if (currentTab == tabFirst && colIdx == 1
							&& colIdx + 1 < data[rowIdx][0].length) {
						sumWidth = baseFont
								.stringWidth(data[rowIdx][0][colIdx + 1]
										+ "(...)");
					}
					int xPos;
					int yPos;
					if (showPrefix) {
						xPos = x + menuFont.stringWidth(rowSuffixes[rowIdx]);
					} else {
						xPos = x + menuFont.stringWidth(data[rowIdx][0][0])
								+ menuFont.stringWidth(rowSuffixes[rowIdx]);
					}
					if (showPrefix) {
						yPos = y
								+ (2)
								+ menuFont.getHeight() * rowIdx * 2 - firstRow
								* menuFont.getHeight() * 2
								+ menuFont.getHeight();
					} else {
						yPos = y
								+ (2)
								+ menuFont.getHeight() * rowIdx - firstRow
								* menuFont.getHeight();
					}
					int charsDrawn = drawText(g, prefix
							+ data[rowIdx][0][colIdx], xPos,
							yPos,
							width - xPos - sumWidth - 30, true, "", suffix,
							0, baseFont, labelColor);
					// With the one-character prefix, a fully drawn value returns its length plus
					// 1: "说" plus "abc" returns 4 and appends "(abc)", while a clipped value
					// appends its drawn part followed by "...)".
					if (charsDrawn - 1 == data[rowIdx][0][colIdx].length()) {
						rowSuffixes[rowIdx] += "("
								+ data[rowIdx][0][colIdx].substring(0,
										charsDrawn - 1) + ")";
					} else {
						rowSuffixes[rowIdx] += "("
								+ data[rowIdx][0][colIdx].substring(0,
										Math.max(charsDrawn - 1, 0)) + "...)";
					}
				}
			}

			// Column 3 is drawn as a selectable link after the parts already on the link line;
			// selectedSub equal to the row highlights it.
			if (data[rowIdx][0].length == 4) {
				int[] activeColor = null;
				if (!data[rowIdx][0][3].equals("") && this.currentTab == 0) {
					String prefix2 = "";
					String suffix2 = "";
					int offset = 0;
					// Row 0's link is drawn without parentheses and without the 5-px offset.
					if (rowIdx != 0) {
						prefix2 = "(";
						suffix2 = ")";
						offset = 5;
					}
					if (selectedSub == rowIdx) {
						g.setColor(selectColor[0], selectColor[1], selectColor[2]);
						g.fillRect(
								x + (menuFont.stringWidth(rowSuffixes[rowIdx]))
										+ offset,
								y
										+ (2)
										+ menuFont.getHeight() * rowIdx * 2 - firstRow
										* menuFont.getHeight() * 2
										+ menuFont.getHeight(),
								menuFont.stringWidth(prefix2 + data[rowIdx][0][3]
										+ suffix2), menuFont.getHeight());
						activeColor = activeTextColor;
					} else {
						activeColor = this.textColor;
					}
					g.setColor(activeColor[0], activeColor[1], activeColor[2]);
					g.setFont(menuFont);
					g.drawString(
							prefix2 + data[rowIdx][0][3] + suffix2,
							x + (menuFont.stringWidth(rowSuffixes[rowIdx]))
									+ offset,
							y
									+ (2)
									+ menuFont.getHeight() * rowIdx * 2 - firstRow
									* menuFont.getHeight() * 2
									+ menuFont.getHeight(), 0);
				} else if (currentTab == tabFirst && !recommendDrawn
						&& !currentAction.equals("个人中心")) {
					// only the first empty row gets the "recommend a friend" link
					recommendDrawn = true;
					if (selectedSub == rowIdx) {
						g.setColor(selectColor[0], selectColor[1],
								selectColor[2]);
						g.fillRect(
								x
										+ menuFont
												.stringWidth(rowSuffixes[rowIdx]),
								y
										+ (2)
										+ menuFont.getHeight()
												* rowIdx
												* 2
												- firstRow
												* menuFont.getHeight()
												* 2
												+ menuFont.getHeight(),
								menuFont.stringWidth("推荐好友"),
								menuFont.getHeight());
						activeColor = activeTextColor;
					} else {
						activeColor = textColor;
					}
					drawText(
							g,
							"推荐好友",
							x
									+ menuFont
											.stringWidth(rowSuffixes[rowIdx]),
							y
									+ (2)
									+ menuFont.getHeight()
											* rowIdx
											* 2
											- firstRow
											* menuFont.getHeight() * 2
											+ menuFont.getHeight(),
							width
									- menuFont
											.stringWidth(rowSuffixes[rowIdx])
									- 10, true, "", "", 0, menuFont,
							activeColor);
				}
			}
		}
		return itemText;
	}

	// Draws text clipped (mode 0), as a bouncing marquee (mode 1) or plainly.
	int drawText(Graphics g, String text, int startX, int y, int availWidth,
			boolean enableScroll, String prefix, String suffix, int mode,
			Font font, int[] color) {
		// A width of zero or less draws nothing and returns 0.
		if (availWidth <= 0) {
			return 0;
		}
		g.setFont(font);
		g.setColor(color[0], color[1], color[2]);
		// On tabs 2 and 3 outside the dialog, text other than the 【】 title is drawn whole, without
		// clipping or marquee.
		if ((currentTab == 2 || currentTab == 3) && screenState != modeDetail
				&& !prefix.equals("【")) {
			g.drawString(text, startX, y, 0);
			return 0;
		}
		// Every character is taken as wide as one CJK glyph, so clipping and marquee steps are
		// counted in glyph widths.
		int margin = font.stringWidth("楷");
		int totalWidth = text.length() * margin;
		if (mode == 0) {
			int visibleChars;
			// Example: glyph width 12, width 100 and a 10-character text (120 px) keep 8
			// characters and draw "...." plus the suffix after them; the return value is the
			// number of characters kept.
			if (availWidth - totalWidth < 0) {
				visibleChars = availWidth / margin;
			} else {
				visibleChars = text.length();
			}
			if (visibleChars != text.length()) {
				g.drawString("...." + suffix,
						startX + font.substringWidth(text, 0, visibleChars), y, 0);
			} else if (enableScroll) {
				g.drawString(
						suffix,
						startX + font.substringWidth(text, 0, visibleChars), y, 0);
			}
			g.drawSubstring(text, 0, visibleChars, startX, y, 0);

			return visibleChars;
		}
		if (mode == 1) {
			int scrollOffset;
			if (availWidth - totalWidth < 0) {
				// Example: 120 px of text in 100 px with 12-px glyphs gives 120 − 88 = 32, so
				// scrollPixel bounces between 0 and 32, one pixel per paint.
				scrollOffset = totalWidth - (availWidth - margin);
			} else {
				scrollOffset = 0;
			}
			String combined = prefix + text + suffix;
			// Characters are drawn one by one at glyph spacing, only as many as cover the width
			// plus the current offset, or the whole string when it is shorter than that.
			int scrollIndex = (availWidth + margin + scrollPixel) / margin;
			if (scrollIndex <= combined.length()) {
				for (int idx = 0; idx < scrollIndex; idx++) {
					g.drawSubstring(combined, idx, 1, startX - scrollPixel
							+ margin * idx, y, 0);
				}
			} else {
				g.drawString(combined, startX - scrollPixel, y, 0);
			}
			if (scrollOffset != 0) {
				if (!scrollReverse) {
					scrollPixel++;
					if (scrollPixel >= scrollOffset) {
						scrollReverse = true;
					}
				} else if (scrollReverse) {
					scrollPixel--;
					if (scrollPixel <= 0) {
						scrollReverse = false;
					}
				}
			}
			// A non-zero return keeps paint in modeMarquee.
			return scrollOffset;
		}
		g.drawString(prefix + text + suffix, startX, y, 0);
		return 0;
	}

	/**
	 * Fills target in place and returns it. For each row, row[0][col] gets the item names of that
	 * row's field, and each later row[item] is replaced by the client's parsed parts of item − 1;
	 * the array's shape fixes how many fields, columns and parts are read.
	 */
	String[][][] loadListData(GameClient source, String[][][] target,
			String section) {
		String[][][] data = target;
		source.extractSection(section);
		for (int row = 0; row < data.length; row++) {
			source.extractField(row);
			for (int col = 0; col < data[row][0].length; col++) {
				data[row][0][col] = source.getItemName(col);
			}
			for (int item = 1; item < data[row].length; item++) {
				data[row][item] = source.parseItemParts(item - 1);
			}
		}
		return data;
	}

	/**
	 * Also paints the bottom soft-key bar background, which drawMenu writes its labels on. The
	 * version text is placed right after the logo and the title.
	 */
	void drawHeader(Graphics g) {
		String titleText = "玩友社区";
		int infoPairWidth = logoImage.getWidth() + 7 + titleFont.stringWidth(titleText);
		g.setFont(titleFont);
		g.setColor(headerColor[0], headerColor[1], headerColor[2]);
		g.fillRect(0, 0, this.getWidth(), logoImage.getHeight() + 4);
		g.drawImage(logoImage, 2, 2, 0);
		g.setColor(headerTextColor[0], headerTextColor[1], headerTextColor[2]);
		g.drawString(titleText, logoImage.getWidth() + 5, 8, 0);
		g.setFont(baseFont);
		g.setColor(menuColor[0], menuColor[1], menuColor[2]);
		g.fillRect(0, this.getHeight() - menuFont.getHeight(), this.getWidth(),
				menuFont.getHeight());
		g.setColor(headerTextColor[0], headerTextColor[1], headerTextColor[2]);
		g.drawString(versionText, infoPairWidth, 13, 0);
	}

	/**
	 * Soft-key labels are hidden while a response is awaited and in the dialog. Their text is "菜单"
	 * on the left and, on the right, "返回" while the menu is open or "社区" otherwise.
	 */
	void drawMenu(Graphics g) {
		if (waitingResponse || modeDetail == screenState) {
			return;
		}
		g.setFont(menuFont);
		String menuLabel = "菜单";
		g.setColor(menuTextColor[0], menuTextColor[1], menuTextColor[2]);
		g.drawString(menuLabel, 0, this.getHeight() - menuFont.getHeight(), 0);
		String closeLabel;
		if (menuOpen) {
			closeLabel = "返回";
		} else {
			closeLabel = "社区";
		}
		g.drawString(closeLabel,
				this.getWidth() - menuFont.stringWidth(menuLabel) - 5,
				this.getHeight() - menuFont.getHeight(), 0);
		if (menuOpen) {
			int itemCount = menuItems.length;
			g.setFont(baseFont);
			g.setColor(menuColor[0], menuColor[1], menuColor[2]);
			// Opening grows the menu by half its height per frame; with 5 items of 16 px it is 40
			// then 80, after which menuReady is set. Closing redraws the view underneath and
			// shrinks the width and height by a third per frame until both reach 0, then clears
			// menuOpen.
			if (!menuReady) {
				int menuHeight = menuFont.getHeight() * itemCount;
				if (menuAnimating) {
					if (menuOffset < menuHeight) {
						menuOffset += menuHeight / 2;
					}
					if (menuOffset >= menuHeight) {
						menuOffset = menuHeight;
						menuReady = true;
					}
				} else {
					this.drawSlide(g);
					this.drawMainArea(g);
					this.drawHeader(g);
					g.setColor(menuColor[0], menuColor[1], menuColor[2]);
					if (menuWidth > 0) {
						menuWidth -= menuFont
								.stringWidth("推荐好友") / 3;
					}
					if (menuOffset > 0) {
						menuOffset -= menuHeight / 3;
					}
					if (menuWidth <= 0 && menuOffset <= 0) {
						menuOffset = 0;
						menuWidth = 0;
						menuOpen = false;
						menuReady = true;
					}
				}

				g.fillRect(0, this.getHeight() - menuOffset, menuWidth,
						menuOffset);
			} else {
				// Ready: the menu box sits just above the bottom bar, item idx at height −
				// h·(count + 1) + h·idx, with the cursor item highlighted.
				g.fillRect(
						0,
						this.getHeight() - menuFont.getHeight() * (itemCount + 1),
						menuFont.stringWidth("推荐好友") + 5,
						menuFont.getHeight() * itemCount);
				for (int idx = 0; idx < itemCount; idx++) {
					int itemY = this.getHeight()
							- menuFont.getHeight() * (itemCount + 1) + menuFont.getHeight()
							* idx;
					if (menuCursor == idx) {
						g.setColor(selectBgColor[0], selectBgColor[1],
								selectBgColor[2]);
						g.fillRect(0, itemY,
								menuFont.stringWidth("推荐好友"),
								menuFont.getHeight());
						g.setColor(selectTextColor[0], selectTextColor[1],
								selectTextColor[2]);
					} else {
						g.setColor(menuIdleTextColor[0], menuIdleTextColor[1],
								menuIdleTextColor[2]);
					}
					g.drawString(menuItems[idx], 0, itemY, 0);
				}
			}
		}
	}

	/**
	 * Opening starts at full width and zero height; drawMenu then grows the height.
	 */
	void startSlideIn() {
		menuOffset = 0;
		menuWidth = menuFont.stringWidth("推荐好友") + 5;
		menuAnimating = true;
		menuReady = false;
	}

	/**
	 * Clearing both flags makes drawMenu run the closing animation; menuOpen stays true until it
	 * finishes.
	 */
	void stopSlide() {
		menuAnimating = false;
		menuReady = false;
	}

	/**
	 * Closes the menu at once, without animation, and leaves menuReady unchanged.
	 */
	void resetMenu() {
		menuAnimating = false;
		menuOffset = 0;
		menuWidth = 0;
		menuOpen = false;
	}

	/**
	 * Sizes the panel below the header and draws it once the size animation ends.
	 */
	boolean drawMainArea(Graphics graphics) {
		int startY = this.logoImage.getHeight() + bannerHeight;
		infoTop = startY + 5;
		int expandedH = menuFont.getHeight() * 3 + 17;
		if (pendingUserInfo != null) {
			if (!pendingUserInfo[0].equals("")) {
				phoneNumber = pendingUserInfo[0];
			}
			if (!pendingUserInfo[1].equals("")) {
				password = pendingUserInfo[1];
			}
			pendingUserInfo = null;
		}
		switch (menuState) {
		case 0:
			// Example with a 16-px font: target 65 grows 0 → 16 → 32 → 48 → 64 → 80, then is set
			// to 65 and returned, and only then are the login fields drawn.
			if (expandedH != expandHeight(expandedH)) {
				graphics.setColor(panelColor[0], panelColor[1], panelColor[2]);
				graphics.fillRect(0, startY, this.getWidth(), listHeight);
			} else {
				drawLoginFields(graphics);
			}
			break;

		case 1:
			// collapseHeight returns the target only once collapsed, so the info panel is drawn on
			// the last step; from 65 with a 16-px font: 49, 33, 17, then set to 21.
			if (expandedH != collapseHeight(expandedH)) {
				graphics.setColor(panelColor[0], panelColor[1], panelColor[2]);
				graphics.fillRect(0, startY, this.getWidth(), listHeight);
			} else {
				drawInfoPanel(graphics, startY);
			}
			break;

		// Entering the tab strip redraws the previous panel once, chosen by savedViewState.
		case 3:
			if (!selectionDone && savedViewState == 1) {
				drawInfoPanel(graphics, startY);
				selectionDone = true;
			} else if (!selectionDone) {
				drawLoginFields(graphics);
				selectionDone = true;
			}
			break;
		}
		return false;
	}

	/**
	 * Draws the online-player line under the header. The count is item 0 of field 2 in section s0,
	 * re-read whenever infoLoaded is 0, and a count of "0" is shown as "??".
	 */
	void drawInfoStrip(Graphics g, int y) {
		g.setColor(panelColor[0], panelColor[1], panelColor[2]);
		g.fillRect(0, logoImage.getHeight()
						+ (4), this.getWidth(), bannerHeight + 1);
		g.setFont(baseFont);
		g.setColor(labelColor[0], labelColor[1], labelColor[2]);
		if (infoLoaded == 0) {
			infoLoaded = 1;
			link.extractSection("s0");
			link.extractField(2);
			onlineCount = link.getItemName(0);
		}
		int textY = logoImage.getHeight()
				+ (5);
		int prefixWidth = baseFont.stringWidth("现在有");
		if (onlineCount.equals("0")) {
			onlineCount = "??";
		}
		g.setColor(labelColor[0], labelColor[1], labelColor[2]);
		String infoText = "现在有" + onlineCount + "位真实玩友在陪你一起玩！";
		// bannerHeight is set here, and the header-relative layout elsewhere depends on it.
		bannerHeight = menuFont.getHeight()
				+ (5);
		g.drawString(infoText, marqueeX, textY, 0);
		g.setFont(menuFont);
		// While the count is focused it is highlighted and the line stops scrolling at offset 0.
		if (focusIndex == 0) {
			g.setColor(selectColor[0], selectColor[1], selectColor[2]);
			g.fillRect(prefixWidth + marqueeX, textY,
					baseFont.stringWidth(onlineCount),
					baseFont.getHeight());
			g.setColor(activeTextColor[0], activeTextColor[1], activeTextColor[2]);
		} else {
			g.setColor(textColor[0], textColor[1],
					textColor[2]);
		}
		g.drawString(onlineCount, prefixWidth + marqueeX, textY, 0);
		if (focusIndex == 0) {
			marqueeX = 0;
			return;
		}
		// A line wider than the screen bounces between 0 and −overflow, one pixel per paint.
		int overflow = baseFont.stringWidth(infoText) - this.getWidth();
		if (overflow > 0) {
			if (marqueeDir) {
				if (marqueeX > -overflow) {
					marqueeX--;
				} else {
					marqueeDir = false;
				}
			} else if (marqueeX < 0) {
				marqueeX++;
			} else {
				marqueeDir = true;
			}
		}
	}

	/**
	 * Draws the logged-in panel: the nickname and level on the left as a marquee, "信息" on the
	 * right, and "激活" at the right edge until activated. focusIndex 1 or 2 highlights the matching
	 * label in menuState 1.
	 */
	void drawInfoPanel(Graphics graphics, int startY) {
		int bannerY = startY - bannerHeight;
		String infoLabel = "信息";
		String activateLabel = "";
		String nickName;
		String levelLabel = "等级：";
		if (!activated) {
			activateLabel = "激活";
		}
		if (userInfo == null) {
			userInfo = loadUserInfo();
		}
		nickName = userInfo[0];
		String levelValue = userInfo[4];
		infoY = startY + 4;
		drawInfoStrip(graphics, bannerY);
		graphics.setColor(panelColor[0], panelColor[1], panelColor[2]);
		graphics.fillRect(0, startY, this.getWidth(), listHeight);
		if (focusIndex == 1 && menuState == 1) {
			graphics.setColor(selectColor[0], selectColor[1],
					selectColor[2]);
			graphics.fillRect(this.getWidth()
					- menuFont.stringWidth(infoLabel + activateLabel)
					- (5), infoY,
					menuFont.stringWidth(infoLabel), menuFont.getHeight());
			graphics.setColor(activeTextColor[0], activeTextColor[1],
					activeTextColor[2]);
		} else {
			graphics.setColor(textColor[0], textColor[1], textColor[2]);
		}
		graphics.setFont(menuFont);
		graphics.drawString(infoLabel, this.getWidth()
				- menuFont.stringWidth(infoLabel + activateLabel)
				- (5), infoY, 0);
		if (!activated) {
			if (focusIndex == 2 && menuState == 1) {
				graphics.setColor(selectColor[0], selectColor[1],
						selectColor[2]);
				graphics.fillRect(this.getWidth()
						- menuFont.stringWidth(activateLabel)
						- (2), infoY,
						menuFont.stringWidth(activateLabel),
						menuFont.getHeight());
				graphics.setColor(activeTextColor[0],
						activeTextColor[1], activeTextColor[2]);
			} else {
				graphics.setColor(textColor[0], textColor[1],
						textColor[2]);
			}
			graphics.setFont(menuFont);
			graphics.drawString(activateLabel, this.getWidth()
					- menuFont.stringWidth(activateLabel)
					- (2), infoY, 0);
		}
		graphics.setFont(baseFont);
		// Stored so paint's modeMarquee case can redraw just this line with the same width.
		infoLine = (nickName + levelLabel + levelValue)
				.trim();
		this.infoLabel = (activateLabel + infoLabel);
		drawText(graphics, infoLine, 0, infoY, this.getWidth()
				- baseFont.stringWidth(this.infoLabel) - (15), false, "", "",
				1, baseFont, labelColor);
	}

	/**
	 * Animates the tab strip's offset and draws the strips, tab row and list beneath the panel. In
	 * menuState 0 the offset grows toward 3h + 18, and in menuState 1 it shrinks to h, by a tenth
	 * of 3h + 18 per frame; with h = 16 that is 6 px, from 0 up to 66 or from 66 down to 16.
	 */
	void drawSlide(Graphics g) {
		int expandedH = menuFont.getHeight() * 3 + 18;
		int startY = logoImage.getHeight()
				+ bannerHeight + 2;
		switch (menuState) {
		case 0:
			if (scrollIndex < expandedH) {
				scrollIndex += expandedH / 10;
			} else {
				scrollIndex = expandedH;
				slideDone = true;
				infoPanelOpen = false;
			}
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(highlightColor[0], highlightColor[1],
					highlightColor[2]);
			g.fillRect(0, startY + (5) + scrollIndex, this.getWidth(),
					menuFont.getHeight());
			break;

		case 1:
			int height = menuFont.getHeight();
			if (scrollIndex > height) {
				scrollIndex -= expandedH / 10;
			} else {
				scrollIndex = height;
				slideDone = true;
				infoPanelOpen = true;
			}
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			break;
		}

		g.setColor(highlightColor[0], highlightColor[1], highlightColor[2]);
		g.fillRect(0, (startY + (2) + scrollIndex), this.getWidth(),
				menuFont.getHeight() + (3));
		g.setColor(accentColor[0], accentColor[1], accentColor[2]);
		g.fillRect(0,
				(startY + (5) + scrollIndex + menuFont.getHeight()),
				this.getWidth(), menuFont.getHeight());
		g.setColor(borderColor[0], borderColor[1], borderColor[2]);
		g.fillRect(
				0,
				(startY + 5 + scrollIndex + menuFont.getHeight() * 2 + 1),
				this.getWidth(),
				(this.getHeight() - (startY + scrollIndex)));
		g.setColor(0xFFFFFF);
		g.drawLine(0, (startY - bannerHeight), this.getWidth(),
				(startY - bannerHeight));
		g.drawLine(0, (startY + 4 + scrollIndex), this.getWidth(),
				(startY + 4 + scrollIndex));
		g.drawLine(0,
				(startY + (5) + scrollIndex + menuFont.getHeight()),
				this.getWidth(),
				(startY + 5 + scrollIndex + menuFont.getHeight()));
		g.drawLine(0, (startY + (5) + menuFont.getHeight() * 2 + scrollIndex), this.getWidth(), (startY + 5 + menuFont.getHeight() * 2 + scrollIndex));
		if (currentTab == 0 && firstRow == 0) {
			g.drawLine(0, (startY + (5) + menuFont.getHeight() * 4 + scrollIndex), this.getWidth(), (startY + 5 + menuFont.getHeight() * 4 + scrollIndex));
		}
		// drawTabRow returns true once on the frame a tab scroll ends; the tab is then derived
		// from scrollX, and a new tab sets contentState 0 so drawComments reloads.
		if (drawTabRow(g, (startY + (5) + scrollIndex), 5, savedSelection)) {
			try {
				currentTab = Math.abs(scrollX) / cellWidth;
				if (currentTab != lastTab) {
					contentState = 0;
					lastTab = currentTab;
				}
			} catch (Exception ex) {
			}
		}
		drawComments(g, startY);
	}

	/**
	 * Puts the list cursor back on the first row with no link selected, scrolled to the top.
	 */
	void resetSelection() {
		tabCursor = 0;
		selectedRow = 0;
		selectedSub = -1;
		savedSub = -1;
		savedRow = 0;
		firstRow = 0;
	}

	/**
	 * State 0 loads the current tab's section: tab 0 uses 7 rows of 5 parts and the other tabs 10
	 * rows of 4. State 1 draws the title and list on every main frame.
	 */
	void drawComments(Graphics g, int startY) {
		String headerText;
		switch (contentState) {
		case 0:
			rowFlags = null;
			rowFlags = new byte[10];
			commentData = null;
			for (int idx = 0; idx < rowFlags.length; idx++) {
				rowFlags[idx] = -1;
			}
			String[][][] data = null;
			if (currentTab == 0) {
				data = new String[7][5][4];
			} else {
				data = new String[10][4][4];
			}
			// Tab 0's title names the app; tabs 1–4 use tabTitles[currentTab − 1].
			if (currentTab == 0) {
				panelTitle = "对《" + appName + "》的评论";
			} else {
				panelTitle = tabTitles[currentTab - 1];
			}
			try {
				commentData = loadListData(link, data,
						keyNames[currentTab]);
			} catch (Exception ex) {
				// A load failure is appended to the title, and the list is left empty.
				panelTitle = panelTitle + ex;
				commentData = new String[0][][];
			}
			contentState++;
			break;
		case 1:
			g.setColor(0x000000);
			g.setFont(baseFont);
			titleY = startY + (6) + menuFont.getHeight()
					+ scrollIndex;
			drawText(g, panelTitle, 0, titleY, this.getWidth(), false,
					"【", "】", 2, baseFont, bodyTextColor);
			boolean flag;
			if (currentTab == tabFirst) {
				flag = true;
				headerText = "说";
			} else {
				flag = false;
				headerText = "";
			}
			drawList(g, commentData, 0,
					startY + (6)
							+ menuFont.getHeight() * 2 + scrollIndex - 2, this
							.getWidth() - 15, flag, headerText, "");
			// Outside the strip and list states, the list is drawn once the slide finishes. Inside
			// them, the panel is redrawn over the list. Both hand off to modeMarquee for the
			// title marquee.
			if ((menuState != 3 && menuState != 4) || scrolling) {
				if (slideDone) {
					slideDone = false;
					screenState = modeMarquee;
				}
			} else {
				if (infoPanelOpen) {
					drawInfoPanel(g, logoImage.getHeight() + bannerHeight);
				} else {
					drawLoginFields(g);
				}
				screenState = modeMarquee;
			}
			scrollReverse = false;
			scrollPixel = 0;
			System.gc();
			break;
		}
	}

	/**
	 * currentTab here is the target tab passed in (savedSelection), not the field. Cells are h +
	 * 10 wide, and tab i is drawn at startX + 4 + cellWidth·i + scrollX, so the tab with scrollX =
	 * −i·cellWidth sits centred.
	 */
	boolean drawTabRow(Graphics g, int y, int totalTabs, int currentTab) {
		g.setFont(baseFont);
		g.setColor(0xFFFFFF);
		g.drawLine(0, (y + menuFont.getHeight()), this.getWidth(),
				(y + menuFont.getHeight()));
		cellWidth = menuFont.getHeight() + 10;
		int startX = (this.getWidth() - cellWidth) / 2;
		switch (menuState) {
		case 3:
		case 4:
			for (int idx = 0; idx < totalTabs; idx++) {
				if (scrollX == -(idx * cellWidth)) {
					g.setColor(arrowColor[0], arrowColor[1], arrowColor[2]);
				} else {
					g.setColor(dotColor[0], dotColor[1], dotColor[2]);
				}
				g.fillRect(startX + (4) + cellWidth * idx
						+ scrollX, y, menuFont.getHeight(), menuFont
						.getHeight());
				if (scrollX == -(idx * cellWidth)) {
					g.setColor(arrowColor[0], arrowColor[1], arrowColor[2]);
					// The arrows at the centred tab are drawn only where a tab exists to the left
					// (target above 0) or to the right (target below 4).
					for (int arm = 0; arm < 3; arm++) {
						if (currentTab > 0) {
							g.drawLine(startX + arm, (y - arm + menuFont
									.getHeight()
									/ (2)),
									startX + arm,
									(y + arm + menuFont.getHeight()
											/ (2)));
						}
						if (currentTab < tabFifth) {
							g.drawLine(startX + (6) + arm
									+ menuFont.getHeight(), (y + (2) - arm + menuFont
									.getHeight()
									/ (2)), startX + (6) + arm
									+ menuFont.getHeight(), (y - (2) + arm + menuFont
									.getHeight()
									/ (2)));
						}
					}
					g.setColor(outlineColor[0], outlineColor[1], outlineColor[2]);
					g.drawRect(startX + (4), y,
							menuFont.getHeight(), menuFont.getHeight());
				}
				g.setColor(0xFFFFFF);
				g.drawChar(tabLetters[idx], startX + (6)
						+ cellWidth * idx + scrollX, y, 0);
			}
			// animate the tab strip towards the requested tab
			if (scrolling) {
				if (savedScroll > currentTab) {
					if (scrollX < -(currentTab * cellWidth)) {
						scrollX += cellWidth / 4;
					} else {
						savedScroll = (byte) currentTab;
						scrolling = false;
						scrollX = -(currentTab * cellWidth);
						return true;
					}
				} else {
					if (scrollX > -(currentTab * cellWidth)) {
						scrollX -= cellWidth / 4;
					} else {
						savedScroll = (byte) currentTab;
						scrolling = false;
						scrollX = -(currentTab * cellWidth);
						return true;
					}
				}

			}
			break;

		default:
			for (int idx = 0; idx < totalTabs; idx++) {
				g.setColor(dotColor[0], dotColor[1], dotColor[2]);
				g.fillRect(startX + (4) + cellWidth * idx
						+ scrollX, y, menuFont.getHeight(), menuFont
						.getHeight());
				g.setColor(0xFFFFFF);
				g.drawChar(tabLetters[idx], startX + (6)
						+ cellWidth * idx + scrollX, y, 0);
			}
		}
		return false;
	}

	/**
	 * Draws the account and password boxes and the login tabs. Their positions are saved in fields
	 * for pointerPressed, and the focused box or tab is highlighted.
	 */
	void drawLoginFields(Graphics g) {
		String accountLabel = "账号";
		String passwordLabel = "密码";
		drawInfoStrip(g, infoTop);
		labelWidth = 10 + menuFont.stringWidth(accountLabel);
		// Each box is twelve "8" digits wide, enough for an 11-digit phone number.
		fieldWidth = menuFont.stringWidth("888888888888");
		fieldHeight = menuFont.getHeight();
		fieldSpacing = menuFont.getHeight()
				+ (10);
		g.setColor(panelColor[0], panelColor[1], panelColor[2]);
		g.fillRect(0, infoTop, this.getWidth(), listHeight);
		g.setFont(baseFont);
		g.setColor(labelColor[0], labelColor[1], labelColor[2]);
		g.drawString(accountLabel, (5), infoTop + (5), 0);
		g.drawString(passwordLabel, (5), infoTop + fieldSpacing, 0);

		g.setFont(menuFont);
		if (focusIndex == 1) {
			g.setColor(focusColor[0], focusColor[1], focusColor[2]);
		} else {
			g.setColor(idleColor[0], idleColor[1], idleColor[2]);
		}
		g.fillRect(labelWidth, infoTop + (5), fieldWidth, fieldHeight);
		if (focusIndex == 2) {
			g.setColor(focusColor[0], focusColor[1], focusColor[2]);
		} else {
			g.setColor(idleColor[0], idleColor[1], idleColor[2]);
		}
		g.fillRect(labelWidth, infoTop + fieldSpacing, fieldWidth,
				fieldHeight);
		g.setColor(frameColor[0], frameColor[1], frameColor[2]);
		g.drawRect(labelWidth, infoTop + (5), fieldWidth, fieldHeight);
		g.drawRect(labelWidth, infoTop + fieldSpacing, fieldWidth,
				fieldHeight);
		g.setColor(0x000000);
		g.setFont(baseFont);
		g.drawString(phoneNumber, labelWidth + (2), infoTop + (6), 0);
		// Any stored password is shown as six asterisks, whatever its length.
		if (!password.equals("") && password != null) {
			g.drawString("******", labelWidth + 2, infoTop
					+ fieldSpacing + (1), 0);
		}
		g.setFont(menuFont);
		menuTop = infoTop + fieldSpacing + menuFont.getHeight()
				+ (5);
		// Tab idx is drawn at 10 + (label width + 5)·idx; every label has two characters, so the
		// spacing stays even.
		for (int idx = 0; idx < loginTabs.length; idx++) {
			if (focusIndex == idx + 3) {
				g.setColor(selectColor[0], selectColor[1], selectColor[2]);
				g.fillRect((10)
						+ (menuFont.stringWidth(loginTabs[idx]) + (5))
						* idx, menuTop, menuFont.stringWidth(loginTabs[idx]),
						menuFont.getHeight());
				g.setColor(activeTextColor[0], activeTextColor[1], activeTextColor[2]);
			} else {
				g.setColor(textColor[0], textColor[1],
						textColor[2]);
			}
			g.drawString(
					loginTabs[idx],
					(10)
							+ (menuFont.stringWidth(loginTabs[idx]) + (5))
							* idx, menuTop, 0);
		}

	}

	/**
	 * Grows listHeight by a quarter of the target per call and returns the target only once
	 * listHeight has reached it.
	 */
	int expandHeight(int targetHeight) {
		if (listHeight < targetHeight) {
			listHeight += targetHeight / 4;
			return listHeight;
		}
		listHeight = targetHeight;
		return targetHeight;
	}

	/**
	 * Shrinks by a quarter of amount until within h + 6, then fixes the height at h + 5 and
	 * returns amount, so the caller's equality test succeeds only then.
	 */
	int collapseHeight(int amount) {
		if (listHeight > menuFont.getHeight() + (6)) {
			listHeight -= amount / 4;
			return listHeight;
		}
		listHeight = menuFont.getHeight() + (5);
		return amount;
	}

	String[] getRecordFields() {
		return link.recordFields;
	}

	/**
	 * Reads items 0–4 of field 0 in section s9 (nickname, signature, gender, region and level, as
	 * drawProfileInfo labels them) and keeps the parsed parts of item 0 in userRecord.
	 */
	String[] loadUserInfo() {
		String[] infos = null;
		infos = new String[5];
		link.extractSection(key9);
		link.extractField(0);
		infos[0] = link.getItemName(0);
		infos[1] = link.getItemName(1);
		infos[2] = link.getItemName(2);
		infos[3] = link.getItemName(3);
		infos[4] = link.getItemName(4);
		userRecord = link.parseItemParts(0);
		return infos;
	}

	/**
	 * With the menu open outside the dialog, only the cursor goes back to the first entry.
	 * Otherwise the dialog and menu close, the view returns to modeMain, and a profile-centre
	 * selection is cleared; either way the current action and the client's image are dropped.
	 */
	void exitMenu() {
		if (menuOpen && (screenState != modeDetail)) {
			menuCursor = 0;
		} else {
			menuCursor = -1;
			screenState = modeMain;
			navTarget = "社区";
			setNavAction(navTarget);
			resetMenu();
			if (currentAction.equals("个人中心")
					|| currentAction.equals(profileItems[0])
					|| currentAction.equals(profileItems[1])
					|| currentAction.equals(profileItems[2])) {
				selectedRow = -1;
				selectedSub = -1;
			}
		}
		savedDetail = "";
		currentAction = "";
		link.image = null;
	}

	/**
	 * Handles the menu keys and returns true while the menu is open, so keyPressed does no further
	 * navigation. Entries depend on the menu length: with 4 entries, 0 refresh, 1 achievement, 2
	 * invite, 3 leave; with 5, index 1 opens the comment page and the rest move down one.
	 */
	private boolean handleMenuKey(int keyCode) {
		switch (keyCode) {
		case 1:
		case KEY_NUM2:
			if (menuOpen && menuReady) {
				if (menuCursor > 0) {
					menuCursor--;
				}
				return true;
			}
			break;

		case 2:
		case KEY_NUM8:
			if (menuOpen && menuReady) {
				if (menuCursor < menuItems.length - 1) {
					menuCursor++;
				}
				return true;
			}
			break;

		case 5:
		case KEY_NUM5:
			if (menuOpen && menuReady) {
				if (menuCursor == 0) {
					if (isMember) {
						// Refresh sends request 0 for members and request 1 otherwise, like
						// handleMainAction and showMenuItem.
						startRequest(false, 0);
					} else {
						startRequest(false, 1);
					}
				} else if (menuCursor == 1) {
					if (menuItems.length == 4) {
						showBurstForm();
					} else {
						openNavUrl(8);
					}
				} else if (menuCursor == 2) {
					if (menuItems.length == 4) {
						showRecommendForm();
					} else {
						showBurstForm();
					}
				} else if (menuCursor == 3) {
					if (menuItems.length == 4) {
						resetMenu();
						Display.getDisplay(midlet).setCurrent(parentScreen);
						Thread.yield();
					} else {
						showRecommendForm();
					}
				} else if (menuCursor == 4) {
					if (menuItems.length == 5) {
						resetMenu();
						Display.getDisplay(midlet).setCurrent(parentScreen);
						Thread.yield();
					}
				}
				return true;
			}
			break;

		case 6:
			if (screenState != modeDetail) {
				// The left soft key toggles: it opens the menu when not animating, otherwise
				// starts closing it.
				if (!menuAnimating) {
					startSlideIn();
					menuOpen = true;
				} else {
					stopSlide();
				}
				menuCursor = 0;
				navTarget = "社区";
				setNavAction(navTarget);
			}
			break;

		case 7:
			exitMenu();
			break;
		default:
			break;
		}
		if (menuOpen) {
			return true;
		}
		return false;
	}

	/**
	 * Opens a platform page for soft-key codes 6 and 7, and for code 8, which handleMenuKey passes
	 * for the comment entry. keyPressed calls it with every mapped key, and codes without a case
	 * do nothing. Each URL is built on link.hosts[0] with userRecord[1] as the user value.
	 */
	void openNavUrl(int keyCode) {
		if (userRecord == null) {
			userRecord = new String[2];
			userRecord[1] = "";
			userRecord[0] = "";
		}
		String platformUrl = "";
		String platformUrlPrefix = ("http://" + link.hosts[0] + "/zj.aspx"
				+ "?user=" + userRecord[1]);
		switch (keyCode) {
		case 6:
			// Left soft key: "下载" opens the selected comment's game page, "加为好友" the add-friend
			// page, "回复" the message page for the selected list row, and "连接" confirms the network
			// notice by starting the request. Other labels do nothing; the profile centre's "修改",
			// and "社区" inside the dialog, open the login page instead.
			if (!navAction.equals("修改")
					&& (!navAction.equals("社区") || screenState != modeDetail)) {
				if (navAction.equals("下载")) {
					platformUrl = platformUrlPrefix
							+ "&page=/g/dp.aspx&cs=gid&dy="
							+ commentData[selectedComment][1][1];
				} else if (navAction.equals("加为好友")) {
					platformUrl = platformUrlPrefix
							+ "&page=/user/goodf.aspx&cs=user&dy="
							+ commentData[selectedComment][1][1];
				} else {
					if (!navAction.equals(replyNames[0])) {
						if (navAction.equals("连接")) {
							requestRefresh();
						}
						return;
					}
					platformUrl = platformUrlPrefix
							+ "&page=/user/show.aspx&cs=sid&dy="
							+ listData[selectedRow][1][1];
				}
			} else {
				platformUrl = platformUrlPrefix + "&page=logdo.aspx&cs=uid&dy=";
			}
			try {
				midlet.platformRequest(platformUrl);
				Thread.sleep(1000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case 7:
			if (menuOpen) {
				stopSlide();
				if (!menuOpen) {
					menuCursor = -1;
					screenState = modeMain;
					navTarget = "社区";
				} else {
					menuCursor = 0;
				}
			} else if (navAction.equals("社区") && screenState != modeDetail) {
				// Right soft key on the community view opens the app's URL property, or a built
				// login URL when the property is missing or the fixed portal address.
				platformUrlPrefix = midlet.getAppProperty("URL");
				platformUrl = "http://portal.example"
						+ userRecord[1] + "&page=logdo.aspx&cs=user&dy=";
				if (platformUrlPrefix == null) {
					platformUrlPrefix = platformUrl;
				} else if (platformUrlPrefix.equals("http://portal.example")) {
					platformUrlPrefix = platformUrl;
				}
				try {
					midlet.platformRequest(platformUrlPrefix);
					Thread.sleep(1000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;

		case 8:
			String gameId;
			// The comment page is keyed by the game id, item 0 of field 0 in section s0.
			link.extractSection("s0");
			link.extractField(0);
			gameId = link.getItemName(0);
			platformUrl = platformUrlPrefix + "&page=/g/pl.aspx&cs=gid&dy="
					+ gameId;
			try {
				midlet.platformRequest(platformUrl);
				Thread.sleep(1000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	// Maps raw key codes to internal codes: 1 up, 2 down, 3 left, 4 right,
	// 5 fire, 6 left soft key, 7 right soft key.
	private int mapKeyCode(int keyCode) {
		// Example with keyMapIndex 1: −6 maps to 6, −7 to 7, −5 to 5, −3 to 3, −4 to 4, −1 to 1
		// and −2 to 2. The first match wins, and any other code, such as the keypad digits, passes
		// through unchanged.
		if (keyCode == keyLeftCodes[keyMapIndex]) {
			return 6;
		}
		if (keyCode == keyRightCodes[keyMapIndex]) {
			return 7;
		}
		if (keyCode == keyUpCodes[keyMapIndex]) {
			return 5;
		}
		if (keyCode == keyDownCodes[keyMapIndex]) {
			return 3;
		}
		if (keyCode == keyFireCodes[keyMapIndex]) {
			return 4;
		}
		if (keyCode == keySoftCodes[keyMapIndex]) {
			return 1;
		}
		if (keyCode == keyBackCodes[keyMapIndex]) {
			return 2;
		}
		return keyCode;
	}

	public void keyPressed(int code) {
		int keyCode = mapKeyCode(code);
		scrollPixel = 0;
		// Guards in order: no input until the dialog has opened, while a status form is pending or
		// an invite is sent, or while a response is awaited.
		if (screenState == modeDetail && detailState < 2) {
			return;
		}
		if (statusCode == 18 || statusCode == 12 || statusCode == 33
				|| sendingInvite) {
			return;
		}
		if (waitingResponse) {
			return;
		}
		// Soft keys act here, before the scrolling check, so they still work while the tabs
		// animate.
		openNavUrl(keyCode);
		if (scrolling) {
			return;
		}
		// Any key outside the dialog ends the marquee and returns to full repaint.
		if (screenState != modeDetail) {
			screenState = modeMain;
		}
		if (handleMenuKey(keyCode)) {
			return;
		}
		if (screenState == modeDetail) {
			handleDetailKey(keyCode);
			return;
		}
		switch (keyCode) {
		case 1:
		case KEY_NUM2:
			if (1 == menuState) {
				if (focusIndex > 0) {
					focusIndex--;
				}
			} else if (menuState == 0) {
				if (focusIndex > 0) {
					focusIndex--;
				}
			} else if (menuState == 3) {
				// Up from the tab strip returns to the saved panel with focus on its last entry:
				// the last login tab, or "信息" or "激活" depending on activation.
				if (!scrolling) {
					menuState = savedViewState;
					if (savedViewState == 0) {
						focusIndex = loginTabs.length + 2;
					} else if (activated) {
						focusIndex = 1;
					} else {
						focusIndex = 2;
					}
				}
			} else if (menuState == 4) {
				// On tab 0, focus alternates between a row's name (selectedRow) and its link line
				// (selectedSub); the unused one is −1, with its last value kept in savedRow or
				// savedSub. Up from row 0's name, or from row 0 on other tabs, returns to the tab
				// strip.
				if (currentTab != 0) {
					moveAllowed = 1;
				}
				if (selectedRow > 0 && currentTab == 0) {
					savedRow = selectedRow;
					selectedRow = -1;
					if (selectedSub == -1) {
						selectedSub = savedSub;
					}
					if (selectedSub <= firstRow && moveAllowed != 0 && firstRow > 0) {
						firstRow--;
					}
					if (selectedSub > 0 && moveAllowed != 0) {
						selectedSub--;
					}
				} else if (selectedSub < 0 && currentTab == 0) {
					menuState = 3;
					selectedRow = -1;
					selectedSub = -1;
				} else {
					savedSub = selectedSub;
					selectedSub = -1;
					if (selectedRow == -1) {
						selectedRow = savedRow;
					}
					if (selectedRow <= firstRow && savedSub != hiddenRows
							+ rowCapacity - hasScrollbar && moveAllowed != 0
							&& firstRow > 0) {
						firstRow--;
					}

					if ((selectedRow > 0 && savedSub != hiddenRows + rowCapacity
							- hasScrollbar)
							&& moveAllowed != 0) {
						selectedRow--;
					} else if (currentTab != 0 && moveAllowed != 0) {
						menuState = 3;
						selectedRow = -1;
						selectedSub = -1;
					}
				}
				moveAllowed = 1;
			}
			break;
		case 2:
		case KEY_NUM8:
			// Down past the last login tab (focus loginTabs.length + 2, so 5 or 6) moves focus
			// into the tab strip and remembers the login panel.
			if (menuState == 0) {
				if (focusIndex < loginTabs.length + 2) {
					focusIndex++;
				} else {
					savedViewState = menuState;
					menuState = 3;
					focusIndex = -1;
					savedSelection = savedScroll;
					selectionDone = false;
				}
			} else if (menuState == 1) {
				// On the info panel, focus runs 0 to 2 while "激活" is shown and 0 to 1 otherwise,
				// then moves into the tab strip.
				if (!activated) {
					if (focusIndex < 2) {
						focusIndex++;
					} else {
						saveAndSwitch();
					}
				} else if (focusIndex < 1) {
					focusIndex++;
				} else {
					saveAndSwitch();
				}
			} else if (menuState == 3) {
				if (!scrolling) {
					menuState = 4;
					tabCursor = 0;
					selectedRow = 0;
					selectedSub = -1;
					savedSub = -1;
					savedRow = 0;
				}
			} else if (menuState == 4) {
				if (currentTab != 0) {
					moveAllowed = 0;
				}
				// Down steps through the same alternation as up, scrolling firstRow when the
				// cursor passes the last visible row and stopping at the last item index
				// hiddenRows + rowCapacity − hasScrollbar.
				if ((selectedSub < 0 && currentTab == 0) || selectedSub >= hiddenRows + rowCapacity - hasScrollbar) {
					if (selectedRow >= 0 && currentTab == 0) {
						savedRow = selectedRow;
						selectedRow = -1;
						if (selectedSub == -1) {
							selectedSub = savedSub;
						}
						if (selectedSub >= rowCapacity - 1
								&& moveAllowed != 1) {
							if (selectedSub < hiddenRows + rowCapacity - hasScrollbar) {
								selectedSub++;
							}
						} else if (selectedSub < rowCapacity
								&& moveAllowed != 1) {
							selectedSub++;
						}
					}
				} else {
					savedSub = selectedSub;
					selectedSub = -1;
					if (selectedRow == -1) {
						selectedRow = savedRow;
					}
					if (selectedRow >= rowCapacity - 1 && moveAllowed != 1) {
						if (firstRow < hiddenRows) {
							firstRow++;
						}
						if (selectedRow < hiddenRows + rowCapacity - hasScrollbar) {
							selectedRow++;
						}
					} else if (selectedRow < rowCapacity && moveAllowed != 1) {
						selectedRow++;
					}
				}
			}
			moveAllowed = 0;
			break;
		case 3:
		case KEY_NUM4:
			// Left and right only set the target tab and start the scroll; in the list they first
			// move the cursor to the top.
			if (1 != menuState && (menuState == 3 || menuState == 4) && !scrolling) {
				if (menuState == 4) {
					resetSelection();
				}
				if (savedSelection > 0) {
					scrolling = true;
					savedSelection--;
				}
			}
			break;
		case 4:
		case KEY_NUM6:
			if (1 != menuState && (menuState == 3 || menuState == 4) && !scrolling) {
				if (menuState == 4) {
					resetSelection();
				}
				if (savedSelection < tabFifth) {
					scrolling = true;
					savedSelection++;
				}
			}
			break;
		// Fire acts on the focused entry: login panel entries go to showMenuItem, info panel
		// entries to handleMainAction, and list entries to openItem.
		case 5:
		case KEY_NUM5:
			if (menuState == 0) {
				showMenuItem(focusIndex);
			} else if (menuState == 1) {
				handleMainAction(focusIndex);
			} else if (menuState == 4) {
				openItem(selectedRow, selectedSub);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Enters the tab strip from a panel, keeping the panel for the up key and starting the scroll
	 * target at the current tab.
	 */
	void saveAndSwitch() {
		savedViewState = menuState;
		menuState = 3;
		focusIndex = -1;
		savedSelection = savedScroll;
		selectionDone = false;
	}

	/**
	 * A text panel takes the key and forces a redraw. Only the profile centre has no panel, so its
	 * tab and list keys are handled below, and only after the dialog reaches stage 4.
	 */
	void handleDetailKey(int keyCode) {
		if (detailPanel != null) {
			detailState = 2;
			detailPanel.handleKey(keyCode);
		}
		if (detailState != 4) {
			return;
		}
		switch (keyCode) {
		case 1:
		case KEY_NUM2:
			if (selectedRow > 0) {
				selectedRow--;
				detailState = 2;
				rowItemCount = 0;
			} else if (selectedSub == -1) {
				selectedRow = -1;
				selectedSub = -1;
				detailTab = (byte) tabCursor;
				detailState = 2;
				rowItemCount = 0;
			}
			return;
		case 2:
		case KEY_NUM8:
			if (selectedRow < rowItemCount - 1) {
				if (rowItemCount > 0 && selectedSub == -1) {
					selectedRow++;
					detailState = 2;
					rowItemCount = 0;
					detailTab = -1;
				}
			}
			return;
		case 3:
		case KEY_NUM4:
			if (tabCursor > 0 && (detailTab >= 0)) {
				tabCursor--;
				detailState = 2;
				detailTab = (byte) tabCursor;
				selectedRow = -1;
				rowItemCount = 0;
			}
			return;
		case 4:
		case KEY_NUM6:
			if (tabCursor < profileTabs.length - 1) {
				if (detailTab >= 0) {
					tabCursor++;
					detailState = 2;
					detailTab = (byte) tabCursor;
					selectedRow = -1;
					rowItemCount = 0;
				}
			}
			return;
		case 5:
		case KEY_NUM5:
			// The profile tab draws no list rows and leaves rowItemCount at 0, so this guard keeps
			// tabCursor at 1 or more for the lookups below.
			if (selectedRow < 0 || selectedRow >= rowItemCount) {
				return;
			}
			noDetail = false;
			setAction(profileItems[tabCursor - 1]);
			detailState = 0;
			link.setGameId(listData[selectedRow][1][1]);
			navTarget = replyNames[(tabCursor - 1)];
			// Achievements (tab 2) send request 3; messages (tab 1) and friends (tab 3) send
			// request 6.
			if (tabCursor == 2) {
				startRequest(false, 3);
			} else if (tabCursor == tabFourth || tabCursor == 1) {
				startRequest(false, 6);
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Info panel actions: 0 refreshes, 1 opens the profile centre dialog, 2 opens the activation
	 * form.
	 */
	public void handleMainAction(int focus) {
		switch (focus) {
		case 0:
			if (isMember) {
				startRequest(false, 0);
			} else {
				startRequest(false, 1);
			}
			break;
		case 1:
			screenState = modeDetail;
			detailState = 0;
			tabCursor = 0;
			setAction("个人中心");
			break;
		case 2:
			showActivateMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Acts on a list selection, either colIndex (a link line) or rowIndex (a row name); values
	 * outside 0 to the last item index are ignored. Link 1 on tab 0 opens the invite form, and any
	 * other link opens the reply page for comment colIndex.
	 */
	public void openItem(int rowIndex, int colIndex) {
		if ((colIndex <= hiddenRows + rowCapacity - hasScrollbar)
				&& (colIndex > -1)) {
			// Sub-item 0 on tab 0 is the game row. A game id of "0" sends a plain login request
			// 1 and sets voteAfterLoad. Any other id sends request 18 for this game and user.
			if (colIndex == 0 && currentTab == 0) {
				String gameId = "";
				link.extractSection("s0");
				link.extractField(0);
				gameId = link.getItemName(0);
				if (userRecord == null) {
					userRecord = new String[2];
					userRecord[1] = "";
					userRecord[0] = "";
				}
				link.setGameAndUser(gameId, userRecord[1]);
				if (gameId.equals("0")) {
					startRequest(false, 1);
					voteAfterLoad = true;
				} else {
					voteAfterLoad = false;
					startRequest(false, 18);
				}
				return;
			} else if (colIndex == 1 && currentTab == 0) {
				showRecommendForm();
				return;
			} else {
				try {
					if (userRecord == null) {
						userRecord = new String[2];
						userRecord[1] = "";
						userRecord[0] = "";
					}
					midlet.platformRequest("http://" + link.hosts[0]
							+ "/zj.aspx" + "?user="
							+ userRecord[1] + "&page=/g/replay.aspx&cs=cid&dy="
							+ commentData[colIndex][4][1]);
					Thread.sleep(1000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// A row selection remembers the row and prepares the dialog with the row name as its
		// title. Row 1 on tab 0 refreshes, and row 0 uses the game id like link 0 but sends
		// request 7 instead of 18.
		if (rowIndex <= hiddenRows + rowCapacity - hasScrollbar && rowIndex > -1) {
			selectedComment = rowIndex;
			detailState = 0;
			tabCursor = 0;
			setAction(commentData[rowIndex][0][0]);
			noDetail = false;
			if ((commentData[rowIndex][1][1] == null)) {
				noDetail = true;
			} else if (commentData[rowIndex][1][1].equals(""))
				noDetail = true;
			if (rowIndex == 1 && currentTab == 0) {
				if (isMember) {
					startRequest(false, 0);
				} else {
					startRequest(false, 1);
				}
				return;
			}
			if (rowIndex == 0 && currentTab == 0) {
				String gameId = "";
				link.extractSection("s0");
				link.extractField(0);
				gameId = link.getItemName(0);
				if (userRecord == null) {
					userRecord = new String[2];
					userRecord[1] = "";
					userRecord[0] = "";
				}
				link.setGameAndUser(gameId, userRecord[1]);
				if (gameId.equals("0")) {
					startRequest(false, 1);
					voteAfterLoad = true;
				} else {
					voteAfterLoad = false;
					startRequest(false, 7);
				}
				return;
			}
			// Without an id, a fixed message is shown in the dialog at once and no request is
			// sent.
			if (noDetail) {
				waitingResponse = false;
				if (currentTab == 0) {
					detailText = "此用户为游客身份，暂时无法查看其信息";
				} else {
					detailText = "本游戏暂无相关介绍";
				}

				screenState = modeDetail;
			} else {
				link.setGameId(commentData[rowIndex][1][1]);
				// Product tabs send request 3 with "下载" as the next left label; comment users send
				// request 6 with "加为好友".
				if (currentTab != 0) {
					startRequest(false, 3);
					navTarget = "下载";
				} else {
					setAction("用户信息");
					navTarget = "加为好友";
					startRequest(false, 6);
				}
			}
		}
	}

	// Draws the popup dialog, growing it a step per frame; true once fully open.
	boolean drawDialog(Graphics g) {
		g.setColor(dialogFrameColor[0], dialogFrameColor[1], dialogFrameColor[2]);
		g.setFont(baseFont);
		dialogX = (this.getWidth() - dialogWidth) / 2 + 3;
		dialogY = (this.getHeight() - dialogHeight) / 2;
		int buttonY = dialogY + dialogHeight - baseFont.getHeight() - 2;
		g.fillRect(dialogX - 3, dialogY + 2, dialogWidth, dialogHeight - 2);
		// Draws a vertical gradient by brightening the background colour 4 per 2-px step, capped
		// at 255, across the title band and under both button labels.
		for (int step = 0; step < baseFont.getHeight() + 13; step += 2) {
			g.setColor(dialogBgColor[0] + step * 4 >= 255 ? 255 : dialogBgColor[0] + step * 4,
					dialogBgColor[1] + step * 4 >= 255 ? 255 : dialogBgColor[1] + step * 4,
					dialogBgColor[2] + step * 4 >= 255 ? 255 : dialogBgColor[2] + step * 4);
			g.drawRect(dialogX - 3, dialogY, dialogWidth, dialogHeight);
			g.drawLine(dialogX - 3, dialogY + step / 2,
					this.getWidth() / 2 + dialogWidth / 2, dialogY + step / 2);
			int lineY = buttonY + step / 2;
			if (!dialogLeftText.equals("")) {
				g.drawLine(dialogX, lineY,
						dialogX + baseFont.stringWidth(dialogLeftText), lineY);
			}
			if (!dialogRightText.equals("")) {
				g.drawLine(dialogX + dialogWidth
						- baseFont.stringWidth(dialogRightText) - 6, lineY,
						dialogX + dialogWidth - 6, lineY);
			}
		}
		// Example: target 200 × 240 grows 66 × 80, 132 × 160, 198 × 240, then 264 × 320, which
		// passes the target, so the size snaps to 201 × 241 and the title and buttons are drawn
		// and true is returned.
		if (dialogWidth < dialogTargetWidth || dialogHeight < dialogTargetHeight) {
			dialogWidth += dialogTargetWidth / 3;
			dialogHeight += dialogTargetHeight / 3;
		}
		if (dialogWidth <= dialogTargetWidth && dialogHeight <= dialogTargetHeight) {
			return false;
		}
		dialogWidth = dialogTargetWidth + 1;
		dialogHeight = dialogTargetHeight + 1;
		g.setFont(baseFont);
		drawText(g, dialogTitle, dialogX, dialogY, dialogWidth - 10, false, "",
				"", 0, baseFont, dialogTextColor);
		g.setColor(dialogLinkColor[0], dialogLinkColor[1], dialogLinkColor[2]);
		g.drawString(dialogLeftText, dialogX, buttonY, 0);
		g.drawString(dialogRightText, dialogX + dialogWidth
				- baseFont.stringWidth(dialogRightText) - 6, buttonY, 0);
		return true;
	}

	void setDialogTexts(String leftText, String rightText) {
		dialogLeftText = leftText;
		dialogRightText = rightText;
	}

	/**
	 * Sets the target size and colours and resets the current size to 0, so the next drawDialog
	 * calls grow the dialog from nothing.
	 */
	void setDialog(String title, int width, int height, int[] bgColor,
			int[] frameColor) {
		dialogTitle = title;
		dialogTargetWidth = width;
		dialogTargetHeight = height;
		dialogBgColor = bgColor;
		dialogX = 0;
		dialogY = 0;
		dialogFrameColor = frameColor;
		dialogWidth = 0;
		dialogHeight = 0;
	}

	/**
	 * Login panel actions by focus: 0 refresh, 1 account box, 2 password box, 3 login with the
	 * stored phone number and password, 4 register, 5 recover, and 6 (shown after status 34) the
	 * password view with passwordHint.
	 */
	public void showMenuItem(int index) {
		switch (index) {
		case 0:
			if (isMember) {
				startRequest(false, 0);
			} else {
				startRequest(false, 1);
			}
			break;
		case 1:
			accountBox.addCommand(backCommand);
			accountBox.addCommand(okCommand);
			accountBox.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(accountBox);
			break;
		case 2:
			passwordBox.addCommand(backCommand);
			passwordBox.addCommand(okCommand);
			passwordBox.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(passwordBox);
			break;
		case 3:
			link.account = this.phoneNumber;
			link.password = this.password;
			startRequest(true, 0);
			break;
		case 4:
			showRegisterForm();
			break;
		case 5:
			showRecoverMenu();
			break;
		case 6:
			Form checkForm = new Form("查看密码");
			checkForm.append(new StringItem("登陆时请重新输入以下账号和密码：\n",
					"账号：" + phoneNumber + "\n" + "密码：" + passwordHint));
			checkForm.addCommand(backCommand);
			checkForm.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(checkForm);
			break;
		default:
			break;
		}
	}

	/**
	 * The form is built once and reused, so entered values survive a return to the canvas; adding
	 * a command that is already on a Displayable has no effect.
	 */
	void showRegisterForm() {
		if (phoneField == null || regPasswordField == null
				|| confirmPasswordField == null || nicknameField == null) {
			phoneField = new TextField("注册手机号(长度等于11位)", "",
					11, TextField.PHONENUMBER);
			regPasswordField = new TextField("注册密码(长度大于1位)", "", 20,
					TextField.PASSWORD);
			confirmPasswordField = new TextField("再次确认密码", "", 20,
					TextField.PASSWORD);
			nicknameField = new TextField("您的昵称(长度大于1位)", "", 6,
					TextField.ANY);
			registerForm = new Form("注册账号");
			StringItem notice = new StringItem("温馨提示\n", registerNotice);
			registerForm.append(notice);
			registerForm.append(nicknameField);
			registerForm.append(phoneField);
			registerForm.append(regPasswordField);
			registerForm.append(confirmPasswordField);

		}
		registerForm.addCommand(registerCommand);
		registerForm.addCommand(backCommand);
		registerForm.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(registerForm);
	}

	// The first request shows the network notice; later ones start at once.
	void startRequest(boolean loginRequest, int requestCode) {
		this.loginRequest = loginRequest;
		this.requestCode = requestCode;
		// The current action is saved so finishRequest can restore it once the response is in.
		savedDetail = currentAction;
		setNavAction(navTarget);
		if (!networkTried) {
			setAction("网络连接");
			networkTried = true;
			screenState = modeDetail;
			detailState = 0;
		} else
			requestRefresh();

	}

	void setNavAction(String action) {
		navAction = action;
	}

	/**
	 * Only sets the flag; the next paint starts the worker and the timeout.
	 */
	void requestRefresh() {
		pendingRedraw = true;
	}

	/**
	 * Repaints every 50 ms, which drives every animation in this class; the outer loop restarts
	 * the inner one after any exception.
	 */
	public void run() {
		while (true) {
			try {
				while (true) {
					repaint();
					Thread.sleep(50);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void pointerDragged(int x, int y) {
	}

	/**
	 * Switches focus to the info panel as if it had been entered by keys, and clears the list
	 * cursor.
	 */
	void resetNavigation() {
		screenState = modeMain;
		selectedSub = -1;
		savedSub = -1;
		savedRow = 0;
		savedSub = 0;
		selectedRow = -1;
		savedViewState = 1;
		menuState = 1;
	}

	/**
	 * Tap handling with the same guards as keyPressed. Outside the dialog, taps pick menu entries,
	 * panel labels, login boxes and tabs, and the "菜单" and "社区" soft labels. In the dialog, the
	 * left label acts like the left soft key and the right label closes it.
	 */
	public void pointerPressed(int x, int y) {
		if (screenState == modeDetail && detailState < 2) {
			return;
		}
		if (statusCode == 18 || statusCode == 12 || statusCode == 33
				|| sendingInvite) {
			return;
		}
		if (waitingResponse) {
			return;
		}
		scrollPixel = 0;
		if (screenState != modeDetail) {
			if (menuOpen && menuReady) {
				int itemCount = menuItems.length;
				for (int idx = 0; idx < itemCount; idx++) {
					if (hitTest(x, y, 0, this.getHeight()
							- menuFont.getHeight() * (itemCount + 1)
							+ menuFont.getHeight() * idx, menuFont
							.stringWidth(menuItems[idx]), menuFont
							.getHeight())) {
						menuCursor = (byte) idx;
						screenState = modeMain;
					}
				}
				String menuLabel = "社区";
				// Tapping "社区" acts like the right soft key.
				if (hitTest(x, y, this.getWidth() - menuFont.stringWidth(menuLabel)
						- (5), this.getHeight() - menuFont.getHeight(),
						menuFont.stringWidth(menuLabel), menuFont.getHeight()))
					openNavUrl(7);

			} else {
				if (infoPanelOpen) {
					// The right-edge label area maps to focus 2 until activated and to 1
					// afterwards; the wider area covering "信息激活" maps to focus 1.
					if (hitTest(x, y, this.getWidth() - menuFont.stringWidth("信息") - 5, infoY + 7, menuFont.stringWidth("信息"), menuFont.getHeight())) {
						if (!activated) {
							focusIndex = 2;
						} else {
							focusIndex = 1;
						}
						resetNavigation();
					} else if (!activated && hitTest(x, y, this.getWidth() - menuFont.stringWidth("信息激活") - 5, infoY + 7, menuFont.stringWidth("信息激活"), menuFont.getHeight())) {
						focusIndex = 1;
						resetNavigation();
					}
				} else if (!infoPanelOpen) {
					if (hitTest(x, y, labelWidth, infoTop + (5), fieldWidth, fieldHeight)) {
						focusIndex = 1;
						resetListState();
					}
					if (hitTest(x, y, labelWidth, infoTop + fieldSpacing, fieldWidth, fieldHeight)) {
						focusIndex = 2;
						resetListState();
					}
					for (int idx = 0; idx < loginTabs.length; idx++) {
						if (hitTest(x, y, 10 + (menuFont.stringWidth(loginTabs[idx]) + 5) * idx, menuTop,
								menuFont.stringWidth(loginTabs[idx]), menuFont.getHeight())) {
							focusIndex = idx + 3;
							resetListState();
						}
					}
				}
				String menuLabel = "社区";
				if (hitTest(x, y,
						this.getWidth() - menuFont.stringWidth(menuLabel)
								- (5), this.getHeight() - menuFont.getHeight(),
						menuFont.stringWidth(menuLabel), menuFont.getHeight()))
					openNavUrl(7);

			}
			if (hitTest(x, y, 0, this.getHeight() - menuFont.getHeight(),
					menuFont.stringWidth("菜单"), menuFont.getHeight())) {
				if (!menuAnimating) {
					startSlideIn();
					menuOpen = true;
				} else {
					stopSlide();
				}
				menuCursor = 0;
				navTarget = "社区";
				setNavAction(navTarget);
				screenState = modeMain;
			}
			return;
		}
		if (screenState == modeDetail) {
			String label = dialogLeftText;
			int itemY = dialogY + dialogHeight - baseFont.getHeight();
			if (hitTest(x, y, dialogX, itemY, baseFont.stringWidth(label),
					baseFont.getHeight())) {
				openNavUrl(6);
			} else if (hitTest(x, y, dialogX + dialogWidth
					- baseFont.stringWidth(dialogRightText) - (6), itemY, baseFont
					.stringWidth(dialogRightText), baseFont.getHeight())) {
				exitMenu();
			}
		}

	}

	/**
	 * Returns focus to the login panel with the list cursor cleared and scrolled to the top.
	 */
	void resetListState() {
		selectedSub = -1;
		moveAllowed = 1;
		firstRow = 0;
		screenState = modeMain;
		savedSub = -1;
		savedRow = 0;
		savedSub = 0;
		menuState = 0;
		selectedRow = -1;
	}

	/**
	 * Edges are inclusive: target (10, 20) with size 5 × 5 matches x from 10 to 15 and y from 20
	 * to 25.
	 */
	boolean hitTest(int pointerX, int pointerY, int targetX, int targetY,
			int width, int height) {
		if ((pointerX >= targetX) && (pointerX <= targetX + width)
				&& (pointerY >= targetY) && (pointerY <= targetY + height)) {
			return true;
		}
		return false;
	}

	public void pointerReleased(int x, int y) {
	}

	/**
	 * Reached after a successful registration (status 12), when showRegisterForm has created
	 * nicknameField; "完成" sends request 15 once both fields have more than one character.
	 */
	void showSecurityForm() {
		Form securityForm = new Form("设置密保功能");
		StringItem notice = new StringItem(nicknameField.getString()
				+ "，欢迎您！\n", securityNotice);
		finishCommand = null;
		securityQuestionField = null;
		securityAnswerField = null;
		finishCommand = new Command("完成", Command.SCREEN, 0);
		securityQuestionField = new TextField("密保问题（长度大于1位）",
				"我的名字是？", 40, TextField.ANY);
		securityAnswerField = new TextField("密保答案（长度大于1位）", "", 40,
				TextField.ANY);
		securityForm.append(notice);
		securityForm.append(securityQuestionField);
		securityForm.append(securityAnswerField);
		securityForm.addCommand(backCommand);
		securityForm.addCommand(finishCommand);
		Display.getDisplay(midlet).setCurrent(securityForm);
		securityForm.setCommandListener(this);
	}

	/**
	 * Choice 0 leads to the phone-number form for the question path (request 14), and choice 1 to
	 * the SMS form (request 13).
	 */
	void showRecoverMenu() {
		Form recoverMenu = new Form("找回密码");
		recoverChoice = null;
		recoverOkCommand = null;
		recoverOkCommand = new Command("确定", Command.SCREEN, 0);
		recoverChoice = new ChoiceGroup("请选择找回密码的方式", ChoiceGroup.EXCLUSIVE);
		recoverChoice.append("通过回答问题直接获取", null);
		recoverChoice.append("通过手机短信获取", null);
		recoverMenu.append(recoverChoice);
		recoverMenu.addCommand(backCommand);
		recoverMenu.addCommand(recoverOkCommand);
		Display.getDisplay(midlet).setCurrent(recoverMenu);
		recoverMenu.setCommandListener(this);

	}

	void showRecoverForm() {
		recoverAccountField.setString(phoneNumber);
		recoverForm.addCommand(backCommand);
		recoverForm.addCommand(recoverCommand);
		recoverForm.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(recoverForm);
	}

	/**
	 * Opened by status 33; its answer is sent with request 16.
	 */
	void showAnswerForm() {
		Form answerForm = new Form("找回密码");
		StringItem notice = new StringItem("请回答以下问题\n", securityAnswerText);
		answerOkCommand = null;
		securityAnswerField = null;
		answerOkCommand = new Command("完成", Command.SCREEN, 0);
		securityAnswerField = new TextField("密保答案：", "", 40, TextField.ANY);
		answerForm.append(notice);
		answerForm.append(securityAnswerField);
		answerForm.addCommand(backCommand);
		answerForm.addCommand(answerOkCommand);
		Display.getDisplay(midlet).setCurrent(answerForm);
		answerForm.setCommandListener(this);
	}

	/**
	 * securityAnswerField is reused here to hold the phone number, and the find command requires
	 * exactly 11 characters.
	 */
	void showRecoverPhoneForm() {
		Form phoneForm = new Form("重获密码");
		StringItem notice = new StringItem("温馨提示\n", recoverNotice);
		recoverFindCommand = null;
		securityAnswerField = null;
		recoverFindCommand = new Command("找回", Command.SCREEN, 0);
		securityAnswerField = new TextField("您注册的手机号", "", 11, TextField.ANY);
		securityAnswerField.setString(this.phoneNumber);
		phoneForm.append(notice);
		phoneForm.append(securityAnswerField);
		phoneForm.addCommand(backCommand);
		phoneForm.addCommand(recoverFindCommand);
		Display.getDisplay(midlet).setCurrent(phoneForm);
		phoneForm.setCommandListener(this);
	}

	/**
	 * Members get an upload command (request 17); others get login and register commands that set
	 * uploadAfterLogin.
	 */
	void appendBurstItems(Form burstForm) {
		String userName = "";
		if (userInfo != null) {
			userName = userInfo[0] + "！";
		}
		StringItem message = new StringItem("", userName + "恭喜您，您已将【"
				+ appName + "】游戏成功爆机！点击确定上传你的爆机成就，您将" + explodeReward);
		burstForm.append(message);
		if (isMember) {
			uploadCommand = null;
			uploadCommand = new Command("上传", Command.SCREEN, 0);
			burstForm.addCommand(uploadCommand);
		} else {
			registerMenuCommand = null;
			loginMenuCommand = null;
			registerMenuCommand = new Command("注册", Command.SCREEN, 0);
			loginMenuCommand = new Command("登陆", Command.SCREEN, 0);
			burstForm.addCommand(loginMenuCommand);
			burstForm.addCommand(registerMenuCommand);
		}
		Display.getDisplay(midlet).setCurrent(burstForm);
		burstForm.setCommandListener(this);
	}

	void showLoginForm() {
		resetMenu();
		loginAccountField = null;
		loginPasswordField = null;
		loginCommand = null;
		menuOffset = 0;
		menuWidth = 0;
		Form loginForm = new Form("用户登陆");
		loginAccountField = new TextField("输入你的账号", "", 11, TextField.PHONENUMBER);
		loginPasswordField = new TextField("输入你密码", "", 11, TextField.ANY);
		loginCommand = new Command("登陆", Command.SCREEN, 0);
		loginForm.append(loginAccountField);
		loginForm.append(loginPasswordField);
		loginForm.addCommand(loginCommand);
		loginForm.addCommand(backCommand);
		Display.getDisplay(midlet).setCurrent(loginForm);
		loginForm.setCommandListener(this);

	}

	/**
	 * exploded is set when the client's saved state is "1" and the record store exists. With
	 * autoLogin still set, or with the store present and saved state "0", the upload or login form
	 * is shown instead of the plain message.
	 */
	void showBurstForm() {
		resetMenu();
		menuOffset = 0;
		menuWidth = 0;
		StringItem message = null;
		Form burstForm = new Form("爆机");
		burstForm.addCommand(backCommand);
		boolean hasRecord = instance.hasPasswordRecord();
		if (link.savedState.equals("1") && hasRecord) {
			exploded = true;
		}
		if (exploded) {
			message = new StringItem("", "该游戏爆机成就您已经上传！您已" + explodeReward);
			autoLogin = false;
		} else {
			message = new StringItem("", "您尚未将该游戏爆机，继续加油哦！爆机后可以上传您的爆机成就，您将"
					+ explodeReward);
		}
		if (autoLogin || (hasRecord && link.savedState.equals("0"))) {
			appendBurstItems(burstForm);
			return;
		}
		burstForm.append(message);
		Display.getDisplay(midlet).setCurrent(burstForm);
		burstForm.setCommandListener(this);

	}

	/**
	 * The send command needs an 11-character number and a message longer than one character; it
	 * sets pendingRedraw directly, so invites skip startRequest and the network notice.
	 */
	void showRecommendForm() {
		resetMenu();
		menuOffset = 0;
		menuWidth = 0;
		Form recommendForm = new Form("推荐好友");
		inviteFriendField = new TextField("好友手机号(长度等于11位)", "", 11,
				TextField.PHONENUMBER);
		inviteMessageField = new TextField("给好友的留言(长度大于1位)", appName
				+ "这个游戏很好玩耶，我们一起来玩吧，你可以手机访问http://portal.example下载！", 100,
				TextField.ANY);
		sendCommand = new Command("发送", Command.SCREEN, 0);
		recommendForm.append(inviteFriendField);
		recommendForm.append(inviteMessageField);
		recommendForm.addCommand(backCommand);
		recommendForm.addCommand(sendCommand);
		Display.getDisplay(midlet).setCurrent(recommendForm);
		recommendForm.setCommandListener(this);
	}

	/**
	 * Form commands write the entered values into this canvas or the client, start the matching
	 * request and return to the canvas. Requests only run on a later paint, so values set after
	 * startRequest, such as link.answer, are already in place when the worker starts.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Back clears the status, so the input guards in keyPressed and pointerPressed release.
		if (command == backCommand) {
			statusCode = 0;
			finishCommand = null;
			securityAnswerField = null;
			securityQuestionField = null;
			uploadAfterLogin = false;
			showCanvas();
		} else if (command == okCommand) {
			// Empty boxes keep the previous account or password.
			if (!accountBox.getString().equals("")) {
				phoneNumber = accountBox.getString();
			}
			// The password is kept URL-encoded, as the registration form keeps its own.
			if (!passwordBox.getString().equals("")) {
				try {
					password = UrlEncoder.encode(passwordBox.getString(), "UTF-8");
				} catch (UnsupportedEncodingException ex) {
				}
			}
			showCanvas();
		} else if (command == registerCommand) {
			// Registration values are URL-encoded before the client gets them; an encoding failure
			// leaves the previous client values.
			link.regName = phoneField.getString();
			try {
				String password = regPasswordField.getString();
				String confirm = confirmPasswordField.getString();
				String nickName = nicknameField.getString();
				link.regPassword = UrlEncoder.encode(password, "UTF-8");
				link.regPasswordConfirm = UrlEncoder.encode(confirm, "UTF-8");
				link.regNickName = UrlEncoder.encode(nickName, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
			}
			startRequest(false, 2);
			showCanvas();
		} else if (command == recoverCommand) {
			phoneNumber = recoverAccountField.getString().trim();
			// Recovery by SMS requires exactly 11 characters after trimming; otherwise the form
			// stays open.
			if (phoneNumber.length() == 11) {
				startRequest(false, 13);
				showCanvas();
			}
		} else if (command == getCodeCommand) {
			startRequest(false, 11);
			showCanvas();
		} else if (command == inputCodeCommand) {
			showActivationForm();
		} else if (command == activateOkCommand) {
			activationCode = activationCodeField.getString().trim();
			if (activationCode.length() == 6) {
				startRequest(false, 12);
				showCanvas();
			}
		} else if (command == finishCommand) {
			if (securityQuestionField.getString().length() > 1
					&& securityAnswerField.getString().length() > 1) {
				startRequest(false, 15);
				showCanvas();
			}
		} else if (command == recoverOkCommand) {
			int selectedForm = recoverChoice.getSelectedIndex();
			if (selectedForm == 0) {
				showRecoverPhoneForm();
			} else if (selectedForm == 1) {
				showRecoverForm();
			}
		} else if (command == answerOkCommand) {
			startRequest(false, 16);
			this.link.answer = securityAnswerField.getString();
			showCanvas();
		} else if (command == recoverFindCommand) {
			if (securityAnswerField.getString().length() == 11) {
				phoneNumber = securityAnswerField.getString().trim();
				startRequest(false, 14);
				showCanvas();
			}
		} else if (command == sendCommand) {
			String friendNumber = inviteFriendField.getString().trim();
			String inviteMessage = inviteMessageField.getString().trim();
			if (inviteMessage.length() > 1 && friendNumber.length() == 11) {
				sendingInvite = true;
				pendingRedraw = true;
				link.inviteNumber = friendNumber;
				link.inviteMessage = inviteMessage;
				showCanvas();
			}
		} else if (command == uploadCommand) {
			startRequest(false, 17);
			showCanvas();
		} else if (command == registerMenuCommand) {
			uploadAfterLogin = true;
			showRegisterForm();
		} else if (command == loginMenuCommand) {
			uploadAfterLogin = true;
			showLoginForm();
		} else if (command == loginCommand) {
			String account = loginAccountField.getString().trim();
			String password = loginPasswordField.getString().trim();
			// Login needs an 11-character account and a password of at least two characters;
			// otherwise the form stays open.
			if (account.length() != 11 || password.length() < 2) {
				return;
			}
			link.account = this.phoneNumber = account;
			try {
				link.password = this.password = UrlEncoder.encode(password, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
			}
			startRequest(true, 0);
			selectedComment = 5;
			showCanvas();
		}
	}

	/**
	 * Re-applies full-screen mode each time the canvas is shown again after a form.
	 */
	void showCanvas() {
		Display.getDisplay(midlet).setCurrent(this);
		this.setFullScreenMode(true);
	}
}
