/*
 * Drives the account flows through Phone against the local CommunityServer: logging in and the
 * cache it leaves, refused logins, registration, activation, password recovery and failing
 * requests. Each test checks statusCode, canvas fields, and the accounts and texts the server
 * recorded. The first request after a start stops at the 网络连接 notice, which confirmNetwork
 * accepts.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

// The account jobs, run from the example MIDlet against the server stand-in.
public class AccountJobsTest {

    /**
     * Keeps the last matching line, so the newest text to that phone wins; null when the server
     * sent it none.
     */
    static String lastText(String phone) {
        String last = null;
        for (String line : Phone.server.sms)
            if (line.startsWith("SMS to " + phone + ": "))
                last = line;
        return last;
    }

    @Test
    public void logsInAndKeepsThePageForTheNextStart() throws Exception {
        CommunityCanvas canvas = Phone.online(false);
        Phone.login("13800000001", "123456");
        Phone.confirmNetwork();
        Phone.waitStatus(2);
        Phone.waitFor(() -> "小明等级：2".equals(canvas.infoLine));
        assertTrue(canvas.isMember);
        assertEquals("小红", canvas.commentData[2][0][0]);
        // The login wrote a record store whose name ends in the game id 101.
        assertTrue(Arrays.asList(Phone.names()).contains("ko_rms101"));

        // Keeping the stores, the next canvas reads the account and comment lists back from them.
        CommunityCanvas next = Phone.online(true);
        assertTrue(next.link.cachedText.startsWith("s0=[101|1|"));
        assertEquals("13800000001", next.phoneNumber);
        assertEquals("小红", next.commentData[2][0][0]);
    }

    @Test
    public void refusesEmptyAndWrongCredentials() throws Exception {
        CommunityCanvas canvas = Phone.online(false);
        // With both boxes empty, two DOWNs reach the 登陆 tab, and the refusal ends in status 5.
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.confirmNetwork();
        Phone.waitStatus(5);
        Phone.key(Phone.UP, Phone.UP);
        Phone.login("13800000001", "654321");
        Phone.waitStatus(1);
        assertTrue(canvas.loggedIn); // 密码或账号错误
        assertFalse(canvas.isMember);
    }

    @Test
    public void registersAndSetsTheSecurityQuestion() throws Exception {
        Phone.online(false);
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Form form = Phone.form("注册账号");
        Phone.command("注册");
        Phone.confirmNetwork();
        Phone.waitStatus(7);
        // Each row is nickname, phone, password, confirmation and the expected status; the third
        // reuses the login test's number, and the last succeeds and leads to the security form.
        String[][] attempts = { { "a", "13900000001", "b", "b", "35" },
                { "小刚", "13900000001", "secret", "other", "8" },
                { "小刚", "13800000001", "secret", "secret", "10" },
                { "小刚", "13900000001", "secret", "secret", "12" } };
        for (String[] attempt : attempts) {
            Phone.key(Phone.FIRE);
            Phone.form("注册账号");
            // The values go into the Form taken before the loop, so each round relies on the
            // canvas showing that same Form again.
            for (int i = 0; i < 4; i++)
                Phone.type(form, i + 1, attempt[i]);
            Phone.command("注册");
            Phone.waitStatus(Integer.parseInt(attempt[4]));
        }
        Form security = Phone.form("设置密保功能");
        Phone.type(security, 2, "小刚");
        Phone.command("完成");
        Phone.waitStatus(26);
        // The question was left as the form offered it; only item 2, the answer, was typed.
        assertEquals("我的名字是？", Phone.server.accounts.get("13900000001").question);
        assertEquals("小刚", Phone.server.accounts.get("13900000001").answer);
    }

    @Test
    public void activatesWithTheTextedCode() throws Exception {
        // Registers the account on the server directly; '&' and '+' would split or change a query
        // unless encoded, so the login only works if they arrive intact.
        Phone.server.answer("zc", java.util.Map.of("un", "13900000002", "pa", "se&c+ret", "nc", "小丽", "tid", "101"));
        CommunityCanvas canvas = Phone.online(false);
        Phone.login("13900000002", "se&c+ret");
        Phone.confirmNetwork();
        Phone.waitStatus(2);
        Phone.form("获取激活码"); // five seconds after the login
        Phone.command("获取激活码");
        Phone.waitStatus(18);
        Form code = Phone.form("填写激活码");
        // The first try with 000000 must end in status 23.
        Phone.type(code, 1, "000000");
        Phone.command("确定");
        Phone.waitStatus(23);

        Phone.key(Phone.DOWN, Phone.FIRE); // the 激活 label of the info panel
        Phone.form("获取激活码");
        Phone.command("输入激活码");
        code = Phone.form("填写激活码");
        // The code is the last six characters of the newest text to the account.
        String text = lastText("13900000002");
        Phone.type(code, 1, text.substring(text.length() - 6));
        Phone.command("确定");
        Phone.waitStatus(25);
        assertTrue(canvas.activated);
        Phone.waitFor(() -> "信息".equals(canvas.infoLabel));
    }

    /**
     * Opens 找回密码 from the focused tab, picks the way in its choice group, 0 by security question
     * and 1 by text, and confirms.
     */
    static void recoverBy(int choice) throws Exception {
        Phone.key(Phone.FIRE);
        Form menu = Phone.form("找回密码");
        ((ChoiceGroup) menu.get(0)).setSelectedIndex(choice, true);
        Phone.command("确定");
    }

    @Test
    public void recoversThePasswordByQuestion() throws Exception {
        CommunityCanvas canvas = Phone.online(false);
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // A wrong answer, then the right one; only the first round makes the run's first request,
        // so only it confirms the notice.
        for (String answer : new String[] { "小华", "小明" }) {
            recoverBy(0);
            Form phone = Phone.form("重获密码");
            Phone.type(phone, 1, "13800000001");
            Phone.command("找回");
            if (answer.equals("小华"))
                Phone.confirmNetwork();
            // The answer form has exactly two items: the question as text, then the answer field.
            Phone.waitFor(() -> Phone.current() instanceof Form && ((Form) Phone.current()).size() == 2
                    && ((Form) Phone.current()).get(1).getLabel().equals("密保答案："));
            assertEquals("我的名字是？", ((StringItem) ((Form) Phone.current()).get(0)).getText());
            Phone.type((Form) Phone.current(), 1, answer);
            Phone.command("完成");
            Phone.waitStatus(answer.equals("小华") ? 32 : 34);
            Phone.waitFor(() -> canvas.screenState == 0);
        }
        Phone.key(Phone.DOWN, Phone.FIRE); // the new 查看 tab
        Form check = Phone.form("查看密码");
        assertTrue(((StringItem) check.get(0)).getText().endsWith("密码：123456"));
    }

    @Test
    public void recoversThePasswordBySms() throws Exception {
        Phone.online(false);
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        recoverBy(1);
        Form form = Phone.form("重获密码");
        Phone.type(form, 1, "13800000002");
        Phone.command("找回");
        Phone.confirmNetwork();
        Phone.waitStatus(20);
        // The server texts the stored password to the number itself.
        assertEquals("SMS to 13800000002: 您的密码是123456", lastText("13800000002"));
    }

    @Test
    public void endsUnansweredAndFailedRequests() throws Exception {
        CommunityCanvas canvas = Phone.online(false);
        // A socket that is bound but never read from leaves the request unanswered.
        try (ServerSocket silent = new ServerSocket(0)) {
            canvas.link.hosts[0] = canvas.link.hosts[1] = "127.0.0.1:" + silent.getLocalPort();
            Phone.key(Phone.UP, Phone.FIRE); // the online count refreshes
            Phone.confirmNetwork();
            Phone.waitFor(() -> canvas.waitingResponse);
            // No status after 30 seconds, yet status 6 within 10 more: the timeout falls in
            // between.
            Thread.sleep(30000);
            assertEquals(0, canvas.statusCode);
            Phone.waitFor(() -> canvas.statusCode == 6, 10000); // 网络连接超时
            assertFalse(canvas.waitingResponse);
            Phone.waitFor(() -> canvas.screenState == 0);

            canvas.link.hosts[0] = canvas.link.hosts[1] = "127.0.0.1:" + Phone.closedPort();
            Phone.key(Phone.FIRE);
            Phone.waitStatus(3); // 网络数据出错

            java.util.concurrent.atomic.AtomicInteger closed = new java.util.concurrent.atomic.AtomicInteger();
            // A 503 from the gateway must also end in status 3, with both connections closed by
            // the phone.
            canvas.link.hosts[0] = canvas.link.hosts[1] = "127.0.0.1:" + Phone.gateway(true, closed);
            Phone.waitFor(() -> canvas.screenState == 0);
            Phone.key(Phone.FIRE);
            Phone.waitFor(() -> closed.get() == 2); // the request and its fallback, both closed
            Phone.waitStatus(3);
        }
    }
}
