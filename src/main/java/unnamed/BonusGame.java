package unnamed;

import javax.microedition.lcdui.Graphics;

/** The time mode (type 2): its floors and time, the best kept in GameState (5 floors, 6 time). */
public final class BonusGame {
	/** Time played in ms since the first floor. */
	public int time;
	private int steps;

	public final void reset() {
		time = 0;
		steps = 0;
	}

	public final void addSteps(int delta) {
		steps += delta;
	}

	/** Keeps this run if it built more floors than the best. */
	public final void save() {
		GameState gs = GameState.getInstance();
		// Only strictly more floors replace the best, so a tie keeps the older time.
		if (steps > gs.get(5)) {
			gs.set(5, steps);
			gs.set(6, time);
		}
	}

	/** Draws the height of the best run as a line. */
	public final void paint(Graphics g, int offsetY, int originX, int originY, int cameraY) {
		int best = GameState.getInstance().get(5);
		// Slot 5 starts at 0, so no line shows before a run has been kept.
		if (best > 0) {
			int y = Hud.drawFloorLine(g, best, originY, offsetY, cameraY, 0xFF4040, 8, 4);
			// The label sits 1 px above the line, anchored at its bottom.
			Session.numberFont.drawString(g, MainCanvas.format(MainCanvas.getText(352), new String[] {"" + best}), 2, y - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
}
