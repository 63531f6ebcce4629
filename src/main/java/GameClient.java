/*
 * Fetches community pages from an HTTP server, keeps the last sectioned page and the login in a
 * record store, and parses that page's bracketed sections for the UI. A background thread enters
 * through run(), which either calls sendRequest with the code stored in requestCode or sends a
 * friend recommendation. Both report back only by writing statusCode and flags on the shared
 * CommunityCanvas. sendRequest builds a query per request code, fetches it through httpGet, maps
 * short numeric replies to status codes and stores replies beginning with "s" in data and the
 * store. Parsing runs extractSection, then extractField, then an item method, each reading the
 * buffer the previous one filled.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameClient implements Runnable {

	/**
	 * Page that the parsers read: record 1 of the store, the built-in text from the constructor,
	 * or the raw bytes of the last reply starting with "s".
	 */
	private byte[] data = null;
	private byte[] sectionBytes = null;
	private byte[] fieldBytes = null;
	private byte[] itemBytes = null;
	/**
	 * Raw body of the latest httpGet, kept so that sendRequest can store the exact bytes rather
	 * than re-encoding the decoded page.
	 */
	byte[] responseBytes;
	/**
	 * Index 0 is also sent as X-Online-Host and is the only host the socket invite uses; requests
	 * start on index 1.
	 */
	String[] hosts = new String[2];
	String account = "";
	String password = "";
	String tid = "";
	private String result;
	String gameId = "";
	String userName = "";
	String answer = "";
	/**
	 * Text of record 3: "0" unless an upload reply has set exploded, after which "1" is saved.
	 */
	String savedState = "0";
	String inviteNumber;
	String inviteMessage;
	String regName = "";
	String regPassword = "";
	String regPasswordConfirm = "";
	String regNickName = "";
	String cachedText;
	/**
	 * Account and password from record 2, split at '|'; splitRecord gives null here if record 2
	 * cannot be decoded.
	 */
	String[] recordFields = new String[2];
	/**
	 * The store actually opened is this prefix followed by gameState.storeName.
	 */
	String recordStoreName = "ko_rms";	
	RecordStore store;
	HttpConnection connection = null;
	HttpConnection imageConnection = null;
	DataInputStream inputStream = null;
	DataInputStream imageInputStream = null;
	/**
	 * Starts at 1 and becomes 0 for good after any request to host 1 throws.
	 */
	int hostIndex = 1;
	Image image;
	private CommunityCanvas gameState;
	/**
	 * Set before the thread starts; run passes it to sendRequest.
	 */
	int requestCode;

	/**
	 * Opens the store without creating it, so a missing store throws to the constructor, which
	 * then uses its built-in page; record 1 is the page and record 2 is "account|password".
	 */
	private byte[] loadRecords() throws RecordStoreException {
		byte[] pageBytes;
		byte[] credentialBytes;
		byte[] stateBytes;
		store = RecordStore.openRecordStore(recordStoreName + gameState.storeName,
				false);
		pageBytes = store.getRecord(1);
		credentialBytes = store.getRecord(2);
		// Record 3 is optional; if it is missing or cannot be read, the state falls back to "0".
		try {
			stateBytes = store.getRecord(3);
			savedState = new String(stateBytes, 0, stateBytes.length, "UTF-8");
		} catch (Exception exception) {
			savedState = "0";
		}
		recordFields = splitRecord(credentialBytes);
		store.closeRecordStore();
		return pageBytes;
	}

	/**
	 * modeIndex 1 writes raw HTTP over a socket, any other mode goes through httpGet; every
	 * exception, including a reply other than "1", becomes false.
	 */
	boolean sendInvite() {
		if (gameState.modeIndex == 1) {
			SocketInvite socketInvite;
			socketInvite = new SocketInvite();
			try {
				socketInvite.submit(inviteNumber, inviteMessage);
			} catch (Exception exception) {
				return false;
			}
		} else {
			HttpInvite httpInvite;
			httpInvite = new HttpInvite();
			try {
				httpInvite.submit(inviteNumber, inviteMessage);
			} catch (Exception exception) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates the store if needed; in an empty store the two addRecord calls get IDs 1 and 2, the
	 * IDs that loadRecords and later saves use.
	 */
	private void saveRecords(byte[] pageBytes, byte[] credentialBytes) throws RecordStoreException {
		store = RecordStore.openRecordStore(recordStoreName + gameState.storeName, 
				true);
		if (store.getNumRecords() != 0) {
			store.setRecord(1, pageBytes, 0, pageBytes.length);
			store.setRecord(2, credentialBytes, 0, credentialBytes.length);
		} else {
			store.addRecord(pageBytes, 0, pageBytes.length);
			store.addRecord(credentialBytes, 0, credentialBytes.length);
		}
		store.closeRecordStore();
	}

	/**
	 * Opens without creating, so it depends on saveRecords having made the store; with records 1
	 * and 2 present, the added record becomes record 3.
	 */
	private void saveState(byte[] arrayBytes) throws RecordStoreException {
		store = RecordStore.openRecordStore(recordStoreName + gameState.storeName, 
				false);
		// Uses the default charset while loadRecords decodes UTF-8; the only values written here
		// are "0" and "1".
		savedState = new String(arrayBytes);
		if (store.getNumRecords() == 3)
			store.setRecord(3, arrayBytes, 0, arrayBytes.length);
		else
			store.addRecord(arrayBytes, 0, arrayBytes.length);
		store.closeRecordStore();
	}

	/**
	 * "user|pass" gives {"user", "pass"}; a decoding failure gives null, not an empty array.
	 */
	String[] splitRecord(byte[] arrayBytes) {
		try {
			String string = new String(arrayBytes, 0, arrayBytes.length,
					"UTF-8");
			return split(string, "|");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads at most 40 bytes of the /h.ko resource and splits them at '|'; a missing resource or
	 * empty read makes count or the stream fail, so the two built-in hosts are used.
	 */
	public String[] loadHosts() {
		DataInputStream in;
		String[] hosts = new String[2];
		int count;
		try {
			in = new DataInputStream(getClass().getResourceAsStream(
					"/h.ko"));
			byte[] b = new byte[40];
			count = in.read(b);
			in.close();
			hosts = split(new String(b, 0, count), "|");
		} catch (Exception e) {
			hosts[0] = "203.0.113.1";
			hosts[1] = "10.0.0.172:80";
		}
		return hosts;
	}

	/**
	 * Fills recordFields with "" first, so they are never null when no store exists yet.
	 */
	public GameClient(String resourceName, CommunityCanvas gameState) {
		int i;
		byte[] pageBytes;
		hosts = loadHosts();
		this.gameState = gameState;
		for (i = 0; i < 2; i++)
			recordFields[i] = "";
		try {
			// Throws when the store has not been created, which routes a first run to the built-in
			// page below.
			pageBytes = loadRecords();
			cachedText = new String(pageBytes, 0, pageBytes.length, "UTF-8");
			if (pageBytes != null) {
				data = pageBytes;
			}
		} catch (Exception e) {
			try {
				// Built-in page in the same format the server sends: sections s0 to s5, fields
				// ended by '|', items joined by '+', with "{I:n}" tags read by parseItemParts.
				cachedText = "s0=[0|0|0|]s1=[\u597d\u6e38\u620f,\u6211\u9876\uff01(0)+++\u5dee\u6e38\u620f,\u6211\u8e29\uff01(0)|\u70b9\u51fb\u83b7\u53d6\u6700\u65b0\u8bc4\u8bba|0|0|0|0|0|]s2=[\u5251\u8776II{I:80}+\u6b66\u4fa0\u7ecf\u5178\u4e4b\u4f5c\u300a\u5251\u8776\u300b|\u5f11\u5929\u5251\u4f20\u8c6a\u534e\u7248{I:79}+09\u76db\u590f\u8d85\u4eba\u6c14RPG|3D\u9ec4\u6cc9\u9053{I:40}+2007\u76db\u590f\u4e4b\u9645\u9707\u64bc|\u5251\u96ea{I:78}+\u7ea2\u5c18\u4fd7\u4e16\u60c5\uff0c\u5251\u5bd2\u9547\u4e5d|\u661f\u9645{I:69}+2008\u7ecf\u5178\u98de\u884c\u5c04\u51fb|RPG\u4e71\u4e16\u4e09\u56fd{I:86}+09\u5e74RPG\u5de8\u8457\uff0c\u6c14|\u6c34\u6d52\u65e0\u53cc{I:101}+\u62f3\u6253\u848b\u95e8\u795e\uff0c\u811a\u8e22\u897f\u95e8|\u53cd\u6050\u7279\u8b663{I:95}+\u534e\u5a31\u9500\u91cf\u699c\u51a0\u519b\u4f5c\u54c1\u2014|\u5200\u9b42{I:103}+\u683c\u6597\u6e38\u620f\u4e0d\u9002\u5408\u624b\u673a\uff1f|\u5ba0\u7269\u738b\u56fd3-\u91d1{I:100}+\u534e\u5a31\u65e0\u7ebf\u5ba0\u7269\u7cfb\u5217\u7a81\u7834|]s3=[\u5251\u8776{I:74}+\u9876(95)|\u72ec\u6b65\u6b66\u6797{I:2}+\u9876(50)|\u5f11\u5929\u5251\u4f20\u8c6a\u534e\u7248{I:79}+\u9876(42)|RPG\u4e71\u4e16\u4e09\u56fd{I:86}+\u9876(41)|\u5251\u96ea{I:78}+\u9876(37)|\u5251\u8776II{I:80}+\u9876(24)|3D\u9ec4\u6cc9\u9053{I:40}+\u9876(22)|\u5f02\u4ed9\u5f55\u4e4b\u5929\u4e4b\u7f18{I:64}+\u9876(22)|\u733f\u4eba\u6b66\u58eb{I:85}+\u9876(22)|\u9057\u5931\u90e8\u843d{I:68}+\u9876(21)|]s4=[\u5c01\u795e\u4e4b\u5c11\u5e74\u59dc\u5b50\u7259{I:142}+8-7|\u9ec4\u98de\u9e3f\u4e4b\u674e\u8fde\u6770\u6b63\u5f0f\u7248{I:143}+8-7|\u771f\u4e09\u56fd\u4e4b\u65e0\u53cc\u6218\u8bb0{I:144}+8-7|\u6c38\u8fdc\u7684\u8d85\u7ea7\u739b\u4e3d{I:145}+8-7|\u5251\u4fa0\u60c5\u7f18--\u95ef\u5173\u897f{I:137}+8-6|\u6c38\u8fdc\u7684\u9b42\u6597\u7f57{I:138}+8-6|\u6597\u5730\u4e3b\u4e4b\u7fa4\u96c4\u620f\u8c82\u8749{I:139}+8-6|\u523a\u5ba22{I:140}+8-6|\u76d7\u5893-\u9b3c\u5439\u706f{I:141}+8-6|\u4e03\u754c\u4f20\u8bf4-\u96c4\u9738\u516d\u9662{I:132}+8-5|]s5=[\u5251\u8776II{I:80}+\u6b66\u4fa0\u7ecf\u5178\u4e4b\u4f5c\u300a\u5251\u8776\u300b|\u5f11\u5929\u5251\u4f20\u8c6a\u534e\u7248{I:79}+09\u76db\u590f\u8d85\u4eba\u6c14RPG|3D\u9ec4\u6cc9\u9053{I:40}+2007\u76db\u590f\u4e4b\u9645\u9707\u64bc|\u5251\u8776{I:74}+\u4e00\u67c4\u5251\uff0c\u4e00\u6bb5\u60c5..\u638c|\u5251\u96ea{I:78}+\u7ea2\u5c18\u4fd7\u4e16\u60c5\uff0c\u5251\u5bd2\u9547\u4e5d|\u661f\u9645{I:69}+2008\u7ecf\u5178\u98de\u884c\u5c04\u51fb|RPG\u4e71\u4e16\u4e09\u56fd{I:86}+09\u5e74RPG\u5de8\u8457\uff0c\u6c14|\u8d85\u9177\u624b\u673a\u6f2b\u753b-\u9b54\u5c4f{I:81}+\u8d85\u9177\u624b\u673a\u770b\u6fc0\u60c5\u52a8\u611f\u6f2b|\u6c34\u6d52\u65e0\u53cc{I:101}+\u62f3\u6253\u848b\u95e8\u795e\uff0c\u811a\u8e22\u897f\u95e8|\u53cd\u6050\u7279\u8b663{I:95}+\u534e\u5a31\u9500\u91cf\u699c\u51a0\u519b\u4f5c\u54c1\u2014|]";
				// Parsers work on bytes, so the text is held as UTF-8 bytes like a downloaded
				// page.
				data = cachedText.getBytes("UTF-8");
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	public void setGameId(String id) {
		gameId = id;
	}

	public void setGameAndUser(String id, String user) {
		gameId = id;
		userName = user;
	}

	public String getResult() {
		return result;
	}

	/**
	 * Returns false when local checks fail, the fetch fails, the reply is markup, or a reply
	 * reaching the end is "0" or empty; codes 11 to 17 return true once any reply has arrived.
	 */
	public boolean sendRequest(int requestCode) {
		String page = "", params = "", file = "";
		// Cleared so that getResult stays "" unless this reply is plain text.
		result = "";
		switch (requestCode) {
		case 15:
			file = "zcl";
			String question = "";
			String encodedAnswer = "";
			try {
				// Question and answer are encoded before the empty check, so an empty field still
				// stops with statusCode 27 before any network access.
				question = UrlEncoder.encode(gameState.securityQuestionField.getString(), "UTF-8");
				encodedAnswer = UrlEncoder.encode(gameState.securityAnswerField.getString(),
						"UTF-8");
			} catch (UnsupportedEncodingException ignored) {
			}
			params = "?mob="
					+ gameState.phoneNumber
					+ "&qu="
					+ question
					+ "&an=" + encodedAnswer;
			if (gameState.securityQuestionField.getString().length() < 1
					|| gameState.securityAnswerField.getString().length() < 1) {
				gameState.statusCode = 27;
				return false;
			}
			break;

		case 16:
			file = "hd";
			try {
				// Replaces securityAnswerText with its encoded form before it is sent as qu.
				gameState.securityAnswerText = UrlEncoder.encode(gameState.securityAnswerText,
						"UTF-8");
				answer = UrlEncoder.encode(answer, "UTF-8");
			} catch (UnsupportedEncodingException ignored) {
			}
			params = "?mob=" + gameState.phoneNumber + "&qu="
					+ gameState.securityAnswerText + "&an=" + answer;
			break;

		case 14:
			file = "hd";
			// Asks for the stored question with empty qu and an; a reply other than 0, 1 or 2 is
			// that question text.
			params = "?mob=" + gameState.phoneNumber + "&qu=" + "&an=";
			break;

		case 11:
			file = "rjh";
			params = "?mob=" + gameState.phoneNumber;
			break;

		case 12:
			file = "jh";
			params = "?mob=" + gameState.phoneNumber + "&jm="
					+ gameState.activationCode;
			break;

		case 13:
			file = "pw";
			params = "?mob=" + gameState.phoneNumber;
			break;

		case 17:
			file = "bj";
			// Takes the user from the first item of field 0 of section s9: an item ending in
			// "{k:v}" gives parts {"k", "v"}, and v is sent.
			extractSection("s9");
			extractField(0);
			String[] items = parseItemParts(0);
			params = "?user=" + items[1] + "&tid=" + gameState.storeName;
			break;

		case 5:
			params = "?gid=" + gameId;
			file = "gd";
			break;

		case 7:
			// Codes 7 and 18 differ only in ty, "d" or "c"; the vote after a load picks 18 when
			// selectedSub is 0.
			params = "?user=" + userName + "&gid=" + gameId + "&ty="
					+ "d";
			file = "dg";
			break;

		case 18:
			params = "?user=" + userName + "&gid=" + gameId + "&ty="
					+ "c";
			file = "dg";
			break;

		case 6:
			params = "?uid=" + gameId;
			file = "user";
			break;

		case 3:
			params = "?gid=" + gameId;
			file = "dw";
			break;

		case 1:
			params = "?tid=" + tid;
			file = "dl";
			break;

		case 2:
			// Checks run in order: any empty value gives 7, any value of one character gives 35, a
			// password mismatch gives 8.
			params = "?un=" + regName + "&pa=" + regPassword + "&nc="
					+ regNickName + "&tid=" + tid;
			file = "zc";
			if (regName.equals("") || regPassword.equals("")
					|| regNickName.equals("")) {
				gameState.statusCode = 7;
				return false;
			}
			if (regName.length() <= 1 || regPassword.length() <= 1
					|| regNickName.length() <= 1) {
				gameState.statusCode = 35;
				return false;
			}
			if (!regPassword.equals(regPasswordConfirm)) {
				gameState.statusCode = 8;
				return false;
			}
			break;

		case 0:
			params = "?un=" + account + "&pa=" + password + "&tid="
					+ tid;
			file = "dl";
			// Empty account or password stops with statusCode 5 before any network access.
			if (account.equals("") || password.equals("")) {
				gameState.statusCode = 5;
				return false;
			}
			break;
		}
		try {
			// A first reply starting with "<" from host 1 is fetched once more on the same host;
			// any exception, including one from that retry, moves to host 0 for this and later
			// requests.
			try {
				page = httpGet(file, params, hostIndex);
				if (hostIndex == 1 && page.startsWith("<"))
					page = httpGet(file, params, hostIndex);
			} catch (Exception e) {
				hostIndex = 0;
				page = httpGet(file, params, hostIndex);
			}
			// A markup reply means no usable answer, so statusCode 3 and false.
			if (page.startsWith("<?xml") || page.startsWith("<")) {
				gameState.statusCode = 3;
				return false;
			}
			// Upload reply: "0" gives 46 and sets exploded, "1" and "2" give 47 and 48, anything
			// else 49.
			if (requestCode == 17) {
				if (page.equals("0")) {
					gameState.statusCode = 46;
					gameState.exploded = true;
					gameState.uploadPending = false;
				} else if (page.equals("1"))
					gameState.statusCode = 47;
				else if (page.equals("2"))
					gameState.statusCode = 48;
				else
					gameState.statusCode = 49;
				// Tests the flag rather than the reply, so an earlier explode keeps saving "1".
				if (gameState.exploded) {
					saveState("1".getBytes());
					return true;
				}
				saveState("0".getBytes());
				return true;
			}
			// "1" gives 29, "2" gives 28, every other reply 26; all of them return true.
			if (requestCode == 15) {
				if (page.equals("1")) {
					gameState.statusCode = 29;
					return true;
				}
				if (page.equals("2")) {
					gameState.statusCode = 28;
					return true;
				}
				gameState.statusCode = 26;
				return true;
			}
			// "0", "1" and "2" give 30, 31 and 32; other text is the question for code 14 (33) or
			// the password hint for code 16 (34).
			if (requestCode == 14 || requestCode == 16) {
				if (page.equals("0")) {
					gameState.statusCode = 30;
					return true;
				}
				if (page.equals("1")) {
					gameState.statusCode = 31;
					return true;
				}
				if (page.equals("2")) {
					gameState.statusCode = 32;
					return true;
				}
				if (requestCode == 14) {
					gameState.securityAnswerText = page;
					gameState.statusCode = 33;
					return true;
				}
				gameState.statusCode = 34;
				gameState.passwordHint = page;
				return true;
			}
			// "0" to "5" give 13 to 18, "6" gives 44, "7" gives 45; any other reply leaves
			// statusCode as it was.
			if (requestCode == 11) {
				if (page.equals("0")) {
					gameState.statusCode = 13;
					return true;
				}
				if (page.equals("1")) {
					gameState.statusCode = 14;
					return true;
				}
				if (page.equals("2")) {
					gameState.statusCode = 15;
					return true;
				}
				if (page.equals("3")) {
					gameState.statusCode = 16;
					return true;
				}
				if (page.equals("4")) {
					gameState.statusCode = 17;
					return true;
				}
				if (page.equals("5")) {
					gameState.statusCode = 18;
					return true;
				}
				if (page.equals("6")) {
					gameState.statusCode = 44;
					return true;
				}
				if (page.equals("7"))
					gameState.statusCode = 45;
				return true;
			}
			// "0" to "3" give 22 to 25; other replies leave statusCode unchanged.
			if (requestCode == 12) {
				if (page.equals("0")) {
					gameState.statusCode = 22;
					return true;
				}
				if (page.equals("1")) {
					gameState.statusCode = 23;
					return true;
				}
				if (page.equals("2")) {
					gameState.statusCode = 24;
					return true;
				}
				if (page.equals("3"))
					gameState.statusCode = 25;
				return true;
			}
			// "0" to "2" give 19 to 21, "4" gives 42 and "3" gives 43.
			if (requestCode == 13) {
				if (page.equals("0")) {
					gameState.statusCode = 19;
					return true;
				}
				if (page.equals("1")) {
					gameState.statusCode = 20;
					return true;
				}
				if (page.equals("2")) {
					gameState.statusCode = 21;
					return true;
				}
				if (page.equals("4")) {
					gameState.statusCode = 42;
					return true;
				}
				if (page.equals("3"))
					gameState.statusCode = 43;
				return true;
			}
			// Also downloads the game picture; any failure leaves image null and the page is still
			// handled.
			if (requestCode == 3) {
				try {
					image = null;
					image = fetchImage(gameId, hostIndex);
				} catch (Exception exception) {
				}
			} else if (requestCode == 2) {
				// "0", "1" and "2" are refusals (9, 10, 11); any other reply is success, and the
				// new name and password become the login saved below.
				if (page.equals("0")) {
					gameState.statusCode = 9;
					return false;
				}
				if (page.equals("1")) {
					gameState.statusCode = 10;
					return false;
				}
				if (page.equals("2")) {
					gameState.statusCode = 11;
					return false;
				}
				gameState.statusCode = 12;
				account = regName;
				password = regPassword;
				gameState.loggedIn = true;
			}
			// A reply beginning with "s" is a sectioned page: it replaces data and is saved with
			// "account|password" as records 1 and 2.
			if (page.startsWith("s")) {
				data = responseBytes;
				if (requestCode == 0 || requestCode == 2)
					gameState.isMember = true;
				String credentials = account + "|" + password;
				if (!account.equals(""))
					gameState.phoneNumber = account;
				cachedText = page;
				saveRecords(data, credentials.getBytes());
			} else if (!page.startsWith("<"))
				result = page.trim();
		} catch (Exception e) {
			// Network and record store failures both end with statusCode 3.
			e.printStackTrace();
			gameState.statusCode = 3;
			return false;
		}
		// For example, a login reply of "0" reaches here and gives statusCode 1.
		if (page.equals("0") || page.equals("")) {
			gameState.statusCode = 1;
			return false;
		}
		gameState.responded = true;
		// After a load, votes for the name of the first item in field 0 of s0; the nested call
		// overwrites result and statusCode, and its return value is ignored.
		if (gameState.voteAfterLoad) {
			gameState.voteAfterLoad = false;
			extractSection("s0");
			extractField(0);
			setGameId(getItemName(0));
			if (gameState.selectedSub == 0)
				sendRequest(18);
			else
				sendRequest(7);
		}
		if (gameState.uploadPending && gameState.uploadAfterLogin) {
			gameState.uploadAfterLogin = false;
			sendRequest(17);
			// Assigns the parameter, which hides the field, so the check below keeps the upload's
			// status instead of writing 2.
			requestCode = 17;
		}
		// Registration and upload keep the status codes set above; other successful requests get
		// 2.
		if (requestCode != 2 && requestCode != 17)
			gameState.statusCode = 2;
		return true;
	}

	String httpGet(String file, String params, int host) throws IOException {
		String url, page;
		inputStream = null;
		connection = null;
		url = "http://" + hosts[host] + "/jk/" + file + ".aspx" + params;
		XConnection xConnection = new XConnection();
		connection = (HttpConnection) (url.startsWith("sms") ? ((Connection) xConnection)
				: Connector.open(url));
		try {
			connection.setRequestProperty("X-Online-Host", hosts[0]);
			connection.setRequestProperty("Range", "bytes=30-100");
			// getResponseCode sends the request and waits for the response before the stream is
			// opened.
			System.out.println("http="
					+ connection.getResponseCode());
			inputStream = ((InputConnection) connection).openDataInputStream();
			responseBytes = readBody(connection, inputStream);
			page = new String(responseBytes, 0, responseBytes.length, "UTF-8");
			System.out.println(page);
		} finally {
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();
		}
		return page;
	}

	// Reads the body of a response; one without a content length is read to its end.
	byte[] readBody(ContentConnection connection, DataInputStream in) throws IOException {
		long length = connection.getLength();
		if (length < 0) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int c = in.read(); c != -1; c = in.read())
				body.write(c);
			return body.toByteArray();
		}
		// With a known length, exactly that many bytes are read, and readFully throws EOFException
		// if the body ends early; a length of 0 gives an empty array.
		byte[] bytes = new byte[(int) length];
		in.readFully(bytes);
		return bytes;
	}

	/**
	 * Uses the same host choice and X-Online-Host header as httpGet; bytes that are not a
	 * decodable image make createImage throw.
	 */
	Image fetchImage(String id, int host) throws IOException {
		imageInputStream = null;
		imageConnection = null;
		String url = "http://" + hosts[host]
				+ "/jk/pic.aspx?gid=" + id;
		XConnection xConnection = new XConnection();
		Connection opened = url.startsWith("sms") ? ((Connection) xConnection)
				: Connector.open(url);
		imageConnection = (HttpConnection) opened;
		try {
			imageConnection.setRequestProperty("X-Online-Host", hosts[0]);
			imageInputStream = ((InputConnection) imageConnection)
					.openDataInputStream();
			byte[] imageBytes = readBody(imageConnection, imageInputStream);
			return Image.createImage(imageBytes, 0, imageBytes.length);
		} finally {
			if (imageInputStream != null)
				imageInputStream.close();
			if (imageConnection != null)
				imageConnection.close();
		}
	}

	/**
	 * "a+b" gives {"a", "b"}; an empty result gives {""}.
	 */
	public String[] getResultParts() {
		return split(result, "+");
	}

	// Copies the bytes between "<key>=[" and the next ']' into sectionBytes.
	public void extractSection(String name) {
		byte[] key = name.trim().getBytes();
		byte[] buffer = new byte[data.length];
		int count = 0;
		for (int i = 0; i < data.length; i++) {
			// Only the first two bytes of the name are compared, placed just before '='; j starts
			// at i + 2 to skip the '['. For "s1=[a|b|]s2=[...]", "s1" gives "a|b|"; with no match,
			// sectionBytes keeps its old value.
			if (data[i] == 61 && data[i - 1] == key[1]
					&& data[i - 2] == key[0]) {
				for (int j = i + 2; j < data.length; j++) {
					sectionBytes = null;
					sectionBytes = new byte[count];
					if (data[j] == 93) {
						for (int k = 0; k < sectionBytes.length; k++)
							sectionBytes[k] = buffer[k];

						return;
					}
					buffer[count] = data[j];
					count++;
				}

			}
		}

	}

	// Copies the '|'-separated field with the given index of the section into fieldBytes.
	public void extractField(int index) {
		int k = 0;
		int count = 0;
		byte[] buffer = new byte[data.length];
		for (int j = 0; j < sectionBytes.length; j++) {
			// Only bytes followed by a '|' are copied out, so in "a|bc|" index 1 gives "bc"; a
			// last field with no trailing '|', or an index past the end, leaves fieldBytes as it
			// was.
			if (index == k) {
				if (sectionBytes[j] == 124) {
					fieldBytes = null;
					fieldBytes = new byte[count];
					for (int l = 0; l < fieldBytes.length; l++)
						fieldBytes[l] = buffer[l];

					return;
				}
				buffer[count] = sectionBytes[j];
				count++;
			} else if (sectionBytes[j] == 124)
				k++;
		}

	}

	// Splits the text inside "{...}" of an item at ':'.
	public String[] parseItemParts(int index) {
		byte[] buffer = new byte[50];
		int k = 0;
		String[] parts = new String[2];
		String s = "";
		byte[] item = extractItem(index);
		for (int j = 0; j < item.length; j++)
			if (item[j] == 123) {
				for (int l = j; l < item.length - 1; l++)
					if (item[l + 1] != 125) {
						buffer[k] = item[l + 1];
						k++;
					}

			}

		try {
			s = new String(buffer, 0, k, "UTF-8");
			if (s != null && !s.equals(""))
				parts = split(s.trim(), ":");
		} catch (Exception ex) {
		}
		return parts;
	}

	// Returns the item text up to the first '{' or '+'.
	public String getItemName(int index) {
		// "Name{I:80}" gives "Name". With no '{' or '+', the length used is the last index, which
		// drops the final byte: the zero byte that extractItem pads onto an unterminated item.
		int last = 0;
		byte[] item = extractItem(index);
		byte[] name = new byte[600];
		for (int k = 0; k < item.length; k++) {
			if (item[k] == 123 || item[k] == 43) {
				try {
					return new String(name, 0, k, "UTF-8");
				} catch (Exception exception) {
				}
			}
			name[k] = item[k];
			last = k;
		}
		try {
			return new String(name, 0, last, "UTF-8");
		} catch (Exception exception) {
			return null;
		}
	}

	// Copies the '+'-separated item with the given index of the field into itemBytes.
	byte[] extractItem(int index) {
		// Items are counted by '+'. The target item is copied up to and including its first '}' or
		// '+', so index 0 of "A{I:1}+B" gives "A{I:1}".
		int j = 0;
		int k = 0;
		int l = 0;
		int i1 = 0;
		byte[] buffer = new byte[200];
		for (j = 0; j < fieldBytes.length; j++)
			if (index == k) {
				buffer[l] = fieldBytes[j];
				l++;
				if (fieldBytes[j] == 125 || fieldBytes[j] == 43) {
					itemBytes = null;
					itemBytes = new byte[l];
					for (i1 = 0; i1 < itemBytes.length; i1++)
						itemBytes[i1] = buffer[i1];

					return itemBytes;
				}
			} else if (fieldBytes[j] == 43)
				k++;

		// With no terminator, as for the last item, one zero byte is added: index 1 of "A{I:1}+B"
		// gives "B" plus a zero, and an index past the end gives a single zero byte.
		l++;
		itemBytes = null;
		itemBytes = new byte[l];
		for (i1 = 0; i1 < itemBytes.length; i1++)
			itemBytes[i1] = buffer[i1];

		return itemBytes;
	}

	/**
	 * Splits at every occurrence of the literal separator and keeps empty pieces, so "a|b|" gives
	 * {"a", "b", ""} and the result always has at least one element.
	 */
	private String[] split(String text, String separator) {
		Vector vector;
		String rest;
		vector = new Vector();
		int i = text.indexOf(separator);
		rest = text;
		for (; i >= 0; i = rest.indexOf(separator)) {
			vector.addElement(rest.substring(0, i));
			rest = rest.substring(separator.length() + i);
		}

		vector.addElement(rest);
		String[] parts = new String[vector.size()];
		if (vector.size() > 0) {
			for (int j = 0; j < vector.size(); j++)
				parts[j] = (String) vector.elementAt(j);

			return parts;
		}
		return parts;
	}

	// The recommendation request: the sender's number, the friend's number and the message.
	String inviteParams(String to, String message) throws UnsupportedEncodingException {
		return "?mob=" + gameState.phoneNumber + "&to=" + to + "&msg="
				+ UrlEncoder.encode(message, "UTF-8");
	}

	// Sends a friend recommendation through httpGet; the server accepts it with "1".
	class HttpInvite {
		void submit(String to, String message) throws Exception {
			String page = httpGet("tj", inviteParams(to, message), hostIndex);
			// The trimmed reply is carried in the exception, which sendInvite turns into false.
			if (!page.trim().equals("1"))
				throw new Exception(page);
		}
	}

	// Sends the same request as plain HTTP/1.0 over a socket straight to the server.
	class SocketInvite {
		void submit(String to, String message) throws Exception {
			// A socket URL needs an explicit port, so hosts[0] must be of the form host:port; the
			// reply is read until the server closes the connection.
			StreamConnection socket = (StreamConnection) Connector
					.open("socket://" + hosts[0]);
			OutputStream out = null;
			InputStream in = null;
			StringBuffer reply = new StringBuffer();
			try {
				out = socket.openOutputStream();
				out.write(("GET /jk/tj.aspx" + inviteParams(to, message)
						+ " HTTP/1.0\r\nHost: " + hosts[0] + "\r\n\r\n").getBytes());
				out.flush();
				in = socket.openInputStream();
				int c;
				while ((c = in.read()) != -1)
					reply.append((char) c);
			} finally {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
				socket.close();
			}
			String page = reply.toString();
			// Keeps the body after the first blank line; if there is none, indexOf gives -1 and
			// the first three characters are dropped.
			page = page.substring(page.indexOf("\r\n\r\n") + 4).trim();
			if (!page.equals("1"))
				throw new Exception(page);
		}
	}

	// Runnable implementation
	public void run() {
		// A pending request takes priority over an invite. Each flag is cleared only after its
		// work ends, so the canvas can poll it, and statusTime is stamped even when neither flag
		// was set.
		if(gameState.waitingResponse) {
			sendRequest(requestCode);
			gameState.waitingResponse = false;
		} else if(gameState.sendingInvite) {
			if(sendInvite())
				gameState.statusCode = 40;
			else
				gameState.statusCode = 41;
			gameState.sendingInvite = false;
		}
		gameState.statusTime = System.currentTimeMillis();
	}
}
