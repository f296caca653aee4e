/*
 * Browses downloadable content: once the intro text finishes, updateGame sends one text request
 * for the current content type, and the reply comes back through query under that same key. query
 * parses the reply into entries, wrapped labels and a queue of image URLs. Each later update
 * fetches one image, whose bytes return through query under an "img_" key. paint draws the tiles
 * around the selected index, handleInput passes keys to the mouse, reloads or returns to the menu,
 * and activate opens the highlighted entry's link and exits. query("setGame") must run first,
 * since every other method uses the host.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Disposable;
import unnamed.HttpRequest;
import unnamed.KeyState;
import unnamed.Loader;
import unnamed.MathUtil;
import unnamed.MouseEnemy;
import unnamed.Screen;
import unnamed.TextBox;

/**
 * Content Browser Mode.
 * Downloads a list of entries with their images and shows them as scrolling tiles.
 */
public final class GameMode implements Screen, Disposable {

    /**
     * Screen size is cached from the host when query("setGame") is received; reCalc does not
     * refresh it.
     */
    private int width;
    private int height;
    private GameHost host;
    /**
     * Provider name sent with the request and also the query key under which the text reply
     * arrives; it is set through a "ctype" query.
     */
    private String contentType = "";
    private MouseEnemy mouse;
    /**
     * Index of the tile at the bottom of the list; the highlighted tile is the next one, (selected
     * + 1) % total.
     */
    private int selected = 0;
    private int total = 0;
    public int scrollOffset = 0;
    /**
     * Set once the request is sent so it goes out only once; the Reload key clears it so the next
     * update sends another request.
     */
    private boolean requested = false;
    /**
     * Shared by the text request and the image downloads; image fetches wait until it is idle.
     */
    private HttpRequest request = new HttpRequest();
    /**
     * One element per entry still waiting for its image; only its size is used to choose which
     * image to fetch next.
     */
    private Vector pendingItems = new Vector();
    private Image[] images;
    private String[][] entries;
    /**
     * Wrapped label lines per entry, indexed like entries and images.
     */
    private String[][] labels;
    private TextBox textBox = new TextBox();

    public final Loader createLoader() {
        return null;
    }

    /**
     * Loads the sounds, shows the intro message and places the mouse sprite near the bottom-left;
     * updateGame calls this on the first update, so paint draws nothing until then.
     */
    public final void loadStep(int step) {
        host.loadSound("squeak");
        host.loadSound("coin");
        // create and start the mouse
        textBox.setText(host, new String[] {"I will show you new free content in seconds.", "Please accept all connection requests."}, 120, 2000, 7);
        mouse = new MouseEnemy(host, "surfer", "bug", 1, 2);
        mouse.addSprite(20, host.screenHeight - 2, 0, 0, 1, 0, null, true);
    }

    public final void reset() {
        // nothing to reset.
    }

    /**
     * Wraps around both ends, e.g. with total 5, moving back from 0 gives 4 and moving on from 4
     * gives 0; any move also resets the scroll offset.
     */
    public final void moveSelection(int direction) {
        scrollOffset = 0;
        if (direction < 0) {
            selected--;
            if (selected < 0)
                selected = total - 1;
        }
        if (direction > 0) {
            selected++;
            if (selected == total)
                selected = 0;
        }
    }

    public final void paint(Graphics g) {
        if (mouse != null) {
            g.setColor(60, 0, 70);
            g.fillRect(0, 0, host.screenWidth, host.screenHeight);
            g.setColor(90, 0, 100);
            g.fillTriangle(0, 0, host.screenWidth / 2, host.screenHeight, host.screenWidth, host.screenHeight / 2);
            g.setColor(120, 0, 130);
            g.fillTriangle(0, 0, host.screenWidth, 0, host.screenWidth, host.screenHeight / 2);
            if (mouse != null)
                mouse.paintAll(host, g);

            // background of the browser window
            g.setColor(0, 0, 0);
            g.fillRect(19, 0, 2, height);
            g.setColor(80, 80, 60);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(19, 0, 19, height);
            g.setStrokeStyle(Graphics.SOLID);
            // tiles
            int rows = (height / 70) + 2;
            for (int loop = 0; loop <= rows; loop++) {
                int y = height - (loop * 70) + scrollOffset;
                int offset = 0;
                // shift the selected tile while the mouse plays animation 2
                if (mouse != null && loop == 1 && mouse.animIndex[0] == 2)
                    offset = mouse.xs[0] - 15;
                // cubes
                g.setColor(0, 0, 0);
                g.fillRect(0, y - 3 + 35, 32, 6);
                g.fillRect(14, y - 6 + 35, 12, 12);
                // highlight the selected tile
                if (loop == 1)
                    g.setColor(180, 0, 0);
                // The frame is red for tile 1 and black for the others, because the color set for
                // the cubes is only changed for loop 1.
                g.fillRect(offset + 30, y - 30 + 35, width - 32, 60);
                g.setColor(240, 240, 240);
                g.fillRect(offset + 34, y - 26 + 35, width - 40, 52);

                // Until the reply is parsed, the tiles alternate between two waiting messages.
                if (entries != null && total != 0) {
                    if (images[(selected + loop) % total] != null)
                        g.drawImage(images[(selected + loop) % total], offset + 35, y + 35 - images[(selected + loop) % total].getHeight() / 2, 0);
                    // At most three wrapped label lines are drawn per tile, 15 pixels apart.
                    for (int loop2 = 0; loop2 < Math.min(3, labels[(selected + loop) % total].length); loop2++)
                        host.drawText(g, offset + 85, y + 15 + 15 * loop2, labels[(selected + loop) % total][loop2], null, 7, 0);
                } else { // not loaded yet
                    if (loop % 2 == 0)
                        host.drawText(g, offset + 76, y + 30, "Please wait...", null, 7, 0);
                    else
                        host.drawText(g, offset + 76, y + 30, "Free content loading.", null, 7, 0);
                }
            }

            // paint buttons
            host.drawText(g, 2, height - 18, "Reload", null, 6, 0);
            // The soft key labels match handleInput: left reloads and right returns to the menu.
            host.drawText(g, width - 4, height - 18, "Menu", null, 6, Graphics.RIGHT);
            // paint the text
            textBox.draw(host, g, 20, height - 60, true);
        }
    }

