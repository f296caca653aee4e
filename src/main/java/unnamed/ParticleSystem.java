/*
 * Runs a fixed pool of particles, each an int record of DATA_SIZE fields, whose positions are kept
 * in tenths of a pixel. configure sets the emission parameters, and start computes the spawn and
 * frame intervals from them, so configure must come first. updateParticles moves live particles
 * and fills dead slots while active, and render draws every live particle by repositioning one
 * shared Sprite. stop only ends spawning, so live particles keep moving until their time runs out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 粒子系统，处理粒子的生成、更新和渲染。
 */
public final class ParticleSystem implements Disposable {

    // Particle data structure indices
    private static final int POS_X      = 0;
    private static final int POS_Y      = 1;
    private static final int VEL_X      = 2;
    private static final int VEL_Y      = 3;
    private static final int ANGLE_X    = 4;
    private static final int ANGLE_Y    = 5;
    private static final int ANG_SPEED  = 6;
    private static final int TIME_LEFT  = 7;
    private static final int FRAME_IDX  = 8;
    private static final int ANIM_IDX   = 9;
    /**
     * Spawn centre in tenths of a pixel. On an orbiting axis the particle oscillates around it.
     */
    private static final int ORIGIN_X   = 10;
    private static final int ORIGIN_Y   = 11;
    private static final int DATA_SIZE  = 12;

    // Emission parameters
    public int originY;
    /**
     * Origin in whole pixels, multiplied by 10 at spawn.
     */
    public int originX;
    /**
     * Spawn offsets reach spreadX*5 tenths of a pixel, for example 20 gives up to 10 px.
     */
    private int spreadX  = 0;
    private int spreadY  = 0;
    private int emitMode = 0;

    public int baseVelX = 0;
    public int baseVelY = 0;
    private boolean randomDirX = false;
    private boolean randomDirY = false;

    private int accelX = 0;
    private int accelY = 0;
    private int maxSpawn = 1;
    /**
     * Sets the spawn rate and the burst total. The pool size is fixed by the constructor and
     * configure does not change it.
     */
    private int capacity = 10;
    /**
     * Starting TIME_LEFT, reduced by tickStep on each update.
     */
    private int lifetime = 100;

    /**
     * Nonzero switches that axis to sine or cosine oscillation, and also scales the angle step.
     */
    private int orbitX = 0;
    private int orbitY = 0;
    private boolean randomSpeed = false;

    // State
    private boolean active = false;
    private int timeStep;
    private int[][] particles;
    private Sprite sprite;

    /**
     * Ticks between spawn rounds. Spawning happens only on ticks that are a multiple of this
     * value.
     */
    private int spawnInterval;
    private int frameInterval;
    private int frameCount = 1;
    private int animationCount;
    private boolean burst;

    private int lastSpawnedSlot;
    private int spawnedTotal;
    private int aliveCount = 0;

