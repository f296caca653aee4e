/*
 * Runs a loading screen that, while the inherited LoadingScreen counts steps, plays a short
 * scripted scene for one of three stages. The scene has a TextBox of dialog lines, a player sprite
 * moved by hand each tick and, in stage 3, a row of zombie sprites, all drawn over a floor and a
 * progress bar with a percent label. loadStage sets the stage and builds the dialog, so it must
 * run before attachPlayer, which picks animations by stage, and before tick, draw or handleKeys
 * touch the dialog. tick moves the sprites, draw paints them, handleKeys turns fire into dialog
 * steps before handing off to LoadingScreen, and leave drops the dialog and sprites.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.GameScreen;
import unnamed.KeyState;
import unnamed.SpriteAnimator;
import unnamed.LoadingScreen;
import unnamed.TextBox;
import unnamed.MathUtil;

public final class TutorialScreen extends LoadingScreen {
    /**
     * Built fresh by each loadStage call and disposed and cleared by leave; tick and draw use it
     * only inside their player null checks.
     */
    private TextBox dialog;
    /**
     * Set by attachPlayer and cleared by leave; while it is null, draw, tick and the fire branch
     * of handleKeys do no sprite or dialog work.
     */
    private SpriteAnimator player;
    /**
     * Read only by the stage 3 branches of draw and tick; set by initZombies.
     */
    private SpriteAnimator zombies;
    /**
     * Vertical step per tick for the stage 1 jump; tick raises it and stops the arc once it
     * reaches 6.
     */
    private int climbSpeed = -3;
    /**
     * Values 1, 2 and 3 select the scene in every switch; the initial 0 matches no case.
     */
    private int stage = 0;
    /**
     * Label buffer reused by every draw call instead of being allocated per frame; it starts as
     * "0%" followed by two spaces.
     */
    private char[] percentDigits = new char[]{'0', '%', ' ', ' '};
    
    public TutorialScreen(GameScreen gameScreen, int index) {
        super(gameScreen, 4);
        gameScreen.updateGame(1);
        gameScreen.updateGame(4);
        // The floor tile is loaded up front; draw asks for the same path again for each tile it
        // paints.
        gameScreen.loadImage("menu/floor.png");
        ((GameHost)gameScreen).query(((GameHost)gameScreen).nextScreen, this);
    }

    /**
     * Chooses dialog lines from the stage and the host's sceneStarted and levelWon flags. Before a
     * scene has started, the long intro for that stage is used; afterwards one of three two-line
     * remarks is picked by randomBetween(0, 2). Any stage other than 1, 2 or 3 leaves dialogs null
     * when it reaches setText.
     */
    public final void loadStage(GameScreen gameScreen, int stage) {
        this.stage = stage;
        dialog = new TextBox();
        String[] dialogs = null;

        switch (stage) {
            case 1:
                if (((GameHost)gameScreen).sceneStarted) {
                    if (((GameHost)gameScreen).levelWon) {
                        switch (MathUtil.randomBetween(0, 2)) {
                            case 0:
                                dialogs = new String[]{"Thats it...", "I want the same on next level."};
                                break;
                            case 1:
                                dialogs = new String[]{"You were lucky at this time.", "Now try the other mines."};
                                break;
                            case 2:
                                dialogs = new String[]{"Great effort.", "Congratulations..."};
                                break;
                        }
                    } else {
                        switch (MathUtil.randomBetween(0, 2)) {
                            case 0:
                                dialogs = new String[]{"We were too close", "Lets try again"};
                                break;
                            case 1:
                                dialogs = new String[]{"Dont worry my friend.", "I trust you."};
                                break;
                            case 2:
                                dialogs = new String[]{"You should be more carefull.", "Try once more."};
                                break;
                        }
                    }
                } else {
                    dialogs = new String[]{"Hi there,", "My name is Tery, Bug Tery.", "But my friends call me Bug.", "My current mission is to", "Collect extincting flowers.", "From collapsing mines.", "I must save all flowers before it is too late.", "I am elastic and well equiped.", "I can run.", "I can jump.", "And I can use a ropegun to swing between cliffs.", "But I need your help anyway.", "Lets protect these unique plants together.", "Just be carefull."};
                }
                break;
            case 2:
                if (((GameHost)gameScreen).sceneStarted) {
                    switch (MathUtil.randomBetween(0, 2)) {
                        case 0:
                            dialogs = new String[]{"Great jump.", "Lets do it again."};
                            break;
                        case 1:
                            dialogs = new String[]{"I believe that,", "You can make better."};
                            break;
                        case 2:
                            dialogs = new String[]{"You are not driving.", "You are flying."};
                            break;
                    }
                } else {
                    dialogs = new String[]{"Hi dude,", "That is me again Bug Tery.", "But you call me Bug.", "We gonna fly at this time.", "But not in a plane.", "On my motorcycle.", "My fuel tank is full.", "But it consumes too much fuel.", "You can use NOS tubes,", "But you must show your talents.", "Jump, flip and stay in the air.", "Multiple flips will let you,", "Have more Nitro.", "Be carefull."};
                }
                break;
            case 3:
                if (((GameHost)gameScreen).sceneStarted) {
                    switch (MathUtil.randomBetween(0, 2)) {
                        case 0:
                            dialogs = new String[]{"Not so bad.", "But there are still too many zombies."};
                            break;
                        case 1:
                            dialogs = new String[]{"Death critters conquered everywhere.", "We must work harder."};
                            break;
                        case 2:
                            dialogs = new String[]{"Idiot hellhounds.", "I will kill all of you."};
                            break;
                    }
                } else {
                    dialogs = new String[]{"Hello again,", "It is more serious for this time.", "Infected zombies spreaded out everywhere.", "We must clear all infected areas.", "But goverment located some dangerous weapons,", "In order to prevent unattended intruders.", "You must be more careful.", "We have a JetPack and a Lava Gun.", "Collect all treasures and kill as many zombies as you can.", "Watch out all fatal weapons.", "Good luck."};
                }
        }

        dialog.setText(gameScreen, dialogs, 90, 4000, 7);
    }

    public final void setup() {
        setColor(0, 255, 0);
    }

    /**
     * Relies on stage already being set by loadStage; with any other value the sprite is stored
     * without its animation being changed.
     */
    public final void attachPlayer(SpriteAnimator player) {
        switch (stage) {
            case 1:
                player.transforms[0] = 0;
                player.setAnimation(0, 7);
                break;
            case 2:
                player.setAnimation(0, 0);
                player.resetSprite(0);
                break;
            case 3:
                player.setAnimation(0, 1);
                player.resetSprite(0);
        }

        this.player = player;
    }

    public final void initZombies(GameScreen gameScreen, SpriteAnimator zombies, int backBufferWidth) {
        this.zombies = zombies;

        // When quality is not zero, only count/(quality+1) zombies are used. For
        // example, 8 zombies with quality 1 gives 4. The draw loop in stage 3 uses the same
        // divisor.
        for (int i = 0; i < this.zombies.count / (gameScreen.quality + 1); i++) {
            this.zombies.visible[i] = false;
        }

        for (int i = 0; i < this.zombies.count / (gameScreen.quality + 1); i++) {
            zombies.setAnimation(i, 0);
            this.zombies.xs[i] = MathUtil.randomBetween(40, backBufferWidth - 40);
            this.zombies.visible[i] = true;
            // Staggering frameCounter by i % 7 keeps the zombies out of step with each other.
            this.zombies.frameCounter[i] = i % 7;
            // With quality 0, odd-indexed zombies start moving left and the rest move right.
            // Otherwise every zombie moves right and wraps around at the edge.
            if (gameScreen.quality == 0 && i % 2 != 0) {
                this.zombies.extraData[i][1] = -1;
            } else {
                this.zombies.extraData[i][1] = 1;
            }
        }
    }

    public final void teardown() {
        if (zombies != null) {
            // Every zombie is hidden here, not only the share that initZombies showed.
            for (int i = 0; i < zombies.count; i++) {
                zombies.visible[i] = false;
            }
        }
    }

    /**
     * Paints back to front: a purple background with two lighter triangles, a row of floor tiles,
     * the stage's sprites and dialog, then the black strip with the progress bar, the percent
     * label and, once finished, the Start Game prompt.
     */
    public final void draw(GameScreen gameScreen, Graphics graphics, int level) {
        graphics.setColor(60, 0, 70);
        graphics.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);
        graphics.setColor(90, 0, 100);
        graphics.fillTriangle(0, 0, gameScreen.screenWidth / 2, gameScreen.screenHeight - 60, gameScreen.screenWidth, gameScreen.screenHeight / 2);
        graphics.setColor(120, 0, 130);
        graphics.fillTriangle(0, 0, gameScreen.screenWidth, 0, gameScreen.screenWidth, gameScreen.screenHeight / 2);

        // Using <= draws one tile more than screenWidth/40, so a width that is not a multiple of
        // 40 is still covered. Width 176 gives tiles at x 0 to 160, the last one ending at 200.
        for (int i = 0; i <= gameScreen.screenWidth / 40; i++) {
             graphics.drawImage(gameScreen.loadImage("menu/floor.png"), i * 40, gameScreen.screenHeight - 70, 0);
        }

        graphics.setColor(0, 0, 0);
        if (player != null) {
            player.paintAll(gameScreen, graphics);
            switch (stage) {
                case 1:
                    if (player.animIndex[0] == 1) {
                        // rope aimed by the player's current angle
                        graphics.setColor(255, 0, 0);
                        graphics.setStrokeStyle(Graphics.DOTTED);
                        // The dotted line starts 22 pixels above the player's y and runs 500 times
                        // the MathUtil sin and cos results divided by 100; frameCounter times 15
                        // sets its direction.
                        graphics.drawLine(player.xs[0], player.ys[0] - 22, player.xs[0] + 500 * MathUtil.sin(player.frameCounter[0] * 15) / 100, player.ys[0] - 22 - 500 * MathUtil.cos(player.frameCounter[0] * 15) / 100);
                        graphics.setStrokeStyle(Graphics.SOLID);
                        // The player is painted a second time so the sprite lies over the start of
                        // the rope line.
                        this.player.paintAll(gameScreen, graphics);
                    }

                    dialog.draw(gameScreen, graphics, player.xs[0] - 10, player.ys[0] - 44, true);
                    break;
                case 2:
                    // The dialog is shown only while animation 5 plays, which tick sets while the
                    // rider waits at the centre.
                    if (this.player.animIndex[0] == 5) {
                        dialog.draw(gameScreen, graphics, player.xs[0] - 10, player.ys[0] - 44, true);
                    }
                    break;
                case 3:
                    for (int i = 0; i < zombies.count / (gameScreen.quality + 1); i++) {
                       zombies.paintSprite(gameScreen, graphics, i);
                    }

                    // The player is painted after the zombies so it is drawn over them.
                    this.player.paintSprite(gameScreen, graphics, 0);
                    dialog.draw(gameScreen, graphics, player.xs[0] - 10, player.ys[0] - 44, true);
            }
        }

        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, gameScreen.screenHeight - 30, gameScreen.screenWidth, 30);
         
        // barWidth is the still-unfilled part, drawn in black from the right over the white strip.
        // With screenWidth 176, stepCount 1 and totalSteps 4, it is 174 - 174*1/4 = 131, so black
        // covers x 44 to 174 and the left 44 pixels stay white. Math.max keeps a zero totalSteps
        // from dividing by zero.
        int barWidth = gameScreen.screenWidth - 2 - (gameScreen.screenWidth - 2) * super.stepCount / Math.max(1, super.totalSteps);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, gameScreen.screenHeight - 28, gameScreen.screenWidth, 11);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(gameScreen.screenWidth - barWidth - 1, gameScreen.screenHeight - 27, barWidth, 9);

        // Same ratio as the bar; the example above gives 100*1/4 = 25.
        int percent = 100 * super.stepCount / Math.max(1, super.totalSteps);
        // formatDigits writes the digits into percentDigits and returns an index. '%' is then stored
        // at that index. The four-slot buffer fits at most "100%".
        percent = GameHost.formatDigits(percent, 0, percentDigits);
        percentDigits[percent] = '%';
        // Right-aligned just left of the black part, so the label follows the filled edge as it
        // grows.
        gameScreen.drawText(graphics, gameScreen.screenWidth - barWidth - 3, gameScreen.screenHeight - 29, null, percentDigits, 7, Graphics.RIGHT);

        if (this.finished) {
            gameScreen.drawText(graphics, gameScreen.screenWidth - 4, gameScreen.screenHeight - 17, "Start Game", null, 6, Graphics.RIGHT);
        }

    }

    public final void tick(GameScreen gameScreen, int frameTick) {
        // The inherited tick runs on every call, before and regardless of the player checks.
        super.tick(gameScreen, frameTick);
        if (player != null) {
            switch(stage) {
            case 1:
                // Stage 1 is scripted by the dialog's current line: each case sets the pose for
                // that line of the intro, and lines without a case keep the current animation.
                // Case 14 is one past the intro's last index, 13.
                switch (dialog.getLineIndex()) {
                    case 0:
                        player.xs[0] = gameScreen.screenWidth / 2;
                        player.ys[0] = gameScreen.screenHeight - 50;
                        break;
                    case 1:
                        player.setAnimation(0, 8);
                        break;
                    case 8:
                        player.setAnimation(0, 0);
                        break;
                    case 9:
                        player.setAnimation(0, 4);
                        // climbSpeed starts at -3. The y offset is therefore negative at first,
                        // moving the player up, and later positive, moving the player down.
                        // Math.min keeps the player from passing the floor line at screenHeight -
                        // 50. After the value reaches 6, the dialog moves to the next line.
                        if (this.climbSpeed < 6) {
                            player.ys[0] = Math.min(gameScreen.screenHeight - 50, player.ys[0] + this.climbSpeed);
                            // climbSpeed changes only once every tickStep*24 ticks, so the arc is
                            // slow.
                            if (GameScreen.isMultiple(frameTick, gameScreen.tickStep * 24)) {
                                this.climbSpeed++;
                            }
                            break;
                        }

                        // Once the arc is over, the script moves the dialog on by itself, which
                        // leads to case 10.
                        dialog.advance(gameScreen);
                        break;
                    case 10:
                        player.ys[0] = gameScreen.screenHeight - 50;
                        player.setAnimation(0, 1);
                        break;
                    case 11:
                        player.setAnimation(0, 7);
                        break;
                    case 12:
                        player.setAnimation(0, 8);
                        break;
                    case 14:
                        player.resetSprite(0);
                }

                // player.advance runs once per tick in stage 1, after the pose for the current
                // line has been chosen.
                this.player.advance(gameScreen, frameTick);
                return;
            case 2:
                // Drive-in phase: the rider moves 2 pixels a tick until it reaches the centre.
                // frameCounter falls from 5 to 0, and y is screenHeight - 70 minus 3 per count, so
                // the rider comes down 15 pixels. With screenWidth 176, x = 44 gives 5 - 5*44/88 =
                // 3, which is 9 pixels above screenHeight - 70. Math.max keeps the count at 5
                // while x is negative.
                if (this.player.xs[0] < gameScreen.screenWidth / 2) {
                    this.player.xs[0] += 2;
                    this.player.frameCounter[0] = 5 - Math.max(0, 5 * this.player.xs[0] / (gameScreen.screenWidth / 2));
                    this.player.ys[0] = gameScreen.screenHeight - 70 - this.player.frameCounter[0] * 3;
                    // animIndex is flipped directly between 0 and 1 every tickStep*6 ticks,
                    // without calling setAnimation.
                    if (GameScreen.isMultiple(frameTick, gameScreen.tickStep * 6)) {
                        if (this.player.animIndex[0] == 0) {
                            this.player.animIndex[0] = 1;
                        } else {
                            this.player.animIndex[0] = 0;
                        }
                    }
                } else {
                    // At the centre, while the dialog runs, animations 0 or 1 switch to 4. Once
                    // any other animation's playState reaches 0, animation 5 starts, which is the
                    // one draw shows the dialog with.
                    if (!dialog.isDone()) {
                        if (this.player.animIndex[0] != 0 && this.player.animIndex[0] != 1) {
                            if (this.player.playState[0] == 0) {
                                this.player.setAnimation(0, 5);
                            }
                        } else {
                            this.player.setAnimation(0, 4);
                        }

                        this.player.advance(gameScreen, frameTick);
                        return;
                    }

                    // After the dialog ends, animation 5 becomes 6. Animation 6 plays until
                    // playState is 0 and then 0 is set, which sends later ticks to the drive-out
                    // branch below.
                    if (this.player.animIndex[0] == 5) {
                        this.player.setAnimation(0, 6);
                        return;
                    }

                    if (this.player.animIndex[0] == 6) {
                        this.player.advance(gameScreen, frameTick);
                        if (this.player.playState[0] == 0) {
                            this.player.setAnimation(0, 0);
                            return;
                        }
                    } else if (this.player.xs[0] >= gameScreen.screenWidth / 2 && this.player.xs[0] < gameScreen.screenWidth + 100) {
                        this.player.xs[0] += 2;
                        // Drive-out mirrors the drive-in: frameCounter climbs from 0 to a cap of 5
                        // as x moves from the centre toward the right edge, so the rider rises 15
                        // pixels, and movement stops at screenWidth + 100.
                        this.player.frameCounter[0] = Math.min(5, 5 * (this.player.xs[0] - gameScreen.screenWidth / 2) / (gameScreen.screenWidth / 2));
                        this.player.ys[0] = gameScreen.screenHeight - 70 - this.player.frameCounter[0] * 3;
                        if (GameScreen.isMultiple(frameTick, gameScreen.tickStep * 6)) {
                            if (this.player.animIndex[0] == 0) {
                                this.player.animIndex[0] = 1;
                            } else {
                                this.player.animIndex[0] = 0;
                            }
                        }
                    }
                }

                return;
            case 3:
                // extraData[0][0] is a phase counter kept on the sprite. It wraps at 4320, a
                // multiple of 12, so its quotients by 4 and by 3 both restart at 0 together. The
                // two cosines with different divisors trace a loop around the screen centre, using
                // screenWidth/2 - 40 and 30 as the horizontal and vertical factors.
                this.player.extraData[0][0] = (this.player.extraData[0][0] + 1) % 4320;
                this.player.xs[0] = gameScreen.screenWidth / 2 + (gameScreen.screenWidth / 2 - 40) * MathUtil.cos(this.player.extraData[0][0] / 4) / 100;
                this.player.ys[0] = gameScreen.screenHeight / 2 + 30 * MathUtil.cos(this.player.extraData[0][0] / 3) / 100;
                this.player.advance(gameScreen, frameTick);

                // This loop covers all zombies.count entries, not just the share that initZombies
                // set up.
                for (int i = 0; i < zombies.count; i++) {
                    // Each zombie sits 4 pixels lower than the previous one, giving a layered row.
                    zombies.ys[i] = gameScreen.screenHeight - 64 + (i << 2);
                    this.zombies.advance(gameScreen, frameTick);
                    // The sign of the direction picks the transform, so a zombie faces the way it
                    // walks.
                    if (zombies.extraData[i][1] > 0) {
                        this.zombies.transforms[i] = 0;
                    } else {
                        this.zombies.transforms[i] = 2;
                    }

                    // Zombies step by their ±1 direction only on ticks where isMultiple(frameTick,
                    // 60) holds.
                    if (GameScreen.isMultiple(frameTick, 60)) {
                        zombies.xs[i] += this.zombies.extraData[i][1];
                        if (gameScreen.quality == 0) {
                            // The bounce limits narrow as the index rises, so the zombies turn at
                            // different places.
                            if (zombies.xs[i] < 30 - (i << 2) || zombies.xs[i] > gameScreen.screenWidth - 10 - i * 6) {
                                // Example: zombie 2 turns once x is below 22 or above screenWidth
                                // - 22.
                                zombies.extraData[i][1] = -zombies.extraData[i][1];
                            }
                        } else if (zombies.xs[i] > gameScreen.screenWidth + 30) {
                            // With quality above 0 every zombie moves right, so leaving 30 pixels
                            // past the right edge puts it back 30 pixels before the left edge.
                            zombies.xs[i] = -30;
                        }
                    }
                }
            }
        }
    }

    /**
     * Because player is tested first, the check never reaches dialog.advance after leave has
     * cleared both fields.
     */
    public final void handleKeys(GameScreen gameScreen, KeyState keys, int frameTick) {
        // With a player and fire pressed, dialog.advance runs first; the rest of the check is
        // reached only when it returns false. In stage 2, the screen also waits until the rider
        // has driven past screenWidth + 50.
        if (this.player != null && keys.fire && !dialog.advance(gameScreen) && (stage == 1 || stage == 2 && player.xs[0] > gameScreen.screenWidth + 50 || stage == 3)) {
            if (stage == 3) {
                this.player.setAnimation(0, 5);
            }

            super.handleKeys(gameScreen, keys, frameTick);
        }

        // Holding left and right together counts as fire: keys.fire is set before the inherited
        // handler sees it. This branch runs without the dialog or player checks above, so both
        // branches can reach super.handleKeys in one call.
        if (keys.left & keys.right) {
            keys.fire = true;
            if (stage == 3 && this.player != null) {
                this.player.setAnimation(0, 5);
            }

            super.handleKeys(gameScreen, keys, frameTick);
        }
    }

    /**
     * Disposes the dialog behind a null check and clears the sprite references so draw and tick
     * skip their player work; super.leave runs last.
     */
    protected final void leave(GameScreen gameScreen) {
        if (dialog != null) {
            dialog.dispose();
            this.dialog = null;
        }

        this.player = null;
        this.zombies = null;
        super.leave(gameScreen);
    }
}
