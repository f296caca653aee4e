package unnamed;

import bbs.framework.starter.BBSStarter;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen extends GameCanvas implements Screen, Disposable {

	public boolean vibrationEnabled = false;
	public boolean musicEnabled = false;
	public boolean soundEnabled = false;
	private boolean keysReleased = true;

	public int quality = 0;
	private boolean pointerDown = false;
	private boolean pointerHeld = false;

	public int stage = 1;
	public int frameReady = 0;

	public int screenWidth;
	public int screenHeight;

	public int gameState = 0;
	private int savedState = 0;

	private int keyStates = 0;
	private int pointerX = 0;
	private int pointerY = 0;

	public long frameTime = System.currentTimeMillis();
	private long lastPointerTime = 0;
	private long lastFireTime = 0;

	public String[] resourceNames;

	public Hashtable imageCache = new Hashtable();
	private KeyState keys = new KeyState();

	public TileMap layout;

	public Loader loader;

	public Scene scene;

	private Menu menu;
	private Graphics graphics;

	public BBSStarter starter;
	private Hashtable tickers = new Hashtable();

	private int nextMode = 1;

	public int tickStep = 10;
	private int frameTick = 0;

	public int fps = 20;
	private int frameCount = 0;
	private long fpsWindowStart = 0;

	private int touchOffsetX = 0;
	private int touchOffsetY = 0;

	/**
	 * Create the game canvas and store the starter reference.
	 * <p>
	 * The canvas is created with game key events suppressed.
	 */
	public GameScreen(BBSStarter starter) {
		// Passing true to GameCanvas suppresses key events for game keys, so direction and fire
		// input reach update() only through the getKeyStates() polling.
		super(true);
		this.starter = starter;
	}

	/**
	 * Finish initializing the game canvas.
	 * <p>
	 * Sets up the tickers, reads the screen size and enters the loading state.
	 */
	public final void initialize() {
		// This seeds MathUtil.randomSeed from the wall clock. dispose() reseeds it the same way from
		// frameTime.
		MathUtil.randomSeed = System.currentTimeMillis() % 131564211;

		resourceNames = createResourceNames();

		// The draw ticker runs at 4 times the anim interval and the sfx ticker at 8 times. With
		// tickStep 10 that gives 10, 40 and 80.
		tickers.put("anim", new PeriodicTask(this, PeriodicTask.UPDATE, tickStep).start());
		tickers.put("draw", new PeriodicTask(this, PeriodicTask.RENDER, tickStep << 2).start());
		tickers.put("sfx", new PeriodicTask(this, PeriodicTask.SOUND, tickStep << 3).start());

		// This call runs before layout is set, so only the size fields and graphics get filled in
		// here. The fields start at 0, so any non-zero canvas size counts as a change.
		sizeChanged(getWidth(), getHeight());

		// State 1 makes the next update() build a Loader through createLoader(), because loader is
		// still null at this point.
		gameState = 1;
	}

	public final void stopUpdates() {
		((PeriodicTask)tickers.get("anim")).stop();
	}

	/**
	 * Restarts the update ticker; update() pairs it with stopUpdates() around loadStep().
	 */
	public final void startUpdates() {
		((PeriodicTask)tickers.get("anim")).start();
	}

	/**
	 * React to the canvas being resized.
	 * <p>
	 * If the dimensions changed, stores them and notifies the layout, if any.
	 */
	protected void sizeChanged(int width, int height) {
		if (screenWidth != width || screenHeight != height) {
			screenWidth = width;
			screenHeight = height;

			if (layout != null) {
				layout.resize(this);
			}

			// graphics is fetched only once, on the first size change. Later resizes keep the same
			// Graphics object.
			if (graphics == null) {
				graphics = getGraphics();
			}
		}
	}

	/**
	 * Only does anything if soundEnabled is true.
	 */
	public final void loadSound(String name) {
		if (soundEnabled) {
			SoundPlayer.load(this, name, false);
		}
	}

	public final void loadMusic(String name) {
		if (musicEnabled) {
			SoundPlayer.load(this, name, true);
		}
	}

	/**
	 * Only does anything if musicEnabled is true.
	 */
	public final void playMusic(String name) {
		if (musicEnabled) {
			SoundPlayer.markStart(this, name);
		}
	}

	public final void playSound(String name) {
		if (soundEnabled) {
			SoundPlayer.markStart(this, name);
		}
	}

	/**
	 * Load an image from the jar's res/ folder, or a cached copy of it.
	 * @return The requested image, or null if something went wrong.
	 */
	public final Image loadImage(String resource) {
		Image image = null;

		// A cached null is treated like a miss, so the load is tried again.
		if (imageCache.containsKey(resource)) {
			image = (Image)imageCache.get(resource);
		}
	
		if (image == null) {
			try {
				// Names are resolved under /res/ in the jar. A failed load leaves image null and
				// nothing gets cached.
				image = Image.createImage("/res/" + resource);
				imageCache.put(resource, image);
				System.gc();
			} catch (Exception e) {
			}	
		}
		
		return image;
	}

	/**
	 * Release the cached copy of the image, if one exists, and run the GC.
	 */
	public final void unloadImage(String resource) {
		if (imageCache.containsKey(resource)) {
			imageCache.remove(resource);
			System.gc();
		}
	}

	/**
	 * Get the bitmap font named at the given 1-based index of resourceNames.
	 * <p>
	 * Returns the cached object if there is one; otherwise a new font is created, cached and returned.
	 * @return The BitmapFont.
	 */
	public final BitmapFont getFont(int index) {
		// index is 1-based: fontId 1 maps to resourceNames[0]. Index 0 or anything above the
		// length throws.
		if (!imageCache.containsKey(resourceNames[index - 1])) {
			// Fonts share imageCache with images. dispose() therefore disposes and clears them
			// too.
			imageCache.put(resourceNames[index - 1], new BitmapFont(this, resourceNames[index - 1]));
		}
		
		return (BitmapFont)imageCache.get(resourceNames[index - 1]);
	}
	
	public final void drawText(Graphics g, int x, int y, String text, char[] chars, int fontId, int anchor) {
		BitmapFont ft;
		
		if ((ft = getFont(fontId)) != null && ft.fontImage != null) {
			int strOffset = 0;
			char chr = 0;
			int cwidth = 0;
			int fontStep = 0;
			
			if (text != null) {
				// When both text and chars are given, chars wins for both the length and each
				// character.
				strOffset = text.length();
			}
			if (chars != null) {
				strOffset = chars.length;
			}
			if (strOffset > 0) {
				for (int i = 1; i <= strOffset; i++) {
					if (text != null) {
						chr = text.charAt(i - 1);
					}
					if (chars != null) {
						chr = chars[i - 1]; 
					}
					if (chr == ' ') {
						// A space advances by a third of glyph 0's height (glyphs[][3]), not its
						// width.
						fontStep = ft.glyphs[0][3] / 3;
					} else {
						int charIndex;
						if ((charIndex = ft.charset.indexOf(chr)) != -1) {
							// A glyph advances by 80% of its width, for example width 10 gives 8.
							// Characters missing from the charset reuse the previous step in this
							// measuring pass.
							fontStep = ft.glyphs[charIndex][2] * 8 / 10;
						}
					}
					cwidth += fontStep;
				}
				
				switch (anchor) {
					case Graphics.RIGHT: {
						// RIGHT right-aligns and HCENTER centres, both using the measured width.
						// Any other value leaves x as the left edge.
						x -= cwidth;
						break;
					}
					case Graphics.HCENTER: {
						x -= cwidth / 2;
						break;
					}
					default: { //left
						break;
					}
				}
				
				for (int i = 1; i <= strOffset; i++) {
					if (text != null) {
						chr = text.charAt(i - 1);
					}
					if (chars != null) {
						chr = chars[i - 1]; 
					}
					int charIndex;
					if ((charIndex = ft.charset.indexOf(chr)) != -1) {
						int[] gl = ft.glyphs[charIndex];
						// The glyph is culled only when it lies a full glyph size beyond the
						// screen on any side. Characters missing from the charset are skipped here
						// and add no advance, unlike in the measuring pass; a space still advances
						// as it was measured.
						if (x > -gl[2] && x < screenWidth + gl[2] && y > -gl[3] && y < screenHeight + gl[3]) {
							g.drawRegion(ft.fontImage, gl[0], gl[1], gl[2], gl[3], //src
														0, x, y, 0); //trans, dst, anchor
						}
						if (chr == ' ') {
							fontStep = gl[3] / 3;
						} else {
							fontStep = gl[2] * 8 / 10;
						}
						x += fontStep;
					} else if (chr == ' ') {
						x += ft.glyphs[0][3] / 3;
					}
				}
			}
		}
	}
	
	public final void returnToMenu(int m) {
		// m is ignored, so the next Loader always gets nextStep 2.
		nextMode = 2;
		gameState = 1;
	}

	public final void vibrate(int duration) {
		if (vibrationEnabled) {
			try {
				Display.getDisplay(starter).vibrate(duration);
			} catch (Exception e) {
			}
		}
	}

	public static boolean isMultiple(long value, int multiple) {
		if (value % multiple == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Called when the canvas is no longer on screen.
	 * <p>
	 * Side effect: if gameState is 5, it is saved and set to 6 (paused).
	 */
	public final void hideNotify() {
		// Pausing applies only from state 5. Any other state is left alone.
		pauseGame();
	}

	/**
	 * Called when the canvas re-appears on the screen.
	 * <p>
	 * Side effect: restores the gameState saved by hideNotify.
	 */
	public final void showNotify() {
		resumeGame();
	}

	public final void pauseGame() {
		if (gameState == 5) {
			savedState = gameState;
			gameState = 6;
		}
	}

	public final void resumeGame() {
		if (gameState == 6) {
			gameState = savedState;
		}
	}

	public final void exit() {
		gameState = 10;

		// The 300 ms sleep comes after setting state 10 and before dispose(). starter is cleared
		// last, so it stays usable for quitApp().
		sleep(300);

		dispose();

		starter.quitApp();
		starter = null;
	}

	/**
	 * Synchronously sleep the thread, ignoring interruptions.
	 */
	public static void sleep(long duration) {
		try {
			Thread.sleep(duration);
		} catch (Exception e) {
		}
	}
	
	protected final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerDown = true;
		pointerHeld = true;
		// Pointer timestamps use frameTime from the last update(), not the current clock. They
		// decide whether the touch overlay is shown.
		lastPointerTime = frameTime;
	}

	protected final void pointerReleased(int x, int y) {
		pointerDown = false;
		lastPointerTime = frameTime;
	}

	protected final void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
		lastPointerTime = frameTime;
	}

	/**
	 * Draw the latest frame if one is ready, depending on the gameState.
	 * <p>
	 * Draws the object belonging to the current state if it is non-null, then the touch controls overlay while the pointer was used in the last 5 seconds.
	 */
	public final void render() {
		// A frame is only drawn after update() has set frameReady, which keeps render and update
		// paired. frameCount counts every call, so fps measures render calls.
		if (frameReady == 1) {
			final Graphics g = graphics;
			
			if (gameState != 0) {
				if (gameState == 1) {
					if (loader != null) {
						loader.draw(this, g);
					}
				} else if (gameState == 2) {
					if (menu != null) {
					}
				} else if (gameState == 3 || gameState == 4) {
					if (scene != null) {
						scene.draw(this, g, stage);
					}
				} else {
					drawScreen(g);
				}
			}
			
			// The overlay appears only after the pointer has been pressed at least once, and stays
			// for 5 s after the last pointer event.
			if (pointerHeld && frameTime - lastPointerTime < 5000) {
				// Buttons are a sixth of the smaller screen side, for example 240x320 gives 40.
				int buttonSize = Math.min(screenWidth / 6, screenHeight / 6);
				
				g.setColor(200, 200, 100);
				if (keys.softLeft) {
					g.setColor(200, 0, 0);
				}
				g.drawRect(0 + 2, 0 + 2, buttonSize, buttonSize / 4);
				g.drawRect(0 + 2 + 2, 0 + 2 + 2, buttonSize - 4, buttonSize / 4 - 4);

				g.setColor(200, 200, 100);
				if (keys.softRight) {
					g.setColor(200, 0, 0);
				}
				g.drawRect(0 + screenWidth - 0 - 2 - buttonSize, 0 + 2, buttonSize, buttonSize / 4);
				g.drawRect(0 + screenWidth - 0 + 2 - 2 - buttonSize, 0 + 2 + 2, buttonSize - 4, buttonSize / 4 - 4);

				g.setColor(200, 200, 100);
				if (keys.brake) {
					g.setColor(200, 0, 0);
				}
				g.drawRect(0 + buttonSize, 0 + screenHeight - buttonSize * 2, buttonSize, buttonSize);
				g.drawRect(0 + buttonSize + 2, 0 + screenHeight - buttonSize * 2 + 2, buttonSize - 4, buttonSize - 4);

				// The clamp result is discarded, so the offsets stay unchanged.
				MathUtil.clamp(touchOffsetX, -(buttonSize / 6), +(buttonSize / 6));
				MathUtil.clamp(touchOffsetY, -(buttonSize / 6), +(buttonSize / 6));
				g.setColor(200, 200, 100);
				if (keys.up) {
					g.setColor(200, 0, 0);
				}
				g.fillTriangle(0 + screenWidth - buttonSize * 5 / 2,
								0 + screenHeight - buttonSize * 2,
								0 + screenWidth - buttonSize * 3 / 2,
								0 + screenHeight - buttonSize * 2,
								0 + screenWidth - buttonSize * 2,
								0 + screenHeight - buttonSize * 2 - buttonSize / 4);
				g.setColor(200, 200, 100);
				if (keys.left) {
					g.setColor(200, 0, 0);
				}
				g.fillTriangle(0 + screenWidth - buttonSize * 5 / 2,
								0 + screenHeight - buttonSize * 2,
								0 + screenWidth - buttonSize * 5 / 2,
								0 + screenHeight - buttonSize,
								0 + screenWidth - buttonSize * 5 / 2 - buttonSize / 4,
								0 + screenHeight - buttonSize * 3 / 2);
				g.setColor(200, 200, 100);
				if (keys.down) {
					g.setColor(200, 0, 0);
				}
				g.fillTriangle(0 + screenWidth - buttonSize * 5 / 2,
								0 + screenHeight - buttonSize,
								0 + screenWidth - buttonSize * 3 / 2,
								0 + screenHeight - buttonSize,
								0 + screenWidth - buttonSize * 2,
								0 + screenHeight - buttonSize + buttonSize / 4);
				g.setColor(200, 200, 100);
				if (keys.right) {
					g.setColor(200, 0, 0);
				}
				g.fillTriangle(0 + screenWidth - buttonSize * 3 / 2,
								0 + screenHeight - buttonSize * 2,
								0 + screenWidth - buttonSize * 3 / 2,
								0 + screenHeight - buttonSize,
								0 + screenWidth - buttonSize * 3 / 2 + buttonSize / 4,
								0 + screenHeight - buttonSize * 3 / 2);

				if (keys.fire || keys.jumpTap) {
					g.setColor(200, 0, 0);
					g.drawRect(0 + screenWidth - buttonSize * 5 / 2,
								0 + screenHeight - buttonSize * 2,
								buttonSize, buttonSize);
				}
			}
			
			flushGraphics();
			
			frameReady = 0;
		}
		
		frameCount++;
	}

	/**
	 * Perform game logic on objects depending on the current gameState.
	 * <p>
	 * Also handles touch input. The keyStates bitmask has the following values:<ul>
	 * <li>2: Up</li>
	 * <li>4: Left</li>
	 * <li>32: Right</li>
	 * <li>64: Down</li>
	 * <li>256: Jump</li>
	 * <li>512: Brake</li>
	 * <li>-6 / -7: Left / right soft key</li>
	 * </ul>
	 */
	public final void update() {
		// The fps window opens on the first update.
		if (fpsWindowStart == 0) {
			fpsWindowStart = frameTime;
		}
		
		keys.reset();
		keyStates = getKeyStates();
		
		touchOffsetX = 0;
		touchOffsetY = 0;
		// While touching, the touch zones fully replace the polled keyStates, hardware keys
		// included.
		if (pointerDown) {
			int w = screenWidth;
			int h = screenHeight;
			int x = pointerX;
			int y = pointerY;
			int buttonSize = Math.min(screenWidth / 6, screenHeight / 6);
			int keystates = 0;
			if (x >= w - buttonSize * 4 && y > h - buttonSize * 7 / 2) {
				touchOffsetX = x - w + buttonSize * 2;
				touchOffsetY = y - h + buttonSize * 3 / 2;
			}
			if (x >= w - buttonSize * 3 / 2 && y > h - buttonSize * 7 / 2) {
				keystates += 32;
			}
			if (x <= w - buttonSize * 5 / 2 && x > w - buttonSize * 4 && y > h - buttonSize * 7 / 2) {
				keystates += 4;
			}
			if (x > w - buttonSize * 4 && y >= h - buttonSize) {
				keystates += 64;
			}
			if (x > w - buttonSize * 4 && y <= h - buttonSize * 2 && y > h - buttonSize * 7 / 2) {
				keystates += 2;
			}
			if (x > w - buttonSize * 5 / 2 && x < w - buttonSize * 3 / 2 && y > h - buttonSize * 2 && y < h - buttonSize) {
				keystates += 256;
			}
			if (x > buttonSize && x < buttonSize * 2 && y > h - buttonSize * 2 && y < h - buttonSize) {
				keystates += 512;
			}
			// The soft-key zones assign rather than add, so they override every directional bit.
			// Soft right wins if both zones match.
			if (x > 0 && x < buttonSize * 2 && y > 0 && y < buttonSize / 2) {
				keystates = -6;
			}
			if (x > w - buttonSize && x < w && y > 0 && y < buttonSize / 2) {
				keystates = -7;
			}
			keyStates = keystates;
		}
		keys.pressed = keysReleased;
		
		if (keyStates != 0) {
			if (keyStates > 0) {
				if ((keyStates & 4) != 0) {
					keys.left = true;
				}
				if ((keyStates & 32) != 0) {
					keys.right = true;
				}
				if ((keyStates & 2) != 0) {
					keys.up = true;
				}
				if ((keyStates & 64) != 0) {
					keys.down = true;
				}
				if ((keyStates & 256) != 0) {
					keys.fire = true;
				}
				if ((keyStates & 512) != 0) {
					keys.brake = true;
				}
			} else {
				if (keyStates == -6) {
					keys.softLeft = true;
				}
				if (keyStates == -7) {
					keys.softRight = true;
				}
			}
			if (keys.fire) {
				// A jump that comes within 240 ms of the previous one is turned into jumpTap, but
				// only if the last frame had no key or touch input.
				if (keysReleased && frameTime - lastFireTime < 240) {
					keys.jumpTap = true;
					keys.fire = false;
				}
				
				lastFireTime = frameTime;
			}
			// Input is only dispatched on frames with a non-zero keyStates.
			dispatchKeys(keys, frameTick);
		}
		
		int tick = frameTick;
		
		if (gameState != 0) {
			if (gameState == 1) {
				if (loader != null) {
					loader.update(this, tick);
				} else if (frameReady == 0) {
					scene = null;
					menu = null;
					dispose();
					
					// A new Loader is created only after the last frame has been drawn. Its
					// constructor forces state 1 and saves the state it replaced.
					loader = createLoader();		
					loader.nextStep = nextMode;
					// nextMode falls back to 1 after each use, so returnToMenu affects only the
					// next Loader.
					nextMode = 1;
					
					scene = null;
				}
			} else if (gameState == 2) {
				if (menu == null && frameReady == 0) {
					loader = null;
					scene = null;
					dispose();
					
					menu = null;
				}
			} else if (gameState == 3) {
				if (scene != null) {
					scene.tick(this, tick);
					
					stopUpdates();
					loadStep(scene.stepCount);
					startUpdates();
					
					scene.advance(this);
				} else {
					loader = null;
					menu = null;
					dispose();
					
					// A null scene in state 3 frees every cached resource before createScene()
					// runs.
					scene = createScene();
				}
			} else if (gameState == 4) {
				if (scene != null) {
					scene.tick(this, tick);
				}
			} else {
				// Before leaving for any other state, loader.restore() may reset gameState, and
				// scene.leave() sets it to 5.
				if (frameReady == 0) {
					if (loader != null) {
						loader.restore(this);
						loader = null;
					}

					if (menu != null) {
						menu = null;
					}

					if (scene != null) {
						scene.leave(this);
						scene = null;
					}
				}

				updateGame(tick);
			}
		}

		frameReady = 1;
		// This value gates the touch/key dispatch in dispatchKeys and the jumpTap rule on the next
		// frame.
		keysReleased = keyStates == 0;
		
		frameTick += tickStep;
		// frameTick wraps to 0 above 1,200,000, which is 120,000 frames at step 10.
		if (frameTick > 1200000) {
			frameTick = 0;
		}
		
		if (frameTime - fpsWindowStart > 1000) {
			// For example, 42 frames over 2100 ms gives 20 fps. The window must exceed 1 s, so the
			// divisor is never 0.
			fps = (int)(frameCount * 1000 / (frameTime - fpsWindowStart));
			frameCount = 0;
			fpsWindowStart = frameTime;
		}
		
		// frameTime is taken at the end, so the next frame and the pointer events see it.
		frameTime = System.currentTimeMillis();
	}

	protected void keyPressed(int keyCode) {
		keys.reset();
		
		boolean handled = false;
		
		String keyName = keyCode != 0 ? getKeyName(keyCode) : null;
		if (keyName != null) {
			keyName = keyName.toLowerCase();
			if (keyName.startsWith("soft")) {
				// Key names like "Soft1" or "SOFT2" are mapped through their last digit: 1 is left
				// and 2 is right.
				switch (keyName.charAt(keyName.length() - 1) - 48) {
					case 1: {
						handled = true;
						keys.softLeft = true;
						break;
					}
					case 2: {
						handled = true;
						keys.softRight = true;
						break;
					}
					default: {
						break;
					}
				}
			}
		}
		if (!handled) {
			switch (keyCode) {
				// Raw key codes are used as a fallback when the key name is not a soft name.
				case -6:
				case 21:
				case -21:
				case 105:
				case -202:
				case -11: {
					keys.softLeft = true;
					break;
				}
					
				case -7:
				case 22:
				case -22:
				case 106:
				case -203:
				case -12: {
					keys.softRight = true;
					break;
				}
					
				default: {
					break;
				}
			}
		}
		dispatchKeys(keys, frameTick);
	}
	
	private void dispatchKeys(KeyState keyState, int frameTick) {
		if (gameState != 0) {
			if (gameState == 1) {
				// Every handler is skipped while keysReleased is false, that is, when the previous
				// frame had input.
				if (loader != null && keysReleased) {
					loader.handleKeys(this, keyState, frameTick);
				}
			} else if (gameState == 2) {
				if (menu != null && keysReleased) {
				}
			} else if (gameState == 3 || gameState == 4) {
				if (scene != null && keysReleased) {
					scene.handleKeys(this, keyState, frameTick);
				}
			} else {
				handleInput(keyState, frameTick);
			}
		}
	}
	
	/**
	 * Get all external resources required by the game (graphics, sound, etc.).
	 * @return the array of resource names.
	 */
	public abstract String[] createResourceNames();

	/**
	 * Create the next loading screen instance.
	 * @return a subclass of the Loader class.
	 */
	public abstract Loader createLoader();
	
	/**
	 * Create the next scene instance.
	 * @return a subclass of the Scene class.
	 */
	public abstract Scene createScene();
	
	public abstract void loadStep(int step);
	
	public abstract void reset();
	
	public abstract void drawScreen(Graphics g);
	
	public abstract void updateGame(int tick);

	/**
	 * Respond to the given key state.
	 */
	public abstract void handleInput(KeyState key, int frameTick);
	
	/**
	 * Release resources used by the game.
	 * <p>
	 * Also resets the time base and stops the sound player.
	 */
	public void dispose() {
		MathUtil.randomSeed = frameTime % 131564211;
		
		SoundPlayer.stopAll();
		
		if (layout != null) {
			layout.dispose();
			layout = null;
		}
		
		for (Enumeration e = imageCache.elements(); e.hasMoreElements(); ) {
			Object obj;
			// Only Disposable entries are disposed. Images are simply dropped by clear().
			if ((obj = e.nextElement()) instanceof Disposable) {
				((Disposable)obj).dispose();
			}
		}
		imageCache.clear();
		System.gc();
	}
}
