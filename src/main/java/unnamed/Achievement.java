package unnamed;

/** The coins the last tower left, written back to the chapter's coin slot when its unit is placed. */
public final class Achievement {
	/**
	 * Set by GameState from StackGame.sharedCoins when a city tower finishes.
	 */
	public static int points;
}