    public ParticleSystem(GameScreen game, int particleId, int startY,
                          String spritePath, int[] frames, int frameGroupSize,
                          int preset, int maxSpawnPerCycle, int particleCount) {
        this.timeStep = game.tickStep;
        this.originX = 0;
        this.originY = startY;
        this.maxSpawn = maxSpawnPerCycle;
        this.capacity = particleCount;
        // The pool length never changes afterwards.
        this.particles = new int[particleCount][DATA_SIZE];

        sprite = new Sprite(game, spritePath, 0, 0, 0, 0, 0, 0);

        // Setup animation frames
        if (frames == null) {
            // With no frame list, every frame of the sprite is used in order.
            frames = new int[sprite.spriteData.frames.length];
            for (int i = 0; i < frames.length; i++) frames[i] = i;
        }
        if (frameGroupSize == 0) {
            // One animation of all frames, with tickStep passed to addAnimation.
            sprite.addAnimation(frames, game.tickStep, true);
            animationCount = 1;
        } else {
            // Each full group becomes one animation, for example 6 frames in groups of 2 give
            // {0,1}, {2,3} and {4,5}. Frames left over after the last full group are dropped, and
            // the last flag is true only for a final group that ends exactly at the list's end.
            animationCount = frames.length / frameGroupSize;
            int[] group = null;
            for (int i = 0; i < frames.length; i++) {
                if (i % frameGroupSize == 0) group = new int[frameGroupSize];
                group[i % frameGroupSize] = frames[i];
                if (i % frameGroupSize == frameGroupSize - 1) {
                    sprite.addAnimation(group, 0, i == frames.length - 1);
                }
            }
        }
        // Animations are selected from 1, matching ANIM_IDX values from 1 to animationCount.
        sprite.selectAnimation(1, 0);

        // Presets not listed, such as 0 or 8, keep the field defaults.
        switch (preset) {
            case 1:  configure(20, 10, 1, 4, -12, true, false, 0, 1, maxSpawnPerCycle, particleCount, 0, 0, false, 10000); break;
            case 2:  configure(10, 0, 0, 2, -4, true, true, 0, -2, maxSpawnPerCycle, particleCount, 0, 0, false, 3000); break;
            case 3:  configure(40, 10, 1, 2, -4, true, false, 0, 4, maxSpawnPerCycle, particleCount, 0, 0, false, 4000); break;
            case 4:  configure(300, 120, 1, 0, 0, false, true, 0, 30, maxSpawnPerCycle, particleCount, 0, 0, false, 1200); break;
            case 5:  configure(40, 60, 0, 8, -40, true, true, 0, -10, maxSpawnPerCycle, particleCount, 0, 1, true, 4000); break;
            case 6:  configure(50, 10, 1, 8, -15, true, false, 0, 2, maxSpawnPerCycle, particleCount, 0, 0, false, 7000); break;
            case 7:  configure(60, 10, 0, 10, -10, true, false, 0, 5, maxSpawnPerCycle, particleCount, 0, 0, false, 2000); break;
            case 9:  configure(0, 0, 0, 14, -10, true, false, 0, 8, maxSpawnPerCycle, particleCount, 0, 0, false, 1000); break;
            case 10: configure(0, 0, 0, 20, 20, true, true, 8, 8, maxSpawnPerCycle, particleCount, 10, 15, true, 3000); break;
            case 11: configure(0, 20, 0, 40, -5, false, false, 4, 0, maxSpawnPerCycle, particleCount, 4, 0, false, 21000); break;
            case 12: configure(150, 150, 0, 40, 40, true, true, 0, 0, maxSpawnPerCycle, particleCount, 4, 4, true, 10000); break;
        }
    }

    public final boolean hasParticles() {
        // True while emitting or while any particle is still alive.
        return active || aliveCount > 0;
    }

    public final void configure(int spreadX, int spreadY, int emitMode,
                                int baseVelX, int baseVelY,
                                boolean randomDirX, boolean randomDirY,
                                int accelX, int accelY,
                                int maxSpawn, int capacity,
                                int orbitX, int orbitY,
                                boolean randomSpeed, int lifetime) {
        this.spreadX   = spreadX;
        this.spreadY   = spreadY;
        this.emitMode  = emitMode;
        this.baseVelX  = baseVelX;
        this.baseVelY  = baseVelY;
        this.randomDirX = randomDirX;
        this.randomDirY = randomDirY;
        this.accelX    = accelX;
        this.accelY    = accelY;
        this.maxSpawn  = maxSpawn;
        this.capacity  = capacity;
        this.orbitX    = orbitX;
        this.orbitY    = orbitY;
        this.randomSpeed = randomSpeed;
        this.lifetime  = lifetime;
    }

