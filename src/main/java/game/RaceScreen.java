/*
 * Runs one race of a motorcycle game on a generated tile track. The host calls query("setGame")
 * first, then loadStep for steps 0 to 18 to build the bike, its effects, the track, images and
 * sounds, and then reset to place the bike and hand the track to the canvas. After that,
 * updateGame, handleInput and paint run each frame and share the fuel, nitro, distance, crash and
 * bonus counters, which the public add, burn and crash methods change. Once gameOver is set, paint
 * runs a timed score tally whose result handleInput saves when the player retries.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.Loader;
import unnamed.MathUtil;
import unnamed.Motorcycle;
import unnamed.Screen;
import unnamed.SoundPlayer;
import unnamed.TiledBackground;
import unnamed.TileMap;
import unnamed.KeyState;
import unnamed.Disposable;

public final class RaceScreen implements Screen, Disposable
{
	private int width, height;
	public GameHost canvas;
	
	private Motorcycle bike;
	private TileMap track;
	/**
	 * True while nitro is being burned; burnFuel sets and clears it, and onCrash clears it.
	 */
	public boolean nosActive = false;
	/**
	 * Nitro gauge from 0 to 10000; addNitro and burnFuel both cap it at 10000.
	 */
	private int nitro = 0;
	/**
	 * Nitro collected while NOS is already burning; it only joins nitro on the next NOS press in
	 * burnFuel.
	 */
	private int pendingNitro = 0;
	/**
	 * Fuel gauge from 0 to 10000; paint draws it as a bar of 68*fuel/10000 pixels.
	 */
	public int fuel = 10000;
	/**
	 * Distance in thousandths of a displayed meter; addDistance and the tally divide it by 1000.
	 */
	private long distance = 0;
	private char[] distanceText = new char[] {' ',' ',' ',' ','0'};
	/**
	 * Shared scratch buffer for every number in the score tally; each phase rewrites it before
	 * drawing.
	 */
	private char[] scoreText = new char[7];
	
	public boolean gameOver = false;
	private TileMap groundTrack;
	/**
	 * Game-over time set outside this class; the tally in paint counts from one second after it,
	 * and handleInput moves it back to speed the tally up.
	 */
	public long endTime = 0;
	/**
	 * Holds when the alert started, not when it ends: paint shows it while frameTime is less than
	 * 2000 ms past this value.
	 */
	private long alertUntil = 0;
	/**
	 * Picks the orange backdrop and the ground scroll direction; only a NOS press in burnFuel
	 * changes it.
	 */
	private boolean nosFlash = false;
	private String alertText = "";
	private int crashCount = 0;
	/**
	 * Best score read by reset; the star rating compares the final score against it.
	 */
	private int bestScore = 0;
	private String scoreLabel = "";
	private int bonusCount = 0;
	private int startY;
	
	// The map data holds a 5 byte header followed by two tile layers; every row below the surface is filled
	private void writeTrackColumn( byte[] data, int x, int y, byte top, byte bot )
	{
		// The top layer lives at 5+y*trackLength+x, and the second layer sits one full layer
		// (trackLength*trackRows bytes) further on.
		data[5+y*this.trackLength+x] = top;
		data[5+y*this.trackLength+x+this.trackLength*this.trackRows] = bot;
		y++;
		while (y < this.trackRows)
		{
			// Every row below the surface down to trackRows-1 gets the same fill tiles in both
			// layers.
			data[5+y*this.trackLength+x] = 19;
			data[5+y*this.trackLength+x+this.trackLength*this.trackRows] = (byte)164;
			y++;
		}
	}
	
	public final void loadStep(int step)
	{
		switch (step)
		{
			case 0:
				// Steps run from 0 to 18, so the total is 19.
				this.canvas.scene.totalSteps = 19;
				break;
			
			case 1:
			{
				this.bike = new Motorcycle( this.canvas, "driver", "bug", 1, 2 );
				this.bike.addSprite( 0, this.canvas.screenHeight-40, 0, 2, 1, 0, null, false );
				this.bike.addSprite( 40, 100, 0, 3, 1, 0, null, false );
				this.bike.addSprite( 40, 100, 0, 3, 1, 0, null, true );
				return;
			}
			case 2:
			{
				// Effects 1, 2, 3 and 5 load only at quality 0, while effects 4 and 6 always load.
				if (this.canvas.quality == 0)
				{
					this.bike.initEffect( this.canvas, 1 );
				}
				return;
			}
			case 3:
			{
				if (this.canvas.quality == 0)
				{
					this.bike.initEffect( this.canvas, 2 );
				}
				return;
			}
			case 4:
			{
				if (this.canvas.quality == 0)
				{
					this.bike.initEffect( this.canvas, 3 );
				}
				return;
			}
			case 5:
			{
				this.bike.initEffect( this.canvas, 4 );
				return;
			}
			case 6:
			{
				if (this.canvas.quality == 0)
				{
					this.bike.initEffect( this.canvas, 5 );
				}
				return;
			}
			case 7:
			{
				this.bike.initEffect( this.canvas, 6 );
				return;
			}
			// Assumes the canvas scene is a TutorialScreen; any other scene makes the cast throw.
			case 8:
			{
				((TutorialScreen)this.canvas.scene).loadStage( this.canvas, 2 );
				((TutorialScreen)this.canvas.scene).attachPlayer( this.bike );
				return;
			}
			case 9:
			{
				this.track = new TileMap();
				// Room for the 5 byte header plus two layers of trackLength*trackRows bytes each.
				byte[] data = new byte[5+(this.trackLength*this.trackRows<<1)];
				short h = 0;
				int trend = 0;
				int x = 0;
				while (x < this.trackLength)
				{
					short target = (short)(70+130*Math.max( MathUtil.triangle( x*6 )*MathUtil.wave( MathUtil.triangle( x*5 ) ),
							100-MathUtil.triangle( MathUtil.ramp( x )*7 )*MathUtil.ramp( MathUtil.triangle( x*3 )<<2 )/100 )/100);
					if (x == 0)
					{
						// The height snaps down to a multiple of 32, one tile row; e.g. a target
						// of 150 gives 4*32 = 128.
						h = (short)((target/32)<<5);
						// The bike starts 20 pixels above the first surface row; reset() copies
						// this into the bike's y position.
						this.startY = h-20;
					}
					// the slope turns one step at a time towards the target height, at most three steps either way
					int diff = target-h;
					// trend runs from -3 to 3. Leaving 0 downwards first moves h up one row, and
					// rising back to 0 moves it down one row, so a flat stretch sits on the right
					// row.
					if (diff < 0 && trend > -3)
					{
						if (trend == 0) h -= 32;
						--trend;
					}
					if (diff > 0 && trend < 3 && ++trend == 0)
						h += 32;
					int ya = h/32;
					// The size of trend sets the slope: 1 climbs one row over three columns, 2
					// over two, and 3 over one. Each case writes its pieces and moves h one row;
					// e.g. trend 1 at x=10 writes columns 10 to 12 and continues at x=13.
					switch (trend)
					{
						case 0:
							this.writeTrackColumn( data, x, ya, (byte)9, (byte)164 );
							x++;
							break;
						
						case 3:
							this.writeTrackColumn( data, x, ya, (byte)10, (byte)112 );
							h += 32;
							x++;
							break;
						case 2:
							this.writeTrackColumn( data, x, ya, (byte)11, (byte)145 );
							// Multi-column pieces are cut off at the last column, and x may step
							// past trackLength, which ends the loop.
							if (x <= this.trackLength-2)
								this.writeTrackColumn( data, x+1, ya, (byte)12, (byte)146 );
							h += 32;
							x += 2;
							break;
						case 1:
							this.writeTrackColumn( data, x, ya, (byte)55, (byte)128 );
							if (x <= this.trackLength-2)
								this.writeTrackColumn( data, x+1, ya, (byte)56, (byte)129 );
							if (x <= this.trackLength-3)
								this.writeTrackColumn( data, x+2, ya, (byte)57, (byte)130 );
							h += 32;
							x += 3;
							break;
							
						case -3:
							this.writeTrackColumn( data, x, ya, (byte)8, (byte)111 );
							h -= 32;
							x++;
							break;
						case -2:
							this.writeTrackColumn( data, x, ya, (byte)21, (byte)143 );
							if (x <= this.trackLength-2)
								this.writeTrackColumn( data, x+1, ya, (byte)22, (byte)144 );
							h -= 32;
							x += 2;
							break;
						case -1:
							this.writeTrackColumn( data, x, ya, (byte)52, (byte)125 );
							if (x <= this.trackLength-2)
								this.writeTrackColumn( data, x+1, ya, (byte)53, (byte)126 );
							if (x <= this.trackLength-3)
								this.writeTrackColumn( data, x+2, ya, (byte)54, (byte)127 );
							h -= 32;
							x += 3;
							break;
					}
				}
				// Builds a 32x32-tile map from the generated bytes.
				this.track.loadFromData(this.canvas, data, 2, 0, 0, 1, false, this.trackLength, this.trackRows, 32, 32, 1, 1);
				this.track.tilesetSize = 100;
				break;
			}
			case 10:
			{
				if (this.canvas.quality == 0)
				{
					this.groundTrack = new TileMap();
					this.groundTrack.load(this.canvas, 1, 3, 0, 0, 3, false, "ground", 0);
					// Starts the backdrop centred horizontally and aligned to its bottom edge.
					this.groundTrack.scrollX = this.groundTrack.mapWidth/2-this.canvas.screenWidth/2;
					this.groundTrack.scrollY = this.groundTrack.mapHeight-this.canvas.screenHeight;
				}
				break;
			}
			case 11:
			{
				this.canvas.loadImage( "images/gas.png" );
				break;
			}
			case 12:
			{
				this.canvas.loadImage( "images/nos.png" );
				break;
			}
			case 13:
			{
				this.canvas.loadImage( "images/board.png" );
				break;
			}
			case 14:
			{
				this.canvas.loadSound( "motorcycle" );
				break;
			}
			case 15:
			{
				this.canvas.loadSound( "nitro" );
				break;
			}
			case 16:
			{
				this.canvas.loadSound( "crash" );
				break;
			}
			case 17:
			{
				this.canvas.loadSound( "ohyeah" );
				break;
			}
			case 18:
			{
				this.canvas.playMusic( "menumusic" );
				SoundPlayer.markStop( "menumusic" );
			}
		}
	}
	
	public final void reset()
	{
		String savedBest;
		// An empty saved string means no best score yet; any other content goes to parseInt, which
		// throws if it is not a number.
		if (!(savedBest = GameHost.load( "drive0" )).equals( "" ))
		{
			this.bestScore = Integer.parseInt( savedBest );
			this.scoreLabel = "H.Score "+savedBest;
		}
		this.bike.xs[0] = 40;
		// Needs loadStep 9 to have run, since that step sets startY.
		this.bike.ys[0] = this.startY;
		this.canvas.sceneStarted = true;
		// The screen hands its track to the canvas and drops its own reference; paint and updateGame
		// then use only canvas.layout.
		this.canvas.layout = this.track;
		this.track = null;
	}
	
	public final void paint(Graphics g)
	{
		// Nothing of the race is drawn until reset has given the canvas its layout.
		if (this.canvas.layout != null)
		{
			if (this.groundTrack != null) this.groundTrack.render( this.canvas, g );
			else
			{
				// Without the ground backdrop, the screen is cleared to orange while NOS flash is
				// on and to green otherwise.
				if (this.nosFlash) g.setColor( 240, 150, 40 );
				else g.setColor( 0, 220, 0 );
				g.fillRect( 0, 0, this.width, this.height );
			}
			this.canvas.layout.render( this.canvas, g );
			this.bike.paintAll( this.canvas, g );
			if (this.nosActive)
			{
				g.drawImage( this.canvas.loadImage( "images/nos.png" ), 14, 4, Graphics.TOP|Graphics.LEFT );
				g.setColor( 40, 40, 80 );
				g.fillRect( 30, 24, 72, 12 );
				g.setColor( 180, 180, 180 );
				g.fillRect( 32, 26, 68, 8 );
				g.setColor( 60, 60, 200 );
				// e.g. nitro 5000 fills 34 of the 68 pixels.
				g.fillRect( 32, 26, 68*this.nitro/10000, 8 );
			}
			else
			{
				// the gas icon blinks while fuel is low
				if (this.fuel <= 2000 && (this.canvas.frameTime/500)%2 != 0 && this.fuel != 0)
				{
				}
				else g.drawImage( this.canvas.loadImage( "images/gas.png" ), 4, 6, Graphics.TOP|Graphics.LEFT );
				g.setColor( 80, 40, 40 );
				g.fillRect( 30, 24, 72, 12 );
				g.setColor( 180, 180, 180 );
				g.fillRect( 32, 26, 68, 8 );
				g.setColor( 220, 40, 40 );
				// With fuel at 1 to 2000, the icon above hides on odd half-seconds; at 0 it stays
				// visible. e.g. fuel 2000 gives a 13 pixel bar.
				g.fillRect( 32, 26, 68*this.fuel/10000, 8 );
			}
		}
		this.canvas.drawText( g, this.width-4, 0, scoreLabel, null, 6, Graphics.RIGHT );
		this.canvas.drawText( g, this.width-4, 18, "Distance", null, 4, Graphics.RIGHT );
		this.canvas.drawText( g, this.width-4, 32, null, this.distanceText, 5, Graphics.RIGHT );
		// Soft key labels follow the state; handleInput treats gameState 6 as paused, calling
		// pauseGame otherwise and resumeGame in it.
		if (this.gameOver)
		{
			if (this.retryAvailable)
				this.canvas.drawText( g, 2, this.height-18, "Retry", null, 2, 0 );
			this.canvas.drawText( g, this.width-4, this.height-18, "Menu", null, 6, Graphics.RIGHT );
		}
		else if (this.canvas.gameState != 6)
		{
			this.canvas.drawText( g, 2, this.height-18, "Pause", null, 6, 0 );
			this.canvas.drawText( g, this.width-4, this.height-18, "Menu", null, 6, Graphics.RIGHT );
		}
		else
		{
			this.canvas.drawText( g, 2, this.height-18, "Resume", null, 6, 0 );
			this.canvas.drawText( g, this.width-4, this.height-18, "Restart", null, 6, Graphics.RIGHT );
		}
		if (this.canvas.frameTime-this.alertUntil < 2000L)
			this.canvas.drawText( g, this.width/2, 80, this.alertText, null, 4, Graphics.HCENTER );
		if (this.gameOver)
		{
			// phaseLength is the length of each tally phase and duration the time a counter takes to
			// reach its total within that phase.
			int duration = (this.canvas.quality == 0 ? 1000 : 500);
			int phaseLength = duration*2;
			// offset counts from one second after endTime; the board grows over the first 300
			// ms, and each later phase begins phaseLength after the previous one.
			int offset = (int)(this.canvas.frameTime-this.endTime-1000L);
			int score = 0;
			int boardW = 0;
			int boardH = 0;
			int scoreFont = 6;
			boolean showScore = false;
			// The board grows over 300 ms; e.g. width 240 at offset 150 gives min(300,
			// 232*150/300) = 116 pixels.
			if (offset > 0 && offset < 300)
			{
				boardW = Math.min( 300, (this.width-8)*offset/300 );
				boardH = Math.min( 140, this.height-8 )*offset/300;
			}
			else if (offset >= 300)
			{
				boardW = Math.min( 300, this.width-8 );
				boardH = Math.min( 140, this.height-8 );
			}
			// A board smaller than 64 pixels in either direction is not drawn.
			if (boardW >= 64 && boardH >= 64)
				TiledBackground.drawTiled(this.canvas, g, "images/board.png", this.width/2-boardW/2, this.height/2-boardH/2, boardW, boardH);
			if (offset > 300)
			{
				showScore = true;
				this.canvas.drawText( g, this.width/2, this.height/2-34, "TRY AGAIN?", null, 4, Graphics.HCENTER );
			}
			// Each counter climbs linearly over duration and then holds for the rest of its phase;
			// e.g. duration 1000, 900 meters and offset 800 show 450.
			if (offset > 300 && offset < phaseLength+300)
			{
				score = (int)this.distance/1000*Math.min( duration, offset-300 )/duration;
				int end = GameHost.formatDigits( score, 0, this.scoreText );
				// formatDigits returns the index after the last digit, so the unit suffix is
				// written right after the number.
				this.scoreText[end] = ' ';
				this.scoreText[end+1] = 'm';
				this.canvas.drawText( g, this.width/2+10, this.height/2-8, "Dist : ", null, 6, Graphics.RIGHT );
				this.canvas.drawText( g, this.width/2+10, this.height/2-8, null, this.scoreText, 4, 0 );
			}
			else if (offset >= phaseLength+300)
				score += (int)this.distance/1000;
			if (offset > 300+phaseLength && offset < 300+phaseLength+phaseLength)
			{
				int bonus = this.bonusCount*Math.min( duration, offset-300-phaseLength )/duration;
				int end = GameHost.formatDigits( bonus, 0, this.scoreText );
				this.scoreText[end] = ' ';
				this.scoreText[end+1] = 'x';
				this.scoreText[end+2] = '1';
				this.scoreText[end+3] = '0';
				this.canvas.drawText( g, this.width/2+10, this.height/2-8, "Bonus : ", null, 6, Graphics.RIGHT );
				this.canvas.drawText( g, this.width/2+10, this.height/2-8, null, this.scoreText, 4, 0 );
				score += bonus*10;
			}
			else if (offset >= 300+phaseLength+phaseLength)
				score += this.bonusCount*10;
			// Crashes cost 100 each and switch the score to font 2 while they count up.
			if (offset > 300+phaseLength+phaseLength && offset < 300+phaseLength+phaseLength+phaseLength)
			{
				int crashes = this.crashCount*Math.min( duration, offset-300-phaseLength-phaseLength )/duration;
				int end = GameHost.formatDigits( crashes, 0, this.scoreText );
				this.scoreText[end] = ' ';
				this.scoreText[end+1] = 'x';
				this.scoreText[end+2] = '1';
				this.scoreText[end+3] = '0';
				this.scoreText[end+4] = '0';
				this.canvas.drawText( g, this.width/2+10, this.height/2-8, "Crash : ", null, 6, Graphics.RIGHT );
				this.canvas.drawText( g, this.width/2+10, this.height/2-8, null, this.scoreText, 4, 0 );
				score -= crashes*100;
				scoreFont = 2;
			}
			else if (offset >= 300+phaseLength+phaseLength+phaseLength)
				score -= this.crashCount*100;
			if (offset > 300+phaseLength+phaseLength+phaseLength)
			{
				int stars = 0;
				// The score is rated against the best in eighths, never below 0; a best of 0 is
				// treated as 1. e.g. score 500 and best 800 give 5, which is two stars.
				switch (Math.max( 0, score*8/Math.max( 1, this.bestScore ) ))
				{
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
				// Stars appear one by one over duration; e.g. three stars at half of duration show
				// as 1.
				stars = stars*Math.min( duration, offset-300-phaseLength-phaseLength-phaseLength )/duration;
				for ( int s = 0 ; s < 3 ; ++s )
				{
					if (stars > s)
						g.drawRegion( this.canvas.loadImage( "images/star.png" ), 28, 0, 28, 26, 0, this.width/2-30+s*30, this.height/2-10, Graphics.TOP|Graphics.HCENTER );
					else
						g.drawRegion( this.canvas.loadImage( "images/star.png" ), 0, 0, 28, 26, 0, this.width/2-30+s*30, this.height/2-10, Graphics.TOP|Graphics.HCENTER );
				}
				// Retry becomes possible only once the star phase has begun.
				this.retryAvailable = true;
			}
			if (showScore)
			{
				GameHost.formatDigits( score, 0, this.scoreText );
				this.canvas.drawText( g, this.width/2+10, this.height/2+20, "Score : ", null, 4, Graphics.RIGHT );
				this.canvas.drawText( g, this.width/2+10, this.height/2+20, null, this.scoreText, scoreFont, 0 );
			}
			// Refreshed on every frame after game over; handleInput saves whatever the last paint
			// computed.
			this.finalScore = score;
		}
	}
	
	public final void updateGame(int tick)
	{
		if (this.canvas.layout != null)
		{
			if (this.nosFlash)
			{
				// During NOS flash the backdrop eases right by a tenth of the remaining distance
				// each update, and otherwise eases back to 0; e.g. from 0 towards 200 it moves 20,
				// then 38.
				if (this.groundTrack != null)
					this.groundTrack.scrollX = MathUtil.clamp( this.groundTrack.scrollX+(this.groundTrack.mapWidth-this.canvas.screenWidth-this.groundTrack.scrollX)/10, 0, this.groundTrack.mapWidth-this.canvas.screenWidth );
			}
			else if (this.groundTrack != null)
				this.groundTrack.scrollX = MathUtil.clamp( this.groundTrack.scrollX+(0-this.groundTrack.scrollX)/10, 0, this.groundTrack.mapWidth-this.canvas.screenWidth );
			// Vertical backdrop scroll follows half the track's scroll, offset by two thirds of
			// the backdrop height and clamped to its range.
			if (this.groundTrack != null)
				this.groundTrack.scrollY = MathUtil.clamp( 2*this.groundTrack.mapHeight/3+this.canvas.layout.scrollY/2, 0, this.groundTrack.mapHeight-this.canvas.screenHeight );
			// The bike stops moving while paused or after game over.
			if (this.canvas.gameState != 6 && !this.gameOver)
				this.bike.advance( this.canvas, tick );
		}
	}
	
	public final void handleInput(KeyState keys, int tick)
	{
		if (!this.gameOver)
		{
			if (this.canvas.gameState != 6) this.bike.handleInput( this.canvas, keys, tick );
		}
		else if (keys.fire)
		{
			// Holding fire during the tally moves endTime back 50 ms per call, which pushes the
			// tally offset forward; once retry is available, a fresh press instead leaves the race
			// and saves the score.
			if (this.canvas.frameTime-this.endTime > 1000L && !this.retryAvailable)
				endTime -= 50;
			else if (retryAvailable && keys.pressed)
			{
				this.canvas.gameState = 3;
				GameHost.saveMax( "drive", 0, this.finalScore );
			}
		}
		if (keys.softLeft & keys.pressed)
		{
			if (this.gameOver)
			{
				if (this.retryAvailable)
				{
					// The left soft key on the results board leaves the race the same way, and
					// also clears gameOver.
					this.canvas.gameState = 3;
					this.gameOver = false;
					GameHost.saveMax( "drive", 0, this.finalScore );
				}
			}
			else if (this.canvas.gameState != 6)
			{
				this.canvas.pauseGame();
			}
			else this.canvas.resumeGame();
		}
		if (keys.softRight & keys.pressed)
		{
			// While paused, the right key (labelled Restart) sets gameState 3, the same state that
			// retry sets; otherwise it returns to the menu.
			if (this.canvas.gameState == 6)
				this.canvas.gameState = 3;
			else
				this.canvas.returnToMenu( 2 );
		}
	}
	
	public final Object query( String key, Object value )
	{
		// Must come before loadStep, since every step uses canvas; the screen size is cached here
		// for paint.
		if (key.equals( "setGame" ))
		{
			this.canvas = (GameHost)value;
			this.width = this.canvas.screenWidth;
			this.height = this.canvas.screenHeight;
		}
		// Lets the backdrop adapt to a new screen size; the method returns null for every key.
		if (key.equals( "reCalc" ))
			if (this.groundTrack != null)
				this.groundTrack.resize( this.canvas );
		return null;
	}
	
	public final Loader createLoader() {return null;}
	
	/**
	 * Track size in tiles; loadStep 9 uses both values for the map and its byte array.
	 */
	private int trackLength = 1995;
	private int trackRows = 14;
	public final void addDistance(int value)
	{
		this.distance += value;
		int padding;
		// e.g. distance 345000 gives 345 meters.
		int meters = (int)(this.distance/1000L);
		// The padding is the number of leading positions left blank in the five-character
		// field; e.g. 345 m gives 2.
		if (meters >= 10000) padding = 0;
		else if (meters >= 1000) padding = 1;
		else if (meters >= 100) padding = 2;
		else if (meters >= 10) padding = 3;
		else padding = 4;
		GameHost.formatDigits( meters, padding, this.distanceText );
	}
	
	public final void addNitro(int value)
	{
		// Nitro pickups do nothing once fuel has run out.
		if (this.fuel <= 0) return;
		if (this.nosActive)
		{
			// While NOS burns, pickups are banked in pendingNitro and earn no bonus.
			this.pendingNitro += value;
		}
		else
		{
			this.nitro = Math.min( 10000, value+this.nitro );
			// Each full 1000 of a pickup counts one bonus, even when the gauge is already capped;
			// e.g. 2500 adds 2.
			this.bonusCount += value/1000;
		}
	}
	
	public final void setAlert(String alert)
	{
		// Shown for 2000 ms from now by paint.
		this.alertUntil = this.canvas.frameTime;
		this.alertText = alert;
	}
	
	public final void onCrash()
	{
		// A crash also loses banked nitro.
		this.nitro = 0;
		this.pendingNitro = 0;
		this.nosActive = false;
		++this.crashCount;
	}
	
	private int finalScore = 0;
	private boolean retryAvailable = false;
	/**
	 * Uses nitro at 8 per call while NOS is active, and fuel at 4 per call otherwise. It returns
	 * 2, 1 or 0 for nitro, fuel or empty, so a full tank lasts 2500 calls and full nitro lasts
	 * 1250.
	 */
	public final int burnFuel(boolean nosPressed)
	{
		if (nosPressed)
		{
			this.nitro = Math.min( 10000, this.pendingNitro+this.nitro );
			this.pendingNitro = 0;
			// The sound and vibration play only when NOS switches on, not on repeated presses.
			if (!this.nosActive && this.nitro > 0)
			{
				this.canvas.playSound( "nitro" );
				this.canvas.vibrate( 500 );
			}
			this.nosActive = this.nitro > 0;
			this.nosFlash = this.nosActive;
			if (this.nosActive) this.setAlert( "NOS ACTIVE !!!" );
		}
		if (this.nitro > 0 && this.nosActive)
		{
			this.nitro = Math.max( 0, this.nitro-4*2 );
			if (this.nitro==0 && this.fuel==0)
			{
				this.setAlert( "Fuel is Empty" );
				// Moving the start 6000 ms ahead keeps this alert up for 8 seconds instead of 2.
				this.alertUntil = this.canvas.frameTime+6000L;
			}
			return 2;
		}
		else if (this.fuel > 0)
		{
			this.fuel = Math.max( 0, this.fuel-4 );
			if (this.nitro==0 && this.fuel==0)
			{
				this.setAlert( "Fuel is Empty" );
				this.alertUntil = this.canvas.frameTime+6000L;
			}
			// Falling back to fuel ends NOS; nosFlash keeps its value until the next press.
			this.nosActive = false;
			return 1;
		}
		return 0;
	}
	
	public final void dispose()
	{
		this.bike.dispose();
		// Nulled after disposal so a later reCalc or updateGame skips the backdrop.
		if (this.groundTrack != null)
		{
			this.groundTrack.dispose();
			this.groundTrack = null;
		}
	}
}
