package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A piece of the tower game: the piece on the crane and the ones flying off (StackGame.pieces), or
 * a floor of the tower (StackGame.blocks). Positions are world units (a floor is 887, y up; x is the
 * centre, y the top). States: 0 unused, 1 held, 2 dropped, 3 going back up, 4 landed, 5 flying
 * off, 6 held over the top for the last floor, 7 waiting to fall off, 9 a floor of the tower.
 */
public final class Obstacle {
	/** Per piece type: colour, kind, chance (of 16), reward of a landing, reward of a perfect one. */
	public static int[][] typeData = {
		{0x8C6A4F, 0, 8, 2, 6}, {0x5B7FA6, 0, 4, 2, 7}, {0xB04848, 2, 2, 2, 6}, {0xD8B030, 7, 1, 3, 8}, {0x60D0E0, 8, 1, 3, 10}};
	/** The power-up icons, made on first use. */
	public static Scenery[] cache;
	private static final String[] POWER_NAMES = {"S", "+", "C", "$"};

	private int x, y, startY, velX, velY;
	private int state, type, powerUp = -1, towerPowerUp = -1;
	private int rotation, targetRotation;
	private int stateTime;
	private boolean highlighted;
	private int result;

	Obstacle() {
		// The cache is static and filled by the first Obstacle. Ids 393360-393363 are not in the
		// sprite table, so all four get its last row.
		if (cache == null) {
			cache = new Scenery[4];
			for (int i = 0; i < 4; i++) {
				cache[i] = LayerFactory.create(393360 + i);
			}
		}
	}

	public final int getX() { return x; }
	public final void setX(int x) { this.x = x; }
	public final int getY() { return y; }
	public final void setY(int y) { this.y = y; }

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final int getState() { return state; }

	public final void setState(int s) {
		// stateTime restarts only on a real change; setting the same state keeps counting.
		if (s != state) {
			stateTime = 0;
		}
		state = s;
	}

	public final int getType() { return type; }
	public final void setType(int t) { type = t; }

	public final int getKind() {
		return typeData[type][1];
	}

	public final int getPowerUp() { return powerUp; }
	public final void setPowerUp(int p) { powerUp = p; }

	public final boolean hasPowerUp() {
		return powerUp != -1;
	}

	/** The power-up acting on the whole tower (24 steadies it), -1 none. */
	public final void setTowerPowerUp(int p) {
		towerPowerUp = p;
	}

	public final int getRotation() { return rotation; }
	public final void setRotation(int r) { rotation = r; }
	public final int getTargetRotation() { return targetRotation; }
	public final void setTargetRotation(int r) { targetRotation = r; }
	public final int getStartY() { return startY; }
	public final void setStartY(int y) { startY = y; }
	public final int getVelX() { return velX; }
	public final int getVelY() { return velY; }

	public final void setVelocity(int vx, int vy) {
		velX = vx;
		velY = vy;
	}

	/** The angle (degrees) the piece turns to. */
	public final void setAngle(int a) {
		targetRotation = a;
	}

	/** A piece held over the top can be released after 300 ms. */
	public final boolean isReady() {
		return stateTime >= 300;
	}

	/**
	 * Chooses the next piece: its type by the types' chances (kinds 7 and 8 only on level 2, where
	 * they pay), and from the third floor on one piece in eight carries power-up 25, 26 or 27.
	 * The medal of the last floor comes from the score so far: 2 for 5 a floor, 1 for 4.
	 */
	public final void prepare(int gameType, int level, int stepCount, int score, int points) {
		int r = MathUtil.random(16);
		type = 0;
		// r 0-7 gives type 0, 8-11 type 1, 12-13 type 2, 14 type 3 and 15 type 4.
		while (type < 4 && (r -= typeData[type][2]) >= 0) {
			type++;
		}
		// Off level 2, types 3 and 4 become type 0, so type 0 comes 10 times in 16.
		if (level != 2 && type > 2) {
			type = 0;
		}
		// stepCount >= 2 is the third floor on; random(3) picks 25, 26 or 27.
		powerUp = stepCount >= 2 && MathUtil.random(8) == 0 ? 25 + MathUtil.random(3) : -1;
		rotation = 0;
		// For example 10 floors: a score of 50 or more gives 2, 40-49 gives 1. With 0 floors it is
		// always 2.
		result = score >= stepCount * 5 ? 2 : score >= stepCount * 4 ? 1 : 0;
	}

	public final int getResultValue() {
		return result;
	}

	public final void setHighlighted(boolean h) {
		highlighted = h;
	}

	/** The floor's x, which the figures on it drift with. */
	public final int getOffset() {
		return x;
	}

	public final void reset() {
		powerUp = -1;
		towerPowerUp = -1;
		rotation = 0;
		highlighted = false;
		type = 0;
	}

	public final void update(int dt) {
		stateTime += dt;
	}

	/** Draws the piece as a box of one floor turned by its rotation (degrees; a floor's is 1/512). */
	public final void paint(Graphics g, int originX, int originY, int cameraX, int cameraY, Scroller crane) {
		if (state == 0 || state == 4) {
			return;
		}
		// World units become pixels at 15/256. The +26 puts the box's centre half a box below its
		// top y.
		int sx = originX + (15 * (x - cameraX) >> 8);
		int sy = originY - (15 * (y - cameraY) >> 8) + 26;
		// Floors keep their angle times 512, so 5120 draws 10 degrees. A piece at 999 draws
		// unturned.
		int deg = state == 9 ? rotation >> 9 : rotation == 999 ? 0 : rotation;
		// Degrees become the sine's 256 steps a turn: 90 gives 64.
		int a = deg * 256 / 360;
		int s = MathUtil.sin(a), c = MathUtil.sin(a + 64);
		int[] px = new int[4], py = new int[4];
		for (int i = 0; i < 4; i++) {
			// The corners run top-left, top-right, bottom-right, bottom-left of a 52-pixel square.
			int dx = (i == 0 || i == 3) ? -26 : 26, dy = i < 2 ? -26 : 26;
			px[i] = sx + (dx * c - dy * s >> 16);
			py[i] = sy + (dx * s + dy * c >> 16);
		}
		int color = typeData[type][0];
		if (towerPowerUp == 24 && state == 9) {
			color = 0x70A0FF;
		}
		// The highlight colour wins over the steadied tower's colour.
		if (highlighted) {
			color = 0xFFE070;
		}
		g.setColor(color);
		g.fillTriangle(px[0], py[0], px[1], py[1], px[2], py[2]);
		g.fillTriangle(px[0], py[0], px[2], py[2], px[3], py[3]);
		g.setColor(0x202020);
		for (int i = 0; i < 4; i++) {
			g.drawLine(px[i], py[i], px[(i + 1) & 3], py[(i + 1) & 3]);
		}
		// Only 24 to 27 have icons; -1 draws none.
		if (powerUp >= 24 && powerUp <= 27) {
			cache[powerUp - 24].draw(g, sx, sy);
			g.setColor(0xFFFFFF);
			g.drawString(POWER_NAMES[powerUp - 24], sx, sy + 4, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
