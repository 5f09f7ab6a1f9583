package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A vertical list of text items in a box: up and down move the selection (mode 0) or scroll the
 * text (mode 1). Items of kind 1 are wrapped to the box width.
 */
public final class Menu {
	private int mode;
	private String[] items;
	private int[] kinds;
	private GameFont font;
	private GameFont selectedFont;
	private int selected;
	private int scroll;
	private int gap;
	private int margin;
	private int alignment;
	private int x;
	private int y;
	private int width;
	private int height;
	private int textColor = -1;

	/**
	 * Selection and scroll go back to 0. Items stay null until setItem, and null items are not
	 * drawn.
	 */
	public final void init(int mode, int count, int columns) {
		this.mode = mode;
		items = new String[count];
		kinds = new int[count];
		selected = 0;
		scroll = 0;
	}

	public final void setItem(int index, int kind, String text, Image[] icons, int frame) {
		items[index] = text;
		kinds[index] = kind;
	}

	public final void setFonts(GameFont normal, GameFont selected, GameFont other) {
		font = normal;
		selectedFont = selected;
	}

	/** which 0: the gap between items; which 1: the margin inside the box. */
	public final void setSpacing(int pixels, int which) {
		if (which == 0) {
			gap = pixels;
		} else {
			margin = pixels;
		}
	}

	/** 0 left, 1 right, 2 centred. */
	public final void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** The colour the selected item is written in; -1 keeps its font's colour. */
	public final void setTextColor(int color) {
		textColor = color;
	}

	public final void keyEvent(int key, int type) {
		if (type != 0) {
			return;
		}
		// Only presses count: up steps -1, down +1, any other key 0.
		int step = MainCanvas.gameAction(key) == 50 ? -1 : MainCanvas.gameAction(key) == 56 ? 1 : 0;
		if (mode == 0) {
			// The selection wraps, so up on the first item goes to the last. This needs at least
			// one item.
			selected = (selected + step + items.length) % items.length;
		} else {
			// Scrolling stops at 0 only.
			scroll = Math.max(0, scroll + step);
		}
	}

	public final void update(int delta) {
	}

	public final void paint(Graphics g) {
		int anchor = alignment == 2 ? Graphics.HCENTER : alignment == 1 ? Graphics.RIGHT : Graphics.LEFT;
		int ax = alignment == 2 ? x + width / 2 : alignment == 1 ? x + width - margin : x + margin;
		int line = font.getHeight();
		// scroll counts lines of the normal font's height.
		int ty = getTop() - scroll * line;
		g.setClip(x, y, width, height);
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				continue;
			}
			GameFont f = mode == 0 && i == selected ? selectedFont : font;
			String[] lines = kinds[i] == 1 ? GameState.splitLines(items[i], '|', width - 2 * margin)
					: new String[] {items[i]};
			for (int l = 0; l < lines.length; l++, ty += line) {
				f.drawString(g, lines[l], ax, ty, anchor | Graphics.TOP);
				// With a colour set, the selected item is drawn again with the plain Graphics font
				// in that colour, over the font's drawing.
				if (f == selectedFont && textColor != -1) {
					g.setColor(textColor);
					g.drawString(lines[l], ax, ty, anchor | Graphics.TOP);
				}
			}
			ty += gap;
		}
		// The clip is reset to the whole screen, not to the clip from before.
		g.setClip(0, 0, MainCanvas.screenWidth(), MainCanvas.screenHeight());
	}

	public final int getSelected() {
		return selected;
	}

	public final int getItemCount() {
		return items.length;
	}

	public final int getItemHeight() {
		return font.getHeight() + gap;
	}

	/** The y of the first item: the list is centred in the box in mode 0. */
	public final int getTop() {
		// For example, height 200 and 4 items of 20 give y + max(margin, 60).
		return mode == 0 ? y + Math.max(margin, (height - items.length * getItemHeight()) / 2) : y + margin;
	}

	public final void release() {
		items = null;
		kinds = null;
	}
}
