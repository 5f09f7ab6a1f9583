package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The crane: a hook hanging 1.5 floors below its beam swings the held piece from side to side.
 * The swing's phase runs in a 2560 ms cycle (setAngle sets it); getAngle is the hook's tilt in
 * sine steps (256 a turn). Mode 0 swings, mode 1 holds the last piece over the tower.
 */
public final class Scroller {
	/** The hook: its frame's height is the hook length that release projects on the tilt. */
	public Scenery sprite = LayerFactory.create(1);

	private int baseY;
	private int x;
	private int phase;
	private int mode;
	private int amplitude = 1400;
	private int speed = 10;

	/** Puts the crane's beam at world y baseY. */
	public final void init(int baseY, int level) {
		this.baseY = baseY;
		phase = 0;
		mode = 0;
		x = 0;
	}

	/** The swing widens with the tower and speeds up with the level and the floors. */
	public final void configure(int gameType, int level, int stepCount, int targetCount) {
		// The swing grows 40 units a floor from 1100, capped by the screen width: at 240 pixels
		// the cap is (30720 / 15) * 2 - 443 = 3653, reached after about 64 floors.
		amplitude = Math.min(1100 + stepCount * 40, (MainCanvas.screenWidth() << 7) / 15 * 2 - 443);
		// Speed 10 runs the phase in real time; level 2 at 12 floors gives 10 + 4 + 2 = 16. The
		// floor term stops at 8, reached at 40 floors.
		speed = 10 + level * 2 + Math.min(stepCount / 5, 8);
	}

	/** Moves the swing on and keeps a held piece on the hook. */
	public final void update(Obstacle piece, int dt) {
		if (mode == 0) {
			// Keeping the phase below 2560 keeps phase / 10 within 0-255, one turn of the sine.
			phase = (phase + dt * speed / 10) % 2560;
			x = amplitude * MathUtil.sin(phase / 10) >> 16;
		} else if (piece.getState() == 6 || piece.getState() == 1) {
			// the last floor swings slowly over the top
			phase = (phase + dt / 2) % 2560;
			x = (amplitude >> 1) * MathUtil.sin(phase / 10) >> 16;
		}
		if (piece.getState() == 1 || piece.getState() == 6) {
			piece.setX(x);
			if (piece.getState() == 1) {
				// where release starts the drop, so the piece does not jump
				piece.setY(getY() - ((-sprite.getFrame(0).getHeight() * MathUtil.sin(getAngle()) >> 10) << 8) / 15);
			}
		}
	}

	/** Draws the beam at the top and the rope down to the held piece (or the empty hook). */
	public final void paint(Graphics g, int originX, int originY, int cameraX, int cameraY, boolean holding, Obstacle piece) {
		// World units become pixels at 15/256 with y growing upward, so 256 units are 15 pixels;
		// the beam is 1330 units above baseY.
		int beamY = originY - (15 * (baseY + 1330 - cameraY) >> 8);
		int hx = originX + (15 * (x - cameraX) >> 8);
		int hy = holding ? originY - (15 * (piece.getY() - cameraY) >> 8) : originY - (15 * (getY() - cameraY) >> 8);
		g.setColor(0xE0A020);
		g.fillRect(0, beamY - 4, MainCanvas.screenWidth(), 5);
		g.fillRect(hx - 6, beamY - 6, 12, 8);
		g.setColor(0xC0C0C0);
		g.drawLine(hx, beamY, hx, hy);
		sprite.draw(g, hx, hy);
	}

	public final int getX() {
		return x;
	}

	/** The world y of the hook (the top of a held piece). */
	public final int getY() {
		return baseY;
	}

	/** Where the last piece is held over the tower. */
	public final int getTopY() {
		return getY();
	}

	public final int getAngle() {
		// The +1 keeps the divisor from being zero when the amplitude is 0.
		return -(x * 2 / (amplitude + 1));
	}

	public final void setAngle(int a) {
		phase = a;
		// In mode 1 the hook is put back over the centre.
		x = mode == 0 ? amplitude * MathUtil.sin(phase / 10) >> 16 : 0;
	}

	public final void setBaseY(int y) {
		baseY = y;
	}

	public final void setMode(int m) {
		mode = m;
	}

	/** Puts the hook over x (it follows a piece going back up). */
	public final void setPosition(int x, int y) {
		// Only x moves; y is ignored.
		this.x = x;
	}
}
