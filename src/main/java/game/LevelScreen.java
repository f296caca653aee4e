/*
 * Runs one playable level and its end-of-level summary. Host and screen size come in through
 * query("setGame"). The numbered loadStep calls then build the player, an optional ground layer
 * and stone emitter, the stage map and the object set, in that order. reset hands the stage map to
 * host.layout and places the player on the start tile. On each frame, updateGame advances objects,
 * camera shake, falling stones, the clock and the flower preview, and sets gameState 7 once every
 * flower is collected. handleInput routes keys to the player, pause, preview skip and the summary
 * choices, while paint draws the level, HUD, the map view for gameState 6 and the animated score
 * tally.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BonusBlock;
import unnamed.Disposable;
import unnamed.GameScreen;
import unnamed.KeyState;
import unnamed.Loader;
import unnamed.MathUtil;
import unnamed.ParticleSystem;
import unnamed.RopeRider;
import unnamed.Screen;
import unnamed.SoundPlayer;
import unnamed.TileMap;
import unnamed.TiledBackground;

/**
 * host must be set through query("setGame") before loadStep, reset or any per-frame call, since
 * every method reads host or the screen size.
 */
public final class LevelScreen implements Screen, Disposable {

    /**
     * Copied from host in query("setGame") and not refreshed on "reCalc".
     */
    private int screenWidth;

    private int screenHeight;

    /**
     * Set once by updateGame when gameState becomes 7 or 8. It switches paint to the summary and
     * handleInput to the end-of-level keys.
     */
    public boolean ended = false;

    public BonusBlock objects;

    /**
     * Start of the summary timeline. On a failure it is backdated 2000 ms, and handleInput pulls
     * it back 50 ms per fire frame to fast-forward the tally.
     */
    public long endTime = 0;

    /**
     * Frame time when the level was paused. On resume, levelStartTime is shifted by the paused
     * span so the clock skips it.
     */
    private long pauseStart;

    private String flowerText;

    private String ropeText;

    private String goldText;

    private RopeRider player;

    /**
     * Created only at quality 0 and null otherwise.
     */
    private ParticleSystem stoneEmitter;

    /**
     * Created only at quality 0. When it is null, paint fills the screen green instead.
     */
    private TileMap groundLayer;

    /**
     * Held only between loadStep 3 and reset, which moves it to host.layout.
     */
    private TileMap stageMap;

    /**
     * Cell column and row of the last 0xAB tile in scan order, each plus one. reset turns them
     * into pixels.
     */
    private int startX;

    private int startY;

    /**
     * Frame time the clock counts from. It lies in the future during the flower preview and moves
     * forward on resume or on a preview skip.
     */
    private long levelStartTime = 0;

    private int elapsedSeconds = 0;

    private char[] timeText = { '0', '0', ':', '0', '0' };

    /**
     * One buffer shared by every tally line and by the final score in the same paint call.
     */
    private char[] scoreText = new char[12];

    /**
     * Number of 0xAC tiles found by loadStep 6. The win check, the preview and the star rating all
     * use it.
     */
    private int flowerTotal = 0;

    /**
     * Number of 0xAA tiles, which feed the star rating's maximum.
     */
    private int coinTotal = 0;

    /**
     * How many flowers the camera preview has visited so far. Once it equals flowerTotal, the
     * preview stops.
     */
    private int previewIndex = 0;

    private long lastPreviewTime = 0;

    /**
     * Pixel centres of the flower tiles in scan order, used by the camera preview.
     */
    private int[][] flowerSpots = new int[10][2];

    /**
     * When host.stage passes this value after a win, the game returns to the menu instead of
     * starting another stage.
     */
    private int maxLevel = 10;

    /**
     * Copied from tally at the end of each summary paint. handleInput saves it.
     */
    private int score = 0;

    /**
     * Becomes true once the star phase is painted, and stays true afterwards. Only then do fire
     * and softRight move on to the next stage.
     */
    private boolean starsShown = false;

    private GameHost host;

    /**
     * Clears host.sceneStarted, which reset sets again after loading. No Loader is supplied.
     */
    public final Loader createLoader() {
        host.sceneStarted = false;
        return null;
    }

