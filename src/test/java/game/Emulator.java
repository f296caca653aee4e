package game;

import java.io.File;
import java.net.ServerSocket;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.KeyState;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM (one per test class), with the
 * stand-in server of stubs/ as its HTTP proxy.
 */
final class Emulator {

    /**
     * Negative codes are the special keys as the emulator's display takes them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Object server;

    static GameHost start() throws Exception {
        int port;
        // Binding port 0 picks a free port. The socket is closed so the stub server can bind that
        // port.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        // StubServer is loaded by name and started on the port, with stubs/data as its content.
        server = Class.forName("StubServer").getMethod("start", int.class, File.class)
                .invoke(null, port, new File("stubs/data"));
        // Routing HTTP through this proxy sends the MIDlet's requests to the stub server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system",
                "--resizableDevice", "240", "320", "game.Starter"}));
        // As a daemon thread, the host does not keep the JVM running after the tests end.
        host.setDaemon(true);
        host.start();
        waitFor(() -> MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && display().getCurrent() instanceof GameHost, 60000);
        return (GameHost) display().getCurrent();
    }

    static void stopServer() throws Exception {
        ((com.sun.net.httpserver.HttpServer) server).stop(0);
    }

    /** Reads a field of the game that its class keeps private. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only finds fields declared by the owner's own class, not inherited
        // ones.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Picks a menu item the way the arrow keys do, then presses fire on it. */
    static void choose(GameHost host, int category, int item) throws Exception {
        MenuScene menu = waitForMenu(host);
        menu.selectItem(host, category, item);
        tap(FIRE);
    }

    /** Presses fire until the loading screen of a game has handed over to the game (state 5). */
    static void startGame(GameHost host) throws Exception {
        waitFor(() -> host.gameState == 4, 60000);
        long end = System.currentTimeMillis() + 60000;
        // Each tap takes about 360 ms, so this loop presses fire at most every 360 ms until state
        // 5 or the minute runs out.
        while (host.gameState != 5 && System.currentTimeMillis() < end) {
            tap(FIRE);
        }
        waitFor(() -> host.gameState == 5 && host.layout != null, 5000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and holds a key for the given time, as a player would. */
    static void press(int key, long millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        // a second fire within 240 ms would count as a double tap
        Thread.sleep(300);
    }

    static void tap(int key) throws Exception {
        // A 60 ms hold and the 300 ms pause make one tap about 360 ms.
        press(key, 60);
    }

    /** A key state for a handler called directly: a fresh press of the given keys. */
    static KeyState keys(boolean fire, boolean left, boolean right, boolean up, boolean down) {
        KeyState k = new KeyState();
        // reset leaves pressed true, so handlers see a fresh press.
        k.reset();
        k.fire = fire;
        k.left = left;
        k.right = right;
        k.up = up;
        k.down = down;
        return k;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms. An exception from the condition ends the wait at once; running past
        // the deadline throws an AssertionError.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static MenuScene menu(GameHost host) {
        // null while the loader is not a MenuScene.
        return host.loader instanceof MenuScene ? (MenuScene) host.loader : null;
    }

    /** Waits until the menu answers keys: the mascot has walked in and talks (state 3). */
    static MenuScene waitForMenu(GameHost host) throws Exception {
        // menu(host) is looked up on every check because the loader can change between them.
        waitFor(() -> menu(host) != null && menu(host).state == 2 && menu(host).mascot != null
                && menu(host).mascot.state == 3, 60000);
        return menu(host);
    }
}
