/*
 * Drives a side-scrolling flying sprite with four particle effects. Horizontal speed comes from
 * distance travelled, and vertical speed changes with input and a constant fall. A ray cast from
 * the sprite decides whether it rests on the ground. onInput sets velocity, burning and thrusting.
 * onFrame then moves the sprite, keeps it on the ground, moves the camera, handles crashes and
 * lost lives, and clears thrusting at its end, so the up key counts for one frame at a time.
 * initEffect must have built every effect type before onFrame, paintSprite or dispose run, because
 * they use the effects without null checks.
 */
package unnamed;

import game.GameHost;
import game.JetpackLevel;
import javax.microedition.lcdui.Graphics;

public final class FlameTrap extends SpriteAnimator {

    /**
     * Result of the latest castRay; only element 3 is read, as clearance.
     */
    private int[] probeResult;
    /**
     * Both are scaled by 50: each frame the sprite moves value/50 pixels, and a positive velocity
     * moves it down.
     */
    private int thrust, velocity;
    private ParticleSystem sparks, smoke, explosion, flame;
    /**
     * Frame time of the latest frame with live explosion particles; the destroyed state lasts 1200
     * ms past it.
     */
    private long lastExplosionTime = 0L;
    /**
     * destroyed is recomputed every frame in onFrame; controlled gates thrust, climb, dive and
     * ground effects.
     */
    public boolean destroyed = false, controlled;
    private int clearance = 0;
    /**
     * Set by the fire key, and cleared when airborne or once the flame particles have died out.
     */
    private boolean burning = false;
    private long flameStartTime = 0L;
    /**
     * Set by the up key and reset at the end of every onFrame.
     */
    private boolean thrusting = false;
    /**
     * Once set, it keeps destroyed true for good.
     */
    private boolean gameOver = false;

    public FlameTrap(GameScreen context, String path, String texPath, int mode, int extraLength) {
        super(context, path, texPath, 1, 2);
        lastExplosionTime = 0L;
    }

    /**
     * Each call rebuilds the one effect chosen by type and replaces the previous instance; types
     * outside 1 to 4 do nothing.
     */
    public final void initEffect(GameScreen context, int type) {
        switch (type) {
            // explosion
            case 1: {
                // Low quality gets fewer particles in every effect.
                int maxParticles = context.quality == 0 ? 40 : 8;
                explosion = new ParticleSystem(context, 0, 0, "sprites/particles/explosion.sif", null, 0, 5, 1, maxParticles);
                explosion.configure(20, 20, 0, 40, -30, true, true, 0, 10, 1, maxParticles, 1, 1, true, 1000);
                break;
            }
            // smoke
            case 2: {
                int maxParticles = context.quality == 0 ? 8 : 3;
                smoke = new ParticleSystem(context, 0, 0, "sprites/particles/smoke.sif", new int[]{0, 1, 2}, 0, 9, 1, maxParticles);
                smoke.configure(0, 0, 1, 12, 8, false, false, 4, 0, 1, maxParticles, 0, 0, false, 300);
                break;
            }
            // sparks
            case 3: {
                int maxParticles = context.quality == 0 ? 10 : 4;
                sparks = new ParticleSystem(context, 0, 0, "sprites/particles/explosion.sif", new int[]{0, 1, 2, 3, 4}, 0, 9, 1, maxParticles);
                sparks.configure(0, 0, 1, 12, 8, false, false, 4, -1, 1, maxParticles, 0, 0, false, 500);
                break;
            }
            // flame
            case 4: {
                int maxParticles = context.quality == 0 ? 10 : 4;
                flame = new ParticleSystem(context, 0, 0, "sprites/particles/explosion.sif", new int[]{0, 0, 0, 1, 1, 1, 2}, 0, 9, 1, maxParticles);
                flame.configure(10, 0, 1, 0, 0, false, false, 0, 8, 1, maxParticles, 0, 2, false, 600);
                break;
            }
        }
    }

    protected final void initSprite(int entityIndex) {
        setAnimation(entityIndex, super.animIndex[entityIndex]);
    }

