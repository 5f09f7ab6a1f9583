package unnamed;

/** The names and texts of the board's actions and level categories, and each chapter's levels. */
public final class UnitInfo {
	/** Text ids of the category titles: 0 building, 1 special, 2 trouble. */
	public static final int[] categoryTitles = {183, 184, 185};
	/** Each chapter's levels as rows of Config.levelActions, one digit a level. */
	private static final String[] LEVELS = {
		"000102030451060007", "0012300415263017000", "01023104506173200400", "002310450136107240500", "0120345016273014500627"};

	public static byte[] createLevels(int chapter) {
		byte[] levels = new byte[LEVELS[chapter].length()];
		for (int i = 0; i < levels.length; i++) {
			// One digit per level: "0012" gives {0, 0, 1, 2}.
			levels[i] = (byte) (LEVELS[chapter].charAt(i) - '0');
		}
		return levels;
	}

	/** The category of a kind of level: 0-1 building, 2-5 special, 6-7 trouble. */
	public static byte categoryOf(byte level) {
		return (byte) (level < 2 ? 0 : level < 6 ? 1 : 2);
	}

	public static String actionName(byte action) {
		// Text ids are offset by the action: action 3 has its name at 103, its description at 125
		// and its lock text at 157.
		return MainCanvas.getText(100 + action);
	}

	public static String actionDescription(byte action) {
		return MainCanvas.getText(122 + action);
	}

	/** Why an action cannot be taken now. */
	public static String lockedDescription(byte action) {
		return MainCanvas.getText(154 + action);
	}
}
