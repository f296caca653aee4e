/*
 * Draws the loading screen for a level: an animated background chosen by backgroundPattern, a
 * black panel with a thin white border, and either a "Loading N" caption with a progress bar or,
 * once progress reaches 100 percent, "Level N" and "Ready". tick turns the game tick into
 * animStep, which every background pattern uses to move. handleKeys moves the game from state 4 to
 * state 5 on fire or a jump tap. leave clears the cached captions so the next visit builds them
 * again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class LoadingScreen
extends Scene {
    private String loadingText;
    private String levelText;
    private int animStep;
    private int red;
    private int green;
    private int blue;
    private int patternY;
    private int patternSize;

    public LoadingScreen(GameScreen gameScreen, int backgroundPattern) {
        super(gameScreen, backgroundPattern);
    }

    @Override
    public void tick(GameScreen gameScreen, int tick) {
        // Slows the animation to one step per 20 ticks, so tick 45 gives animStep 2.
        this.animStep = tick / 20;
    }

    @Override
    public void setup() {
        this.red = 0;
        this.green = 200;
        this.blue = 0;
    }

    public final void setColor(int r, int g, int b) {
        this.red = 0;
        this.green = 255;
        this.blue = 0;
    }

    @Override
    public void draw(GameScreen gameScreen, Graphics g, int level) {
        // Math.max keeps a zero totalSteps from dividing by zero; 3 of 8 steps gives 300 / 8 = 37
        // percent, which is also the width in pixels of the green fill drawn below.
        int pct = 100 * this.stepCount / Math.max(1, this.totalSteps);
        if (pct < 100) {
            // Each caption is built only once and kept until leave clears it, so the level number
            // shown is the one passed to the first draw call of this visit.
            if (this.loadingText == null) {
                this.loadingText = "Loading " + String.valueOf(level);
            }
        } else if (this.levelText == null) {
            this.levelText = "Level " + String.valueOf(level);
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);
        switch (this.backgroundPattern) {
            case 1: {
                for (int i = 6; i < 60; ++i) {
                    // Colors and positions derive from animStep and loop index only, so the pattern
                    // is the same for a given animStep and shifts as animStep changes.
                    g.setColor((this.animStep + i * 127) % 777 % 256, (this.animStep + i * 227) % 917 % 256, (this.animStep + i * 327) % 313 % 256);
                    g.fillArc((this.animStep + i * 127) % 1777 % (gameScreen.screenWidth + i * 2) - i, (this.animStep + i * 327) % 1123 % (gameScreen.screenHeight + i * 2) - i, i, i, 0, 360);
                }
                break;
            }
            case 2: {
                // Draws nested triangles from largest to smallest so the smaller ones stay
                // visible; color alternates every 20 pixels and inverts every 10 animStep steps.
                for (int i = 2 * Math.max(gameScreen.screenWidth, gameScreen.screenHeight); i > 0; i -= 20) {
                    // Example with animStep 0: i = 40 gives (0 + 0) % 2 = 0, so orange, and i = 20
                    // gives 1, so black; from animStep 10 to 19 the second term is 1 and the
                    // colours swap.
                    if ((i / 20 % 2 + this.animStep / 10 % 2) % 2 == 0) {
                        g.setColor(255, 200, 0);
                    } else {
                        g.setColor(0, 0, 0);
                    }
                    g.fillTriangle(0, 0, 0, i, i, 0);
                }
                break;
            }
            case 3: {
                for (int i = 0; i < 60; ++i) {
                    // patternY is reused as scratch for each line's y, kept inside the screen
                    // height by the final modulo; equal red, green and blue make each line a shade
                    // of grey.
                    this.patternY = (this.animStep + i * 12171) % 1777 % gameScreen.screenHeight;
                    g.setColor((this.animStep + i * 127) % 777 % 256, (this.animStep + i * 127) % 777 % 256, (this.animStep + i * 127) % 777 % 256);
                    g.drawLine(0, this.patternY, gameScreen.screenWidth, this.patternY);
                }
                break;
            }
            case 4: {
                for (int i = 0; i < 60; ++i) {
                    // Dividing by 60 makes each square drift one pixel only every 60 animation
                    // steps.
                    this.patternY = (this.animStep + i * 23741) / 60;
                    // Size cycles through 0 to 29, so each rounded square is 0 to 58 pixels wide
                    // and centred on its point.
                    this.patternSize = (this.animStep + i) % 30;
                    g.setColor((this.animStep + i * 77) % 777 % 256, 0, 0);
                    g.fillRoundRect((this.patternY + i * 177) % gameScreen.screenWidth - this.patternSize, (this.patternY + i * 321) % gameScreen.screenHeight - this.patternSize, this.patternSize * 2, this.patternSize * 2, 10, 10);
                }
            }
        }
        // A white rectangle 20 pixels in from each edge, then a black one a pixel smaller on every
        // side, leaves a one-pixel white frame around the text area.
        g.setColor(255, 255, 255);
        g.fillRect(20, 20, gameScreen.screenWidth - 40, gameScreen.screenHeight - 40);
        g.setColor(0, 0, 0);
        g.fillRect(21, 21, gameScreen.screenWidth - 42, gameScreen.screenHeight - 42);
        if (pct < 100) {
            gameScreen.drawText(g, gameScreen.screenWidth / 2, gameScreen.screenHeight / 2 - 20, this.loadingText, null, this.loadingFont, Graphics.HCENTER);
            g.setColor(82, 97, 82);
            // A fixed 100-pixel grey track, with the fill drawn over it pct pixels wide and an
            // outline on top, so 100 pixels is a full bar.
            g.fillRect(gameScreen.screenWidth / 2 - 50, gameScreen.screenHeight / 2, 100, 4);
            g.setColor(this.red, this.green, this.blue);
            g.fillRect(gameScreen.screenWidth / 2 - 50, gameScreen.screenHeight / 2, pct, 4);
            g.setColor(0, 0, 0);
            g.drawRect(gameScreen.screenWidth / 2 - 50, gameScreen.screenHeight / 2, 100, 4);
        } else {
            gameScreen.drawText(g, gameScreen.screenWidth / 2, gameScreen.screenHeight / 2 - 30, this.levelText, null, this.levelFont, Graphics.HCENTER);
            gameScreen.drawText(g, gameScreen.screenWidth / 2, gameScreen.screenHeight / 2 + 10, "Ready", null, this.readyFont, Graphics.HCENTER);
        }
    }

    @Override
    public void handleKeys(GameScreen gameScreen, KeyState keyState, int tick) {
        // Only state 4 reacts; in any other state the key press is ignored here.
        if ((keyState.fire || keyState.jumpTap) && gameScreen.gameState == 4) {
            gameScreen.gameState = 5;
        }
    }

    @Override
    protected void leave(GameScreen gameScreen) {
        super.leave(gameScreen);
        // Clearing both captions forces draw to rebuild them with the level number of the next
        // visit.
        this.loadingText = null;
        this.levelText = null;
    }
}