    public final void start(boolean burst) {
        this.burst = burst;
        spawnedTotal = 0;
        if (sprite != null) {
            frameCount = sprite.frameSequence.length;
            // With lifetime 500, 5 frames and tickStep 10 this gives 100, so each frame lasts 100
            // ticks. lifetime must be at least frameCount*timeStep, or the interval is 0 and the
            // modulo in isMultipleOf fails.
            frameInterval = lifetime / frameCount / timeStep * 10;
        }
        // Spreads spawning so that capacity particles cover about one lifetime. For example,
        // 1*500/8/10 gives 6, and (6+1)*10 gives 70 ticks, never less than timeStep.
        spawnInterval = Math.max(timeStep, (maxSpawn * lifetime / capacity / timeStep + 1) * 10);
        active = true;
    }

    public final void stop() {
        active = false;
    }

    public final int updateParticles(GameScreen game, int tick) {
        int spawned = 0;

        if (aliveCount > 0 || active) {
            // Scan starts just past the slot spawned last before this update, so freed slots are
            // reused round-robin and not always from index 0.
            int first = lastSpawnedSlot + 1;
            // Each slot is visited exactly once per call.
            for (int n = particles.length - 1; n >= 0; n--) {
                int i = (n + first) % particles.length;

                if (particles[i][TIME_LEFT] > 0) {
                    // Update live particle
                    if (isMultipleOf(tick, game.tickStep * 30)) {
                        particles[i][VEL_X] += accelX;
                        particles[i][VEL_Y] += accelY;
                    }
                    if (orbitX == 0) {
                        particles[i][POS_X] += particles[i][VEL_X];
                    } else {
                        // On an orbiting axis the velocity is an amplitude: position = origin +
                        // velocity * sin(angle/10) / 10, with the angle in tenths of a degree.
                        particles[i][POS_X] = particles[i][ORIGIN_X]
                            + particles[i][VEL_X] * MathUtil.sin(particles[i][ANGLE_X] / 10) / 10;
                    }
                    if (orbitY == 0) {
                        particles[i][POS_Y] += particles[i][VEL_Y];
                    } else {
                        particles[i][POS_Y] = particles[i][ORIGIN_Y]
                            + particles[i][VEL_Y] * MathUtil.cos(particles[i][ANGLE_Y] / 10) / 10;
                    }
                    // For example, orbitX 4 and ANG_SPEED 100 step the angle by 40 tenths, that is
                    // 4 degrees, per update. It wraps at 3600.
                    particles[i][ANGLE_X] = (particles[i][ANGLE_X]
                        + orbitX * particles[i][ANG_SPEED] / 10) % 3600;
                    particles[i][ANGLE_Y] = (particles[i][ANGLE_Y]
                        + orbitY * particles[i][ANG_SPEED] / 10) % 3600;

                    particles[i][TIME_LEFT] -= game.tickStep;
                    // Only a particle that was alive reaches here, so aliveCount drops once per
                    // death.
                    if (particles[i][TIME_LEFT] <= 0) {
                        aliveCount--;
                    }
                    if (isMultipleOf(tick, frameInterval)) {
                        // The frame stops at the last one and does not loop.
                        particles[i][FRAME_IDX] = Math.min(
                            particles[i][FRAME_IDX] + 1, frameCount - 1);
                    }
                } else if (active && isMultipleOf(tick, spawnInterval) && spawned < maxSpawn) {
                    // Spawn new particle in dead slot
                    int spreadOffX = 0, spreadOffY = 0;
                    switch (emitMode) {
                        case 0: {
                            // Mode 0 picks a random point in an ellipse of radii spreadX*5 and
                            // spreadY*5. Mode 1 picks one uniformly in the box, and other modes
                            // spawn at the origin.
                            int angle = MathUtil.randomBetween(0, 359);
                            int radiusX = MathUtil.randomBetween(0, spreadX * 5);
                            int radiusY = MathUtil.randomBetween(0, spreadY * 5);
                            spreadOffX = radiusX * MathUtil.sin(angle) / 100;
                            spreadOffY = radiusY * MathUtil.cos(angle) / 100;
                            break;
                        }
                        case 1:
                            spreadOffX = -spreadX * 5 + MathUtil.randomBetween(0, spreadX * 10);
                            spreadOffY = -spreadY * 5 + MathUtil.randomBetween(0, spreadY * 10);
                            break;
                    }

                    if (randomDirX) {
                        int angle = MathUtil.randomBetween(0, 359);
                        // A random direction scales the base speed by the sine of a random angle,
                        // giving a value from -baseVelX to baseVelX.
                        particles[i][VEL_X] = baseVelX * MathUtil.sin(angle) / 100;
                    } else {
                        particles[i][VEL_X] = baseVelX;
                    }
                    if (randomDirY) {
                        int angle = MathUtil.randomBetween(0, 359);
                        particles[i][VEL_Y] = baseVelY * MathUtil.cos(angle) / 100;
                    } else {
                        particles[i][VEL_Y] = baseVelY;
                    }

                    particles[i][ANGLE_X] = 0;
                    particles[i][ANGLE_Y] = 0;
                    if (randomSpeed) {
                        particles[i][ANG_SPEED] = MathUtil.randomBetween(60, 140);
                    } else {
                        particles[i][ANG_SPEED] = 100;
                    }
                    particles[i][TIME_LEFT] = lifetime;
                    particles[i][FRAME_IDX] = 0;
                    // Each particle picks one of the frame-group animations at random.
                    particles[i][ANIM_IDX] = MathUtil.randomBetween(1, animationCount);

                    if (orbitX == 0) {
                        // POS and ORIGIN are stored in tenths of a pixel, so render divides by 10.
                        particles[i][POS_X] = originX * 10 + spreadOffX;
                        particles[i][ORIGIN_X] = originX * 10;
                    } else {
                        particles[i][ORIGIN_X] = originX * 10 + spreadOffX;
                        particles[i][POS_X] = particles[i][ORIGIN_X] + particles[i][VEL_X]
                            * MathUtil.sin(particles[i][ANGLE_X] / 10) / 10;
                    }
                    if (orbitY == 0) {
                        particles[i][POS_Y] = originY * 10 + spreadOffY;
                        particles[i][ORIGIN_Y] = originY * 10;
                    } else {
                        particles[i][ORIGIN_Y] = originY * 10 + spreadOffY;
                        particles[i][POS_Y] = particles[i][ORIGIN_Y] + particles[i][VEL_Y]
                            * MathUtil.cos(particles[i][ANGLE_Y] / 10) / 10;
                    }

                    lastSpawnedSlot = i;
                    aliveCount++;
                    spawned++;
                }
            }
            spawnedTotal += spawned;
            // A burst stops spawning once it has emitted capacity particles in total; any other
            // run keeps emitting until stop().
            if (burst && spawnedTotal >= capacity) {
                // stop only ends spawning. Particles already alive finish their lifetimes.
                stop();
            }
        }
        return spawned;
    }

    public final void render(GameScreen game, Graphics g) {
        if (aliveCount > 0) {
            for (int i = 0; i < particles.length; i++) {
                if (particles[i][TIME_LEFT] > 0) {
                    // The single sprite is mirrored for particles moving left and redrawn at each
                    // particle's position.
                    sprite.selectAnimation(particles[i][ANIM_IDX],
                        particles[i][VEL_X] >= 0 ? 1 : -1);
                    sprite.setSequenceIndex(particles[i][FRAME_IDX]);
                    sprite.posX = particles[i][POS_X] / 10;
                    sprite.posY = particles[i][POS_Y] / 10;
                    sprite.draw(game, g);
                }
            }
        }
    }

    /**
     * interval must be nonzero, or the modulo throws ArithmeticException.
     */
    private static boolean isMultipleOf(long value, int interval) {
        return (value % interval) == 0;
    }

    public final void dispose() {
        // The system cannot be used after this, since particles and sprite are null.
        particles = null;
        sprite.dispose();
        sprite = null;
    }
}
