/**
 * The game's pausable clock: time is game time in ms, which advance() brings up to date from the
 * real clock (now()) while the clock runs. AppTHQswfb's play hooks drive it: startPlay (entering play)
 * calls start(), pausePlay (leaving play for the pause screen) pause(), and stopPlay (leaving the level, with
 * the music stopped) stop(). Play resumes through startPlay too, so start() continues a paused clock
 * without counting the paused span; stop() sets it back to 0 at once, so a level built before play
 * starts counts from the same 0. A new clock holds the time it was given until its first start().
 * recordKeyPress() runs before each key press (GameCanvas) and records when the last key was pressed.
 */
public final class KeyHandler {
	public int time;
	public static long lastKeyTime;
	private long mark;
	private boolean running;

	public KeyHandler(int time) {
		this.time = time;
	}

	public final void start() {
		advance();
		running = true;
		mark = now();
	}

	public final void pause() {
		advance();
		running = false;
	}

	public final void stop() {
		pause();
		time = 0;
	}

	public final void advance() {
		if (running) {
			long t = now();
			time += (int) (t - mark);
			mark = t;
		}
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static void recordKeyPress() {
		lastKeyTime = now();
	}
}
