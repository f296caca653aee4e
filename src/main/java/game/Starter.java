package game;

import bbs.framework.starter.BBSStarter;

import unnamed.GameScreen;

/**
 * Starter of the game.
 * Usage: which Starter to be executed.
 */
public final class Starter extends BBSStarter {

    /**
     * Each call builds a new host; the base class calls this only on the first start.
     */
    public final GameScreen getGame() {
        return new GameHost(this);
    }

    /**
     * An empty string disables the request made in destroyApp.
     */
    public final String getUrl() {
        return ""; // this URL is executed after quitting the game.
    }
}
