package unnamed;

import javax.microedition.lcdui.Graphics;

/** The tower's background: the sky darkening with height and the ground. */
public final class Backdrop {
	/** How fast each layer scrolls against the camera, in thousandths: the decor, the houses, the clouds. */
	public static int[] layerSpeeds = {500, 300, 150};

	private int originY;

	public final void reset() {
		// -1 means no origin yet, so the first setCameraY after a reset takes that camera height
		// as the round's origin.
		originY = -1;
	}

	public final void setCameraY(int y) {
		if (originY == -1) {
			originY = y;
		}
	}

	public final void update(int dt) {
	}

	public final void paint(Graphics g, int originX, int baseY, int cameraY) {
		int w = MainCanvas.screenWidth(), h = MainCanvas.screenHeight();
		g.setClip(0, 0, w, h);
		// The sky darkens one step per 120 world units climbed, capped at 255. At 255 the sky is
		// 0x10, 0x20, 0x60.
		int up = Math.min(255, Math.max(0, (cameraY - originY) / 120));
		g.setColor(0x60 - up * 0x50 / 255, 0xA0 - up * 0x80 / 255, 0xE0 - up * 0x80 / 255);
		g.fillRect(0, 0, w, h);
		// the ground (the background art is missing: plain colours stand in for it)
		int groundY = baseY - (15 * (getGroundY() - 85 - cameraY) >> 8);
		// The ground runs from groundY to the screen's bottom. It uses the same 15/256 px per unit
		// scale as Hud.drawFloorLine.
		g.setColor(0x3C7A3C);
		g.fillRect(0, groundY, w, h);
	}

	/** The world y of the ground. */
	public final int getGroundY() {
		return 0;
	}

	/** How far the picture is shifted down on the screen: it is not. */
	public final int getOffsetY() {
		return 0;
	}

	/** The camera's height at the start of the round. */
	public final int getOriginY() {
		return originY;
	}

	public final void dispose() {
	}
}
