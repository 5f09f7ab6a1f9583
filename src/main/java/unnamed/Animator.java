package unnamed;

/**
 * The clock of the city's scrolling texts: LevelScreen runs it every frame and starts it again
 * when a text too wide for its panel comes up.
 */
public final class Animator {
	/** ms since the last reset. */
	public static int time;

	public static void reset() {
		time = 0;
	}

	/**
	 * Grows until the next reset; an int of milliseconds holds about 24 days.
	 */
	public static void update(int delta) {
		time += delta;
	}
}
