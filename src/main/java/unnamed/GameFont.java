package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text font of the game (Session.mainFont, Session.numberFont, Sound.textFont,
 * Sound.titleFont) over the device's lcdui Font, drawn in its colour with a black outline so that it
 * reads on the white board and the dark panels alike.
 */
public final class GameFont {
	private final Font font;
	private final int color;

	GameFont(int style, int size, int color) {
		// The face is always proportional; only the style and size come from the caller.
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
		this.color = color;
	}

	public final int getHeight() {
		return font.getHeight();
	}

	/** The width as drawn: the outline adds a pixel on each side. */
	public final int stringWidth(String text) {
		return font.stringWidth(text) + 2;
	}

	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		// The font is set first because drawOutlinedString draws with whatever font g holds.
		g.setFont(font);
		GameState.drawOutlinedString(g, text, x, y, anchor, color, 0);
	}

	/** Draws text wrapped to width, one font height a line, each line anchored at x. */
	public final void drawWrapped(Graphics g, String text, int x, int y, int anchor, int width) {
		// A '|' forces a break, and lines also break where they grow wider than width in this
		// font.
		String[] lines = GameState.splitLines(text, '|', width, font);
		for (int i = 0; i < lines.length; i++) {
			drawString(g, lines[i], x, y + i * font.getHeight(), anchor);
		}
	}
}
