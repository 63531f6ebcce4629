/*
 * Drives browsing through Phone against the local CommunityServer: the game lists of the tab strip
 * and a game's dialog, votes and comments, the personal centre, the soft-key menu, the burst
 * upload and recommending a friend. Links that leave the app are checked as the URLs recorded in
 * Phone.requests. Changes on the server are checked through its games, accounts and texts.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Lists, votes, the personal centre, the menu and the burst upload through the stand-in.
public class BrowseJobsTest {

    /**
     * The newest URL handed to platformRequest; it throws when none was recorded.
     */
    static String lastRequest() {
        return Phone.requests.get(Phone.requests.size() - 1);
    }

    // A guest refresh from the online count, then down to the tab strip.
    static CommunityCanvas guestOnTabStrip() throws Exception {
        CommunityCanvas canvas = Phone.online(false);
        // From the account box, UP moves to the online count and FIRE refreshes as a guest.
        Phone.key(Phone.UP, Phone.FIRE);
        Phone.confirmNetwork();
        Phone.waitStatus(2);
        Phone.waitFor(() -> canvas.screenState != 3);
        // Six DOWNs pass the two boxes and the three tabs to reach the strip.
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        return canvas;
    }

    @Test
    public void listsTheServersGamesAndOpensOne() throws Exception {
        Phone.online(false);
        CommunityServer.Game newest = Phone.server.games.get("107"), sixth = Phone.server.games.get("103");
        newest.date += "+新"; // a third column in row 1 of tab 3
        sixth.date += "{N:1}"; // a third part in row 5 of tab 3
        CommunityCanvas canvas = guestOnTabStrip();
        // The server is shared across tests, so the dates are put back right after the refresh.
        newest.date = "8-7";
        sixth.date = "8-3";
        // The first game name each of tabs 1 to 4 must list; each round moves one tab right.
        String[] firsts = { "森林迷宫", "星际探险", "棋盘对决", "森林迷宫" };
        for (int tab = 1; tab <= 4; tab++) {
            Phone.tab(1);
            assertEquals(firsts[tab - 1], canvas.commentData[0][0][0]);
            Phone.waitFor(() -> canvas.screenState == 4); // the list is drawn
        }
        // From here every request goes through a gateway that answers in HTTP/1.0 with no
        // Content-Length, so the client must read the detail and image to the end of the stream.
        canvas.link.hosts[0] = canvas.link.hosts[1] = "127.0.0.1:" + Phone.gateway(false, null);
        assertEquals("赛车大师", canvas.commentData[1][0][0]);
        // Two DOWNs and FIRE open the first game of the second list, 赛车大师, id 104.
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.openDialog();
        assertEquals("赛车大师", canvas.currentAction);
        assertEquals(Phone.server.games.get("104").description, canvas.detailText);
        assertEquals(32, canvas.link.image.getWidth());
        Phone.key(Phone.SOFT_LEFT);
        // The left soft key asks the platform for the game's page, with an empty user as a guest.
        assertEquals("http://" + canvas.link.hosts[0] + "/zj.aspx?user=&page=/g/dp.aspx&cs=gid&dy=104", lastRequest());
        Phone.key(Phone.SOFT_RIGHT);
        assertNotEquals(2, canvas.screenState);
    }

    @Test
    public void votesAndOpensTheComments() throws Exception {
        CommunityCanvas canvas = Phone.online(false);
        CommunityServer.Game game = Phone.server.games.get("101");
        // Kept to check that each vote adds one, both on the row label and on the server.
        int up = game.up, down = game.down;
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.key(Phone.FIRE); // the game id is still "0": request 1, then the vote
        Phone.confirmNetwork();
        Phone.waitStatus(2);
        Phone.waitFor(() -> canvas.contentState == 1 && canvas.screenState != 3);
        assertEquals("好游戏,我顶！(" + (up + 1) + ")", canvas.commentData[0][0][0]);
        Phone.key(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> ("差游戏,我踩！(" + (down + 1) + ")").equals(canvas.commentData[0][0][3]));
        assertEquals(up + 1, game.up);

        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // the newest comment's author
        Phone.openDialog();
        assertEquals("小红", canvas.link.getResultParts()[0]);
        String zj = "http://" + canvas.link.hosts[0] + "/zj.aspx?user=";
        Phone.key(Phone.SOFT_LEFT); // 加为好友
        // 加为好友 carries the author's user id.
        assertEquals(zj + "&page=/user/goodf.aspx&cs=user&dy=2002", lastRequest());
        Phone.key(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE); // its 回复 link
        // 回复 carries the newest comment's id, field 3 of the server's first comment entry.
        assertEquals(zj + "&page=/g/replay.aspx&cs=cid&dy=" + game.comments.get(0)[3], lastRequest());

        // A comment by user 2001 appears on the server; 点击获取最新评论 must fetch it.
        Phone.server.comment("2001", "101", "新出的关卡真难");
        Phone.key(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE); // 点击获取最新评论
        Phone.waitFor(() -> "新出的关卡真难".equals(canvas.commentData[2][0][2]));

        // Ninety characters; the failed parse leaves an empty list and the exception in the panel
        // title.
        Phone.server.comment("2002", "101", "很好玩".repeat(30)); // longer than a list item holds
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> canvas.commentData != null && canvas.commentData.length == 0 && canvas.screenState == 4);
        assertTrue(((String) Phone.get("panelTitle")).contains("Exception"));
        // Drops the long comment so later tests on the shared server can parse the list again.
        game.comments.remove(0);
    }

    /**
     * Opens the left soft-key menu, waits until it is ready and fires the item counted from the
     * top.
     */
    static void menu(int item) throws InterruptedException {
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.canvas.menuReady);
        for (int i = 0; i < item; i++)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
    }

    /**
     * Logs in as a member with password 123456 and waits until the info line is set.
     */
    static CommunityCanvas member(String account) throws Exception {
        CommunityCanvas canvas = Phone.online(false);
        Phone.login(account, "123456");
        Phone.confirmNetwork();
        Phone.waitStatus(2);
        Phone.waitFor(() -> canvas.screenState != 3 && canvas.infoLine != null);
        return canvas;
    }

    @Test
    public void showsThePersonalCentre() throws Exception {
        CommunityCanvas canvas = member("13800000001");
        Phone.server.comment("2002", "101", "今天通关了");
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // 点击获取最新评论, a row with no id
        Phone.waitFor(() -> "今天通关了".equals(canvas.commentData[2][0][2]));
        Phone.key(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE); // 信息
        Phone.openDialog();
        assertEquals("小明", ((String[]) Phone.get("userInfo"))[0]);
        Phone.key(Phone.SOFT_LEFT); // 修改
        // 修改 sends the member's user id, 2001, with cs=uid and an empty dy.
        assertEquals("http://" + canvas.link.hosts[0] + "/zj.aspx?user=2001&page=logdo.aspx&cs=uid&dy=", lastRequest());

        Phone.key(Phone.RIGHT, Phone.DOWN, Phone.FIRE); // 消息
        Phone.openDialog();
        assertEquals("小红：周末一起玩吧", canvas.detailText);
        Phone.key(Phone.SOFT_LEFT); // 回复
        assertTrue(lastRequest().endsWith("&page=/user/show.aspx&cs=sid&dy=2002"));
        Phone.key(Phone.SOFT_RIGHT, Phone.FIRE);
        Phone.openDialog();
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.FIRE); // 成就
        Phone.openDialog();
        String[] achievement = Phone.server.accounts.get("13800000001").achievements.get(0);
        // The achievement text is the game's name and the achievement's second field.
        assertEquals(Phone.server.games.get(achievement[0]).name + "：" + achievement[1], canvas.detailText);
        assertNotNull(canvas.link.image);
        Phone.key(Phone.SOFT_RIGHT, Phone.FIRE);
        Phone.openDialog();
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.FIRE); // 好友
        Phone.openDialog();
        assertEquals("好友信息", canvas.currentAction);
        assertFalse(canvas.noDetail); // drawn with drawProfileInfo from the result's parts
        assertEquals(canvas.link.getResult(), canvas.detailText);
        assertEquals("小红", canvas.link.getResultParts()[0]);
        Phone.key(Phone.SOFT_RIGHT);
        menu(0); // 刷新 as a member
        Phone.waitStatus(2);
        // requestCode is 0 after a member's refresh and 1 after a guest's, as runsTheMenu checks.
        assertEquals(0, canvas.link.requestCode);
    }

    @Test
    public void runsTheMenu() throws Exception {
        CommunityCanvas canvas = Phone.online(false);
        menu(0); // 刷新 as a guest
        Phone.confirmNetwork();
        Phone.waitStatus(2);
        assertEquals(1, canvas.link.requestCode);
        Phone.waitFor(() -> canvas.menuItems.length == 5 && canvas.screenState != 3);
        menu(1); // 发表评论
        // 发表评论 opens the comment page for game 101 through the platform.
        assertEquals("http://" + canvas.link.hosts[0] + "/zj.aspx?user=&page=/g/pl.aspx&cs=gid&dy=101", lastRequest());
        // Three DOWNs from 发表评论 reach 退出, the last of the five items.
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // 退出
        // 退出 shows the game screen, and its 社区 command brings back the same canvas.
        Phone.waitFor(() -> Phone.current() == Phone.midlet.gameScreen);
        Phone.command("社区");
        Phone.waitFor(() -> Phone.current() == canvas);
        Phone.key(Phone.SOFT_RIGHT);
        // On the main view the right soft key requests the logdo page of the portal address.
        assertEquals("http://portal.example&page=logdo.aspx&cs=user&dy=", lastRequest());
    }

    /**
     * Leaves by the menu's last item, 退出, then fires 爆机 on the game screen, which opens the
     * community with the last flag true.
     */
    static void report() throws Exception {
        menu(Phone.canvas.menuItems.length - 1); // 退出
        Phone.waitFor(() -> Phone.current() == Phone.midlet.gameScreen);
        Phone.command("爆机");
    }

    @Test
    public void uploadsTheBurstOfAMember() throws Exception {
        CommunityCanvas canvas = member("13800000001");
        report();
        Phone.form("爆机");
        Phone.command("上传");
        Phone.waitStatus(46);
        // The server now holds an achievement for game 101, and record 3 of the store holds "1".
        assertEquals("101", Phone.server.accounts.get("13800000001").achievements.get(0)[0]);
        RecordStore store = RecordStore.openRecordStore("ko_rms101", false);
        assertEquals("1", new String(store.getRecord(3)));
        store.closeRecordStore();
        Phone.waitFor(() -> canvas.screenState != 3);
        // A second report returns to the canvas rather than the 爆机 form, and menu item 2 then
        // shows that the burst was already uploaded.
        report();
        Phone.waitFor(() -> Phone.current() == canvas);
        menu(2); // 爆机
        Phone.form("爆机");
        String text = ((StringItem) ((Form) Phone.current()).get(0)).getText();
        assertTrue(text.startsWith("该游戏爆机成就您已经上传！"));
    }

    @Test
    public void uploadsTheBurstAfterAGuestLogsIn() throws Exception {
        Phone.online(false);
        report();
        Phone.form("爆机");
        // A guest's 爆机 form offers 登陆; the 用户登陆 form that follows logs in and goes on to the
        // upload.
        Phone.command("登陆");
        Form form = Phone.form("用户登陆");
        Phone.type(form, 0, "13800000002");
        Phone.type(form, 1, "123456");
        Phone.command("登陆");
        Phone.confirmNetwork();
        Phone.waitStatus(46);
        assertEquals("101", Phone.server.accounts.get("13800000002").achievements.get(0)[0]);
    }

    @Test
    public void recommendsAFriend() throws Exception {
        CommunityCanvas canvas = Phone.online(false);
        menu(2); // 推荐好友
        Form form = Phone.form("推荐好友");
        Phone.type(form, 0, "1370000");
        Phone.command("发送");
        Phone.type(form, 0, "13700000009");
        Phone.type(form, 1, "");
        Phone.command("发送");
        // After a short number and then an empty message, the form is still the one shown.
        assertSame(form, Phone.current());
        Phone.type(form, 1, "一起来玩星际探险");
        Phone.command("发送");
        Phone.waitStatus(40);
        // The server recorded a text to the friend's number ending with the message.
        assertTrue(Phone.server.sms.get(Phone.server.sms.size() - 1).startsWith("SMS to 13700000009: "));
        assertTrue(Phone.server.sms.get(Phone.server.sms.size() - 1).endsWith("一起来玩星际探险"));

        String server = canvas.link.hosts[0];
        // With the server down, the send ends in status 41.
        canvas.link.hosts[0] = canvas.link.hosts[1] = "127.0.0.1:" + Phone.closedPort();
        Phone.waitFor(() -> canvas.screenState != 3);
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN); // the comment tab
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // row 1's 推荐好友
        form = Phone.form("推荐好友");
        Phone.type(form, 0, "13700000008");
        Phone.command("发送");
        Phone.waitStatus(41);

        canvas.link.hosts[0] = server; // the socket goes straight to the server, not the proxy
        // hosts[1] still points at the closed port, so this send can only succeed through
        // hosts[0].
        canvas.modeIndex = 1;
        int texts = Phone.server.sms.size();
        Phone.waitFor(() -> canvas.screenState != 3);
        Phone.key(Phone.FIRE);
        form = Phone.form("推荐好友");
        Phone.type(form, 0, "13700000007");
        Phone.command("发送");
        Phone.waitStatus(40);
        assertEquals(texts + 1, Phone.server.sms.size());
    }
}
