package unnamed;

import game.GameHost;
import game.RaceScreen;
import javax.microedition.lcdui.Graphics;

/**
 * The race's player: sprite 0 is the bike with its rider, sprites 1 and 2 its rear and front
 * wheels. Right gives gas, left brakes, up and down turn the bike in the air, fire burns NOS.
 */
public final class Motorcycle extends SpriteAnimator {

    /**
     * This is the last castRay result. [1] is read as the surface normal, [3] as the distance and
     * [4] as a hit flag of 1.
     */
    private int[] probeResult;
    // Speeds are kept in fiftieths of a pixel per frame, as FlameTrap does.
    private int speed = 0;
    private int velocity = 0;
    // Tilt of the bike in degrees, nose up positive, and the turn gathered in the air.
    private int angle = 0;
    private int spin = 0;
    private boolean onGround = false;
    private boolean gas, brake, turnUp, turnDown, nos;
    private ParticleSystem dust, sparks, smoke, explosion, flowers, flame;

    public Motorcycle(GameScreen context, String path, String texPath, int mode, int extraLength) {
        super(context, path, texPath, 1, 2);
    }

    public final void initEffect(GameScreen context, int type) {
        switch (type) {
            // dust behind the rear wheel
            case 1: {
                // Quality 0 gets the larger particle budget in every effect.
                int maxParticles = context.quality == 0 ? 8 : 3;
                dust = new ParticleSystem(context, 0, 0, "sprites/particles/smoke.sif", new int[]{0, 1, 2}, 0, 9, 1, maxParticles);
                dust.configure(4, 0, 1, -12, -8, false, false, 0, 0, 1, maxParticles, 0, 0, false, 500);
                break;
            }
            // sparks on a hard landing
            case 2: {
                int maxParticles = context.quality == 0 ? 10 : 4;
                sparks = new ParticleSystem(context, 0, 0, "sprites/particles/explosion.sif", new int[]{0, 1, 2, 3, 4}, 0, 9, 1, maxParticles);
                sparks.configure(10, 0, 0, 20, -20, true, false, 0, 8, 1, maxParticles, 0, 0, true, 500);
                break;
            }
            // exhaust smoke
            case 3: {
                int maxParticles = context.quality == 0 ? 8 : 3;
                smoke = new ParticleSystem(context, 0, 0, "sprites/particles/smoke.sif", new int[]{0, 1, 2}, 0, 9, 1, maxParticles);
                smoke.configure(0, 0, 1, -8, -8, false, false, 0, -2, 1, maxParticles, 0, 0, false, 800);
                break;
            }
            // crash explosion
            case 4: {
                int maxParticles = context.quality == 0 ? 40 : 8;
                explosion = new ParticleSystem(context, 0, 0, "sprites/particles/explosion.sif", null, 0, 5, 1, maxParticles);
                explosion.configure(20, 20, 0, 40, -30, true, true, 0, 10, 1, maxParticles, 1, 1, true, 1000);
                break;
            }
            // flowers for a flip bonus
            case 5: {
                int maxParticles = context.quality == 0 ? 10 : 4;
                flowers = new ParticleSystem(context, 0, 0, "sprites/particles/flowers.sif", null, 0, 5, 1, maxParticles);
                flowers.configure(10, 10, 0, 30, -30, true, false, 0, 10, 1, maxParticles, 0, 0, true, 1000);
                break;
            }
            // NOS flame
            case 6: {
                int maxParticles = context.quality == 0 ? 10 : 4;
                flame = new ParticleSystem(context, 0, 0, "sprites/particles/explosion.sif", new int[]{0, 0, 0, 1, 1, 1, 2}, 0, 9, 1, maxParticles);
                flame.configure(0, 4, 1, -20, 0, false, false, 0, 0, 1, maxParticles, 0, 0, false, 600);
                break;
            }
        }
    }

    protected final void onEvent(String event, int index) {
    }

    protected final int collisionValue(GameScreen context, SpriteAnimator other, int tick, int index) {
        return 0;
    }

