/*
 * Stage selection screen: a row of crates hangs from a rail, each labeled with a stage number, and
 * the crate at index 1 of the row is the chosen one. loadStep, run on the first update, reads the
 * highest unlocked stage from saved settings and places the mouse beside the crates. handleInput
 * passes left and right to the mouse and, on fire, starts the launch if the chosen stage is
 * unlocked. While launching, updateGame lowers that crate and shifts it sideways with the mouse,
 * and activate hands the chosen stage to the host for the "swing" screen. query("setGame") must
 * come first, since every other method uses the host.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.Disposable;
import unnamed.KeyState;
import unnamed.Loader;
import unnamed.MouseEnemy;
import unnamed.Screen;
import unnamed.TextBox;

/**
 * Stage Selection.
 */
public final class GameMode2 implements Screen, Disposable {

    private int width;
    private int height;
    private GameHost host;
    private MouseEnemy mouse;
    /**
     * Starts at 9 so the highlighted crate shows (9 + 1) % 10 + 1 = stage 1.
     */
    private int selected = 9;
    private int total = 10;
    public int scrollOffset = 0;
    private TextBox textBox = new TextBox();
    /**
     * Entry 0 is the label for locked stages; stages use entries 1 to 10.
     */
    private String[] stageNames = new String[] {"?", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    /**
     * Highest playable stage, at least 1, raised from the saved "maxLevSwing" value in loadStep.
     */
    private int unlocked = 1;
    private boolean launching = false;
    /**
     * Drop below the hook and sideways shift in pixels, applied only to the chosen crate while
     * launching.
     */
    private int crateDrop = 0;
    private int crateShiftX = 0;

    public final Loader createLoader() {
        return null;
    }

    public final void activate() {
        // Gives the same stage as the highlighted crate, e.g. selected 9 gives 1 and selected 3
        // gives 5.
        int stage = (selected + 1) % total + 1;
        // start the game
        host.nextScreen = "swing";
        host.stage = stage;
        host.gameState = 3;
    }

    public final void loadStep(int step) {
        host.loadSound("squeak");
        host.loadSound("coin");
        // get a saved setting to get which stage is available
        String level = GameHost.load("maxLevSwing");
        // An empty saved value leaves stage 1 as the only unlocked stage.
        if (!level.equals("")) {
            unlocked = Math.max(unlocked, Integer.parseInt(level));
        }
        host.getFont(2);
        host.getFont(3);
        host.getFont(4);
        host.loadImage("images/crate.png");
        host.loadImage("menu/floor.png");
        // create and start the mouse
        textBox.setText(host, new String[] {"Use arrow keys to select a stage."}, 120, 2000, 7);
        mouse = new MouseEnemy(host, "surfer", "bug", 1, 2);
        // The mouse starts beside the hanging crate, e.g. height 320 and width 240 give railY 80,
        // clipY 110 and x = max(20, 80) = 80.
        int railY = Math.max(10, height - 240);
        int clipY = height - railY - 130;
        mouse.addSprite(Math.max(20, width - 50 - (clipY)), host.screenHeight - 40, 0, 3, 1, 0, null, true);
    }

    public final void reset() {
        // nothing to reset.
    }

    /**
     * Wraps across the ten stages, e.g. moving on from 9 gives 0 and back from 0 gives 9; any move
     * also clears the scroll offset.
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
            g.fillTriangle(0, 0, host.screenWidth / 2, host.screenHeight - 60, host.screenWidth, host.screenHeight / 2);
            g.setColor(120, 0, 130);
            g.fillTriangle(0, 0, host.screenWidth, 0, host.screenWidth, host.screenHeight / 2);
            // floor
            for (int loop = 0; loop <= host.screenWidth / 40; loop++)
                g.drawImage(host.loadImage("menu/floor.png"), loop * 40, host.screenHeight - 60, 0);
            mouse.paintAll(host, g);

            // rail the crates hang from
            int railY = Math.max(10, height - 240);
            g.setColor(0, 0, 0);
            g.fillRect(0, railY, width, 2);
            g.setColor(80, 80, 60);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(0, railY, width, railY);
            g.setStrokeStyle(Graphics.SOLID);
            // tiles
            int columns = (width / 50) + 2;
            for (int loop = 0; loop <= columns; loop++) {
                int x = width - (loop * 50) + scrollOffset - 10;
                int offsetY = 0;
                int offset = 0;
                if (launching && loop == 1) {
                    offsetY = crateDrop;
                    offset = crateShiftX;
                }
                g.drawImage(host.loadImage("images/crate.png"), x + 17 + offset, railY + 30 + offsetY, 0);

                // Stages above the unlocked level show the "?" label; the highlighted stage uses
                // font 3, the others font 4.
                if ((selected + loop) % total + 1 <= unlocked) { // available stage
                   if (loop == 1)
                       host.drawText(g, x + 30 + offset, railY + 36 + offsetY, stageNames[(selected + loop) % total + 1], null, 3, Graphics.HCENTER);
                   else
                       host.drawText(g, x + 31 + offset, railY + 40 + offsetY, stageNames[(selected + loop) % total + 1], null, 4, Graphics.HCENTER);
                } else { // locked stage
                    host.drawText(g, x + 31 + offset, railY + 40 + offsetY, stageNames[0], null, 2, Graphics.HCENTER);
                }
                // clip line
                g.setColor(0, 0, 0);
                g.fillRect(x - 2 + 35, railY, 4, 35);
                g.setColor(80, 80, 60);
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawLine(x - 2 + 35, railY, x - 2 + 35, railY + 35);
                g.setStrokeStyle(Graphics.SOLID);
                // cubes
                g.setColor(0, 0, 0);
                g.fillRect(x - 6 + 35, railY - 6, 12, 12);
            }

            // paint buttons
            host.drawText(g, width - 4, height - 18, "Menu", null, 6, Graphics.RIGHT);
            // paint text box
            textBox.draw(host, g, mouse.xs[0], height - 90, true);
        }
    }

    /**
     * While launching, the selected crate lowers by one pixel per frame until it is 4 pixels past
     * the mouse's start offset. The mouse switches from animation 3 to 4 once the crate comes
     * within reach, and the crate follows the mouse sideways past width-50.
     */
    public final void updateGame(int tick) {
        // create the mouse on the first update
        if (mouse == null)
            loadStep(0);
        else // move the mouse (animation)
            mouse.advance(host, tick);
        // lowering the crate
        if (launching) {
            // For example height 320 and width 240 give railY 80 and cratePosition 110 -
            // crateDrop, already below 190, so animation 4 starts on the first launching frame and
            // crateDrop stops at 114.
            int railY = Math.max(10, height - 240);
            int cratePosition = height - railY - 130 - crateDrop;
            if (cratePosition <= width - 50 && mouse.animIndex[0] == 3)
                mouse.setAnimation(0, 4);
            if (crateDrop < height - railY - 126) {
                crateDrop++;
            }
            // Once the mouse passes width - 50 the crate moves with it, e.g. mouse x 200 on a
            // 240-wide screen shifts the crate 10 pixels.
            if (mouse.xs[0] > width - 50) {
                crateShiftX = mouse.xs[0] - width + 50;
            }
        }
    }

    public final void handleInput(KeyState keys, int tick) {
        // once the text is done, pass input to the mouse
        if (textBox.isDone() && !launching) {
            if (keys.left || keys.right)
                mouse.handleInput(host, keys, tick);
            // process command
            if (keys.fire && keys.pressed) {
                // The coin sound plays whether or not the stage is unlocked; the check uses the
                // same stage formula as activate.
                host.playSound("coin");
                // all lower levels are available
                if ((selected + 1) % total + 1 <= unlocked)
                    launching = true;
                else
                    textBox.setText(host, new String[] {"This stage is not available yet."}, 100, 1000, 7);
            }
        } else { // advance (skip) the text
            if (keys.pressed)
                textBox.advance(host);
        }
        // The menu key still works during a launch.
        if (keys.softRight & keys.pressed)
            host.returnToMenu(2);
    }

    public final Object query(String key, Object value) {
        if (key.equals("setGame")) {
            this.host = (GameHost) value;
            width = host.screenWidth;
            height = host.screenHeight;
        } else if (key.equals("reCalc") && mouse != null) {
            // Recomputes the mouse position after a resize, taking the crate's drop into account.
            int railY = Math.max(10, height - 240);
            // For example height 320, width 240 and crateDrop 20 give clipY 90 and mouse x 100.
            int clipY = height - railY - 130 - crateDrop;
            int cratePosition = Math.max(20, width - 50 - (clipY));
            mouse.xs[0] = cratePosition;
            mouse.ys[0] = host.screenHeight - 40;
        }
        return null;
    }

    /**
     * Only the mouse and text box hold resources here; both are released and nulled.
     */
    public final void dispose() {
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
