package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Short signs over the tower: kind 0 a landing, 1 a perfect one, 2 a bonus (value 10000 + seconds
 * or 20000 + coins), 3-6 power-ups 24-27. A sign shows for a second at its world place, over its
 * floor's slot (or over all, slot -1).
 */
public final class Markers {
	private final int[] x = new int[8], y = new int[8], kind = new int[8], slot = new int[8], value = new int[8], time = new int[8];
	private int next;
	private int originX, originY, cameraY;

	public final void reset() {
		for (int i = 0; i < 8; i++) {
			time[i] = 0;
		}
	}

	public final void add(int x, int y, int kind, int slot, int value) {
		int i = next;
		// This is a ring of 8: the ninth sign overwrites the oldest, even while it is still
		// showing.
		next = (next + 1) & 7;
		this.x[i] = x;
		this.y[i] = y;
		this.kind[i] = kind;
		this.slot[i] = slot;
		this.value[i] = value;
		time[i] = 1000;
	}

	public final void update(int dt) {
		for (int i = 0; i < 8; i++) {
			// Time runs on below zero; only signs with time > 0 are drawn.
			time[i] -= dt;
		}
	}

	/** Draws the signs of floor slot s. */
	public final void paint(Graphics g, int originX, int originY, int cameraX, int cameraY, int s) {
		// 15/256 turns world units into pixels: a floor of 887 is 51 pixels.
		this.originX = originX - (15 * cameraX >> 8);
		this.originY = originY;
		this.cameraY = cameraY;
		for (int i = 0; i < 8; i++) {
			if (time[i] > 0 && slot[i] == s) {
				draw(g, i);
			}
		}
	}

	/** Draws the signs of no slot, over everything, where the last paint put the camera. */
	public final void paintTop(Graphics g, int originX, int cameraX) {
		// originX and cameraX are not used; the place comes from the last paint call.
		for (int i = 0; i < 8; i++) {
			if (time[i] > 0 && slot[i] == -1) {
				draw(g, i);
			}
		}
	}

	/**
	 * A bonus of 10030 writes 30 with text 349, and 20030 writes 30 with text 350.
	 */
	private void draw(Graphics g, int i) {
		// texts 342-348 by kind, 349 seconds, 350 coins
		String s = kind[i] != 2 ? MainCanvas.getText(342 + kind[i])
				: MainCanvas.format(MainCanvas.getText(value[i] >= 20000 ? 350 : 349), new String[] {"" + value[i] % 10000});
		int sx = originX + (15 * x[i] >> 8);
		// The sign rises one pixel every 40 ms, 25 pixels over its second.
		int sy = originY - (15 * (y[i] - cameraY) >> 8) - (1000 - time[i]) / 40;
		(kind[i] == 1 ? Sound.titleFont : Session.numberFont).drawString(g, s, sx, sy, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
