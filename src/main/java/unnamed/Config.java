package unnamed;

/** Fixed tables of the board and the tower. */
public final class Config {
	// The board (LevelScreen)
	public static final String[] levelFiles = {"/c0.txt", "/c1.txt", "/c2.txt", "/c3.txt", "/c4.txt"};
	/**
	 * The actions offered by each kind of level (Session.levels holds kinds): 0 build a unit, 1 unlock
	 * a unit, 2 and 14 upgrade, 3 and 12 clear rubble, 4 and 13 zone, 5 +300, 6 move, 7 bonus unit,
	 * 9 coins, 10 build three, 11 rewind, 15 random event, 16 cooldown, 17 skip two levels, 18 charge,
	 * 19-21 discard levels. Action 8 has no meaning and is never offered.
	 */
	public static final byte[][] levelActions = {
		{0, 4, 3}, {0, 6, 5}, {0, 1, 7}, {0, 2, 9}, {10, 12, 13}, {14, 15, 11}, {16, 17, 18}, {19, 20, 21}};
	/** Text colour of each level category (UnitInfo.categoryOf). */
	public static final int[] categoryColors = {0x2E8B57, 0x1E6FD0, 0xC03030};
	/** One, two and three stars of each chapter. */
	public static final int[][] starScores = {{300, 600, 1000}, {400, 800, 1300}, {500, 1000, 1600}, {600, 1200, 1900}, {700, 1400, 2200}};
	/** Per tutorial: pairs of (type, text id); type 2 is a tooltip, others go to the message box. */
	public static final short[][] tutorials = {
		{}, {0, 255, 0, 256}, {2, 257}, {0, 254}, {0, 258}, {0, 259}, {2, 260}, {0, 261}, {2, 262}, {}, {0, 263}, {}, {}, {},
		{2, 264}, {0, 265}, {2, 266}, {0, 267}, {0, 268}, {0, 269}, {}, {}, {}, {}, {0, 270}};
	/** How many levels before the end the no-star warning shows. */
	public static final int[] warningLevels = {3, 3, 3, 3, 3};

	// The tower (StackGame), by level (the city's unit 0-3); offsets in world units, a block is 887
	/** Floors of a city tower (type 0); at least 6, as its last piece must land on the fifth shown floor. */
	public static final int[] levelTargets = {8, 10, 9, 12};
	/** Landing offsets below these grade perfect, great, good; up to 443 a piece stays on. */
	public static final int[] perfectRange = {70, 60, 70, 50};
	/**
	 * Index i here is level i, as in levelTargets and perfectRange, so the range tables keep one
	 * entry per level in the same order.
	 */
	public static final int[] greatRange = {160, 140, 160, 120};
	/**
	 * Each entry is wider than the same level's greatRange.
	 */
	public static final int[] goodRange = {300, 260, 300, 240};
	/** Floors of the milestones: [0] the long run (type 1), [1] the time mode (type 2); the last is never reached. */
	public static final int[][] milestones = {{10, 25, 50, 100, 9999}, {8, 16, 24, 32, 9999}};
	/**
	 * Challenges (type 5): level, seconds, floors goal, score goal, floors built at the start,
	 * 0, 0, 0, result when done, result when not.
	 */
	public static final int[][] challenges = {
		{0, 60, 10, 0, 0, 0, 0, 0, 3, 0}, {1, 60, 0, 60, 0, 0, 0, 0, 3, 0}, {0, 90, 7, 0, 5, 0, 0, 0, 3, 0},
		{3, 90, 0, 120, 3, 0, 0, 0, 3, 0}};
}