    /**
     * Performs one of the loading steps of the level.
     */
    public final void loadStep(int step) {
        // Each step does one small piece of loading. Step 0 sets totalSteps to 13, matching cases
        // 0 to 12. The steps must run in order, because step 5 needs objects from step 4 and step
        // 6 needs both stageMap and objects.
        switch (step) {
            case 0:
                host.scene.totalSteps = 13;
                // Keeps the highest stage ever reached under "maxLevSwing", where an empty string
                // means nothing was saved yet. For example, saved "4" and stage 3 keep 4.
                int maxSwing = host.stage;
                String saved = GameHost.load("maxLevSwing");
                if (!saved.equals("")) {
                    maxSwing = Math.max(maxSwing, Integer.parseInt(saved));
                }
                GameHost.save("maxLevSwing", String.valueOf(maxSwing));
                break;
            case 1:
                // The sprite's position is overwritten by reset. The player is then attached to
                // host.scene, which must be a TutorialScreen, or the casts below fail.
                player = new RopeRider(host, "bug", null, 1, 3);
                player.addSprite(screenWidth/2, screenHeight-60, 0, 6, 1, 0, null, true);
                ((TutorialScreen) host.scene).loadStage(host, 1);
                ((TutorialScreen) host.scene).attachPlayer(player);
                break;
            case 2:
                if (host.quality == 0) {
                    groundLayer = new TileMap();
                    groundLayer.load(host, 1, 3, 0, 0, 3, false, "ground", 0);
                }
                break;
            case 3:
                stageMap = new TileMap();
                // host.stage picks which stage map to load. It is read again after a win, once
                // handleInput has incremented it.
                stageMap.load(host, host.stage, 2, 0, 0, 1, false, "stage", 0);
                stageMap.tilesetSize = 100;
                break;
            case 4:
                objects = new BonusBlock(host, "swingobjects", "gameobjects", 2, 3);
                break;
            case 5:
                // Must run after the constructor and before the addSprite calls in step 6.
                objects.init(host);
                break;
            case 6:
                // 0xAB marks the start tile, 0xAC the flowers to collect
                int flowerCount = 0;
                int coinCount = 0;
                // Scans every cell of layer 2, row by row. (i << 5) + 16 is the cell centre in
                // pixels, so column 3 gives 112, and each tile code adds its own offset from that
                // centre.
                for (int j = 0; j < stageMap.rows; ++j) {
                    for (int i = 0; i < stageMap.cols; ++i) {
                        int tile = stageMap.getTile(i, j, 2);
                        switch (tile) {
                            case 0xA7:
                                objects.addSprite((i << 5) + 16 - 26, (j << 5) + 16 + 24, 0, 4, 0, 2, new int[]{ 0, 2, 0 }, false);
                                break;
                            case 0xA8:
                                objects.addSprite((i << 5) + 16 - 6, (j << 5) + 16 + 24, 0, 4, 0, 0, new int[]{ 0, 2, 0 }, false);
                                break;
                            case 0xA9:
                                objects.addSprite((i << 5) + 16, (j << 5) + 16 + 16, 0, 3, 0, 0, new int[]{ 0, 2, 0 }, false);
                                break;
                            case 0xAA:
                                // The third extra value cycles 0..3 across coins in scan order.
                                objects.addSprite((i << 5) + 16, (j << 5) + 16, 0, 1, 0, 0, new int[]{ 0, 1, coinCount % 4 }, false);
                                // Counts only 0xAA tiles. It also feeds the modulo on the previous
                                // line, so the first four coins get 0, 1, 2 and 3.
                                ++coinCount;
                                break;
                            case 0xAB:
                                // A later 0xAB tile overwrites an earlier one. If there is none,
                                // startX and startY stay 0.
                                startX = i + 1;
                                startY = j + 1;
                                break;
                            case 0xAC:
                                ++flowerCount;
                                // flowerSpots holds 10 entries, so a stage with more than 10
                                // flower tiles overflows it.
                                flowerSpots[flowerCount - 1][0] = (i << 5) + 16;
                                flowerSpots[flowerCount - 1][1] = (j << 5) + 16;
                                objects.addSprite((i << 5) + 16, (j << 5) + 16, 0, 0, 0, 0, new int[]{ 0, 0, 0 }, false);
                                break;
                        }
                    }
                }
                // Called once, after every addSprite.
                objects.build();
                // The flower total includes every flower tile scanned. The win check compares
                // flowersCollected to it.
                flowerTotal = flowerCount;
                coinTotal = coinCount;
                // Runs after flowerTotal is set, so with 6 flowers the HUD reads "0/6".
                updateFlowerText(0);
                updateRopeText(0);
                break;
            case 7:
                if (host.quality == 0) {
                    stoneEmitter = new ParticleSystem(host, 0, -50, "sprites/particles/stone.sif", null, 0, 4, 1, 10);
                    stoneEmitter.configure(0, 100, 1, 0, 0, false, true, 0, 30, 1, 10, 0, 0, false, 1200);
                }
                break;
            case 8:
                // Preloads the board image that the summary tiles.
                host.loadImage("images/board.png");
                break;
            case 9:
                host.loadSound("boing");
                break;
            case 10:
                host.loadSound("coin");
                break;
            case 11:
                host.loadSound("collapse");
                break;
            case 12:
                // Marks the menu music to stop as the last loading step.
                SoundPlayer.markStop("menumusic");
                break;
        }
    }

