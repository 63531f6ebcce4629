import static org.junit.Assert.*;

import org.junit.Test;

// The example MIDlet opens the community screen from the built-in data.
public class CommunityScreenTest {

    @Test
    public void opensTheCommunityAndBrowsesTheBuiltInLists() throws Exception {
        CommunityCanvas canvas = Phone.start(false);
        assertSame(canvas, Phone.current());
        assertEquals("对《星际探险》的评论", Phone.get("panelTitle"));
        assertEquals("好游戏,我顶！(0)", canvas.commentData[0][0][0]);
        assertEquals("点击获取最新评论", canvas.commentData[1][0][0]);
        assertEquals("127.0.0.1:8090", canvas.link.hosts[0]);

        // account, password, then the 登陆, 注册 and 忘记 tabs, then the tab strip
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(5, Phone.get("focusIndex"));
        Phone.key(Phone.DOWN);
        Phone.tab(1);
        assertEquals("喜欢本产品的还喜欢", Phone.get("panelTitle"));
        assertEquals("剑蝶II", canvas.commentData[0][0][0]);
        assertEquals("80", canvas.commentData[0][1][1]);

        Phone.key(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> canvas.screenState == 2 && canvas.detailState == 4);
        assertEquals("网络连接", canvas.currentAction);
        assertEquals(Phone.get("networkHint"), canvas.detailText);
    }
}