    public final void updateGame(int tick) {
        // create the mouse on the first update
        if (mouse == null)
            loadStep(0);
        else // move the mouse (animation)
            mouse.advance(host, tick);
        // new request
        if (!requested && textBox.isDone()) {
            // send a request to server
            request.requestText(host, contentType, "http://api." + host.domain + "/getdata.aspx?secret=SECRET_PLACEHOLDER&prov=" + contentType + "&method=new&res=320x240", null);
            requested = true;
        }
        // let's process pending requests
        if (entries != null && pendingItems.size() > 0 && !request.isRunning()) {
            // The entry index comes from the queue length, so images are fetched from the last
            // entry back to the first, e.g. with 3 entries the keys are img_2, img_1, img_0, one
            // per update while the request is idle.
            String imageUrl = entries[pendingItems.size() - 1][0];
            // An entry with an empty image field gets no request but still leaves the queue, and
            // its tile shows only text.
            if (imageUrl.length() > 0)
                request.requestBytes(host, "img_" + (pendingItems.size() - 1), imageUrl, null);
            // request next entry image
            pendingItems.removeElementAt(0);
        }
    }

    public final void activate() {
        try {
            // Opens the highlighted entry, the one drawn at loop 1, using its third field as a
            // path on the host domain, e.g. total 5 and selected 4 pick entry 0; any exception,
            // including when no entries are loaded, is swallowed.
            String url = entries[(selected % total + 1) % total][2];
            host.starter.platformRequest("http://" + host.domain + url);
            host.exit();
        } catch (Exception ex) {
            // no exception handling.
        }
    }

    public final void handleInput(KeyState keys, int tick) {
        // once the text is done, pass input to the mouse
        if (textBox.isDone()) {
            // Up and down go to the mouse; fire reaches it only when entries are loaded.
            if (mouse != null && (keys.up || keys.down))
                mouse.handleInput(host, keys, tick);
            // process command
            if (keys.pressed && keys.fire && total != 0) {
                // Fire is only passed on when entries are loaded and the selected index lies
                // inside them.
                int current = selected % total;
                if (current < entries.length)
                    mouse.handleInput(host, keys, tick);
            }
        } else { // advance (skip) the text
            if (keys.pressed)
                textBox.advance(host);
        }
        // Reload works only while no request runs: clearing the queue and the flag makes the next
        // update send a fresh text request.
        if (keys.softLeft & keys.pressed && !request.isRunning()) {
            pendingItems.removeAllElements();
            requested = false;
        }
        if (keys.softRight & keys.pressed)
            host.returnToMenu(2);
    }

    public final Object query(String key, Object value) {
        // "setGame" must be the first query, as the other branches and all drawing read the host.
        if (key.equals("setGame")) {
            this.host = (GameHost) value;
            width = host.screenWidth;
            height = host.screenHeight;
        } else if (key.startsWith("ctype"))
            this.contentType = (String) value;
        else if (key.startsWith("httperror"))
            textBox.setText(host, new String[] {"Error occured on getting data.", "There may be new version released.", "Please check updates from menu."}, 120, 2000, 7);
        else if (key.equals(contentType)) {
            // split the response to string arrays
            String[] records = MathUtil.split((String) value, "\r");
            // The last piece after splitting on "\r" is dropped; each remaining record is
            // tab-separated into image URL, label and the link path that activate uses.
            String[][] fields = new String[records.length - 1][];
            String[] labels = new String[records.length - 1];
            images = new Image[records.length - 1];
            for (int loop = 0; loop < records.length - 1; loop++) {
                fields[loop] = MathUtil.split(records[loop], "\t");
                // item label to draw
                labels[loop] = fields[loop][1];
                // queue the entry image for download
                pendingItems.addElement(fields[loop][0]);
            }
            // get the text label as an array
            TextBox box = new TextBox();
            // wrap the labels to the tile width
            box.setText(host, labels, Math.max(70, width - 90), 1000, 7);
            // One array of wrapped lines per label, wrapped at max(70, width - 90) pixels, e.g.
            // 150 on a 240-wide screen.
            this.labels = box.lines;
            box.dispose();
            // set the entries
            this.entries = fields;
            total = entries.length;
        } else if (key.startsWith("img_")) {
            try {
                // The index after the "img_" prefix is the one chosen in updateGame; a decoding
                // failure is swallowed, leaving that image null so paint skips it.
                int index = Integer.parseInt(key.substring(4));
                byte[] data = (byte[]) value;
                images[index] = Image.createImage(data, 0, data.length);
            } catch (Exception ex) {
                // no exception handling
            }
        } else if (key.equals("reCalc") && mouse != null)
            mouse.ys[0] = host.screenHeight - 2;
        return null;
    }

    /**
     * Drops the request, queue, downloaded data, mouse and text box so they can be collected.
     */
    public final void dispose() {
        request = null;
        pendingItems.removeAllElements();
        pendingItems = null;
        images = null;
        entries = null;
        labels = null;
        if (mouse != null) {
            mouse.dispose();
            mouse = null;
        }
        if (textBox != null) {
            textBox.dispose();
            textBox = null;
        }
    }
}
