/*
 * Runs the main menu scene: a loading screen, a timed logo intro with a particle burst, and then a
 * sideways-scrolling row of category columns that the player browses with the arrow keys. The
 * frame update moves a shared state number: 0 is loading, 1 is the intro, 2 is the live menu, and
 * 3 to 5 lead toward a game, downloads or level selection. draw, handleKeys and onFinish all read
 * that state number. On fire, the chosen item becomes a category*10+item code that opens a web
 * page, hands off to a sub-screen through the host's nextScreen, submits stored scores over HTTP,
 * or toggles and saves a setting. Column widths, per-column selections and the scroll offset are
 * shared arrays that selectItem, handleKeys, buildMenu and draw keep in step.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.Bouncer;
import unnamed.GameScreen;
import unnamed.HttpRequest;
import unnamed.IntroBug;
import unnamed.KeyState;
import unnamed.MathUtil;
import unnamed.ParticleSystem;
import unnamed.SettingsStore;
import unnamed.SoundPlayer;

public final class MenuScene extends Bouncer {
	/**
	 * Starting at Long.MAX_VALUE keeps frameTime - startTime negative, so neither the two-second
	 * boot check in update nor the 200 ms plate delay in draw can pass until onFinish stamps a
	 * real time.
	 */
	private long startTime = Long.MAX_VALUE;
	private ParticleSystem introEffect;
	public IntroBug mascot;
	/**
	 * While set, update waits until the mascot reaches state 3, then shows the new-version
	 * messages once and clears the flag.
	 */
	public boolean newVersionNoticePending = false;
	/**
	 * While set, fire is ignored in handleKeys; once the mascot's speech is done, update opens the
	 * app page and clears the flag.
	 */
	public boolean appLinkPending = false;
	/**
	 * Index of the focused column among the seven categories; it starts on the second column.
	 */
	private int selectedCategory = 1;
	/**
	 * Pixel width each column takes in draw: the larger of its widest label in font 8 and its
	 * highlighted label in font 9, plus 30 pixels of gap.
	 */
	private int[] columnWidths = {0, 0, 0, 0, 0, 0, 0};
	/**
	 * Widest label of each column in font 8, filled by buildMenu; a column that loses focus
	 * shrinks back to this plus 30.
	 */
	private int[] minColumnWidths = {0, 0, 0, 0, 0, 0, 0};
	/**
	 * One remembered row per column, so moving left and right returns to the item last highlighted
	 * there.
	 */
	private int[] selectedItems = {0, 0, 0, 0, 0, 0, 0};
	/**
	 * Pixel distance the column strip should be shifted left; scrollOffset eases toward it each
	 * frame.
	 */
	private int targetScrollOffset = 0;
	private int scrollOffset = 0;
	private boolean initialized = false;
	/**
	 * Icon cell numbers, shaped like the menu labels; draw cuts a 24x24 cell at column id%5 and
	 * row id/5, so 23 gives column 3, row 4, i.e. x 72, y 96.
	 */
	private int[][] iconIndices = {
			{3, 15},
			{1, 23},
			{0, 20, 21, 22},
			{18, 14, 8, 17, 2, 9},
			{12, 6, 10, 5, 24},
			{19},
			{7, 16, 13, 11, 4}
	};
	/**
	 * One line shown under the icon for each menu item, in the same shape as the labels; entries 1
	 * to 4 of the Settings row are rewritten by refreshSettingLabels.
	 */
	private String[][] itemDescriptions = {
			{"Open pixelmoth wap site", "Exit application"},
			{"Check new games", "Send us your feedbacks"},
			{"Select a game to play", "Swing to save flowers", "Max distance on air", "Kill dreadful zombies"},
			{"Select a category", "Search new games", "Listen recent music", "Watch new video clips", "Download +18 content", "Get more category"},
			{"Socialize yourself", "Send your high scores", "Share game on facebook", "Share game on twitter", "Send invitation email"},
			{"About this application"},
			{"Set game preferences", "Details are HIGH", "Music is ON", "Sound is ON", "Vibration is ON"}
	};
	/**
	 * Message sets handed to mascot.showMessages, picked by fixed index: 0 while scores are sent,
	 * 1 when a check starts, 7 for a found update, 8 while a check is still running.
	 */
	private String[][] statusMessages = {
			{"I am sending your scores. Please be patient."},
			{"Just a moment. I am checking if new version of this application is released."},
			{"Use up - down keys to select a game from the list."},
			{"Select a free content category from the list below.", "Click to open and search in it."},
			{"You can share this game application with friends if you like it.", "Use arrow keys to select a social network."},
			{"This application was developed by pixelmoth team in 2012.", "In addition my name is Pixel Moth.", "And I belong to my creator."},
			{"Select a setting you want to change.", "Then click to change value."},
			{"New version of app exists.", "You are redirecting to site."},
			{"Still checking update status.", "Please wait to complete."}
	};
	/**
	 * Set when the intro falls back to low details because of a poor frame rate; while set,
	 * startup does not overwrite quality with the stored value.
	 */
	public boolean detailsForced = false;

	/**
	 * Starts in state 0, so draw shows the loading screen; labels are filled from the game's
	 * current flags here and refilled after update loads the stored settings.
	 */
	public MenuScene(GameScreen game) {
		super(game);
		state = 0;
		game.getFont(7);
		refreshSettingLabels(game, 0);
	}

	// Update setting display labels for Details, Music, Sound, Vibration (mode 0 updates all)
	private void refreshSettingLabels(GameScreen game, int mode) {
		// Mode numbers equal the item indices 1 to 4 of the Settings column, so each toggle case
		// passes its own item number; any other mode changes nothing. Quality 0 counts as high.
		if (mode == 0 || mode == 1) {
			// Details item with quality mode
			if (game.quality == 0) {
				itemDescriptions[6][1] = "Details are HIGH";
			} else {
				itemDescriptions[6][1] = "Details are LOW";
			}
		}
		if (mode == 0 || mode == 2) {
			// Music item
			if (game.musicEnabled) {
				itemDescriptions[6][2] = "Music is ON";
			} else {
				itemDescriptions[6][2] = "Music is OFF";
			}
		}
		if (mode == 0 || mode == 3) {
			// Sound item
			if (game.soundEnabled) {
				itemDescriptions[6][3] = "Sound is ON";
			} else {
				itemDescriptions[6][3] = "Sound is OFF";
			}
		}
		if (mode == 0 || mode == 4) {
			// Vibration item
			if (game.vibrationEnabled) {
				itemDescriptions[6][4] = "Vibration is ON";
			} else {
				itemDescriptions[6][4] = "Vibration is OFF";
			}
		}
	}

	/**
	 * Seven rows of labels, each headed by its category name, with the same row lengths as
	 * itemDescriptions and iconIndices so one pair of indices is valid in all three.
	 */
	public final String[][] getResources() {
		return new String[][]{
				{"Visit Pixelmoth", "Quit"},
				{"Check Updates", "Rate Application"},
				{"Play Game", "Rope Swinger", "Chopper Rider", "Jetpack Hunter"},
				{"Free Content", "Java Game", "Mp3 Music", "Music Video", "XXX Content", "More"},
				{"Social Media", "Submit Scores", "Share on Facebook", "Share on Twitter", "Invite Friends"},
				{"Credits"},
				{"Settings", "Quality", "Music", "Sound FX", "Vibration"}
		};
	}

	// Highlight a menu item and update layout
	public final void selectItem(GameScreen game, int category, int item) {
		// The item is used unchecked and must lie inside the column. The width is measured in font
		// 9 because the highlighted label is drawn in that font. Example: with columns 0 and 1 at
		// 80 and 110 pixels and category 2 chosen, the target becomes 190.
		selectedCategory = category;
		selectedItems[selectedCategory] = item;
		int w = Math.max(minColumnWidths[selectedCategory], MathUtil.measureText(game, menuItems[selectedCategory][selectedItems[selectedCategory]], null, 9));
		columnWidths[selectedCategory] = w + 30;
		targetScrollOffset = 0;
		// targetScrollOffset is the sum of the widths of all columns left of the selected one;
		// update() eases scrollOffset toward it so the selected column slides to a fixed x.
		for (int i = 0; i < selectedCategory; i++) {
			targetScrollOffset += columnWidths[i];
		}
	}

	// Handle keys
	public final void handleKeys(GameScreen game, KeyState keys, int frameTick) {
		// Keys act only in the live menu with a mascot built; loading, the intro and the leaving
		// states ignore input.
		if (state != 2 || mascot == null) {
			return;
		}
		if (keys.left) {
			if (selectedCategory > 0) {
				// The column being left no longer shows a font-9 label, so it shrinks to its
				// minimum; the newly focused column is measured with its highlighted label, and
				// the target is summed again over the columns before it.
				columnWidths[selectedCategory] = minColumnWidths[selectedCategory] + 30;
				selectedCategory--;
				columnWidths[selectedCategory] = Math.max(minColumnWidths[selectedCategory], MathUtil.measureText(game, menuItems[selectedCategory][selectedItems[selectedCategory]], null, 9)) + 30;
				targetScrollOffset = 0;
				for (int i = 0; i < selectedCategory; i++) {
					targetScrollOffset += columnWidths[i];
				}
			}
		}
		if (keys.right) {
			// Moving past the last column does nothing, and neither does moving left from the
			// first; there is no wrap-around.
			if (selectedCategory < menuItems.length - 1) {
				columnWidths[selectedCategory] = minColumnWidths[selectedCategory] + 30;
				selectedCategory++;
				columnWidths[selectedCategory] = Math.max(minColumnWidths[selectedCategory], MathUtil.measureText(game, menuItems[selectedCategory][selectedItems[selectedCategory]], null, 9)) + 30;
				targetScrollOffset = 0;
				for (int i = 0; i < selectedCategory; i++) {
					targetScrollOffset += columnWidths[i];
				}
			}
		}
		if (keys.up) {
			// Up and down stop at the ends of the column. Only this column's width changes, and it
			// lies at or right of the focus, so targetScrollOffset does not need to be summed
			// again.
			if (selectedItems[selectedCategory] > 0) {
				selectedItems[selectedCategory]--;
				columnWidths[selectedCategory] = Math.max(minColumnWidths[selectedCategory], MathUtil.measureText(game, menuItems[selectedCategory][selectedItems[selectedCategory]], null, 9)) + 30;
			}
		}
		if (keys.down) {
			if (selectedItems[selectedCategory] < menuItems[selectedCategory].length - 1) {
				selectedItems[selectedCategory]++;
				columnWidths[selectedCategory] = Math.max(minColumnWidths[selectedCategory], MathUtil.measureText(game, menuItems[selectedCategory][selectedItems[selectedCategory]], null, 9)) + 30;
			}
		}
		// Forward input to bug sprite animation
		mascot.handleInput(game, keys, frameTick);

		// The coin sound plays on every accepted fire press, including the one that only reports a
		// running update check.
		if (keys.fire && !appLinkPending) {
			game.playSound("coin");
			GameHost host = (GameHost) game;
			// While the update check runs, fire only shows the still-checking messages and
			// no menu action runs.
			if (host.updateChecker.isRunning()) {
				mascot.showMessages(game, statusMessages[8]);
				return;
			}

			// Each item is keyed as category * 10 + item; this stays unique because no category
			// holds more than ten items, so an eleventh item in a column would collide with the
			// next category.
			switch (selectedCategory * 10 + selectedItems[selectedCategory]) {
				// openUrl exits the application after a successful platform request, so these
				// cases end the session.
				case 0: // Visit site -> open partner URL
					openUrl(game, "?partner=app");
					return;
				case 1: // Quit
					game.exit();
					return;
				case 10: // Check Updates
					mascot.showMessages(game, statusMessages[1]);
					((GameHost) game).startUpdateCheck();
					return;
				case 11: // Rate Application
					openUrl(game, "/rate.xhtml");
					return;
				case 20: // Play Game
					mascot.showMessages(game, statusMessages[2]);
					return;
				case 21: // Rope Swinger
					((GameHost) game).nextScreen = "levels";
					((GameHost) game).query("levels", game);
					// state 5 makes update() set mascot.state to 6; the level-selection target
					// must be set before the transition.
					state = 5;
					return;
				case 22: // Chopper Rider
					((GameHost) game).nextScreen = "driver";
					// State 3 makes update keep the mascot in state 4 every frame; the game itself
					// is named only through nextScreen.
					state = 3;
					return;
				case 23: // Jetpack Hunter
					((GameHost) game).nextScreen = "jetpack";
					state = 3;
					return;
				case 30: // Free Content
					mascot.showMessages(game, statusMessages[3]);
					return;
				// Each download case sets the same screen and differs only in the ctype query
				// value; state 4 drives the mascot to state 5.
				case 31: // Java Game
					((GameHost) game).nextScreen = "download";
					((GameHost) game).query("download", game);
					((GameHost) game).query("ctype", "game");
					state = 4;
					return;
				case 32: // Mp3 Music
					((GameHost) game).nextScreen = "download";
					((GameHost) game).query("download", game);
					((GameHost) game).query("ctype", "music");
					state = 4;
					return;
				case 33: // Music Video
					((GameHost) game).nextScreen = "download";
					((GameHost) game).query("download", game);
					((GameHost) game).query("ctype", "clip");
					state = 4;
					return;
				case 34: // XXX Content
					((GameHost) game).nextScreen = "download";
					((GameHost) game).query("download", game);
					((GameHost) game).query("ctype", "xxx");
					state = 4;
					return;
				case 35: // More
					openUrl(game, "/mobile/search.xhtml?partner=app");
					return;
				case 40: // Social Media
					mascot.showMessages(game, statusMessages[4]);
					return;
				case 41: { // Submit Scores
					mascot.showMessages(game, statusMessages[0]);
					// The payload lists ten rope entries, read from keys rope0 to rope9 and
					// numbered 1 to 10, then one drive and one jetpack entry, joined by "|".
					// Example: if rope0 holds 5 and rope1 holds 7, it begins "rope,1,5|rope,2,7".
					// Any exception from the store or the request is reported as an httperror for
					// "scores".
					try {
						String userId = ((GameHost) game).uid;
						SettingsStore store = new SettingsStore("bugtery");
						StringBuffer buf = new StringBuffer(200);
						for (int i = 1; i <= 10; i++) {
							if (i > 1) {
								buf.append("|");
							}
							buf.append("rope,");
							buf.append(i);
							buf.append(",");
							buf.append(store.get("rope" + (i - 1)));
						}
						buf.append("|drive,1,");
						buf.append(store.get("drive0"));
						buf.append("|jetpack,1,");
						buf.append(store.get("jetpack0"));
						// The store is closed before the request is made, so the HTTP call does
						// not keep it open.
						store.close();
						HttpRequest req = new HttpRequest();
						req.requestText(game, "scores", "http://api." + ((GameHost) game).domain + "/getdata.aspx?secret=SECRET_PLACEHOLDER&prov=PROVIDER_ID_PLACEHOLDER&method=scores&uid=" + userId, buf.toString());
					} catch (Exception exc) {
						((GameHost) game).query("httperror", "scores");
						return;
					}
					return;
				}
				case 42: // Share on Facebook
					openUrl(game, "/share.xhtml?partner=facebook");
					return;
				case 43: // Share on Twitter
					openUrl(game, "/share.xhtml?partner=twitter");
					return;
				case 44: // Invite Friends
					openUrl(game, "/share.xhtml?partner=email");
					return;
				case 50: // Credits
					mascot.showMessages(game, statusMessages[5]);
					return;
				case 60: // Settings
					mascot.showMessages(game, statusMessages[6]);
					return;
				case 61: { // Quality toggle
					// Quality alternates between 0 (high) and 1 (low); the label is updated, then
					// the value is saved under "details", which update reads at startup.
					game.quality = (game.quality + 1) % 2;
					refreshSettingLabels(game, 1);
					GameHost.save("details", String.valueOf(game.quality));
					return;
				}
				case 62: // Music toggle
					game.musicEnabled = !game.musicEnabled;
					// When music is turned on, the menu music is reloaded and restarted inside a
					// stopUpdates/startUpdates pair.
					if (game.musicEnabled) {
						game.stopUpdates();
						game.loadMusic("menumusic");
						game.playMusic("menumusic");
						SoundPlayer.markStop("menumusic");
						game.playMusic("menumusic");
						game.startUpdates();
					} else {
						SoundPlayer.markStop("menumusic");
					}
					refreshSettingLabels(game, 2);
					// Saved as "1" or "0" because startup treats only "1" as on.
					GameHost.save("music", game.musicEnabled ? "1" : "0");
					return;
				case 63: // Sound FX toggle
					game.soundEnabled = !game.soundEnabled;
					refreshSettingLabels(game, 3);
					GameHost.save("sounds", game.soundEnabled ? "1" : "0");
					return;
				case 64: // Vibration toggle
					game.vibrationEnabled = !game.vibrationEnabled;
					refreshSettingLabels(game, 4);
					GameHost.save("vibra", game.vibrationEnabled ? "1" : "0");
					return;
				default:
					return;
			}
		}
	}

	// Launch external URL via platform request
	public static void openUrl(GameScreen game, String path) {
		try {
			// On success the application exits at once; if platformRequest throws, the exception
			// is dropped and the menu stays open.
			game.starter.platformRequest("http://" + ((GameHost) game).domain + path);
			game.exit();
		} catch (Exception exc) {
		}
	}

	public final void update(GameScreen game, int frameTick) {
		// The base class update runs before this scene's own logic on every frame.
		super.update(game, frameTick);

		// Runs once. Updates are paused while resources load and are resumed at the end of the
		// block; frameReady is set to 1 for the duration.
		if (!initialized) {
			game.stopUpdates();
			state = 0;
			game.frameReady = 1;

			// With no nextScreen the scene does a full start-up with settings and the intro;
			// otherwise it skips the intro, builds the menu at once and puts the mascot straight
			// into state 3.
			if (((GameHost) game).nextScreen == null) {
				// Load saved settings from RMS
				SettingsStore store = new SettingsStore("bugtery");
				String value = store.get("details");
				// A missing value reads as "0", so a first run starts with high details and with
				// sound, music and vibration off.
				if (value.equals("")) value = "0";
				if (!detailsForced) {
					game.quality = Integer.parseInt(value);
				}

				value = store.get("sounds");
				if (value.equals("")) value = "0";
				game.soundEnabled = value.equals("1");

				value = store.get("music");
				if (value.equals("")) value = "0";
				game.musicEnabled = value.equals("1");

				value = store.get("vibra");
				if (value.equals("")) value = "0";
				game.vibrationEnabled = value.equals("1");

				store.close();

				// Refresh setting labels after loading
				refreshSettingLabels(game, 0);

				// Load intro resources
				game.loadImage("menu/dodisoft.png");
				game.loadImage("menu/dright.png");
				game.loadImage("menu/dleft.png");
				game.loadImage("menu/s.png");
				game.loadImage("menu/plate.png");
				game.loadImage("menu/scroll.png");

				// Create intro particle explosion
				int maxParticles = game.quality == 0 ? 40 : 8;
				introEffect = new ParticleSystem(game, 0, 0, "sprites/particles/explosion.sif", null, 0, 5, 1, maxParticles);
				introEffect.configure(50, 50, 0, 80, -40, true, true, 0, 0, 1, maxParticles, 1, 1, true, 600);
				introEffect.originX = game.screenWidth / 2;
				introEffect.originY = game.screenHeight / 2;
				// Starting at minus twice the longer screen side puts the logo pieces off screen.
				// On a 240x320 screen offsetX is -640, so the text image drawn with -offsetX/2
				// starts 320 pixels below its resting place.
				offsetX = -2 * Math.max(game.screenWidth, game.screenHeight);
				startTransition(1, 1);
				introEffect.start(true);
			} else {
				// Return from sub-scene
				buildMenu(game);
				mascot.state = 3;
				mascot.setAnimation(1, 4);
				mascot.resetSprite(1);
				state = 2;
			}

			GameScreen.sleep(200L);
			initialized = true;
			game.startUpdates();
		}

		// Boot complete check: if 2 seconds elapsed since intro started
		if (game.frameTime - startTime > 2000L && state == 1 && game.frameReady == 0) {
			game.stopUpdates();
			introEffect.dispose();
			introEffect = null;

			// Unload intro resources
			game.unloadImage("menu/dodisoft.png");
			game.unloadImage("menu/dright.png");
			game.unloadImage("menu/dleft.png");
			game.unloadImage("menu/s.png");
			game.unloadImage("menu/plate.png");

			buildMenu(game);
			state = 2;
			game.startUpdates();
		}

		if (state == 1) {
			// Intro animation; drop to low details when the frame rate is poor
			introEffect.updateParticles(game, frameTick);
			// When the intro runs below 10 fps at high quality, details drop to low, and the
			// selection moves to Settings > Quality so buildMenu opens the menu on the changed
			// item.
			if (game.fps < 10 && game.quality == 0) {
				game.quality = 1;
				detailsForced = true;
				selectedCategory = 6;
				selectedItems[selectedCategory] = 1;
				refreshSettingLabels(game, 1);
			}
		} else if (state == 2) {
			// Normal updating
			mascot.advance(game, frameTick);
			// The new-version notice waits for the mascot's state 3 so the messages appear only
			// once it has settled; the app link waits for its speech to finish.
			if (newVersionNoticePending) {
				if (mascot.state == 3) {
					newVersionNoticePending = false;
					mascot.showMessages(game, statusMessages[7]);
				}
			} else if (appLinkPending && mascot.speech.isDone()) {
				openUrl(game, "/app.xhtml?partner=app");
				appLinkPending = false;
			}
		} else if (state == 3) {
			// Launching a game
			mascot.state = 4;
			mascot.advance(game, frameTick);
		} else if (state == 4) {
			// Opening downloads
			mascot.state = 5;
			mascot.advance(game, frameTick);
		} else if (state == 5) {
			// Opening level selection
			mascot.state = 6;
			mascot.advance(game, frameTick);
		}

		if (targetScrollOffset != scrollOffset) {
			// Each frame covers a sixteenth of the remaining distance but at least one pixel, so
			// the scroll always arrives. Example: from 0 to 190 the first step is 11, the next 11
			// (179/16), and the last steps are single pixels.
			scrollOffset += Math.max(1, Math.abs(targetScrollOffset - scrollOffset) / 16) * MathUtil.sign(targetScrollOffset - scrollOffset);
		}
	}

	// Build the main menu UI: bug mascot, menu items, ground tiles
	private void buildMenu(GameScreen game) {
		// Loads the menu art, the coin sound and the menu music, starts the music, and creates the
		// two-layer mascot that draw paints on either side of the icon.
		game.loadImage("menu/floor.png");
		game.loadImage("menu/icons.png");
		game.loadImage("menu/bugtery.png");
		game.loadSound("coin");
		game.loadMusic("menumusic");
		game.playMusic("menumusic");

		// Create bug mascot sprite
		mascot = new IntroBug(game, "bigbug", "bug", 1, 0);
		mascot.addSprite(0, 0, 0, 7, 1, 0, null, false);
		mascot.addSprite(0, 0, 0, 6, 1, 0, null, true);

		// Calculate column widths based on menu item text widths
		game.getFont(8);
		game.getFont(9);
		// Loop per category
		for (int col = 0; col < menuItems.length; col++) {
			int maxW = 0;
			for (int i = 0; i < menuItems[col].length; i++) {
				maxW = Math.max(maxW, MathUtil.measureText(game, menuItems[col][i], null, 8));
			}
			minColumnWidths[col] = maxW;
			columnWidths[col] = Math.max(minColumnWidths[col], MathUtil.measureText(game, menuItems[col][selectedItems[col]], null, 9)) + 30;
			if (col < selectedCategory) {
				targetScrollOffset += columnWidths[col];
			}
			// scrollOffset is snapped to targetScrollOffset so the menu appears in place without
			// scrolling in; targetScrollOffset is added to here, so buildMenu assumes it starts at
			// zero.
			scrollOffset = targetScrollOffset;
		}
	}

	/**
	 * Only during the intro does this stamp startTime, which starts the two-second count in
	 * update, and set frameReady to 1.
	 */
	public final void onFinish(GameScreen game) {
		switch (state) {
			case 1:
				startTime = game.frameTime;
				game.frameReady = 1;
				break;
			default:
				break;
		}
	}

	public final void begin(GameScreen game) {
		game.gameState = 3;
	}

	public final void draw(GameScreen game, Graphics canvas) {
		// Each state draws a full frame: state 0 a white loading screen, state 1 the logo intro,
		// and states 2 to 5 the menu, which stays visible during the leaving animations.
		if (state == 0) {
			// Loading state - white screen with centered text
			canvas.setColor(255, 255, 255);
			canvas.fillRect(0, 0, game.screenWidth, game.screenHeight);
			game.drawText(canvas, game.screenWidth / 2, game.screenHeight / 2, "Loading...", null, 7, Graphics.HCENTER);
		} else if (state == 1) {
			// Intro logo animation
			canvas.setColor(255, 255, 255);
			canvas.fillRect(0, 0, game.screenWidth, game.screenHeight);

			// The plate appears after the first 200 ms, or at once at low quality; particles are
			// drawn only at high quality.
			if (game.frameTime - startTime > 200L || game.quality == 1) {
				canvas.drawImage(game.loadImage("menu/plate.png"), game.screenWidth / 2, game.screenHeight / 2, Graphics.HCENTER|Graphics.VCENTER);
			}
			if (introEffect != null && game.quality == 0) {
				introEffect.render(game, canvas);
			}
			// Logo pieces slide in with the offset
			canvas.drawImage(game.loadImage("menu/dodisoft.png"), game.screenWidth / 2, game.screenHeight / 2 + 50 - offsetX / 2, Graphics.TOP|Graphics.HCENTER);
			canvas.drawImage(game.loadImage("menu/dleft.png"), game.screenWidth / 2 - 20 + offsetX / 2, game.screenHeight / 2 + 6, Graphics.HCENTER|Graphics.VCENTER);
			canvas.drawImage(game.loadImage("menu/dright.png"), game.screenWidth / 2 + offsetX / 10, game.screenHeight / 2 - 2 + offsetX / 2, Graphics.HCENTER|Graphics.VCENTER);
			canvas.drawImage(game.loadImage("menu/s.png"), game.screenWidth / 2 + 16 - offsetX / 2, game.screenHeight / 2 - 2, Graphics.HCENTER|Graphics.VCENTER);
			// Bottom credit text
			game.drawText(canvas, game.screenWidth / 2, game.screenHeight - 14, "a pixelmoth.example production", null, 7, Graphics.HCENTER);
		} else if (state == 2 || state == 3 || state == 4 || state == 5) {
			// Main menu rendering with background
			canvas.setColor(60, 0, 70);
			canvas.fillRect(0, 0, game.screenWidth, game.screenHeight);

			// Decorative triangles
			canvas.setColor(90, 0, 100);
			canvas.fillTriangle(0, 0, game.screenWidth / 2, game.screenHeight - 60, game.screenWidth, game.screenHeight / 2);
			canvas.setColor(120, 0, 130);
			canvas.fillTriangle(0, 0, game.screenWidth, 0, game.screenWidth, game.screenHeight / 2);

			// Selection band and menu list
			// The selected row sits 242 pixels above the bottom, but never higher than y=30 on
			// short screens.
			int selectedRowY = Math.max(30, game.screenHeight - 242);
			canvas.setColor(200, 200, 200);
			canvas.drawLine(0, selectedRowY + 20, game.screenWidth, selectedRowY + 20);
			int columnX = 0;
			// Column x is screenWidth/2 - 60 + columnX - scrollOffset. Once scrollOffset equals
			// the width of the columns left of the focus, the focused column sits at screenWidth/2
			// - 60. The other rows are indented 2 pixels and spaced 20 pixels apart above and
			// below.
			for (int i = 0; i < this.menuItems.length; i++) {
				// Draw items above selected
				for (int j = this.selectedItems[i] - 1; j >= 0; j--) {
					game.drawText(canvas, game.screenWidth / 2 - 58 + columnX - this.scrollOffset, selectedRowY + 2 - (this.selectedItems[i] - j) * 20, this.menuItems[i][j], null, 8, Graphics.LEFT);
				}
				// Draw selected item with highlight
				if (this.selectedCategory == i) {
					canvas.drawImage(game.loadImage("menu/scroll.png"), game.screenWidth / 2 - 60 + columnX - this.scrollOffset, selectedRowY + 4, Graphics.TOP|Graphics.RIGHT);
					game.drawText(canvas, game.screenWidth / 2 - 60 + columnX - this.scrollOffset, selectedRowY, this.menuItems[i][this.selectedItems[i]], null, 9, Graphics.LEFT);
				} else {
					game.drawText(canvas, game.screenWidth / 2 - 60 + columnX - this.scrollOffset, selectedRowY, this.menuItems[i][this.selectedItems[i]], null, 8, Graphics.LEFT);
				}
				// Draw items below selected
				for (int j = this.selectedItems[i] + 1; j < this.menuItems[i].length; j++) {
					game.drawText(canvas, game.screenWidth / 2 - 58 + columnX - this.scrollOffset, selectedRowY + 4 + (j - this.selectedItems[i]) * 20, this.menuItems[i][j], null, 8, Graphics.LEFT);
				}
				columnX += this.columnWidths[i];
			}

			// Draw floor tiles
			for (int i = 0; i <= game.screenWidth / 40; i++) {
				canvas.drawImage(game.loadImage("menu/floor.png"), i * 40, game.screenHeight - 40, 0);
			}

			// Draw bug sprite
			mascot.paintSprite(game, canvas, 0);

			// Draw menu icon
			int iconId = iconIndices[selectedCategory][selectedItems[selectedCategory]];
			// Until the mascot reaches state 3 its sign shows the logo image; after that it shows
			// the chosen item's icon, label and description.
			if (mascot.state < 3) {
				canvas.drawImage(game.loadImage("menu/bugtery.png"), mascot.xs[0] - 39, mascot.ys[0] - 80, 0);
			} else {
				canvas.drawRegion(game.loadImage("menu/icons.png"), iconId % 5 * 24, iconId / 5 * 24, 24, 24, 0, mascot.xs[0] - 43, mascot.ys[0] - 87, 0);
				game.drawText(canvas, mascot.xs[0] + 23, mascot.ys[0] - 80, menuItems[selectedCategory][selectedItems[selectedCategory]], null, 7, Graphics.HCENTER);
				game.drawText(canvas, mascot.xs[0] - 43, mascot.ys[0] - 60, itemDescriptions[selectedCategory][selectedItems[selectedCategory]], null, 7, Graphics.LEFT);
			}

			// Draw the mascot's second layer
			mascot.paintSprite(game, canvas, 1);
		}
	}

	// Release the mascot sprite
	public final void restore(GameScreen game) {
		// Clearing the field also makes handleKeys ignore input until buildMenu creates a new
		// mascot.
		if (mascot != null) {
			mascot.dispose();
			mascot = null;
		}
	}
}
