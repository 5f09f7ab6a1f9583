package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The city's messages (tutorials): a queue of texts shown one at a time in a box that slides in,
 * turns its pages on fire or the left soft key, and slides out. While a message shows, the box holds the
 * soft keys (action 15, continue); update gives 2 when the last one has gone.
 */
public final class MessageBox {
	private static final int SLIDE = 200;
	private final Vector queue = new Vector();
	private String[] lines;
	private int first;
	private int rows;
	/** type 1 shows the box at the top of the screen, other types at the bottom. */
	private int type;
	/** -1 idle, 0 sliding in, 1 open, 2 sliding out. */
	private int state = -1;
	private int timer;
	private boolean confirm;

	public final void reset() {
		state = -1;
		lines = null;
		confirm = false;
	}

	public final void clear() {
		queue.removeAllElements();
	}

	public final void addMessage(String text, int type) {
		// Each entry is {text, Integer type}. Only when idle does the new one show at once; the
		// others wait for next.
		queue.addElement(new Object[] {text, new Integer(type)});
		if (state == -1) {
			next();
		}
	}

	private void next() {
		if (queue.isEmpty()) {
			state = -1;
			lines = null;
			return;
		}
		Object[] m = (Object[]) queue.elementAt(0);
		queue.removeElementAt(0);
		// The width leaves 10 pixels each side, matching the x of 10 in paint.
		lines = GameState.splitLines((String) m[0], '|', MainCanvas.screenWidth() - 20);
		type = ((Integer) m[1]).intValue();
		// A page is a third of the screen, at least one line; for example 320 high with a 16-pixel
		// font gives 6 lines.
		rows = Math.max(1, MainCanvas.screenHeight() / 3 / GameState.font.getHeight());
		first = 0;
		state = 0;
		timer = 0;
		confirm = false;
		// clearSoftKeys first, so action 15 always lands on the left soft key.
		MainCanvas.clearSoftKeys();
		MainCanvas.setSoftKey(15, 0);
	}

	/** No message shows or waits. */
	public final boolean isIdle() {
		return state == -1;
	}

	/** A message is in and takes the keys. */
	public final boolean isActive() {
		return state == 0 || state == 1;
	}

	/** Fire (pressed) or the left soft key (type 3, or the raw key -6) asks for the next page. */
	public final void keyEvent(int key, int type) {
		// && binds tighter than ||, so a type 3 event counts for any key.
		if (type == 3 || type == 0 && (MainCanvas.gameAction(key) == 53 || key == -6)) {
			confirm = true;
		}
	}

	/** LevelScreen's keys of this frame: an action or the fire bit (16) turn the page too. */
	public final void handleKeys(int action, int keys) {
		// action -1 means no action this frame.
		if (confirm || action != -1 || (keys & 16) != 0) {
			confirm = false;
			// A press while sliding in opens the box at once.
			if (state == 0) {
				state = 1;
			} else if (state == 1) {
				if (first + rows < lines.length) {
					first += rows;
				} else {
					state = 2;
					timer = SLIDE;
				}
			}
		}
	}

	/** 2 on the frame the last message has gone, else 0. */
	public final int update(int delta) {
		if (state == 0) {
			timer += delta;
			// The timer counts up to 200 ms on the way in and down from 200 on the way out.
			if (timer >= SLIDE) {
				state = 1;
			}
		} else if (state == 2) {
			timer -= delta;
			if (timer <= 0) {
				next();
				// next leaves the box idle only when no message waits, so 2 comes once, after the
				// last one.
				if (state == -1) {
					return 2;
				}
			}
		}
		return 0;
	}

	/** The message shows again from its start, sliding in over the screen that changed under it. */
	public final void pause() {
		// Nothing happens when idle, because lines is null then.
		if (lines != null) {
			first = 0;
			state = 0;
			timer = 0;
		}
	}

	/** Drops the message showing and those waiting. */
	public final void skip() {
		clear();
		if (lines != null) {
			state = 2;
			// Leaving mid-slide starts from where the box stands, and an open box starts from the
			// full 200 ms.
			timer = Math.min(timer, SLIDE);
		}
	}

	public final void paint(Graphics g) {
		if (state == -1) {
			return;
		}
		int lh = GameState.font.getHeight();
		int n = Math.min(rows, lines.length - first);
		int h = n * lh + 12;
		// The slide scales the height shown; at 100 of 200 ms half the box shows.
		int shown = state == 1 ? h : h * Math.min(timer, SLIDE) / SLIDE;
		// Type 1 comes down from above the top; others rise to 20 pixels above the bottom.
		int y = type == 1 ? shown - h : MainCanvas.screenHeight() - 20 - shown;
		g.setColor(0x203060);
		g.fillRect(0, y, MainCanvas.screenWidth(), h);
		g.setColor(0xFFFFFF);
		g.drawRect(0, y, MainCanvas.screenWidth() - 1, h - 1);
		g.setFont(GameState.font);
		for (int i = 0; i < n; i++) {
			g.drawString(lines[first + i], 10, y + 6 + i * lh, Graphics.TOP | Graphics.LEFT);
		}
	}
}
