/*
 * Hosts one active Screen at a time and forwards painting, updates, input, load steps and resets
 * to it, doing nothing while none is set. While no screen is set, query() reads the message prefix
 * and either builds a screen and hands it this host through "setGame", or handles replies from the
 * update check and score requests, showing messages through the MenuScene loader. Update state
 * (UID, domain, last check day, host index) is kept in a key-value SettingsStore that is opened
 * and closed on every save or load. needsUpdate() sets today, which the update replies then store,
 * so it should run before any reply arrives.
 */
package game;

import bbs.framework.starter.BBSStarter;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import unnamed.Disposable;
import unnamed.GameScreen;
import unnamed.KeyState;
import unnamed.Loader;
import unnamed.MathUtil;
import unnamed.Scene;
import unnamed.Screen;
import unnamed.SettingsStore;
import unnamed.UpdateChecker;

// Top-level scene hub: owns the active subscreen (drawing + input + menus)
// and routes query() messages into loads/updates.
public final class GameHost extends GameScreen {
	
	public Screen screen;
	public boolean sceneStarted = false;

	public boolean levelWon = false;

	public String nextScreen = null;
	public String domain = null;
	private String version = "1.0";
	private String appId = "YOUR_APP_ID";
private String[] hosts = {"mirror-one.example","mirror-two.example","mirror-three.example","mirror-four.example"};
	/**
	 * Index into hosts for the update URL; it is stored under "cluster" and moves to the next host
	 * after each failed update reply.
	 */
	private int clusterIndex = 0;

	public UpdateChecker updateChecker = new UpdateChecker();
	/**
	 * Day of the last needsUpdate() call as yyyymmdd. It is written under "update" when an update
	 * reply succeeds.
	 */
	private String today = "00000000";
	public String uid = "";

	public GameHost(BBSStarter s) {
		super(s);
		// Seeds the shared random generator from the frame time, so the UID differs between runs.
		// The UID is always ten digits because both bounds are ten-digit values within int range.
		MathUtil.randomSeed = frameTime % 11234123L;
		uid = String.valueOf(MathUtil.randomBetween(1000000000, 2100000000));
	}
	
	// Restores the stored UID and domain, records today's date as yyyymmdd and
	// reports whether no update check is stored or the last one is more than 7 behind.
	public final boolean needsUpdate(boolean overdue){
		boolean needs = false;

		// A stored UID replaces the freshly generated one. Otherwise the new one is stored, so it
		// survives restarts.
		String stored = load("UID");
		if (stored.length() > 0) {
			uid = stored;
		} else {
			save("UID", uid);
		}

		stored = load("domain");
		if (!stored.equals("")) {
			domain = stored;
		}

		if (domain == null) {
			domain = "game-site.example";
		}

		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());