    protected final void onEvent(String event, int index) {
    }

    /**
     * Always 0, so other sprites never register a collision value against this one.
     */
    protected final int collisionValue(GameScreen context, SpriteAnimator other, int tick, int index) {
        return 0;
    }

    /**
     * Without a layout, only the sparks effect runs, drifting at a fixed velocity of (-8, 20).
     */
    protected final void onFrame(GameScreen context, int tick, int index, int frame, boolean stepped) {
        if (context.layout != null) {
            if (controlled && !destroyed) {
                // adjust thrust based on current progress
                thrust = difficultyLevel(context) * 50;
            }
            if (explosion.hasParticles()) {
                lastExplosionTime = context.frameTime;
            }
            boolean wasDestroyed = destroyed;
            // If the explosion ends at time T, destroyed stays true until frameTime reaches
            // T+1200.
            destroyed = gameOver || explosion.hasParticles() || context.frameTime - lastExplosionTime < 1200L;
            // Runs once, on the frame the destroyed window ends; if loseLife returns true the
            // trap stays destroyed for good, otherwise thrust and velocity reset for a fresh
            // start.
            if (!destroyed && wasDestroyed) {
                if (((JetpackLevel) ((GameHost) context).screen).loseLife()) {
                    destroyed = gameOver = true;
                }
                thrust = velocity = 0;
            }
            // Integer division truncates, so velocity 40 moves nothing and 120 moves 2 pixels; y
            // never goes below 80.
            ys[index] = Math.max(80, ys[index] + velocity / 50);
            int dx = thrust / 50;
            xs[index] += dx;
            ((JetpackLevel) ((GameHost) context).screen).addDistance(dx);
            probeResult = context.layout.castRay(xs[index], ys[index], 270, 0, 50);
            clearance = probeResult[3];
            // A clearance of 6 or less counts as touching ground. The sprite is lifted back to
            // clearance 6 (2 becomes a lift of 4), and only downward velocity is cancelled.
            if (clearance <= 6) {
                sparks.stop();
                if (controlled && !destroyed) {
                    smoke.start(false);
                }
                if (controlled && !destroyed) {
                    setAnimation(index, 0);
                }
                ys[index] += clearance - 6;
                if (velocity > 0) {
                    velocity = 0;
                }
                // The flame restarts only after the previous burst has ended; flameStartTime times
                // the burst for the zombie check.
                if (controlled && burning && !flame.hasParticles()) {
                    flame.start(true);
                    context.playSound("flame");
                    flameStartTime = context.frameTime;
                }
            } else {
                burning = false;
                if (controlled && !destroyed && thrusting) {
                    sparks.start(false);
                }
                if (!thrusting) {
                    sparks.stop();
                }
                smoke.stop();
                // Falling speed grows by 6 per frame up to 200, so it reaches the cap from rest in
                // 34 frames.
                velocity = Math.min(200, velocity + 6);
                if (!destroyed) {
                    super.frameCounter[index] = velocity > 0 ? 1 : 0;
                    animIndex[index] = 1;
                    playState[index] = 0;
                }
                if (velocity > 0) {
                    sparks.baseVelY = 4;
                }
            }
            if (xs[index] > Integer.MAX_VALUE) {
                xs[index] = (xs[index] % context.layout.mapWidth);
            }
            if (velocity >= -10 && thrusting) {
                context.playSound("flame");
                context.vibrate(200);
            }
            sparks.originX = xs[index] - 14;
            sparks.originY = ys[index] - 16;
            smoke.originX = xs[index] - 14;
            smoke.originY = ys[index] - 16;
            flame.originX = xs[index] + 10;
            flame.originY = ys[index] - 20;
            // With thrust 150, sparks and smoke drift at 6 and the flame at (3+3)*10 = 60.
            sparks.baseVelX = (thrust / 50) << 1;
            smoke.baseVelX = (thrust / 50) << 1;
            flame.baseVelX = (3 + (thrust / 50)) * 10;
            if (!destroyed) {
                // The view leads the sprite horizontally, and vertically it centres on y shifted
                // by velocity/4, kept within the map height.
                context.layout.scrollX = xs[index] - 90 + ys[index] / 8;
                context.layout.scrollY = Math.max(0, Math.min(context.layout.mapHeight - context.screenHeight, ys[index] - context.screenHeight / 2 + velocity / 4));
            } else {
                context.layout.moveCamera(xs[index], ys[index], context.frameTime);
            }
            if (destroyed) {
                explosion.originX = xs[index] + 10;
                explosion.originY = ys[index] - 20;
                explosion.updateParticles(context, tick);
                // Thrust decays by 1 per frame while destroyed, so 200 falls to 150 after 50
                // frames.
                thrust = Math.max(0, thrust - 1);
            }
            sparks.updateParticles(context, tick);
            flame.updateParticles(context, tick);
            smoke.updateParticles(context, tick);
            // collision result 1 means a crash
            switch (((JetpackLevel) ((GameHost) context).screen).gameObjects.maxCollision(context, this, 0)) {
                case 1: {
                    // A crash throws the sprite upward at -200. The live explosion keeps destroyed
                    // true on the following frames, so a second hit during the window does
                    // nothing.
                    if (!destroyed) {
                        // start explosion
                        setAnimation(index, 4);
                        velocity = -200;
                        explosion.start(true);
                        sparks.stop();
                        smoke.stop();
                        context.playSound("crash");
                        context.vibrate(1000);
                    }
                    break;
                }
            }
            if (burning && !flame.hasParticles()) {
                burning = false;
            }
            // The value passed is the milliseconds since the flame started, divided by 4; 400 ms
            // gives 100.
            if (flame.hasParticles()) {
                ((JetpackLevel) ((GameHost) context).screen).zombies.maxCollision(context, this, (int) ((context.frameTime - flameStartTime) / 4L));
            }
        } else {
            sparks.start(true);
            sparks.updateParticles(context, tick);
            sparks.baseVelX = -8;
            sparks.baseVelY = 20;
            sparks.originX = xs[index] - 14;
            sparks.originY = ys[index] - 16;
        }
        // Cleared so that thrust sound and sparks need the up key again on the next frame.
        thrusting = false;
    }

