/*
 * Runs an update check on a separate thread: start stores the game, the current version and the
 * address, then starts a thread running a UrlFetchTask built with this checker. isRunning reports
 * whether that thread is still alive. handleResponse turns a reply into an updTrue or updFalse
 * query on the game.
 */
package unnamed;

public final class UpdateChecker {
    private GameScreen game;
    private Thread worker;
    private String currentVersion;
    private String url;

    public final boolean isRunning() {
        // Before start has run there is no thread, so the check reads as not running.
        if (this.worker == null) {
            return false;
        }
        return this.worker.isAlive();
    }

    public final void start(GameScreen gameScreen, String currentVersion, String url) {
        this.game = gameScreen;
        this.currentVersion = currentVersion;
        this.url = url;
        this.worker = new Thread(new UrlFetchTask(this));
        this.worker.start();
    }

    static String getUrl(UpdateChecker updateChecker) {
        return updateChecker.url;
    }

    static void handleResponse(UpdateChecker updateChecker, String response) {
        // Replies of four or fewer characters post nothing; for longer replies the first four
        // characters are dropped and only the text from index 4 on is passed to the game.
        if (response.length() > 4) {
            // A response starting with the current version posts updTrue, any other longer
            // response posts updFalse.
            if (response.startsWith(updateChecker.currentVersion)) {
                updateChecker.game.query("updTrue", response.substring(4));
            } else {
                updateChecker.game.query("updFalse", response.substring(4));
            }
        }
    }
}