    protected final void onFrame(GameScreen context, int tick, int index, int frame, boolean stepped) {
        if (index > 0) {
            // A wheel whose animation has stopped restarts animation 3 while the bike moves. A
            // stopped bike holds its wheels still.
            if (speed > 0 && playState[index] == 0) {
                setAnimation(index, 3);
            } else if (speed == 0) {
                playState[index] = 0;
            }
            return;
        }
        // Without a layout the bike is only a display sprite of the tutorial.
        if (context.layout == null) {
            return;
        }
        // This assumes the context is a GameHost showing a RaceScreen.
        RaceScreen race = (RaceScreen) ((GameHost) context).screen;
        int power = 0;
        if (gas || nos) {
            // power 0 means no thrust. 2 is the stronger boost, with a cap of 300 and the flame;
            // any other positive value is the normal push.
            power = race.burnFuel(nos);
        }
        // Probes down from 16 px above the wheels; the gap is the distance from the wheels to the
        // ground, negative when the ground rose into the bike.
        probeResult = context.layout.castRay(xs[0], ys[0] - 16, 270, 0, 48);
        int gap = probeResult[3] - 16;
        // The ground only catches the bike while it is not rising. Once on the ground it sticks
        // across dips up to 8 px, but in the air only within 4 px.
        if (probeResult[4] == 1 && velocity >= 0 && gap <= (onGround ? 8 : 4)) {
            // The surface normal of a flat top is 90, so the slope is the normal less 90.
            int slope = probeResult[1] - 90;
            // Slope is kept within -180..180: a normal of 300 gives 210, which becomes -150.
            if (slope > 180) {
                slope -= 360;
            }
            if (!onGround) {
                land(context, race, slope);
            }
            onGround = true;
            ys[0] += gap;
            angle = slope;
            velocity = 0;
            if (power > 0) {
                speed += power == 2 ? 5 : 2;
            } else if (brake) {
                speed -= 4;
            } else {
                speed -= 1;
            }
            // Uphill slows the bike and downhill speeds it up.
            speed -= 3 * MathUtil.sin(slope) / 100;
            // Without power 2, speed above 150 loses 2 more each frame until it is back at 150.
            speed = MathUtil.clamp(speed, 0, power == 2 ? 300 : Math.max(150, speed - 2));
            if (dust != null && power > 0) {
                dust.start(false);
            }
            // With the tanks empty and the bike stopped, whatever nitro is left is burnt; when
            // there is none the game is over.
            if (speed == 0 && race.fuel == 0 && race.burnFuel(true) == 0) {
                race.gameOver = true;
                race.endTime = context.frameTime;
            }
        } else {
            if (onGround) {
                // Leaving the ground keeps the climb of the slope it left.
                velocity = -speed * MathUtil.sin(angle) / 100;
                spin = 0;
            }
            onGround = false;
            if (dust != null) {
                dust.stop();
            }
            // Gravity adds 6 a frame, up to 400, which is 8 px a frame.
            velocity = Math.min(400, velocity + 6);
            if (turnUp) {
                angle += 4;
                spin += 4;
            }
            if (turnDown) {
                angle -= 4;
                spin -= 4;
            }
            // This truncates toward zero, so a velocity between -49 and 49 does not move the bike.
            int dy = velocity / 50;
            // A fall never passes through the ground below.
            if (probeResult[4] == 1 && gap > 0) {
                dy = Math.min(dy, gap);
            }
            ys[0] += dy;
        }
        // This brings the angle back to -180..179: 190 becomes -170. Between frames the angle only
        // drifts 4 degrees past that range, so adding 540 keeps the remainder positive.
        angle = (angle + 540) % 360 - 180;
        // Speeds under 50 do not move the bike, and the remainder is dropped every frame.
        xs[0] += speed / 50;
        // Distance is counted as whole pixels times 100.
        race.addDistance(speed / 50 * 100);
        // The bike frame follows the tilt in eighths of a turn.
        animIndex[0] = 2;
        // The frames are 0..7, each centred on a multiple of 45: angle 23 gives frame 1 and -23
        // gives frame 7.
        frameCounter[0] = (angle + 360 + 22) % 360 / 45;
        playState[0] = 0;
        // The camera keeps the bike in the left quarter and follows it up and down.
        context.layout.scrollX = xs[0] - context.screenWidth / 4;
        // When the map is shorter than the screen, the upper bound falls below 0 and the clamp
        // returns 0.
        context.layout.scrollY = MathUtil.clamp(ys[0] - context.screenHeight / 2, 0, context.layout.mapHeight - context.screenHeight);
        if (smoke != null) {
            smoke.originX = xs[1];
            smoke.originY = ys[1] - 10;
            if (power > 0) {
                smoke.start(false);
            } else {
                smoke.stop();
            }
            smoke.updateParticles(context, tick);
        }
        if (dust != null) {
            dust.originX = xs[1];
            dust.originY = ys[1];
            dust.updateParticles(context, tick);
        }
        // flame and explosion are used without a null check, so initEffect types 4 and 6 must have
        // run before the first frame with a layout.
        if (race.nosActive && power == 2) {
            flame.start(false);
        } else {
            flame.stop();
        }
        flame.originX = xs[1] - 10;
        flame.originY = ys[1] - 12;
        flame.updateParticles(context, tick);
        explosion.updateParticles(context, tick);
        if (sparks != null) {
            sparks.updateParticles(context, tick);
        }
        if (flowers != null) {
            flowers.updateParticles(context, tick);
        }
        // Keys are cleared every frame, so onInput has to set them again before each onFrame for a
        // key to count as held.
        gas = brake = turnUp = turnDown = nos = false;
    }

