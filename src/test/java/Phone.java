import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

// Test helper: the example MIDlet under MicroEmulator's Headless, the server stand-in beside it,
// and a player's hands: layout-1 keys and the commands of the shown screen.
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static CommunityServer server;
    static ExampleGame midlet;
    static CommunityCanvas canvas;
    // The URLs the MIDlet handed to platformRequest.
    static final java.util.List<String> requests = new java.util.ArrayList<>();

    // Starts the emulator and the stand-in once, then opens a new community screen through the
    // MIDlet's own start, with the record stores cleared unless kept.
    static CommunityCanvas start(boolean keepStores) throws Exception {
        if (server == null) {
            System.setProperty("java.awt.headless", "true");
            server = CommunityServer.start(0);
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ExampleGame" });
            midlet = (ExampleGame) MIDletBridge.getCurrentMIDlet();
            org.microemu.MicroEmulator emulator = MIDletBridge.getMicroEmulator();
            MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                    Phone.class.getClassLoader(), new Class<?>[] { org.microemu.MicroEmulator.class }, (proxy, method, args) -> {
                        if (!method.getName().equals("platformRequest"))
                            return method.invoke(emulator, args);
                        requests.add((String) args[0]);
                        return false;
                    }));
        }
        if (!keepStores)
            for (String name : names())
                RecordStore.deleteRecordStore(name); // refused while a store is left open
        Field instance = CommunityCanvas.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        midlet.gameScreen = null;
        midlet.startApp();
        canvas = (CommunityCanvas) instance.get(null);
        waitFor(() -> canvas.contentState == 1 && current() == canvas);
        return canvas;
    }

    static String[] names() {
        String[] names = RecordStore.listRecordStores();
        return names == null ? new String[0] : names;
    }

    // Points the canvas's client at the stand-in that the tests started.
    static CommunityCanvas online(boolean keepStores) throws Exception {
        start(keepStores);
        canvas.link.hosts[0] = canvas.link.hosts[1] = "127.0.0.1:" + server.port();
        return canvas;
    }

    // A private field of the canvas.
    static Object get(String name) {
        try {
            Field field = CommunityCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 10000);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    // A key press, then a few frames for the screen to follow.
    static void key(int... codes) throws InterruptedException {
        for (int code : codes) {
            canvas.keyPressed(code);
            Thread.sleep(250);
        }
    }

    // Moves to a tab of the tab strip from the login view's last tab or the info panel.
    static void tab(int index) throws InterruptedException {
        for (int i = 0; i < index; i++) {
            key(RIGHT);
            waitFor(() -> !(Boolean) get("scrolling"));
        }
        waitFor(() -> canvas.contentState == 1);
    }

    // Waits until the detail dialog is open and takes keys.
    static void openDialog() throws InterruptedException {
        waitFor(() -> current() == canvas && canvas.screenState == 2 && canvas.detailState == 4);
    }

    // Confirms the first request's 网络连接 notice with the left soft key.
    static void confirmNetwork() throws InterruptedException {
        openDialog();
        key(SOFT_LEFT);
    }

    // A port on this machine where nothing listens: a server that is down.
    static int closedPort() throws java.io.IOException {
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    // A gateway on this machine in front of the stand-in. It relays each request and answers in
    // HTTP/1.0 with no Content-Length, or, when busy, answers 503 and counts in closed the
    // connections that the phone then closes itself.
    static int gateway(boolean busy, java.util.concurrent.atomic.AtomicInteger closed) throws java.io.IOException {
        java.net.ServerSocket listener = new java.net.ServerSocket(0);
        Thread relay = new Thread(() -> {
            while (true)
                try (java.net.Socket phone = listener.accept()) {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(phone.getInputStream()));
                    String path = in.readLine().split(" ")[1];
                    while (!in.readLine().isEmpty())
                        ;
                    java.io.OutputStream out = phone.getOutputStream();
                    if (busy) {
                        out.write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 4\r\n\r\nbusy".getBytes());
                        phone.setSoTimeout(3000);
                        if (phone.getInputStream().read() == -1)
                            closed.incrementAndGet();
                    } else {
                        out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                        out.write(new java.net.URL("http://127.0.0.1:" + server.port() + path).openStream().readAllBytes());
                    }
                } catch (java.io.IOException e) {
                    // the phone kept the connection open past the wait
                }
        });
        relay.setDaemon(true);
        relay.start();
        return listener.getLocalPort();
    }

    static void waitStatus(int code) throws InterruptedException {
        waitFor(() -> canvas.statusCode == code);
    }

    static Form form(String title) throws InterruptedException {
        waitFor(() -> current() instanceof Form && title.equals(current().getTitle()));
        return (Form) current();
    }

    static void type(Form form, int item, String text) {
        ((TextField) form.get(item)).setString(text);
    }

    // Fires the command of the shown screen with that label at its listener, the canvas.
    static void command(String label) throws Exception {
        Displayable shown = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(shown))
            if (((Command) c).getLabel().equals(label)) {
                Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
                listener.setAccessible(true);
                ((javax.microedition.lcdui.CommandListener) listener.invoke(shown)).commandAction((Command) c, shown);
                Thread.sleep(250);
                return;
            }
        throw new AssertionError("no command " + label + " on " + shown.getTitle());
    }

    // Logs in from the login view with the 账号 and 密码 boxes and the 登陆 tab.
    static void login(String account, String password) throws Exception {
        key(FIRE);
        waitFor(() -> current() instanceof javax.microedition.lcdui.TextBox);
        ((javax.microedition.lcdui.TextBox) current()).setString(account);
        command("确定");
        key(DOWN, FIRE);
        waitFor(() -> current() instanceof javax.microedition.lcdui.TextBox);
        ((javax.microedition.lcdui.TextBox) current()).setString(password);
        command("确定");
        key(DOWN, FIRE);
    }
}
