/*
 * Drives and draws four kinds of level objects, each chosen per instance by extraData[index][1]:
 * coins, rotating bars, rows of lasers and homing missiles. onFrame advances their timers and
 * positions, collisionValue tests one instance against the other animator's instance 0 and returns
 * 1 on a deadly hit after resetting the level's objects, and paintSprite draws each kind.
 * paintSprite may reuse one instance's xs, ys, animIndex and frameCounter while drawing several
 * pieces. The laser hit test reads the frameCounter that paintSprite sets. initialize must run
 * before any missile is updated or drawn, because it creates the shared missileTrail.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import game.GameHost;
import game.JetpackLevel;

public final class EnemySprite extends SpriteAnimator {

    /**
     * Cycles 0 to 3 and is advanced only while index 0 is processed. All rotating bars share it
     * for their segment frames.
     */
    private int animFrame = 0;

    private ParticleSystem missileTrail;

    /**
     * mode and extraLength are not passed on. The superclass always gets 1 and 7.
     */
    public EnemySprite(GameScreen game, String path, String def, int mode, int extraLength) {
        super(game, path, def, 1, 7);
    }

    public final void initialize(GameScreen game) {
        // One missile trail is shared by every instance of this animator, so all missiles drive and
        // stop the same particles.
        int particleCount = (game.quality == 0) ? 8 : 3;
        // Quality 0 gives an 8-particle trail, and any other quality gives 3.
        missileTrail = new ParticleSystem(game, 0, 0, "sprites/particles/explosion.sif", new int[]{0}, 0, 9, 1, particleCount);
        // Preset 9 is replaced here: box emission with no spread, a fixed velocity of -8, a fixed
        // vertical velocity of 0, a horizontal acceleration of -2 and a lifetime of 500.
        missileTrail.configure(0, 0, 1, -8, 0, false, false, -2, 0, 1, particleCount, 0, 0, false, 500);
        // The trail is stopped until a missile actually launches, and onFrame starts it then.
        missileTrail.stop();
    }

    protected final void initSprite(int i) {}

    protected final void onFrame(GameScreen game, int tick, int index, int frame, boolean stepped) {
        /*
         * [index][0] : 状态 (0 有效, 2 已移除)
         * [index][1] : 行为类型 (0 金币, 1 旋转障碍, 2 激光, 3 导弹)
         * [index][2] : 行为参数 1
         * [index][3] : 行为参数 2 (角度等)
         */
        // Animation logic
        if (index == 0 && (tick % (game.tickStep * 3)) == 0) {
            // With tickStep 10 this runs on ticks 0, 30, 60 and so on, giving frames 0, 1, 2, 3, 0
            // and so on.
            animFrame = (animFrame + 1) % 4;
        }

        // Behavior 1: rotation
        if (extraData[index][1] == 1) {
            // extraData[4] is the per-tick angle step. Adding 360 keeps the result non-negative
            // for steps down to -360, for example 350 + 20 + 360 = 730 gives 10.
            extraData[index][3] = (extraData[index][3] + extraData[index][4] + 360) % 360;
        }

        // Behavior 3: Missile
        if (extraData[index][1] == 3 && extraData[index][0] != 2) {
            // extraData[2] is the launch second. Before it, the missile moves one pixel per tick
            // toward 24 above the player's y.
            if (game.frameTime / 1000L < extraData[index][2]) {
                ys[index] += MathUtil.sign(((JetpackLevel) ((GameHost) game).screen).jetpack.ys[0] - 24 - ys[index]); // Aim at player
                // Only whole seconds t-2 and t-1 pass this test. In them the warning blinks every
                // 100 ms with frame 2, and the coin sound plays each tick.
                if (game.frameTime / 1000L > extraData[index][2] - 3) {
                    frameCounter[index] = 2;
                    visible[index] = (game.frameTime / 100L % 2L == 0L);
                    game.playSound("coin");
                } else {
                    frameCounter[index] = 1;
                }
            } else {
                 // A nonzero frameCounter means not yet launched. The missile is placed 500 px
                 // past the right edge once, and frame 0 then marks it as launched.
                 if (frameCounter[index] != 0) {
                    visible[index] = true;
                    xs[index] = game.layout.scrollX + game.screenWidth + 500;
                    frameCounter[index] = 0;
                    game.playSound("missile");
                    game.vibrate(500);
                }
                // Called every tick, but start(false) never makes the trail stop by itself, so it
                // keeps emitting.
                missileTrail.start(false);
                xs[index] -= 3;
                // State 1 sinks one pixel per tick. Any other state jitters by -1 to 1.
                if (extraData[index][0] == 1) {
                    ys[index]++;
                } else {
                    ys[index] += MathUtil.randomBetween(-1, 1);
                }
                missileTrail.originX = xs[index] + 16;
                missileTrail.originY = ys[index] - 5;
                missileTrail.updateParticles(game, tick);
                // Once 300 px left of the view the missile takes state 2, which the missile
                // branches here and in paintSprite skip.
                if (xs[index] < game.layout.scrollX - 300) {
                    visible[index] = false;
                    extraData[index][0] = 2;
                    missileTrail.stop();
                }
            }
        }

        // Behavior 2: Laser
        if (extraData[index][1] == 2) {
            // extraData[4] is the laser's start second. More than 8 s later an unfired laser
            // becomes state 1, which stops its sound and its deadly frame.
            if (game.frameTime / 1000L - extraData[index][4] > 8L && extraData[index][0] == 0) {
                extraData[index][0] = 1;
            }
            
            // Milliseconds since the laser started, the same clock that paintSprite uses for the
            // beam phases.
            int tLoop = (int)(game.frameTime - extraData[index][4] * 1000);

            if (extraData[index][0] == 0) {
                // The sound and vibration repeat on every tick inside the 4000 to 4500 ms window.
                if (tLoop > 4000 && tLoop < 4500) {
                    game.playSound("laser"); // 激光
                    game.vibrate(500);
                }
            }
        }
    }

    protected final void onEvent(String event, int index) {}

    /**
     * Returns 1 only for a deadly hit. Coins change state and add a coin but return 0.
     */
    protected final int collisionValue(GameScreen game, SpriteAnimator other, int tick, int index) {
        // Coin
        if (this.extraData[index][0] == 0 && this.extraData[index][1] == 0) {
            // Hit box around the player's point: x strictly within 36 px either side, y from 60
            // above to 6 below.
            if ((this.xs[index] > other.xs[0] - 36) && (this.xs[index] < other.xs[0] + 36) &&
                (this.ys[index] > other.ys[0] - 60) && (this.ys[index] < other.ys[0] + 6)) {
                setAnimation(index, 1); // collected
                extraData[index][0] = 1; // Used
                ((JetpackLevel) ((GameHost) game).screen).addCoin();
                game.playSound("coin");
            }
        } if (this.extraData[index][0] == 0 && this.extraData[index][1] == 1) { // Orbit hazard
            int playerX = other.xs[0];
            int playerY = other.ys[0] - 24; // Center of player
            // Bar centre in extraData[5] and [6], half-length in [2] and current angle in [3].
            int hazX = this.extraData[index][5];
            int hazY = this.extraData[index][6];
            int radius = this.extraData[index][2];
            int margin = 20; // collision margin
            int dx = hazX - playerX;
            int dy = hazY - playerY;
            // The player's offset from the centre is turned into a distance and an angle, and then
            // projected onto the bar's axis.
            int dist = MathUtil.sqrt(dx * dx + dy * dy);
            int angle = MathUtil.atan2(dy, dx);
            // sin and cos results are divided by 100 here and in paintSprite. A player 30 px away
            // along the axis gives dxProjected 30 and dyProjected 0, which is a hit when the
            // half-length is at least 10.
            int dxProjected = Math.abs((dist * MathUtil.cos(angle - this.extraData[index][3])) / 100);
            int dyProjected = Math.abs((dist * MathUtil.sin(angle - this.extraData[index][3])) / 100);
            
            // Box check in the hazard's rotated frame
            if (dyProjected <= margin && dxProjected <= radius + margin) {
                ((JetpackLevel) ((GameHost) game).screen).resetObjects();
                // Stopping the shared trail on any death also halts the trail of every launched
                // missile.
                missileTrail.stop();
                return 1;
            }
        } else if (this.extraData[index][0] == 0 && this.extraData[index][1] == 3) { // Missile
             if ((this.xs[index] > other.xs[0] - 36) && (this.xs[index] < other.xs[0] + 36) &&
                (this.ys[index] > other.ys[0] - 60) && (this.ys[index] < other.ys[0] + 6)) {
                ((JetpackLevel) ((GameHost) game).screen).resetObjects();
                missileTrail.stop();
                return 1;
            }
        } else if (this.extraData[index][0] == 0 && this.extraData[index][1] == 2) { // Laser hazard
            // Frame 2 is set only by paintSprite in the 5000 to 5500 ms flash window, so that is
            // the only time a laser kills.
            if (this.frameCounter[index] == 2) {
                // Rows are 50 px bands starting at y 40. With extraData[2] = 4 and [3] = 1, rows 3
                // to 5 are safe: y 240 gives row 4 (safe) and y 340 gives row 6 (hit). Truncation
                // toward zero also maps y from -9 to 39 to row 0.
                int row = (other.ys[0] - 40) / 50;
                if ((row >= 0 && row < this.extraData[index][2] - this.extraData[index][3])
                        || (row <= 8 && row > this.extraData[index][2] + this.extraData[index][3])) {
                    ((JetpackLevel) ((GameHost) game).screen).resetObjects();
                    missileTrail.stop();
                    return 1;
                }
            }
        }

        return 0;
    }

    public final void paintSprite(GameScreen game, Graphics g, int i) {
        // In the laser case dx holds the horizontal inset and dy holds the camera scrollX.
        int dx, dy;
        switch (extraData[i][1]) {
        case 0:
            super.paintSprite(game, g, i);
            break;
        case 1:
            if (visible[i]) {
                // Spacing between bar segments is 13 px at quality 0 and 20 px otherwise.
                int xStep = (game.quality == 0) ? 13 : 20;
                int dxStep = MathUtil.cos(extraData[i][3]) * xStep;
                int dyStep = MathUtil.sin(extraData[i][3]) * xStep;

                // Segments per side, for example a half-length of 100 with spacing 20 gives 5.
                int speed = extraData[i][2] / xStep;
                // Three passes use animations 3, 4 and 5. The last pass is drawn only while the
                // bar is in state 0.
                for (int firstAnim = 3, anim = firstAnim; anim <= firstAnim + 2; anim++) {
                    animIndex[i] = anim;

                    for (int count = 0; count < speed; count++) {
                        if (extraData[i][0] == 0 || anim < firstAnim + 2) {
                            if (count == speed - 1) {
                                // The outermost segment uses frames 4 to 7 and the others use 0 to
                                // 3. The count*7 term puts neighbours out of phase, for example
                                // animFrame 1 and count 2 give frame 3.
                                frameCounter[i] = (animFrame + count * 7) % 4 + 4;
                            } else {
                                frameCounter[i] = (animFrame + count * 7) % 4;
                            }
                            // Each segment is drawn twice, mirrored through the centre, so the bar
                            // spans both sides.
                            xs[i] = extraData[i][5] + count * dxStep / 100;
                            ys[i] = extraData[i][6] + count * dyStep / 100;
                            super.paintSprite(game, g, i);
                            xs[i] = extraData[i][5] - count * dxStep / 100;
                            ys[i] = extraData[i][6] - count * dyStep / 100;
                            super.paintSprite(game, g, i);
                        }
                        // After the final pass, animation 2 frame 0 is drawn at both tips.
                        if (count == speed - 1 && anim == firstAnim + 2) {
                            animIndex[i] = 2;
                            frameCounter[i] = 0;
                            xs[i] = extraData[i][5] + count * dxStep / 100;
                            ys[i] = extraData[i][6] + count * dyStep / 100;
                            super.paintSprite(game, g, i);
                            xs[i] = extraData[i][5] - count * dxStep / 100;
                            ys[i] = extraData[i][6] - count * dyStep / 100;
                            super.paintSprite(game, g, i);
                        }
                    }
                }
            }
            break;
        case 2:
            int tLoop = (int)(game.frameTime - extraData[i][4] * 1000);

            // Lasers are drawn only during their first 8 s.
            if (tLoop < 8000) {
                dx = 30;
                dy = game.layout.scrollX;
                int scrollY = game.layout.scrollY;

                int laserY = 50;

                // The emitters slide in from 0 to 30 px over the first 2 s and back out after 6 s.
                // For example, 1000 ms and 7000 ms both give 15.
                if (tLoop < 2000) {
                    dx = dx * tLoop / 2000;
                }
                if (tLoop > 6000) {
                    dx = dx - dx * (tLoop - 6000) / 2000;
                }

                // Nine rows, 0 to 8, at y 50 + 50*row. Rows in the gap from [2]-[3] to [2]+[3] are
                // skipped.
                for (int out = 0; out <= 8; out++) {
                    if (out < extraData[i][2] - extraData[i][3] || out > extraData[i][2] + extraData[i][3]) {
                        if (extraData[i][0] == 0) {
                            // The white flash and frame 2 mark the deadly window that
                            // collisionValue checks.
                            if (tLoop > 5000 && tLoop < 5500) {
                                g.setColor(255, 255, 255);
                                g.fillRect(dx - 24, laserY - 6 + out * 50 - scrollY, game.screenWidth - (dx << 1) + 48, 12);

                                frameCounter[i] = 2;
                            } else {
                                frameCounter[i] = 1;
                            }

                            if (tLoop > 2000 && tLoop < 6000) {
                                g.setColor(255, 80, 80);

                                if (tLoop > 5000 && tLoop < 5500) {
                                    g.fillRect(dx - 20, laserY - 3 + out * 50 - scrollY, game.screenWidth - (dx << 1) + 40, 6);
                                } else {
                                    // The beam thickens toward 5000 ms: at 3000 ms it is 1 px
                                    // high, offset by 2, and at 4900 ms it is 5 px high, offset by
                                    // 0.
                                    g.fillRect(dx - 20, laserY - 2 + out * 50 - scrollY + Math.abs(tLoop - 5000) / 1000, game.screenWidth - (dx << 1) + 40, 5 - Math.abs(tLoop - 5000) / 500);
                                }
                            }
                        } else {
                            frameCounter[i] = 1;
                        }

                        // The emitter sprites use world x (scrollX plus inset) on both sides,
                        // while the rectangles above are in screen coordinates.
                        xs[i] = dy + dx - 20;
                        ys[i] = laserY + out * 50;
                        super.paintSprite(game, g, i);
                        xs[i] = dy + game.screenWidth - dx + 20;
                        super.paintSprite(game, g, i);
                    }
                }
            }
            break;
        case 3:
            if (extraData[i][0] != 2) {
                // Frame 0 means launched, so the missile is drawn with its trail. Before launch it
                // is pinned to the right screen edge as a warning.
                if (frameCounter[i] == 0) {
                    super.paintSprite(game, g, i);
                    missileTrail.render(game, g);
                } else {
                    xs[i] = game.layout.scrollX + game.screenWidth;
                    super.paintSprite(game, g, i);
                }
            }
            break;
        }
    }
}