    /**
     * Landing on the head crashes the bike; a landing on the wheels pays nitro for every full
     * flip made in the air.
     */
    private void land(GameScreen context, RaceScreen race, int slope) {
        // diff is the tilt against the ground, in -180..179: angle 170 on flat ground gives 170,
        // which crashes.
        int diff = (angle - slope + 540) % 360 - 180;
        if (Math.abs(diff) > 90) {
            speed = 0;
            explosion.originX = xs[0];
            explosion.originY = ys[0] - 16;
            explosion.start(false);
            context.playSound("crash");
            context.vibrate(500);
            race.onCrash();
            race.setAlert("CRASH !!!");
        } else {
            // The 30-degree allowance counts a spin of 330 as one flip; a spin of -700 gives two.
            int flips = (Math.abs(spin) + 30) / 360;
            if (flips > 0) {
                race.addNitro(flips * 1000);
                context.playSound("ohyeah");
                race.setAlert(flips + " FLIP BONUS");
                if (flowers != null) {
                    flowers.originX = xs[0];
                    flowers.originY = ys[0] - 20;
                    flowers.start(false);
                }
            }
            // velocity still holds the fall speed here, because onFrame zeroes it only after land
            // returns. Above 200 is a fall of more than 4 px a frame.
            if (sparks != null && velocity > 200) {
                sparks.originX = xs[0];
                sparks.originY = ys[0];
                sparks.start(false);
            }
        }
        spin = 0;
    }

    /**
     * Only the bike sprite takes keys. The wheels follow it.
     */
    protected final void onInput(GameScreen context, KeyState state, int index) {
        if (index == 0) {
            gas = state.right;
            brake = state.left;
            turnUp = state.up;
            turnDown = state.down;
            nos = state.fire;
        }
    }

    public final void paintSprite(GameScreen context, Graphics graphics, int index) {
        if (index > 0) {
            // The wheels sit 14 px behind and ahead of the bike along its tilt.
            int side = index == 1 ? -14 : 14;
            xs[index] = xs[0] + side * MathUtil.cos(angle) / 100;
            ys[index] = ys[0] - side * MathUtil.sin(angle) / 100;
        }
        if (index == 0) {
            // Dust, smoke and flame are drawn under the bike, and sparks, flowers and explosion
            // over it.
            if (dust != null) {
                dust.render(context, graphics);
            }
            if (smoke != null) {
                smoke.render(context, graphics);
            }
            if (flame != null) {
                flame.render(context, graphics);
            }
        }
        super.paintSprite(context, graphics, index);
        if (index == 0) {
            if (sparks != null) {
                sparks.render(context, graphics);
            }
            if (flowers != null) {
                flowers.render(context, graphics);
            }
            if (explosion != null) {
                explosion.render(context, graphics);
            }
        }
    }

    public final void dispose() {
        super.dispose();
        if (explosion != null) {
            explosion.dispose();
        }
        if (flame != null) {
            flame.dispose();
        }
    }
}