			String y = String.valueOf(cal.get(Calendar.YEAR));
			String m = String.valueOf(cal.get(Calendar.MONTH) + 1);
			String d = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));

			if (m.length() < 2) m = "0" + m;
			if (d.length() < 2) d = "0" + d;

			today = y + m + d;
		} catch (Exception ignored) {
		}

		int intervalTotal = 0;

		stored = load("update");
		if (!stored.equals("")) {
			int todayVal = Integer.parseInt(today);
			int lastVal = Integer.parseInt(stored);
			intervalTotal = todayVal - lastVal;
			// Both values are yyyymmdd integers, so the difference is only a day count when both
			// fall in the same month.
			needs = intervalTotal > 7;
		} else {
			needs = true;
		}

		return needs;
	}

	public final void startUpdateCheck(){
		// Reuses the stored host index so that a host that failed earlier is not retried first.
		String stored = load("cluster");
		if (stored.length() > 0) {
			clusterIndex = Integer.parseInt(stored);
		} else {
			save("cluster", String.valueOf(clusterIndex));
		}

		String url = "http://update." + hosts[clusterIndex] +
			"/version.aspx?app=" + appId;

		updateChecker.start(this, version, url);
	}
	
	
	/**
	 * Stores the larger of the stored value and value under key followed by index. For example,
	 * key "best" with index 3 reads and writes "best3", and an empty entry counts as 0.
	 */
	public static void saveMax(String key, int index, int value) {
		SettingsStore store = new SettingsStore("bugtery");
		String indexedKey = key + index;
		int best = 0;

		String old = store.get(indexedKey);
		if (!old.equals("")) {
			best = Integer.parseInt(old);
		}

		store.put(indexedKey, String.valueOf(Math.max(best, value)));		
		store.close();
	}
	public static void save(String key, String value) {
		SettingsStore store;
		store = new SettingsStore("bugtery");
		store.put(key, value);	
		store.close();
	}

	public static String load(String key) {
		SettingsStore store;
		store = new SettingsStore("bugtery");
		String ret = store.get(key);		
		store.close();
		return ret;
	}
	public final String[] createResourceNames() {
		String[] names = new String[9];

		names[0] = "simllhp17sred";
		names[1] = "simllhp12sred";
		names[2] = "simllhp17swhite";
		names[3] = "simllhp12swhite";
		names[4] = "simllhp17syellow";
		names[5] = "simllhp12syellow";
		names[6] = "arial7black";
		names[7] = "arialblack8white";
		names[8] = "arialblack10bwhite";

		return names;
	}

	/**
	 * The returned MenuScene is the loader that query() later casts to reach the mascot and the
	 * pending flags. It is created after the current screen gets its own createLoader call.
	 */
	public Loader createLoader() {
		if (screen != null) {
			screen.createLoader();
		}

		sceneStarted = false;

		return new MenuScene(this);
	}
	
	public Scene createScene() {
		return new TutorialScreen(this, 4);
	}
	protected void sizeChanged(int w, int h){
		super.sizeChanged(w, h);
		if(screen != null){
			// Hands the host to the screen again before asking it to recalculate for the new size.
			screen.query("setGame",this);
			screen.query("reCalc", null);
		}
	}
	public void loadStep(int step) {
		if (screen != null) {
			screen.loadStep(step);
		}
	}

	public void reset() {
		if (screen != null) {
			screen.reset();
		}
	}

	public void drawScreen(Graphics g) {
		if (screen != null) {
			screen.paint(g);
		}
	}

	public void updateGame(int tick) {
		if (screen != null) {
			screen.updateGame(tick);
		}
	}
	public void handleInput(KeyState keys, int tick) {
		if (screen != null) {
			screen.handleInput(keys, tick);
		}
	}
	/**
	 * The active screen must also implement Disposable. Clearing it lets the next query() build a
	 * new screen.
	 */
	public void dispose() {
		if (screen != null) {
			((Disposable) screen).dispose();
			screen = null;
		}

		super.dispose();
	}

	/**
	 * Messages are routed by prefix only while no screen is active; once a screen exists, every
	 * message goes to it. data must not be null for the update, score and error messages because
	 * its toString() is read.
	 */
	public Object query(String query, Object data) {
		if (screen == null) {
			if (query.startsWith("swing")){
				screen = new LevelScreen();
				screen.query("setGame", this);
			}else
			if (query.startsWith("drive")){
				screen = new RaceScreen();
				screen.query("setGame", this);			
			}else
			if (query.startsWith("jetpack")){
				screen = new JetpackLevel();
				screen.query("setGame", this);
			}else
			if (query.startsWith("download")){
				screen = new GameMode();
				screen.query("setGame", this);
			}else
			if (query.startsWith("levels")){
				screen = new GameMode2();
				screen.query("setGame", this);			
			}else
			if(query.startsWith("updTrue")){
				int n;
				// A reply of 6 to 24 characters counts as the domain returned by the update
				// service. Anything else counts as a connection failure.
				if(
				((n=data.toString().length())>5)
				&&
				(n<25)
				){
					// Storing today makes needsUpdate() report false for the next seven-day span.
					save("update",today);
					domain = data.toString();
					save("domain",domain);
					if((loader != null)&&(((MenuScene)loader).mascot != null))
						((MenuScene)loader).mascot.showMessages(this,new String[]{"Application is Updated. No need to update."});					
				}
				else{
					if((loader != null)&&(((MenuScene)loader).mascot != null))
						((MenuScene)loader).mascot.showMessages(this,new String[]{"Error on connection. Service not exists or connection request rejected."});
					// Advances to the next host with wraparound, for example from 3 to 0 with four
					// hosts, and stores the new index for the next check.
					clusterIndex++;
					clusterIndex%=hosts.length;
					save("cluster", String.valueOf(clusterIndex));
				}
			}else 
			if(query.startsWith("updFalse")){
				int n;
				if(
				((n=data.toString().length())>5)
				&&
				(n<25)){
					save("update",today);
					domain = data.toString();
					save("domain",domain);
					if((loader != null)&&(((MenuScene)loader).mascot != null))
						((MenuScene)loader).mascot.showMessages(this,new String[]{"New version of app exists.","You are redirecting to site."});
					else if (loader != null)
						((MenuScene)loader).newVersionNoticePending = true;
					if (loader != null)
						((MenuScene)loader).appLinkPending = true;
				}
				else{
					if((loader != null)&&(((MenuScene)loader).mascot != null)){
						((MenuScene)loader).mascot.showMessages(this,
						new String[]{"Error on connection.","Internet service not exists,","Or connection request rejected."});
					}
					clusterIndex++;
					clusterIndex%=hosts.length;
					save("cluster", String.valueOf(clusterIndex));
				}
			}else
			if(query.startsWith("scores")){
				if(loader != null){
					// Only an identifier of 1 to 19 characters is put into the score URL.
					if((data.toString().length()>0 )&&(data.toString().length()<20 ))
						MenuScene.openUrl(this,"/scores.xhtml?user="+data.toString());
					else{
						((MenuScene)loader).mascot.showMessages(this,new String[]{"Service error.","Please try again later.","Or check software update."});
					}
				}
			}else
			if(query.startsWith("httperror")){
				if (loader == null)		return null;
				if (data.toString().equals("scores")) {
					((MenuScene)loader).mascot.showMessages(this,new String[]{"Error on connection.","I cannot not send your scores right now."
					,"You can try checking software update."});
				}
			}
		} 
		else {
			screen.query(query, data);
		}
		return null;
	}
	// Blanks chars, writes the decimal digits of value (at most six, negatives as 0)
	// starting at index p and returns the index after the last digit.
	public static int formatDigits(int value, int p, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] = ' ';
		}

		int digits = 1;
		int n;

		if (value < 0) {
			value = 0;
		}

		// Each later check overrides the earlier ones, so digits ends at the highest nonzero
		// place. For 4050 the tens check gives 2 and the thousands check gives 4, so "4050" is
		// written and p returns 4.
		if (value % 100 / 10 > 0) {
			digits = 2;
		}

		if (value % 1000 / 100 > 0) {
			digits = 3;
		}

		if (value % 10000 / 1000 > 0) {
			digits = 4;
		}

		if (value % 100000 / 10000 > 0) {
			digits = 5;
		}

		// Only the low six places are examined, so 1234567 is written as "234567". chars needs
		// room for p plus up to six digits.
		if (value % 1000000 / 100000 > 0) {
			digits = 6;
		}

		if (digits >= 6) {
			n = value % 1000000 / 100000;
			chars[p++] = (char) ('0' + n);
		}

		if (digits >= 5) {
			n = value % 100000 / 10000;
			chars[p++] = (char) ('0' + n);
		}

		if (digits >= 4) {
			n = value % 10000 / 1000;
			chars[p++] = (char) ('0' + n);
		}

		if (digits >= 3) {
			n = value % 1000 / 100;
			chars[p++] = (char) ('0' + n);
		}

		if (digits >= 2) {
			n = value % 100 / 10;
			chars[p++] = (char) ('0' + n);
		}

		// digits is at least 1, so a value of 0 still writes "0".
		if (digits > 0) {
			n = value % 10;
			chars[p++] = (char) ('0' + n);
		}

		return p;
	}
}
