package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A hint of the city shown over the board while play goes on, until the player acts (close). A
 * long hint has pages of two lines that turn by themselves every few seconds.
 */
public final class Tooltip {
	private static final int SLIDE = 200;
	private static final int PAGE_TIME = 3000;
	private final int bottom;
	private String[] lines;
	private int page;
	private int timer;
	/** -3 closed, -2 closing, -1 opening, >= 0 open (ms on the page). */
	private int state = -3;

	/** bottom: the y of the hint's lower edge. */
	public Tooltip(int bottom) {
		this.bottom = bottom;
	}

	/** Shows text id textId from the given page on. */
	public final void show(int textId, int page) {
		lines = GameState.splitLines(MainCanvas.getText(textId), '|', MainCanvas.screenWidth() - 16);
		this.page = page;
		state = -1;
		timer = 0;
	}

	public final void close() {
		// Closing starts from the open or opening states only. A second close while closing does
		// not restart the slide.
		if (state > -2) {
			state = -2;
			// Closing counts the timer down from a full slide, even if the hint had not finished
			// opening.
			timer = SLIDE;
		}
	}

	public final int getState() {
		return state;
	}

	public final int getPage() {
		return page;
	}

	public final void update(int delta) {
		if (state == -1) {
			timer += delta;
			if (timer >= SLIDE) {
				state = 0;
			}
		} else if (state == -2) {
			timer -= delta;
			if (timer <= 0) {
				state = -3;
			}
		} else if (state >= 0) {
			// While open, the state itself counts the ms spent on the page.
			state += delta;
			// A hint of one or two lines never turns its page; its state just keeps counting.
			if (state >= PAGE_TIME && lines.length > 2) {
				state = 0;
				// Two lines a page: 5 lines make 3 pages, and after the last page it goes back to
				// 0.
				page = (page + 1) % ((lines.length + 1) >> 1);
			}
		}
	}

	public final void paint(Graphics g) {
		if (state == -3) {
			return;
		}
		int lh = GameState.font.getHeight();
		int h = (lh << 1) + 8;
		// it slides up from below the screen while opening and back down while closing
		int y = bottom - h + (state >= 0 ? 0 : (MainCanvas.screenHeight() - bottom + h) * (SLIDE - Math.min(timer, SLIDE)) / SLIDE);
		g.setColor(0xFFFFCC);
		g.fillRect(4, y, MainCanvas.screenWidth() - 8, h);
		g.setColor(0x806020);
		g.drawRect(4, y, MainCanvas.screenWidth() - 9, h - 1);
		g.setFont(GameState.font);
		g.setColor(0);
		// Only the current page's lines are drawn. A last page with an odd line count has one
		// line.
		for (int i = page << 1; i < lines.length && i < (page << 1) + 2; i++) {
			g.drawString(lines[i], 8, y + 4 + (i - (page << 1)) * lh, Graphics.TOP | Graphics.LEFT);
		}
	}
}
