/*
 * Runs a repeating java.util.Timer task for a GameScreen, tagged with one of the kind constants.
 * Call start() before stop().
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class PeriodicTask {

	private Timer timer;
	private TimerTask task;
	private GameScreen screen;

	private int interval = 0;
	private int kind;

	public static int UPDATE = 1;
	public static int RENDER = 2;
	public static int SOUND = 3;

	public PeriodicTask(GameScreen gameScreen, int kind, int interval) {
		screen = gameScreen;
		this.kind = kind;
		this.interval = interval;
	}

	public PeriodicTask start() {
		timer = new Timer();
		task = new GameTickTask(this);
		// The first run comes after one interval and the following runs keep a fixed rate.
		// interval must be positive for the Timer to accept it.
		timer.scheduleAtFixedRate(task, interval, interval);

		return this;
	}

	public void stop() {
		// Cancels the task and then the timer, and drops both so that start() can build new ones.
		task.cancel();

		timer.cancel();

		task = null;
		timer = null;
	}

	/**
	 * Static accessors let other classes in the package read the private screen and kind.
	 */
	static GameScreen getScreen(PeriodicTask periodicTask) {
		return periodicTask.screen;
	}

	static int getKind(PeriodicTask periodicTask) {
		return periodicTask.kind;
	}

}
