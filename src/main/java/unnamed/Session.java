package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The shared state of a run: per-chapter boards and progress, flags and fonts. */
public final class Session {
	public static GameFont mainFont = new GameFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFFFF);
	public static GameFont numberFont = new GameFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFFFF00);

	// The board of each chapter, indexed [Constants.chapter]; a null board is built by LevelScreen.
	/** Terrain of each cell: -1 off the board, 0 to be cleared, 1 plain, 2-5 zoned for units 0-3. */
	public static byte[][] terrain = new byte[5][];
	/** The unit on each cell, -1 none. */
	public static byte[][] cellUnits = new byte[5][];
	public static short[][] cellScores = new short[5][];
	public static byte[][] cellFlags = new byte[5][];
	/** Each chapter's levels, as rows of Config.levelActions (UnitInfo.createLevels). */
	public static byte[][] levels = new byte[5][];
	/** The level being played in each chapter (127 once the promotion has been offered). */
	public static byte[] progress = new byte[5];
	/** The score of chapters 0-4 (-1 while a chapter is locked), then their star tiers at 5-9. */
	public static int[] scores = {0, -1, -1, -1, -1, 0, 0, 0, 0, 0};
	public static byte[] bestStars = new byte[5];
	/** Units chosen to count at the results (action 7), -1 for a free slot. */
	public static byte[][] bonusUnits = {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
	public static byte[][] unitUpgrades = new byte[5][4];
	/** Levels each unit must still wait before it can be built again. */
	public static byte[][] unitCooldowns = new byte[5][4];
	/** Two slots a chapter: charges left at 2*chapter, the queued action at 2*chapter+1. */
	public static byte[] actionQueue = new byte[10];
	/** Columns at 2*chapter, rows at 2*chapter+1. */
	public static short[] mapSizes = new short[10];
	public static byte[] chapterFlags = new byte[5];
	public static boolean[] tutorialsShown = new boolean[25];
	public static boolean saveNeeded;
	public static boolean repaintNeeded;
	public static boolean cheatsEnabled;
	/** Set when a tower round starts and when it ends. */
	public static boolean started;
	public static boolean finished;

	/** The Config.challenges row of a challenge chosen in the list. */
	public static int challengeFor(int selection) {
		// A selection past the last row gives the last challenge.
		return Math.min(selection, Config.challenges.length - 1);
	}
	private static int[] dimRow;

	/** Covers the screen with color at alpha / max opacity. */
	public static void dimScreen(int color, int alpha, int max, Graphics g) {
		if (alpha <= 0) {
			return;
		}
		int w = MainCanvas.screenWidth();
		// The row buffer is kept between calls and rebuilt only when the screen width changes.
		if (dimRow == null || dimRow.length != w) {
			dimRow = new int[w];
		}
		// alpha is clamped at max and scaled to 0-255: 50 of a max of 100 gives 127. max must be
		// positive.
		int argb = (Math.min(alpha, max) * 255 / max << 24) | (color & 0xFFFFFF);
		for (int i = 0; i < w; i++) {
			dimRow[i] = argb;
		}
		// The clip is reset so the whole screen is covered, whatever clip the caller left.
		g.setClip(0, 0, w, MainCanvas.screenHeight());
		for (int y = 0; y < MainCanvas.screenHeight(); y++) {
			// One screen-wide row is drawn once per line, so the buffer never needs the full
			// screen's size.
			g.drawRGB(dimRow, 0, w, 0, y, w, 1, true);
		}
	}

	/** Writes the boards and progress of the five chapters and the tutorials seen (GameState.save). */
	static void saveBoards(DataOutputStream out) throws IOException {
		// The order of writes is the save format. loadBoards reads in the same order, so any
		// change must be made in both and makes older saves unreadable.
		for (int c = 0; c < 5; c++) {
			writeBytes(out, terrain[c]);
			writeBytes(out, cellUnits[c]);
			writeBytes(out, cellFlags[c]);
			writeBytes(out, levels[c]);
			writeBytes(out, bonusUnits[c]);
			writeBytes(out, unitUpgrades[c]);
			writeBytes(out, unitCooldowns[c]);
			// The scores take a length prefix of their own, -1 for a null board, as writeBytes
			// does.
			out.writeInt(cellScores[c] == null ? -1 : cellScores[c].length);
			for (int i = 0; cellScores[c] != null && i < cellScores[c].length; i++) {
				out.writeShort(cellScores[c][i]);
			}
		}
		writeBytes(out, progress);
		writeBytes(out, bestStars);
		writeBytes(out, actionQueue);
		writeBytes(out, chapterFlags);
		// Scores and map sizes are written in pairs, one pair per index.
		for (int i = 0; i < 10; i++) {
			out.writeInt(scores[i]);
			out.writeShort(mapSizes[i]);
		}
		// No count is written, so a change to the size of tutorialsShown makes older saves
		// unreadable.
		for (int i = 0; i < tutorialsShown.length; i++) {
			out.writeBoolean(tutorialsShown[i]);
		}
		out.writeInt(Constants.chapter);
	}

	/**
	 * Reads what saveBoards wrote, in the same order. Arrays are replaced rather than filled, so
	 * their lengths come from the save.
	 */
	static void loadBoards(DataInputStream in) throws IOException {
		for (int c = 0; c < 5; c++) {
			terrain[c] = readBytes(in);
			cellUnits[c] = readBytes(in);
			cellFlags[c] = readBytes(in);
			levels[c] = readBytes(in);
			bonusUnits[c] = readBytes(in);
			unitUpgrades[c] = readBytes(in);
			unitCooldowns[c] = readBytes(in);
			int n = in.readInt();
			cellScores[c] = n < 0 ? null : new short[n];
			for (int i = 0; i < n; i++) {
				cellScores[c][i] = in.readShort();
			}
		}
		progress = readBytes(in);
		bestStars = readBytes(in);
		actionQueue = readBytes(in);
		chapterFlags = readBytes(in);
		for (int i = 0; i < 10; i++) {
			scores[i] = in.readInt();
			mapSizes[i] = in.readShort();
		}
		for (int i = 0; i < tutorialsShown.length; i++) {
			tutorialsShown[i] = in.readBoolean();
		}
		// The chapter is read last and set through setChapter.
		Constants.setChapter(in.readInt());
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		// A length of -1 marks null, so a null array and an empty one come back as they were.
		out.writeInt(b == null ? -1 : b.length);
		if (b != null) {
			out.write(b);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		byte[] b = new byte[n];
		// A stream that ends early throws instead of giving a part-filled array.
		in.readFully(b);
		return b;
	}
}
