package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The milestones of the long run (kind 0, type 1) and the time mode (kind 1, type 2): the next
 * milestone's height behind the tower, the stage in front, and for the long run the state kept at
 * the last milestone reached (setProgress), which finishLevel saves.
 */
public final class Hud {
	private final int kind;
	private int stage;
	private int flash;
	private int lives, score, coins, wind, trail, balance;
	private final int[] deltas = new int[20];

	Hud(int kind) {
		this.kind = kind;
	}

	/** True when stepCount floors pass one or more milestones (Config.milestones[kind]). */
	public final boolean advance(int gameType, int stepCount) {
		boolean reached = false;
		// This loops because one landing can pass several milestones. The 9999 entry stops stage
		// before the table's end.
		while (stepCount >= Config.milestones[kind][stage]) {
			stage++;
			reached = true;
			// The front label shows for 1.5 s after each milestone.
			flash = 1500;
		}
		return reached;
	}

	public final void setProgress(int lives, int score, int coins, int wind, int trail, int balance, int[] deltas) {
		this.lives = lives;
		this.score = score;
		this.coins = coins;
		this.wind = wind;
		this.trail = trail;
		this.balance = balance;
		// The values are copied, so later changes to the caller's array do not reach the kept
		// state; deltas needs at least 20 entries.
		System.arraycopy(deltas, 0, this.deltas, 0, 20);
	}

	/**
	 * This returns the array itself, so writes to it change the kept state.
	 */
	public final int[] getDeltas() { return deltas; }
	public final int getBalance() { return balance; }
	public final int getStage() { return stage; }
	public final int getWind() { return wind; }
	public final int getTrail() { return trail; }
	public final int getLives() { return lives; }
	public final int getScore() { return score; }
	public final int getCoins() { return coins; }

	public final void update(int dt) {
		// Left to go negative; paintFront shows the label only while it is above 0.
		flash -= dt;
	}

	/** The height of the next milestone as a line behind the tower. */
	public final void paintBack(Graphics g, int originX, int originY, int cameraX, int cameraY, int offsetY) {
		drawFloorLine(g, Config.milestones[kind][stage], originY, offsetY, cameraY, 0xFFFF80, 6, 2);
	}

	/** A dashed line (dashes step px apart, dash px long) at the height of floors floors; gives its y. */
	static int drawFloorLine(Graphics g, int floors, int originY, int offsetY, int cameraY, int color, int step, int dash) {
		// World to screen is 15/256 px per unit, measured from 85 units below the floor's height.
		// For example, floor 10 is 8870 units up, and with cameraY 0 it lies (15 * 8785) >> 8 =
		// 514 px above the origin.
		int y = originY + offsetY - (15 * (floors * 887 - 85 - cameraY) >> 8);
		g.setColor(color);
		// The dashes always start at x 0 and span the whole screen width.
		for (int x = 0; x < MainCanvas.screenWidth(); x += step) {
			g.drawLine(x, y, x + dash, y);
		}
		return y;
	}

	/** The milestone reached, for a moment, and the next one's floors. */
	public final void paintFront(Graphics g, int originX, int originY, int cameraX, int cameraY, int offsetY) {
		if (flash > 0) {
			// stage is the count of milestones passed, so the first one shows 1.
			Sound.titleFont.drawString(g, MainCanvas.format(MainCanvas.getText(353), new String[] {"" + stage}), originX, 80, Graphics.TOP | Graphics.HCENTER);
		}
		Session.numberFont.drawString(g, MainCanvas.format(MainCanvas.getText(354), new String[] {"" + Config.milestones[kind][stage]}), MainCanvas.screenWidth() - 2, 20, Graphics.TOP | Graphics.RIGHT);
	}
}
