package unnamed;

/** What is chosen now: the chapter and the selection, with the shared sprites. */
public final class Constants {
	/** The city's chapter, 0-4, and its name (text id 186 + chapter). */
	public static int chapter;
	/**
	 * This is read at class load, so it holds chapter 0's name until setChapter runs.
	 */
	public static String chapterName = MainCanvas.getText(186);
	/** The tower's choice: the chapter of a city tower (type 0), the challenge of type 5. */
	public static int selection;
	/** Shared board sprites: arrows 0-1, the label frame 2-9, the three stars 10-12. */
	public static Scenery[] sprites = new Scenery[13];

	static {
		// There is one sprite per slot, ids 393290 to 393302.
		for (int i = 0; i < 13; i++) {
			sprites[i] = LayerFactory.loadSprite(393290 + i);
		}
	}

	public static void setChapter(int c) {
		chapter = c;
		chapterName = MainCanvas.getText(186 + c);
	}

	/** Called with the chapter's score after each level; there is no online score table to send it to. */
	public static void submitScore(int score) {
	}
}