    /**
     * For example, 2 of 5 flowers gives "2/5". The total always comes from flowerTotal.
     */
    public final void updateFlowerText(int fc) {
        flowerText = fc + "/" + flowerTotal;
    }

    /**
     * For example, 3 gives "3x".
     */
    public final void updateRopeText(int rc) {
        ropeText = rc + "x";
    }

    /**
     * For example, 7 gives "x7".
     */
    public final void updateGoldText(int gc) {
        goldText = "x" + gc;
    }

    /**
     * Must run after loadStep 6, since it needs stageMap, player and the start cell.
     */
    public final void reset() {
        host.sceneStarted = true;
        // Ownership of the stage map passes to host.layout. Because stageMap is nulled, reset is
        // meant to run once per loadStep sequence.
        host.layout = stageMap;
        stageMap = null;
        ended = false;
        // Start is delayed by 2 s per flower plus 2 s, covering the camera preview.
        levelStartTime = host.frameTime + (flowerTotal + 1) * 2000;
        // The time is backdated 1000 ms, so the first flower is focused after about 1 s.
        lastPreviewTime = host.frameTime - 1000;
        previewIndex = 0;
        // Turns the start cell into pixels. A start tile in column 4, row 2 is stored as 5 and 3,
        // giving x = 160 - 16 = 144, the column centre, and y = 96, the top of the row below.
        player.xs[0] = (startX << 5) - 0x10;
        player.ys[0] = startY << 5;
        player.setAnimation(0, 6);
        // Picks transform 0 when the player starts in the left half of the map, and 2 otherwise.
        if (player.xs[0] < host.layout.mapWidth / 2) {
            ((RopeRider) player).transforms[0] = 0;
        } else {
            ((RopeRider) player).transforms[0] = 2;
        }
        updateGoldText(0);
    }

