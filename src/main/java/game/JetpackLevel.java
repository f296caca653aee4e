/*
 * Runs one side-scrolling jetpack level: loadStep builds the sprites, tile map, dialog, images and
 * sounds over 25 steps, and reset then hands the tile map to the host as game.layout. Each tick,
 * updateGame advances the sprites and spawns coins, obstacles, missiles, beams and zombies as the
 * distance passes per-kind thresholds. paint draws the layers, the HUD and, after the run ends, an
 * animated score board. handleInput routes keys to the dialog, the jetpack, pause, menu and retry.
 * The coin pattern and obstacle thresholds hand off to each other: each one parks itself at
 * Integer.MAX_VALUE and schedules the other.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.Disposable;
import unnamed.EnemySprite;
import unnamed.FlameTrap;
import unnamed.KeyState;
import unnamed.Loader;
import unnamed.MathUtil;
import unnamed.Screen;
import unnamed.SoundPlayer;
import unnamed.TextBox;
import unnamed.TiledBackground;
import unnamed.TileMap;
import unnamed.ZombieActor;

public final class JetpackLevel implements Screen, Disposable {
    private GameHost game;
    private int width;
    private int height;
    private TileMap tileMap;
    private TileMap groundLayer;
    private TileMap foreLayer;
    /**
     * HUD counters; each increment also reformats the matching char buffer below, so paint never
     * formats them.
     */
    private int coinCount = 0;
    private int zombieKills = 0;
    /**
     * Starts at 3; the run ends when loseLife takes it below zero, and paint draws one head per
     * remaining life.
     */
    private int lives = 3;
    private int score = 0;
    /**
     * Set once the end board reaches its star phase; until then neither Retry nor soft-left
     * restart is offered.
     */
    private boolean canRetry = false;
    /**
     * Host frameTime captured when the run ended; the end board's timeline is measured from it,
     * and handleInput shifts it back to fast-forward.
     */
    private long endTime = 0L;
    public FlameTrap jetpack;
    private TextBox dialog;
    private String message = "";
    private boolean over = false;
    private int mapWidth = 80;
    private int mapHeight = 16;
    private long travelled = 0L;
    public int distance = 0;
    /**
     * Five-character right-aligned distance readout; addDistance chooses the padding so the digits
     * end at the last index.
     */
    private char[] distanceDigits = {' ', ' ', ' ', ' ', '0'};
    private char[] coinDigits = {'x', '0', ' ', ' ', ' '};
    private char[] zombieDigits = {'x', '0', ' ', ' ', ' '};
    /**
     * Shared scratch buffer for the end board; the distance, coin and zombie lines and the score
     * reuse it within one paint call.
     */
    private char[] scoreDigits = new char[7];
    /**
     * gameObjects slots are laid out in this order: 60 coins, then 2 obstacles, 1 missile and 1
     * beam; updateGame finds each group by summing these counts.
     */
    private int gameObjectCount = 60;
    private int obstacleCount = 2;
    private int missileCount = 1;
    private int beamCount = 1;
    /**
     * Spawn thresholds in distance units (one tenth of a pixel); a spawn fires once distance
     * exceeds its threshold, and the spawn then moves the threshold.
     */
    private long nextPatternDistance = 50L;
    private long nextObstacleDistance = 150L;
    private long nextMissileDistance = 500L;
    private long nextBeamDistance = 1000L;
    public EnemySprite gameObjects;
    /**
     * Checked every 100 distance units; each check fills any free zombie slots.
     */
    private long nextZombieDistance = 80L;
    private int zombieCount = 6;
    public ZombieActor zombies;
    // Coin layouts: patterns[row][layout], '*' marks a coin
    private String[][] patterns;
    {
        // Eight rows, each holding 11 layouts; updateGame reads row 0's length for every row of a
        // layout, so all rows of one layout must be at least that long for charAt to stay in
        // bounds. Any non-space character places a coin.
        patterns = new String[8][];

        patterns[0] = new String[]{
            "********", "********", "********", "**              ",
            "              **", "**            **", "  *   *  ",
            "***   ***    *** ", " **    **    ** ",
            "****                                ****", "****   "};

        patterns[1] = new String[]{
            "*      *", "********", "        ",
            "  **            ", "            **  ", "  **        **  ",
            " *** *** ", "*  *  *  *  *   *", "*  *  *  *  *  *",
            "    ***                          ***    ", " ****  "};

        patterns[2] = new String[]{
            "*      *", "        ", "********",
            "    **          ", "          **    ", "    **    **    ",
            "*********", "*  *  *  *  *    ", "*  *  *  *  *  *",
            "       **                      **       ", "  **** "};

        patterns[3] = new String[]{
            "*      *", "        ", "        ",
            "      **        ", "        **      ", "      ****      ",
            "*********", "***   ***    *** ", " **    **    ** ",
            "         *                    *         ", "   ****"};

        patterns[4] = new String[]{
            "*      *", "********", "********",
            "        **      ", "      **        ", "      ****      ",
            " ******* ", "*  *  *  *      *", "    **    **    ",
            "          *                  *          ", "   ****"};

        patterns[5] = new String[]{
            "*      *", "********", "        ",
            "          **    ", "    **          ", "    **    **    ",
            "  *****  ", "*   * *   *     *", "   *  *  *  *   ",
            "           **              **           ", "  **** "};

        patterns[6] = new String[]{
            "*      *", "        ", "********",
            "            **  ", "  **            ", "  **        **  ",
            "   ***   ", "*   * *   * *   *", "   *  *  *  *   ",
            "             ***        ***             ", " ****  "};

        patterns[7] = new String[]{
            "********", "        ", "        ",
            "              **", "**              ", "**            **",
            "    *    ", "****  ****   *** ", "    **    **    ",
            "                ********                ", "****   "};
    }

    /**
     * Sets state 1 on every slot after the coins (obstacles, missile, beam) without changing their
     * visibility; the beam spawn calls this and then reactivates only the beam slots.
     */
    public void resetObjects() {
        for (int index = gameObjectCount; index < gameObjects.count; index++) {
            gameObjects.extraData[index][0] = 1;
        }
    }

    public Loader createLoader() {
        return null;
    }

    /**
     * Distance runs at one tenth of the pixels travelled. The padding right-aligns the number in
     * the five-character buffer, e.g. distance 42 gives padding 3, shown as "   42".
     */
    public void addDistance(int amount) {
        travelled += amount;
        // The long total keeps sub-ten remainders between calls, e.g. two calls adding 7 give
        // travelled 14 and distance 1.
        distance = (int) (travelled / 10L);
        int padding = distance >= 10000 ? 0 : distance >= 1000 ? 1 : distance >= 100 ? 2 : distance >= 10 ? 3 : 4;
        GameHost.formatDigits(distance, padding, distanceDigits);
    }

    public void addCoin() {
        coinCount++;
        // Padding 1 keeps index 0 free, and it is rewritten to 'x' so that, for example, 7 coins
        // read "x7".
        GameHost.formatDigits(coinCount, 1, coinDigits);
        coinDigits[0] = 'x';
    }

    public void addZombieKill() {
        zombieKills++;
        GameHost.formatDigits(zombieKills, 1, zombieDigits);
        zombieDigits[0] = 'x';
    }

    public boolean loseLife() {
        // The guard stops lives at -1. over and endTime are set only on the first drop below zero,
        // e.g. 0 to -1, so later hits neither restart the end board nor lower lives further.
        if (lives >= 0) {
            lives--;
            if (lives < 0 && !over) {
                over = true;
                endTime = game.frameTime;
            }
        }
        return over;
    }

    public void loadStep(int step) {
        switch (step) {
            case 0:
                // Steps 0 through 24 give 25 steps; the host calls loadStep with each index.
                game.scene.totalSteps = 25;
                return;
            case 1:
                jetpack = new FlameTrap(game, "jetpack", "bug", 1, 2);
                // The two halves sum to the screen width, so the jetpack starts 40 px left of the
                // right edge, e.g. x 200 on a 240-wide screen.
                jetpack.addSprite(game.screenWidth / 2 + game.screenWidth / 2 - 40, game.screenHeight / 2 + 30, 0, 5, 1, 0, new int[]{0, 0}, true);
                return;
            case 2:
                jetpack.initEffect(game, 1);
                return;
            case 3:
                jetpack.initEffect(game, 2);
                return;
            case 4:
                jetpack.initEffect(game, 3);
                return;
            case 5:
                jetpack.initEffect(game, 4);
                return;
            case 6:
                // Zombie slots start at 0,0 and hidden; updateGame places them later, once their
                // state slot reads 0.
                zombies = new ZombieActor(game, "zombie", null, 1, 2);
                for (int i = 0; i < zombieCount; i++) {
                    zombies.addSprite(0, 0, 0, 0, 1, 0, new int[]{0, 0}, false);
                }
                zombies.build();
                return;
            case 7:
                ((TutorialScreen) game.scene).initZombies(game, zombies, width);
                ((TutorialScreen) game.scene).loadStage(game, 3);
                ((TutorialScreen) game.scene).attachPlayer(jetpack);
                return;
            case 8:
                // The four add loops fix the slot order that updateGame's index arithmetic
                // assumes: coins, obstacles, missiles, beams.
                gameObjects = new EnemySprite(game, "jetobjects", "gameobjects", 1, 7);
                for (int i = 0; i < gameObjectCount; i++) {
                    gameObjects.addSprite(0, 0, 0, 0, 1, 0, new int[]{1, 0}, false);
                }
                for (int i = 0; i < obstacleCount; i++) {
                    gameObjects.addSprite(0, 0, 0, 2, 1, 0, new int[]{1, 1, 0, 0, 0, 0, 0}, false);
                }
                for (int i = 0; i < missileCount; i++) {
                    gameObjects.addSprite(0, 0, 0, 6, 1, 0, new int[]{1, 3, 0}, false);
                }
                for (int i = 0; i < beamCount; i++) {
                    gameObjects.addSprite(0, 0, 0, 2, 1, 0, new int[]{1, 2, 0, 0, 0}, false);
                }
                gameObjects.build();
                return;
            case 9:
                // Runs after build in step 8, as the sprite set is complete by then.
                gameObjects.initialize(game);
                return;
            case 10: {
                tileMap = new TileMap();
                // 5 header bytes, then two layers of mapWidth * mapHeight tiles: a corridor with solid top and bottom rows
                byte[] mapData = new byte[(mapWidth * mapHeight << 1) + 5];
                for (int column = 0; column < mapWidth; column++) {
                    mapData[5 + 0 * mapWidth + column] = 29;
                    mapData[5 + 0 * mapWidth + column + mapWidth * mapHeight] = -92;
                    mapData[5 + (mapHeight - 2) * mapWidth + column] = 2;
                    mapData[5 + (mapHeight - 1) * mapWidth + column] = 19;
                    mapData[5 + (mapHeight - 1) * mapWidth + column + mapWidth * mapHeight] = -92;
                }
                tileMap.loadFromData(game, mapData, 2, 0, 0, 1, false, mapWidth, mapHeight, 32, 32, 1, 1);
                // Set after loadFromData so the loader cannot overwrite it.
                tileMap.tilesetSize = 100;
                return;
            }
            case 11:
                // The parallax ground layer exists only at quality 0; paint and updateGame check
                // it for null and otherwise use a flat fill.
                if (game.quality == 0) {
                    groundLayer = new TileMap();
                    groundLayer.load(game, 2, 3, 0, 0, 3, false, "ground", 1);
                }
                return;
            case 12:
                foreLayer = new TileMap();
                foreLayer.load(game, 1, 2, 0, 0, 2, false, "fore", 1);
                return;
            case 13:
                // Steps 13 through 17 request the images and font that paint and the end board
                // later ask for by the same paths and index.
                game.loadImage("images/board.png");
                return;
            case 14:
                game.getFont(7);
                return;
            case 15:
                dialog = new TextBox();
                dialog.setText(game, new String[]{"Hey you, STOP.", "This area is infected.", "Entrance not allowed.", "Dont let him go.", "He has a JETPACK."}, 80, 2000, 7);
                return;
            case 16:
                game.loadImage("images/gold.png");
                return;
            case 17:
                game.loadImage("images/zombie.png");
                return;
            case 18:
                game.loadSound("coin");
                return;
            case 19:
                game.loadSound("crash");
                return;
            case 20:
                game.loadSound("flame");
                return;
            case 21:
                game.loadSound("laser");
                return;
            case 22:
                game.loadSound("missile");
                return;
            case 23:
                game.loadSound("zombie");
                return;
            default:
                if (step == 24) {
                    game.playMusic("menumusic");
                    SoundPlayer.markStop("menumusic");
                }
                return;
        }
    }

    /**
     * Ownership of the built tile map passes to the host here, and the local reference is cleared.
     * Paint and update read game.layout from then on, so reset must run only once per load.
     */
    public void reset() {
        for (int i = 0; i < zombieCount; i++) {
            zombies.visible[i] = false;
        }
        jetpack.xs[0] = 40;
        // Read before tileMap is cleared below.
        jetpack.ys[0] = tileMap.mapHeight - 32;
        game.sceneStarted = true;
        game.layout = tileMap;
        tileMap = null;
    }

    public void paint(Graphics graphics) {
        // The world and the dialog are drawn only after reset has set game.layout; the HUD below
        // is drawn during loading too.
        if (game.layout != null) {
            graphics.setColor(180, 180, 180);
            graphics.fillRect(0, 0, width, height);
            if (groundLayer != null) {
                groundLayer.render(game, graphics);
            } else {
                // Without a ground layer the background is a flat fill.
                graphics.setColor(100, 100, 120);
                graphics.fillRect(0, 0, width, height);
            }
            game.layout.prevScrollX = game.layout.scrollX;
            game.layout.prevScrollY = game.layout.scrollY;
            zombies.paintAll(game, graphics);
            jetpack.paintAll(game, graphics);
            gameObjects.paintAll(game, graphics);
            game.layout.render(game, graphics);
            if (foreLayer != null) {
                foreLayer.render(game, graphics);
            }
            int dialogY = 0;
            // Indexes outside 0 to 4 leave the dialog at the top of the screen.
            switch (dialog.getLineIndex()) {
                case 0:
                case 2:
                case 4:
                    dialogY = height / 2 - 20;
                    break;
                case 1:
                case 3:
                    dialogY = height / 2 + 20;
                    break;
                default:
                    break;
            }
            dialog.draw(game, graphics, 0, dialogY, true);
        }
        // Heads run leftward from the right edge, 16 px apart; once lives reach 0 or -1 the loop
        // draws nothing.
        for (int i = 0; i < lives; i++) {
            graphics.drawImage(game.loadImage("images/head.png"), game.screenWidth - 16 - i * 16, 4, Graphics.TOP|Graphics.LEFT);
        }
        game.drawText(graphics, width - 4, 18, "Distance", null, 4, Graphics.RIGHT);
        game.drawText(graphics, width - 4, 32, null, distanceDigits, 5, Graphics.RIGHT);
        graphics.drawImage(game.loadImage("images/gold.png"), 6, 4, Graphics.TOP|Graphics.LEFT);
        game.drawText(graphics, 30, 8, null, coinDigits, 4, Graphics.LEFT);
        graphics.drawImage(game.loadImage("images/zombie.png"), 4, 30, Graphics.TOP|Graphics.LEFT);
        game.drawText(graphics, 30, 38, null, zombieDigits, 4, Graphics.LEFT);
        if (over) {
            if (canRetry) {
                game.drawText(graphics, 2, height - 18, "Retry", null, 2, 0);
            }
            game.drawText(graphics, width - 4, height - 18, "Menu", null, 6, Graphics.RIGHT);
        } else {
            if (game.gameState != 6) {
                game.drawText(graphics, 2, height - 18, "Pause", null, 6, 0);
                game.drawText(graphics, width - 4, height - 18, "Menu", null, 6, Graphics.RIGHT);
            } else {
                game.drawText(graphics, 2, height - 18, "Resume", null, 6, 0);
                game.drawText(graphics, width - 4, height - 18, "Restart", null, 6, Graphics.RIGHT);
            }
        }
        // The message shows only while host frameTime is under 2000 ms.
        if (game.frameTime < 2000L) {
            game.drawText(graphics, width / 2, 80, message, null, 4, Graphics.HCENTER);
        }
        if (over) {
            // End screen: the board grows, then distance, coins, zombies and stars are counted up one after another
            int countDuration = game.quality == 0 ? 1000 : 500;
            int phaseLength = countDuration * 2;
            // elapsed is negative during the first second after the run ends, so nothing of the
            // board shows yet.
            int elapsed = (int) (game.frameTime - endTime - 1000L);
            int total = 0;
            int boardWidth = 0;
            int boardHeight = 0;
            boolean showScore = false;
            if (elapsed > 0 && elapsed < 300) {
                // The board grows linearly, e.g. on a 240-wide screen at elapsed 150 the width is
                // 232*150/300 = 116.
                boardWidth = Math.min(300, (width - 8) * elapsed / 300);
                boardHeight = Math.min(140, height - 8) * elapsed / 300;
            } else if (elapsed >= 300) {
                boardWidth = Math.min(300, width - 8);
                boardHeight = Math.min(140, height - 8);
            }
            // The tiled board is skipped while either side is under 64 px.
            if (boardWidth >= 64 && boardHeight >= 64) {
                TiledBackground.drawTiled(game, graphics, "images/board.png", width / 2 - boardWidth / 2, height / 2 - boardHeight / 2, boardWidth, boardHeight);
            }
            if (elapsed > 300) {
                showScore = true;
                game.drawText(graphics, width / 2, height / 2 - 34, "TRY AGAIN?", null, 4, Graphics.HCENTER);
            }
            if (elapsed > 300 && elapsed < phaseLength + 300) {
                // Counts up over countDuration and then holds, e.g. distance 500 at elapsed 800
                // with 1000 ms gives 500*500/1000 = 250.
                int shownDistance = distance * Math.min(countDuration, elapsed - 300) / countDuration;
                // formatDigits returns the index after the last digit, where the " m" suffix is
                // written; the seven-character buffer fits five digits plus the suffix.
                int end = GameHost.formatDigits(shownDistance, 0, scoreDigits);
                scoreDigits[end] = ' ';
                scoreDigits[end + 1] = 'm';
                game.drawText(graphics, width / 2 + 10, height / 2 - 8, "Dist : ", null, 6, Graphics.RIGHT);
                game.drawText(graphics, width / 2 + 10, height / 2 - 8, null, scoreDigits, 4, 0);
                total = shownDistance;
            } else if (elapsed >= phaseLength + 300) {
                total = distance;
            }
            int coinStart = phaseLength + 300;
            if (elapsed > coinStart && elapsed < coinStart + phaseLength) {
                // The icon sits 32 px inside the board's left edge, and the count is drawn 32 px
                // to its right.
                graphics.drawImage(game.loadImage("images/gold.png"), (width - boardWidth + 64) / 2, height / 2 - 10, 0);
                int shownCoins = coinCount * Math.min(countDuration, elapsed - coinStart) / countDuration;
                int end = GameHost.formatDigits(shownCoins, 0, scoreDigits);
                scoreDigits[end] = ' ';
                scoreDigits[end + 1] = 'x';
                scoreDigits[end + 2] = '5';
                game.drawText(graphics, (width - boardWidth + 64) / 2 + 32, height / 2 - 8, null, scoreDigits, 4, 0);
                // Coins score 5 each and zombie kills 10; once a phase is past, its full value
                // goes into total so the later phases add to it.
                total += shownCoins * 5;
            } else if (elapsed >= coinStart + phaseLength) {
                total += coinCount * 5;
            }
            int zombieStart = coinStart + phaseLength;
            if (elapsed > zombieStart && elapsed < zombieStart + phaseLength) {
                graphics.drawImage(game.loadImage("images/zombie.png"), (width - boardWidth + 64) / 2, height / 2 - 10, 0);
                int shownKills = zombieKills * Math.min(countDuration, elapsed - zombieStart) / countDuration;
                int end = GameHost.formatDigits(shownKills, 0, scoreDigits);
                scoreDigits[end] = ' ';
                scoreDigits[end + 1] = 'x';
                scoreDigits[end + 2] = '1';
                scoreDigits[end + 3] = '0';
                game.drawText(graphics, (width - boardWidth + 64) / 2 + 32, height / 2 - 8, null, scoreDigits, 4, 0);
                total += shownKills * 10;
            } else if (elapsed >= zombieStart + phaseLength) {
                total += zombieKills * 10;
            }
            int starStart = zombieStart + phaseLength;
            if (elapsed > starStart) {
                int stars;
                // total*8/12000 maps to stars: under 4500 gives 0, 4500 to 7499 gives 1, 7500 to
                // 10499 gives 2, and 10500 or more gives 3.
                switch (total * 8 / 12000) {
                    case 0:
                    case 1:
                    case 2:
                        stars = 0;
                        break;
                    case 3:
                    case 4:
                        stars = 1;
                        break;
                    case 5:
                    case 6:
                        stars = 2;
                        break;
                    default:
                        stars = 3;
                        break;
                }
                // Stars light up one by one over countDuration, e.g. 3 stars at half time show 1.
                int shownStars = stars * Math.min(countDuration, elapsed - starStart) / countDuration;
                for (int star = 0; star < 3; star++) {
                    if (shownStars > star) {
                        // The star image holds two 28x26 frames side by side; the frame at x 28
                        // marks earned stars and the frame at x 0 the rest.
                        graphics.drawRegion(game.loadImage("images/star.png"), 28, 0, 28, 26, 0, width / 2 - 30 + star * 30, height / 2 - 10, Graphics.TOP|Graphics.HCENTER);
                    } else {
                        graphics.drawRegion(game.loadImage("images/star.png"), 0, 0, 28, 26, 0, width / 2 - 30 + star * 30, height / 2 - 10, Graphics.TOP|Graphics.HCENTER);
                    }
                }
                canRetry = true;
            }
            if (showScore) {
                GameHost.formatDigits(total, 0, scoreDigits);
                game.drawText(graphics, width / 2 + 10, height / 2 + 20, "Score : ", null, 4, Graphics.RIGHT);
                game.drawText(graphics, width / 2 + 10, height / 2 + 20, null, scoreDigits, 6, 0);
            }
            // score follows the running total on each paint, so a save made before the counts
            // finish stores the partial value.
            score = total;
        }
    }

    public void updateGame(int tick) {
        // gameState 6 is the paused state, as paint shows Resume and Restart then; nothing moves
        // while paused or before reset.
        if (game.layout != null && game.gameState != 6) {
            if (!over) {
                // After the run ends the jetpack stops, but the world and enemies keep advancing
                // behind the board.
                jetpack.advance(game, tick);
            }
            // The intro runs in order: animation 5 until the dialog is done, then 2, and when 2
            // reports playState 0 the player gets control under animation 0.
            if (dialog.isDone() && jetpack.animIndex[0] == 5) {
                jetpack.setAnimation(0, 2);
            }
            if (jetpack.animIndex[0] == 2 && jetpack.playState[0] == 0) {
                jetpack.setAnimation(0, 0);
                jetpack.controlled = true;
            }
            if (groundLayer != null) {
                // Parallax: ground scrolls at half speed with y at two thirds, clamped to 0
                // through mapHeight minus screen height; the fore layer scrolls at double speed,
                // offset 320 up.
                groundLayer.scrollX = game.layout.scrollX / 2;
                groundLayer.scrollY = MathUtil.clamp(2 * game.layout.scrollY / 3, 0, groundLayer.mapHeight - height);
            }
            if (foreLayer != null) {
                foreLayer.scrollX = game.layout.scrollX << 1;
                foreLayer.scrollY = game.layout.scrollY - 320;
            }
            gameObjects.advance(game, tick);
            zombies.advance(game, tick);
            if (distance > nextPatternDistance) {
                int baseY = MathUtil.randomBetween(40, 320);
                int layout = MathUtil.randomBetween(0, patterns[0].length - 1);
                // All coin slots are cleared before a new layout is placed, so coins from the last
                // pattern vanish even if still on screen.
                for (int i = 0; i < gameObjectCount; i++) {
                    gameObjects.visible[i] = false;
                    gameObjects.extraData[i][0] = 1;
                }
                int placed = 0;
                int rowLength = 0;
                // When the random draw from 0 to 6 is not below 5, no coins are placed and
                // rowLength stays 0.
                if (MathUtil.randomBetween(0, 6) < 5) {
                    for (int row = 0; row < patterns.length; row++) {
                        rowLength = patterns[0][layout].length();
                        for (int column = 0; column < rowLength; column++) {
                            if (placed < gameObjectCount && patterns[row][layout].charAt(column) != ' ') {
                                gameObjects.extraData[placed][0] = 0;
                                // Coins start just past the right screen edge on a 20 px grid;
                                // placed stops at 60, so larger layouts are cut off.
                                gameObjects.xs[placed] = game.layout.scrollX + game.screenWidth + column * 20;
                                gameObjects.ys[placed] = baseY + row * 20;
                                gameObjects.visible[placed] = true;
                                gameObjects.setAnimation(placed, 0);
                                gameObjects.frameCounter[placed] = placed % 4;
                                placed++;
                            }
                        }
                    }
                }
                // Converts pixels to distance units: screenWidth/10 covers the screen and
                // rowLength*2 covers rowLength*20 px of coins, e.g. distance 300, width 240 and 16
                // columns give 300+24+32 plus 0 to 20.
                nextObstacleDistance = distance + game.screenWidth / 10 + (rowLength << 1) + MathUtil.randomBetween(0, 20);
                nextPatternDistance = Integer.MAX_VALUE;
            }
            if (distance > nextObstacleDistance) {
                int index = gameObjectCount;
                for (int i = 0; i < obstacleCount; i++) {
                    gameObjects.visible[index + i] = false;
                    gameObjects.extraData[index + i][0] = 1;
                }
                int maxOffset = 0;
                // The bound is drawn again on each pass, so anywhere from none to both obstacle
                // slots may be filled.
                for (int i = 0; i < MathUtil.randomBetween(0, obstacleCount); i++) {
                    int size = MathUtil.randomBetween(3, 8) * 13;
                    int angle = MathUtil.randomBetween(-1, 2) * 45 + 90;
                    int direction = MathUtil.randomBetween(-1, 1);
                    int y = MathUtil.randomBetween(size + 40, 480 - size);
                    int gap = MathUtil.randomBetween(0, 150);
                    // Obstacles keep their state in extraData: [2] size, [3] angle of 45, 90 or
                    // 135, [4] direction, [5] world x and [6] y; xs and ys are zeroed.
                    gameObjects.xs[index] = 0;
                    gameObjects.ys[index] = 0;
                    gameObjects.visible[index] = true;
                    gameObjects.extraData[index][0] = 0;
                    gameObjects.extraData[index][2] = size;
                    gameObjects.extraData[index][3] = angle;
                    gameObjects.extraData[index][4] = direction;
                    // Each further obstacle lies past the previous span plus i*(gap+150) px, and
                    // maxOffset records the furthest reach.
                    gameObjects.extraData[index][5] = game.layout.scrollX + game.screenWidth + size + maxOffset + i * (gap + 150);
                    gameObjects.extraData[index][6] = y;
                    maxOffset = Math.max(maxOffset, size + i * (gap + 150));
                    index++;
                }
                // maxOffset/10 converts the obstacle span to distance units, so the next coin
                // pattern waits until the obstacles have passed.
                nextPatternDistance = distance + game.screenWidth / 10 + maxOffset / 10 + MathUtil.randomBetween(10, 20);
                nextObstacleDistance = Integer.MAX_VALUE;
            }
            if (distance > nextMissileDistance) {
                int index = gameObjectCount + obstacleCount;
                for (int i = 0; i < missileCount; i++) {
                    gameObjects.visible[index + i] = false;
                    gameObjects.extraData[index + i][0] = 1;
                }
                int maxDelay = 0;
                for (int i = 0; i < missileCount; i++) {
                    // The missile lines up 24 px above the jetpack's current y and stores its
                    // launch time in whole seconds, 4 to 7 s ahead.
                    gameObjects.ys[index] = jetpack.ys[0] - 24;
                    gameObjects.extraData[index][0] = 0;
                    gameObjects.visible[index] = true;
                    int delay = MathUtil.randomBetween(4, 7);
                    gameObjects.extraData[index][2] = (int) (game.frameTime / 1000L + delay);
                    maxDelay = Math.max(maxDelay, delay);
                    index++;
                }
                // Longer delays and higher levels space missiles further apart, e.g. delay 5 at
                // level 2 adds 130 + 0..20 + 500.
                nextMissileDistance = distance + 130 + MathUtil.randomBetween(0, 20) + maxDelay * 50 * FlameTrap.difficultyLevel(game);
            }
            if (distance > nextBeamDistance) {
                int index = gameObjectCount + obstacleCount + missileCount;
                for (int i = 0; i < beamCount; i++) {
                    gameObjects.visible[index + i] = false;
                    gameObjects.extraData[index + i][0] = 1;
                }
                // Clears the obstacle and missile states as well, so a beam spawn resets
                // everything after the coins.
                resetObjects();
                for (int i = 0; i < beamCount; i++) {
                    gameObjects.extraData[index][0] = 0;
                    gameObjects.visible[index] = true;
                    // Beam state: [2] 0 to 8, [3] 1 to 3, [4] start time in seconds.
                    gameObjects.extraData[index][2] = MathUtil.randomBetween(0, 8);
                    gameObjects.extraData[index][3] = MathUtil.randomBetween(1, 3);
                    gameObjects.extraData[index][4] = (int) (game.frameTime / 1000L);
                    index++;
                }
                int level = FlameTrap.difficultyLevel(game);
                // The beam reschedules beam, obstacle and missile thresholds from the difficulty
                // level, e.g. level 1 gives 200 to 245, 110 to 150 and 100 to 135 units ahead; the
                // coin pattern threshold is left unchanged.
                nextBeamDistance = distance + level * 200 + MathUtil.randomBetween(0, level * 45);
                nextObstacleDistance = distance + level * 110 + MathUtil.randomBetween(0, level * 40);
                nextMissileDistance = distance + level * 100 + MathUtil.randomBetween(0, level * 35);
            }
            if (distance > nextZombieDistance) {
                for (int i = 0; i < zombieCount; i++) {
                    // Zombies are spawned only into free slots (state 0). extraData[1] holds the
                    // speed, which can be negative or zero at quality 0 but is always 1-2 elsewhere.
                    if (zombies.extraData[i][0] == 0) {
                        zombies.extraData[i][0] = 1;
                        if (game.quality == 0) {
                            zombies.extraData[i][1] = MathUtil.randomBetween(-2, 2);
                        } else {
                            zombies.extraData[i][1] = MathUtil.randomBetween(1, 2);
                        }
                        zombies.visible[i] = true;
                        zombies.setAnimation(i, 0);
                        zombies.frameCounter[i] = i % 7;
                        // Zombies enter up to 800 px past the right screen edge, all on the fixed
                        // ground line y 477.
                        int x = game.layout.scrollX + game.screenWidth + MathUtil.randomBetween(0, 800);
                        zombies.xs[i] = x;
                        zombies.ys[i] = 477;
                    }
                }
                nextZombieDistance = distance + 100;
            }
        }
    }

    public void handleInput(KeyState keys, int tick) {
        if (!over) {
            if (game.gameState != 6) {
                // Presses advance the dialog until it is done; only then does the jetpack read
                // keys.
                if (dialog.isDone()) {
                    jetpack.handleInput(game, keys, tick);
                } else if (keys.pressed) {
                    dialog.advance(game);
                }
            }
        } else if (keys.fire) {
            // Each fire pulls endTime back 50 ms, which fast-forwards the end board because
            // elapsed is measured from endTime.
            if (game.frameTime - endTime > 1000L && !canRetry) {
                endTime -= 50L;
            } else if (canRetry && keys.pressed) {
                game.gameState = 3;
                GameHost.saveMax("jetpack", 0, score);
            }
        }
        // The non-short-circuit & evaluates both flags but gives the same result as &&.
        if (keys.softLeft & keys.pressed) {
            if (!over) {
                if (game.gameState != 6) {
                    game.pauseGame();
                } else {
                    game.resumeGame();
                }
            } else if (canRetry) {
                game.gameState = 3;
                GameHost.saveMax("jetpack", 0, score);
                over = false;
            }
        }
        if (keys.softRight & keys.pressed) {
            // While paused, soft-right is labelled Restart and sets state 3; otherwise it returns
            // to the menu. Both paths save the score under "jetpack".
            if (game.gameState == 6) {
                game.gameState = 3;
                GameHost.saveMax("jetpack", 0, score);
                return;
            }
            game.returnToMenu(2);
            GameHost.saveMax("jetpack", 0, score);
        }
    }

    public Object query(String key, Object value) {
        // setGame must come before any other call, as every method reads game, width and height.
        if (key.equals("setGame")) {
            game = (GameHost) value;
            width = game.screenWidth;
            height = game.screenHeight;
        }
        if (key.equals("reCalc")) {
            if (groundLayer != null) {
                groundLayer.resize(game);
            }
            if (foreLayer != null) {
                foreLayer.resize(game);
            }
        }
        // Every key, known or not, returns null.
        return null;
    }

    public void dispose() {
        jetpack.dispose();
        // Nulling the layers makes the null checks in paint, updateGame and query skip them
        // afterwards.
        if (groundLayer != null) {
            groundLayer.dispose();
            groundLayer = null;
        }
        if (foreLayer != null) {
            foreLayer.dispose();
            foreLayer = null;
        }
    }
}
