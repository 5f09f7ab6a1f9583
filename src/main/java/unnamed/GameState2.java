package unnamed;

/** The store of values that the tower writes and the board reads, with the unit rules. */
public final class GameState2 {
	private static GameState2 instance;

	public static GameState2 getInstance() {
		if (instance == null) {
			instance = new GameState2();
		}
		return instance;
	}

	/**
	 * The one store: 1 saved milestone of the long run (type 1), 2 its wind, 3 the tower's value,
	 * 5-6 the best time-mode floors and time, 9 the tower's medal, 10-12 the run's lives, score,
	 * coins, 13-14 its lean and trail, 15-34 its floor offsets, 36+chapter the tower coins.
	 */
	public final int[] values = new int[64];

	public final int get(int index) {
		return values[index];
	}

	public final void set(int index, int value) {
		values[index] = value;
	}

	/** Keeps the long run at its last milestone for the next start. */
	public final void saveRun(int[] deltas, int balance, int stage, int wind, int trail) {
		System.arraycopy(deltas, 0, values, 15, 20);
		values[13] = balance;
		values[1] = stage;
		values[2] = wind;
		values[14] = trail;
	}

	// The board's names for the same store (getStat = get, setEvent and recordEvent = set), and the
	// unit rules. Store slots: 36 + chapter the chapter's coins, 41 + chapter its unlocked units.
	public int getStat(int index) {
		return get(index);
	}

	public void setEvent(int index, int value) {
		set(index, value);
	}

	public void recordEvent(int index, int value) {
		set(index, value);
	}

	/** Homes, shops and parks (units 0-2) belong to every chapter, factories (3) from chapter 1 on. */
	public static boolean isUnitOwned(int chapter, int unit) {
		return unit < 3 || chapter > 0;
	}

	/** Units 0 and 1 are unlocked from the start, the others by action 1. */
	public boolean isUnitUnlocked(int chapter, int unit) {
		return ((get(41 + chapter) | 3) >> unit & 1) != 0;
	}

	public void unlockUnit(int chapter, int unit) {
		set(41 + chapter, get(41 + chapter) | 1 << unit);
	}

	/** A unit can be chosen to build when it is owned and unlocked. */
	public boolean isUnitSelectable(int chapter, int unit) {
		return isUnitOwned(chapter, unit) && isUnitUnlocked(chapter, unit);
	}

	/** Starts a chapter again: no unit unlocked beyond the first two, no coins, no bonus units. */
	public void resetChapter(int chapter) {
		set(36 + chapter, 0);
		set(41 + chapter, 0);
		for (int i = 0; i < Session.bonusUnits[chapter].length; i++) {
			Session.bonusUnits[chapter][i] = -1;
		}
	}
}