    protected final void onInput(GameScreen context, KeyState state, int index) {
        if (!destroyed) {
            // Climbing speeds up in steps of 10 and diving in steps of 4, each kept within -200..200.
            if (controlled && state.up && velocity > -200) {
                velocity -= 10;
                sparks.baseVelY = 12;
                thrusting = true;
            }
            if (controlled && state.down && velocity < 200) {
                velocity += 4;
                sparks.baseVelY = -12;
            }
            // The fire key sets burning even when controlled is false.
            if (state.fire) {
                burning = true;
            }
        }
    }

    /**
     * Draws from back to front: sparks (skipped for animation 5), flame, the sprite, smoke, then
     * the explosion while destroyed.
     */
    public final void paintSprite(GameScreen context, Graphics graphics, int index) {
        if (context.layout != null) {
            if (animIndex[index] != 5) {
                sparks.render(context, graphics);
            }
            flame.render(context, graphics);
            super.paintSprite(context, graphics, index);
            smoke.render(context, graphics);
            if (destroyed) {
                explosion.render(context, graphics);
            }
        } else {
            sparks.render(context, graphics);
            super.paintSprite(context, graphics, index);
        }
    }

    /**
     * Distance 299 gives 1, 300 gives 2, 800 gives 3 and 3000 or more gives 4.
     */
    public static int difficultyLevel(GameScreen context) {
        int level;
        long distance = ((JetpackLevel) ((GameHost) context).screen).distance;
        if (distance < 300L) {
            level = 1;
        } else if (distance < 800L) {
            level = 2;
        } else if (distance < 3000L) {
            level = 3;
        } else {
            level = 4;
        }
        return level;
    }

    public final void dispose() {
        super.dispose();
        explosion.dispose();
        sparks.dispose();
        flame.dispose();
    }

}
