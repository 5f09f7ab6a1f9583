package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The combo of the tower game: a perfect landing (or a combo piece) starts it, each further one
 * pays one point more than the last (1, 2, 3...), and the first imperfect landing ends it. It also
 * shows each change of the score for a moment.
 */
public final class Effects {
	private boolean active;
	private int startIndex;
	private int combo;
	private int pending;
	private int points;
	private int shown;
	private int shownTime;

	public final void reset() {
		active = false;
		combo = pending = points = shownTime = 0;
	}

	/** A perfect landing on floor stepCount; the last floor (mode 1) and the first start nothing. */
	public final void trigger(int gameType, int mode, int stepCount) {
		if (mode == 1 || stepCount < 1) {
			return;
		}
		if (!active) {
			active = true;
			// The combo restarts at 0 here, so a run of perfect landings pays 1, 2, 3, 4: four in
			// a row pay 10.
			startIndex = stepCount;
			combo = 0;
		}
		combo++;
		// pending holds what pollCount has not yet paid. points keeps the whole total and only
		// reset clears it.
		pending += combo;
		points += combo;
	}

	/** Ends the combo with nothing more to pay. */
	public final void stop() {
		active = false;
		combo = 0;
		// Unlike onMiss, this also drops the points not yet paid.
		pending = 0;
	}

	/** An imperfect landing ends the combo. */
	public final void onMiss() {
		active = false;
		// pending stays, so points earned before the miss are still paid at the next pollCount.
		combo = 0;
	}

	public final void showScore(int delta) {
		shown = delta;
		shownTime = 800;
	}

	/** The combo points not yet paid; they are paid now. */
	public final int pollCount() {
		int n = pending;
		pending = 0;
		return n;
	}

	public final int getPoints() {
		return points;
	}

	public final boolean isActive() {
		return active;
	}

	/** The first floor of the combo. */
	public final int getStartIndex() {
		return startIndex;
	}

	public final void update(int dt) {
		// This may go below zero; paint shows the score only while it is above.
		shownTime -= dt;
	}

	public final void paint(Graphics g) {
		int cx = MainCanvas.screenWidth() >> 1;
		// A single perfect landing shows no combo text.
		if (active && combo > 1) {
			Sound.titleFont.drawString(g, MainCanvas.format(MainCanvas.getText(351), new String[] {"" + combo}), cx, 40, Graphics.TOP | Graphics.HCENTER);
		}
		if (shownTime > 0 && shown != 0) {
			// The number rises as it fades: it starts 20 px below y 60 (800 / 40) and ends at 60.
			Session.numberFont.drawString(g, (shown > 0 ? "+" : "") + shown, cx, 60 + shownTime / 40, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
