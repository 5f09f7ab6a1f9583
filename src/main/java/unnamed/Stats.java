package unnamed;

/**
 * The tower's records of a round: 1 perfect landings in a row, 2 coins spent, 3 floors of the long
 * run, 4-6 its score (overall, under 50 and under 100 floors), 7 its floors without a coin. report
 * keeps the highest value.
 */
public final class Stats {
	private static Stats instance;
	private final int[] values = new int[8];

	public static Stats getInstance() {
		if (instance == null) {
			instance = new Stats();
		}
		return instance;
	}

	public final void reset() {
		for (int i = 0; i < 8; i++) {
			values[i] = 0;
		}
	}

	/**
	 * Only the highest value is kept, so a lower later report never lowers a record. Ids run 0-7.
	 */
	public final void report(int id, int value) {
		values[id] = Math.max(values[id], value);
	}

	public final void increment(int id) {
		values[id]++;
	}
}
