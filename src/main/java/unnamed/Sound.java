package unnamed;

import javax.microedition.lcdui.Font;

/** Sound effects (the sound files are missing, so silent) and the text fonts. */
public final class Sound {
	public static GameFont textFont = new GameFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF);
	public static GameFont titleFont = new GameFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFFFF);

	/** Plays effect id: silent, there are no sound files. */
	public static void play(int id) {
	}
}
