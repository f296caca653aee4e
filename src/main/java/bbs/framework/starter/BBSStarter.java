package bbs.framework.starter;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * Base MIDlet of the framework.
 * It creates the game screen on the first start and opens the URL from {@link #getUrl()} when destroyed.
 * Usage: Override this Starter class and set a project to execute this special Starter.
 */
public abstract class BBSStarter extends MIDlet {

    private String url;
    private GameScreen game;

    public abstract GameScreen getGame();
    public abstract String getUrl();

    protected void pauseApp() {
        game.pauseGame();
    }

    /**
     * The first start builds the game screen and caches the URL; later starts only resume, so
     * getGame() is called once per MIDlet instance.
     */
    protected void startApp() {
        if (game == null) {
            url = getUrl();
            game = getGame();
            Display.getDisplay(this).setCurrent(game);
            game.setFullScreenMode(true);
            game.initialize();
        } else {
            game.resumeGame();
        }
    }

    public void quitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Opens the cached URL only when it is non-empty. Any exception from the request is ignored so
     * destruction always completes.
     */
    protected void destroyApp(boolean unconditional) {
        System.gc();
        // execute a request at destruction of the game
        try {
            // Reads the URL cached in startApp, so this depends on startApp having run first.
            if (url.length() > 0)
                platformRequest(url);
        } catch (Exception ex) {
            // no exception handling.
        }
    }
}