    /**
     * Nothing level-related is drawn until reset has set host.layout. Later draws cover earlier
     * ones, so the layout and objects go over the player and the stones.
     */
    public final void paint(Graphics g) {
        if (host.layout != null) {
            if (groundLayer != null) {
                groundLayer.render(host, g);
            } else {
                g.setColor(0, 200, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            player.paintAll(host, g);
            if (stoneEmitter != null) {
                stoneEmitter.render(host, g);
            }
            host.layout.render(host, g);
            objects.paintAll(host, g);
            // The HUD is hidden in gameState 6, which shows the map view instead.
            if (host.gameState != 6) {
                g.drawImage(host.loadImage("images/flower.png"), 4, 4, Graphics.TOP|Graphics.LEFT);
                g.drawImage(host.loadImage("images/gold.png"), 6, 34, Graphics.TOP|Graphics.LEFT);
                g.drawImage(host.loadImage("images/ropegun.png"), screenWidth - 4, 4, Graphics.TOP|Graphics.RIGHT);
                g.drawImage(host.loadImage("images/time.png"), screenWidth - 4, 34, Graphics.TOP|Graphics.RIGHT);
                host.drawText(g, 30, 13, flowerText, null, 4, Graphics.LEFT);
                host.drawText(g, 30, 38, goldText, null, 4, Graphics.LEFT);
                host.drawText(g, screenWidth - 36, 13, ropeText, null, 4, Graphics.RIGHT);
                host.drawText(g, screenWidth - 36, 38, null, timeText, 4, Graphics.RIGHT);
            }
            if (host.gameState == 6) {
                // Picks the largest cell size that fits all columns into the width minus 4 and all
                // rows into the height minus 50, with a minimum of 1. For a 240x320 screen and a
                // 40x30 map, min(5, 9) gives 5, so offsetX is 20 and offsetY is 85.
                int tileSize = Math.max(1, Math.min((screenWidth - 4) / host.layout.cols, (screenHeight - 50) / host.layout.rows));
                int offsetX = (screenWidth - host.layout.cols * tileSize) / 2;
                int offsetY = (screenHeight - host.layout.rows * tileSize) / 2;
                g.setColor(0xFF, 0xFF, 0xFF);
                // A white rectangle 2 px larger on each side forms a border around the brown map
                // area.
                g.fillRect(offsetX - 2, offsetY - 2, host.layout.cols * tileSize + 4, host.layout.rows * tileSize + 4);
                g.setColor(0xA0, 0x50, 0);
                g.fillRect(offsetX, offsetY, host.layout.cols * tileSize, host.layout.rows * tileSize);
                Image minimap = host.loadImage("images/map.png");
                for (int i = 0; i < host.layout.rows; ++i) {
                    for (int j = 0; j < host.layout.cols; ++j) {
                        // Uses the same tile codes as loadStep 6 and maps each to a 12-px frame of
                        // map.png. Any other non-zero tile, including the 0xAB start tile, is
                        // drawn as a black cell.
                        int tile = host.layout.getTile(j, i, 2);
                        if (tile != 0) {
                            int f;
                            switch (tile) {
                                case 0xA7:
                                    f = 4;
                                    break;
                                case 0xA8:
                                    f = 5;
                                    break;
                                case 0xA9:
                                    f = 3;
                                    break;
                                case 0xAA:
                                    f = 0;
                                    break;
                                case 0xAC:
                                    f = 2;
                                    break;
                                default:
                                    g.setColor(0, 0, 0);
                                    g.fillRect(offsetX + j * tileSize, offsetY + i * tileSize, tileSize, tileSize);
                                    f = -1;
                            }
                            if (f != -1) {
                                // flower icons are not shifted horizontally
                                g.drawRegion(minimap, f * 0xC, 0, 0xC, 0xC, 0, offsetX + j * tileSize - (tile == 0xAC ? 0 : 6), offsetY + i * tileSize - 6, 0);
                            }
                        }
                    }
                }
                // Marks the player with frame 1 of map.png, one cell above its pixel position
                // divided by 32. A player at (144, 96) is drawn at cell (4, 2), less 3 px.
                g.drawRegion(minimap, 0xC, 0, 0xC, 0xC, 0, offsetX + player.xs[0] / 32 * tileSize - 3, offsetY + (player.ys[0] / 32 - 1) * tileSize - 3, 0);
                // The title sits 30 px above the map but never higher than y = -4.
                host.drawText(g, screenWidth / 2, Math.max(-4, offsetY - 30), "LEVEL MAP", null, 3, Graphics.HCENTER);
            }
        }
        // Soft-key labels shown while the level is running.
        if (!ended) {
            host.drawText(g, screenWidth - 4, screenHeight - 18, "Menu", null, 6, Graphics.RIGHT);
            if (host.gameState != 6) {
                host.drawText(g, 2, screenHeight - 18, "Pause/Map", null, 6, 0);
            } else {
                host.drawText(g, 2, screenHeight - 18, "Resume", null, 6, 0);
            }
        } else {
            // Redundant with the else branch; the end-of-level summary always runs here.
            // countDuration is the duration of one counting phase and phaseLength the slot reserved
            // for it, so at quality 0 each of the four tallies gets 2000 ms.
            if (ended) {
                // This gives 2000 ms per phase at quality 0 and 1000 ms otherwise.
                int countDuration = host.quality == 0 ? 1000 : 500;
                int phaseLength = countDuration * 2;
                int clearingWidth = 0;
                int clearingHeight = 0;
                // Measured from 1 s after endTime, so nothing is drawn in that first second. A
                // failure backdates endTime 2000 ms, so elapsed is already 1000 and the board
                // opens fully at once.
                int elapsed = (int) (host.frameTime - endTime - 1000);
                int tally = 0;
                boolean showBoard = false;
                int scoreFont = 6;
                // The board grows linearly over 300 ms. On a 240-wide screen at 150 ms, the width
                // is 232 * 150 / 300 = 116.
                if (elapsed > 0 && elapsed < 300) {
                    clearingWidth = Math.min(300, (screenWidth - 8) * elapsed / 300);
                    clearingHeight = (Math.min(140, screenHeight - 8) * elapsed / 300);
                } else if (elapsed >= 300) {
                    clearingWidth = Math.min(300, screenWidth - 8);
                    clearingHeight = Math.min(140, screenHeight - 8);
                }
                // The board is tiled only once both sides reach 64 px.
                if (clearingWidth >= 64 && clearingHeight >= 64) {
                    TiledBackground.drawTiled(host, g, "images/board.png", screenWidth / 2 - clearingWidth / 2, screenHeight / 2 - clearingHeight / 2, clearingWidth, clearingHeight);
                }
                if (elapsed > 300) {
                    showBoard = true;
                    if (host.gameState == 7) {
                        host.drawText(g, screenWidth / 2, screenHeight / 2 - 17 * 2, "LEVEL COMPLETED", null, 4, Graphics.HCENTER);
                    }
                    if (host.gameState == 8) {
                        host.drawText(g, screenWidth / 2, screenHeight / 2 - 17 * 2, "LEVEL FAILED", null, 4, Graphics.HCENTER);
                    }
                }
                // The four tally windows run one after another. With a 2000 ms phase, flowers run
                // 300 to 2300, gold 2300 to 4300, ropes 4300 to 6300 and time 6300 to 8300, and
                // stars come after 8300.
                if (elapsed > 300 && elapsed < phaseLength + 300) {
                    g.drawImage(host.loadImage("images/flower.png"), (screenWidth - clearingWidth + 64) / 2, screenHeight / 2 - 14, 0);
                    // The flower count ramps from 0 to its final value over countDuration ms. With 6
                    // flowers and countDuration 1000, at 500 ms into the phase the result is
                    // 6*500/1000 = 3.
                    int fraction = objects.flowersCollected * Math.min(countDuration, elapsed - 300) / countDuration;
                    int end = GameHost.formatDigits(fraction, 0, scoreText);
                    // formatDigits returns the index after the last digit; the suffix is written
                    // from there. scoreText holds 12 chars, room for six digits plus " x1000".
                    scoreText[end] = ' ';
                    scoreText[end + 1] = 'x';
                    scoreText[end + 2] = '1';
                    scoreText[end + 3] = '0';
                    scoreText[end + 4] = '0';
                    scoreText[end + 5] = '0';
                    host.drawText(g, (screenWidth - clearingWidth + 64) / 2 + 32, screenHeight / 2 - 8, null, scoreText, 4, 0);
                    // tally accumulates the running score across phases. Each later phase adds to or
                    // subtracts from this value, so the phase order fixes the total.
                    tally = fraction * 1000;
                } else if (elapsed >= 300 + phaseLength) {
                    // Once past its phase, each tally contributes its full value so tally stays final
                    // on later frames.
                    tally = objects.flowersCollected * 1000;
                }
                if (elapsed > 300 + phaseLength && elapsed < 300 + phaseLength * 2) {
                    g.drawImage(host.loadImage("images/gold.png"), (screenWidth - clearingWidth + 64) / 2, screenHeight / 2 - 10, 0);
                    // Gold counts up in the second slot, starting at 300 + phaseLength.
                    int frac = objects.coinCount * Math.min(countDuration, elapsed - (300 + phaseLength)) / countDuration;
                    int end = GameHost.formatDigits(frac, 0, scoreText);
                    // The " x100" suffix matches the 100 points per coin added to tally below.
                    scoreText[end] = ' ';
                    scoreText[end + 1] = 'x';
                    scoreText[end + 2] = '1';
                    scoreText[end + 3] = '0';
                    scoreText[end + 4] = '0';
                    host.drawText(g, (screenWidth - clearingWidth + 64) / 2 + 32, screenHeight / 2 - 8, null, scoreText, 4, 0);
                    tally += frac * 100;
                } else if (elapsed >= 300 + phaseLength * 2) {
                    tally += objects.coinCount * 100;
                }
                if (elapsed > 300 + phaseLength * 2 && elapsed < 300 + phaseLength * 3) {
                    g.drawImage(host.loadImage("images/ropegun.png"), (screenWidth - clearingWidth + 64) / 2, screenHeight / 2 - 10, 0);
                    // Ropes count up like the other tallies, but each one takes 10 points from
                    // tally.
                    int frac = player.ropeCount * Math.min(countDuration, elapsed - (300 + phaseLength * 2)) / countDuration;
                    int end = GameHost.formatDigits(frac, 0, scoreText);
                    scoreText[end] = ' ';
                    scoreText[end + 1] = 'x';
                    scoreText[end + 2] = '1';
                    scoreText[end + 3] = '0';
                    host.drawText(g, (screenWidth - clearingWidth + 64) / 2 + 32, screenHeight / 2 - 8, null, scoreText, 4, 0);
                    tally -= frac * 10;
                    // The red font (2) is used once the score can go negative from the rope and
                    // time penalties.
                    scoreFont = 2;
                } else if (elapsed >= 300 + phaseLength * 3) {
                    tally -= player.ropeCount * 10;
                }
                if (elapsed > 300 + phaseLength * 3 && elapsed < 300 + phaseLength * 4) {
                    g.drawImage(host.loadImage("images/time.png"), (screenWidth - clearingWidth + 64) / 2, screenHeight / 2 - 10, 0);
                    // Seconds take 3 points each, as the " x3" suffix shows.
                    int seconds = elapsedSeconds * Math.min(countDuration, elapsed - (300 + phaseLength * 3)) / countDuration;
                    int end = GameHost.formatDigits(seconds, 0, scoreText);
                    scoreText[end] = ' ';
                    scoreText[end + 1] = 'x';
                    scoreText[end + 2] = '3';
                    host.drawText(g, (screenWidth - clearingWidth + 64) / 2 + 32, screenHeight / 2 - 8, null, scoreText, 4, 0);
                    tally -= seconds * 3;
                    scoreFont = 2;
                } else if (elapsed >= 300 + phaseLength * 4) {
                    tally -= elapsedSeconds * 3;
                }
                int bonus;
                int rating;
                switch (host.gameState) {
                    case 7:
                        if (elapsed > 300 + phaseLength * 4) {
                            // rating in eighths of the reachable bonus
                            int maxVA = coinTotal * 100 - flowerTotal * 20 - flowerTotal * 20;
                            bonus = tally - flowerTotal * 1000;
                            // A negative bonus clamps to rating 0, and a maximum of 0 or less
                            // divides by 1.
                            rating = Math.max(0, 8 * bonus / Math.max(1, maxVA));
                            int numStars;
                            switch (rating) {
                                case 5:
                                case 6:
                                    numStars = 2;
                                    break;
                                case 0:
                                case 1:
                                    numStars = 0;
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    numStars = 1;
                                    break;
                                default:
                                    numStars = 3;
                            }
                            // Stars light up one by one across half a slot. starTime reaches
                            // numStars after phaseLength/2 ms.
                            int starTime = numStars * Math.min(phaseLength / 2, (elapsed - (300 + phaseLength * 4))) / (phaseLength / 2);
                            for (int j = 0; j < 3; ++j) {
                                int x;
                                // A lit star uses the frame at x = 28 of star.png, and an unlit
                                // one the frame at x = 0.
                                if (starTime > j) {
                                    x = 4 * 7;
                                } else {
                                    x = 0;
                                }
                                g.drawRegion(host.loadImage("images/star.png"), x, 0, 7 * 4, 13 * 2, 0, screenWidth / 2 - 30 + j * 30, screenHeight / 2 - 10, Graphics.TOP|Graphics.HCENTER);
                            }
                            // Set on the first frame of the star phase, which unlocks the fire and
                            // softRight moves to the next stage.
                            starsShown = true;
                        }
                        break;
                    case 8:
                        if (elapsed > 300 + phaseLength * 4) {
                            host.drawText(g, screenWidth / 2, screenHeight / 2 - 12, "Retry Level", null, 1, Graphics.HCENTER);
                        }
                        break;
                }
                if (showBoard) {
                    // The final score reuses scoreText after the tally lines are drawn, so it
                    // overwrites their digits.
                    GameHost.formatDigits(tally, 0, scoreText);
                    host.drawText(g, screenWidth / 2 + 10, screenHeight / 2 + 20, "Score : ", null, 4, Graphics.RIGHT);
                    host.drawText(g, screenWidth / 2 + 10, screenHeight / 2 + 20, null, scoreText, scoreFont, 0);
                    host.drawText(g, 2, screenHeight - 18, "Retry", null, 2, 0);
                    if (host.gameState == 7) {
                        // "Next Level" appears 5*phaseLength after endTime. That is 10 s at quality 0,
                        // after the star phase has started.
                        if (host.frameTime - endTime > 5 * phaseLength) {
                            host.drawText(g, screenWidth - 4, screenHeight - 18, "Next Level", null, 6, Graphics.RIGHT);
                        }
                    } else {
                        host.drawText(g, screenWidth - 4, screenHeight - 18, "Menu", null, 6, Graphics.RIGHT);
                    }
                }
                // The score saved by handleInput is whatever tally was on the last painted frame.
                // Leaving early therefore stores a partial tally.
                score = tally;
            }
        }
    }

    /**
     * Does nothing before reset sets host.layout or while gameState is 6. The clock, shake and
     * preview all pause in that state.
     */
    public final void updateGame(int tick) {
        if (host.layout != null && host.gameState != 6) {
            objects.advance(host, tick);
            // Every fifth 500 ms window, while host.frameTime/500 is a multiple of 5, the map
            // jitters by up to 3 px per frame, clamped to the map bounds.
            if ((host.frameTime / 500) % 5 == 0) {
                // Clamped to [0, mapWidth - screenWidth], so the shake never scrolls past the map
                // edges.
                host.layout.scrollX = MathUtil.clamp(host.layout.scrollX + MathUtil.randomBetween(-3, 3), 0, host.layout.mapWidth - screenWidth);
                host.layout.scrollY = MathUtil.clamp(host.layout.scrollY + MathUtil.randomBetween(-3, 3), 0, host.layout.mapHeight - screenHeight);
            }
            if (groundLayer != null) {
                // Moves the ground camera in proportion to the layer sizes, plus 100. A layout
                // scrollX of 400 on a 1600-wide map gives 300 on an 800-wide ground layer.
                groundLayer.moveCamera(host.layout.scrollX * groundLayer.mapWidth / host.layout.mapWidth + 100, host.layout.scrollY * groundLayer.mapHeight / host.layout.mapHeight + 100, host.frameTime);
            }
            if (host.quality == 0) {
                // stoneEmitter exists only at quality 0, so this guard must match the one in
                // loadStep case 7.
                stoneEmitter.originX = host.layout.scrollX - 50 + (tick % host.screenWidth + 100);
                stoneEmitter.updateParticles(host, tick);
            }
            // Every 180 tick steps a collapse may trigger: stones fall at quality 0, and there is
            // a 1 in 4 chance of sound and vibration.
            if (GameScreen.isMultiple(tick, host.tickStep * 180) && !ended) {
                if (host.quality == 0) {
                    stoneEmitter.start(true);
                }
                if (MathUtil.randomBetween(1, 4) == 4) {
                    host.playSound("collapse");
                    host.vibrate(500);
                }
            }
            // The clock text is rebuilt only every 50 tick steps, not every frame.
            if ((!ended) && GameScreen.isMultiple(tick, host.tickStep * 50)) {
                // The clock counts from levelStartTime. That time lies in the future during the
                // flower preview, so it is clamped at 0.
                elapsedSeconds = Math.max(0, (int) ((host.frameTime - levelStartTime) / 1000));
                MathUtil.formatTime(timeText, elapsedSeconds);
            }
            player.advance(host, tick);
            // Runs once, on the first update where gameState is 7 or 8.
            if (!ended && (host.gameState == 7 || host.gameState == 8)) {
                ended = true;
                if (host.gameState == 7) {
                    endTime = host.frameTime;
                    host.levelWon = true;
                }
                if (host.gameState == 8) {
                    // Backdating by 2000 ms puts the summary past both 1000 ms thresholds at once.
                    // The player stops getting input, and the board opens immediately.
                    endTime = host.frameTime - 2000;
                    host.levelWon = false;
                }
            }
            if (ended) {
                // 300 ms after endTime, the view starts scrolling up 1 px per update until scrollY
                // reaches 0.
                if (host.frameTime - endTime > 300) {
                    host.layout.scrollY = Math.max(0, host.layout.scrollY - 1);
                }
            }
            // All flowers collected is a win. With zero flowers this holds on the first
            // update.
            if (!ended && objects.flowersCollected == flowerTotal) {
                host.gameState = 7;
            }
            // After reset, the camera visits each flower in turn, 2000 ms apart. The flow
            // matches the level start delay of (flowerTotal + 1) * 2000.
            if (previewIndex < flowerTotal && (host.frameTime - lastPreviewTime > 2000)) {
                ++previewIndex;
                if (previewIndex > 0) {
                    // Focuses on the flower just counted, so index 1 targets flowerSpots[0].
                    host.layout.setCameraFocus(flowerSpots[previewIndex - 1][0], flowerSpots[previewIndex - 1][1], host.frameTime + 2000);
                }
                lastPreviewTime = host.frameTime;
            }
        }
    }

    /**
     * The order matters: player and summary keys first, then the preview skip, then the two soft
     * keys, which can change gameState or host.stage.
     */
    public final void handleInput(KeyState keys, int tick) {
        if (host.gameState != 6) {
            // The player keeps control while the level runs and for the first 1000 ms after
            // endTime.
            if (!ended || host.frameTime - endTime < 1000) {
                player.handleInput(host, keys, tick);
            } else {
                if (keys.fire) {
                    // Each frame fire is held before the stars appear moves endTime back 50 ms, so
                    // 20 such frames skip 1 s of the summary.
                    if (host.frameTime - endTime > 1000 && (!starsShown)) {
                        endTime -= 50;
                    } else if (starsShown) {
                        // Once the stars are shown, a press saves score as the best for index
                        // host.stage - 1. A win moves to the next stage, and a failure keeps
                        // host.stage, so gameState 3 replays the same stage.
                        if (keys.pressed) {
                            GameHost.saveMax("rope", host.stage - 1, score);
                            if (host.gameState == 7) {
                                ++host.stage;
                            }
                            if (host.stage > maxLevel) {
                                host.returnToMenu(2);
                            } else {
                                host.gameState = 3;
                            }
                        }
                    }
                }
            }
        }
        // A key press during the preview skips it. Setting previewIndex to flowerTotal stops
        // further focusing; the focus set here has already expired, so the camera returns to the
        // player.
        if (host.frameTime < levelStartTime) {
            if (keys.pressed) {
                // The clock starts now, and the backdated lastPreviewTime keeps the preview timer
                // expired.
                levelStartTime = host.frameTime;
                previewIndex = flowerTotal;
                lastPreviewTime = host.frameTime - (flowerTotal + 1) * 2000;
                host.layout.setCameraFocus(startX, startY, 30);
            }
        }
        // When ended, this is the Retry key, which saves score and sets gameState 3 without
        // changing host.stage. Otherwise it toggles pause.
        if ((keys.softLeft & keys.pressed)) {
            if (ended) {
                GameHost.saveMax("rope", host.stage - 1, score);
                host.gameState = 3;
                ended = false;
            } else if (host.gameState != 6) {
                host.pauseGame();
                pauseStart = host.frameTime;
            } else {
                host.resumeGame();
                // For example, a 5000 ms pause moves the clock start 5000 ms later, so
                // elapsedSeconds ignores the pause.
                levelStartTime += host.frameTime - pauseStart;
            }
        }
        // When ended, this is the Next Level or Menu key. During play it returns straight to the
        // menu without saving.
        if ((keys.softRight & keys.pressed)) {
            if (ended) {
                switch (host.gameState) {
                    case 7:
                        // A win only advances once starsShown is true, and earlier presses return
                        // with no effect. After the last stage it falls through to the menu.
                        if (starsShown) {
                            GameHost.saveMax("rope", host.stage - 1, score);
                            ++host.stage;
                            if (host.stage <= maxLevel) {
                                host.gameState = 3;

                                return;
                            }
                        } else {
                            return;
                        }
                        // past the last level: falls through to the menu
                    default:
                        host.returnToMenu(2);
                        break;
                }
            } else {
                host.returnToMenu(2);
            }
        }
    }

    /**
     * "setGame" must come first, since it stores host and copies the screen size. "reCalc" resizes
     * the ground layer when present. Every key returns null.
     */
    public final Object query(String key, Object value) {
        if (key.equals("setGame")) {
            host = (GameHost) value;
            screenWidth = host.screenWidth;
            screenHeight = host.screenHeight;
        }
        if (key.equals("reCalc")) {
            if (groundLayer != null) {
                groundLayer.resize(host);
            }
        }
        return null;
    }

    /**
     * Releases the player, emitter and ground layer if present and nulls each one, so a second
     * call skips them.
     */
    public final void dispose() {
        if (player != null) {
            player.dispose();
            player = null;
        }
        if (stoneEmitter != null) {
            stoneEmitter.dispose();
            stoneEmitter = null;
        }
        if (groundLayer != null) {
            groundLayer.dispose();
            groundLayer = null;
        }
    }

}
