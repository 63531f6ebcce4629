/*
 * Runs the client's page parser, colour parser, text panel, URL encoder and time-out task against
 * one canvas that is started once for the whole class. GameClient is given a hand-written page
 * through reflection, so no request is ever made. Each test feeds chosen inputs, including empty
 * rows, out-of-range values and bad encodings, and asserts the exact results. The canvas is shared
 * by all tests, so flags set on it in one test stay set for the others.
 */
import static org.junit.Assert.*;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on: page parsing, colours, the text panel, URL encoding, time-outs.
public class RulesTest {

    /**
     * Set once in open() before any test runs; fields a test changes on it stay changed for later
     * tests.
     */
    static CommunityCanvas canvas;

    @BeforeClass
    public static void open() throws Exception {
        canvas = Phone.start(false);
    }

    static GameClient client(String page) throws Exception {
        GameClient client = new GameClient("", canvas);
        // The private data field holds the raw page bytes, so setting it lets the extract methods
        // run as if a page had arrived.
        Field data = GameClient.class.getDeclaredField("data");
        data.setAccessible(true);
        data.set(client, page.getBytes("UTF-8"));
        return client;
    }

    @Test
    public void parsesSectionsFieldsItemsAndIds() throws Exception {
        // In s3, field 1 is the second row, 海底{I:103}+顶(1), which splits on '+' into items 0 and
        // 1. The {I:103} tag is taken out of the name and returned as parts.
        GameClient client = client("s0=[101|1|7|]s3=[森林{I:102}+顶(3)|海底{I:103}+顶(1)|0|]s9=[|]");
        client.extractSection("s3");
        client.extractField(1);
        assertEquals("海底", client.getItemName(0));
        assertArrayEquals(new String[] { "I", "103" }, client.parseItemParts(0));
        assertEquals("顶(1)", client.getItemName(1));
        // An item with no tag gives two null parts, and an index past the last item gives an empty
        // name.
        assertArrayEquals(new String[2], client.parseItemParts(1));
        assertEquals("", client.getItemName(2));
        // a missing row leaves the previous field in place
        client.extractField(5);
        assertEquals("海底", client.getItemName(0));
        // s0's third row is the plain value 7.
        client.extractSection("s0");
        client.extractField(2);
        assertEquals("7", client.getItemName(0));
        // s9 holds only an empty row, so both the name and the parts come back empty.
        client.extractSection("s9");
        client.extractField(0);
        assertEquals("", client.getItemName(0));
        assertArrayEquals(new String[2], client.parseItemParts(0));
    }

    @Test
    public void parsesNineDigitColoursCappedAt255() {
        // Each three-digit group is one channel, so 142 208 059 gives 142, 208 and 59.
        assertArrayEquals(new int[] { 142, 208, 59 }, canvas.parseColor("142208059"));
        assertArrayEquals(new int[] { 0, 130, 0 }, canvas.parseColor("000130000"));
        // Groups above 255 (999, 300 and 256) are clamped to 255.
        assertArrayEquals(new int[] { 255, 255, 255 }, canvas.parseColor("999300256"));
        try {
            // Input that is not digits throws NumberFormatException instead of giving a default
            // colour.
            canvas.parseColor("red");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void wrapsTextToTheWidthAndScrollsWithinBounds() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        TextPanel panel = new TextPanel();
        // The panel is 60 px wide and exactly three lines tall.
        panel.setBounds(0, 0, 60, font.getHeight() * 3);
        String text = "这是一段没有空格的中文说明文字，需要逐字换行显示\n第二段";
        panel.setContent(text, font, null);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < panel.lines.size(); i++) {
            String line = (String) panel.lines.elementAt(i);
            // Each wrapped line must fit within 56 px, 4 px less than the panel width.
            assertTrue(line, font.stringWidth(line) <= 56);
            joined.append(line);
        }
        // The joined lines must equal the text without the newline, so no character is lost or
        // repeated at a break.
        assertEquals(text.replace("\n", ""), joined.toString());
        assertEquals("第二段", panel.lines.lastElement());
        int lines = panel.lines.size();
        assertTrue(lines > 3);

        // Code 1 scrolls up, and at the top topLine stays at 0.
        panel.handleKey(1);
        assertEquals(0, panel.topLine);
        // Pressing down more times than there are lines must stop at lines − 3, which leaves the
        // last line at the bottom of the view; with 10 lines it stops at 7.
        for (int i = 0; i < lines + 2; i++)
            panel.handleKey(2);
        assertEquals(lines - 3, panel.topLine);
        // KEY_NUM2 scrolls up one line, unlike the plain code 2.
        panel.handleKey(javax.microedition.lcdui.Canvas.KEY_NUM2);
        assertEquals(lines - 4, panel.topLine);

        // New content shorter than the view resets topLine to 0, and pressing down then leaves it
        // there.
        panel.setContent("短", font, null);
        panel.handleKey(2);
        assertEquals(0, panel.topLine);
    }

    @Test
    public void encodesChineseAsUtf8PercentEscapes() throws Exception {
        // A space becomes '+', '+' becomes %2B, and -_.* are kept as they are. Each Chinese
        // character becomes three UTF-8 bytes in upper-case hex.
        assertEquals("%E5%AF%86%E4%BF%9D+a%2Bb-_.*", UrlEncoder.encode("密保 a+b-_.*", "UTF-8"));
        try {
            UrlEncoder.encode("x", "NO-SUCH");
            fail();
        } catch (UnsupportedEncodingException expected) {
        }
    }

    @Test
    public void pollTaskTimesOutAndActivationTaskOpensTheMenu() throws Exception {
        // Because canvas.pollTask is this task, run() takes the poll time-out path: it sets status
        // 6, clears both waiting flags and stamps statusTime.
        TimeoutTask poll = new TimeoutTask();
        poll.setCanvas(canvas);
        canvas.pollTask = poll;
        canvas.waitingResponse = true;
        canvas.sendingInvite = true;
        poll.run();
        assertEquals(6, canvas.statusCode);
        assertFalse(canvas.waitingResponse || canvas.sendingInvite);
        assertTrue(System.currentTimeMillis() - canvas.statusTime < 1000);
        // Reset so that later tests on the shared canvas don't see the time-out status.
        canvas.statusCode = 0;

        // This task is not canvas.pollTask, so run() takes the activation path.
        TimeoutTask activation = new TimeoutTask();
        activation.setCanvas(canvas);
        canvas.activateSuccess = false;
        activation.run();
        assertSame(canvas, Phone.current());
        canvas.activateSuccess = true;
        // After a successful activation, run() clears the flag, and Phone.form checks the form
        // titled 获取激活码.
        activation.run();
        assertFalse(canvas.activateSuccess);
        Phone.form("获取激活码");
    }
}
