/*
 * Animates a figure that leaves the tower along a curved path, falls, or splats, and draws it
 * relative to the camera. spawn and crashAt start it, update advances it each frame, and render
 * draws it. state 0 is idle, 1 follows a pace path tied to a tower floor, 2 is free fall, 4 plays
 * the splat, and 5 follows the crash path and then vanishes. Path points are thousandths of the
 * screen size, and spawns take the pace rows in turn through a static counter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ToonActor {
	private static final int[] spriteIds = {393246, 393340};
	/**
	 * Path length in the units of update's deltaTime. It is indexed by paceIndex, not by state.
	 */
	private static final int[] stateDurations = {2000, 2000, 3000, 3000, 3000};
	/**
	 * Each row holds five x,y points in thousandths of screen width and height. The first half of
	 * the path uses points 0–3 and the second half points 1–4, as cubic Bezier curves.
	 */
	private static final int[][] paceTables = {{ -1000, -1000, -500, 250, -250, 333, 0, 500, 333, 700},
											  {1000, -1000, 500, 250, 250, 333, 0, 500, -333, 700},
											  { -1000, -166, -500, 0, 250, 333, 0, 500, -333, 700},
											  {1000, -166, 500, 0, -250, 333, 0, 500, 333, 700},
											  {0, -166, 0, 0, -250, 500, 250, 1000, -250, 1300}};

	private Scenery[] sprites = new Scenery[spriteIds.length];
	private Scenery splat;

	private int state;
	private int paceIndex;
	private int spriteIndex;
	private int floor;
	private int frameTime;

	private int offsetX;
	private int offsetY;
	private int velX;
	private int velY;
	private int targetX;
	private int targetY;
	private static int spawnCount;

	ToonActor() {
		for (int i = spriteIds.length - 1; i >= 0; i--) {
			sprites[i] = LayerFactory.createScenery(spriteIds[i]);
		}

		splat = LayerFactory.createScenery(393359);

		setState(0);
	}

	public final void render(Graphics graphics,
									int originX, int originY, int cameraX, int cameraY) {
		if (state == 0) {
			return;
		}
		// The screen position adds the path offset to the target's distance from the camera,
		// scaled by 15/256; y is subtracted, so a larger target y is higher on screen.
		int screenX = originX + offsetX + (15 * (targetX - cameraX) >> 8);
		int screenY = originY + offsetY - (15 * (targetY - cameraY) >> 8);

		if (frameTime < 0) {
			return;
		}
		if (state == 4) {
			splat.draw(graphics, screenX, screenY, frameTime);
		} else {
			sprites[spriteIndex].draw(graphics, screenX, screenY, frameTime);
		}
	}

	public final void update(int deltaTime, int towerFloors, Obstacle[] blocks) {
		if (state == 0) {
			return;
		}
		frameTime += deltaTime;
		sprites[spriteIndex].update(deltaTime);

		if (state == 4) {
			if (frameTime >= splat.getDuration()) {
				setState(0);
			}
			return;
		}

		if (state == 1 ||
			state == 5) {
			int pace = paceIndex;
			int floor = this.floor;

			// If the tower has dropped below the figure's floor, it drops into free fall and keeps
			// its last velocity.
			if ((state == 1) &&
				(floor > towerFloors)) {

				frameTime = 0;
				setState(2);
				return;
			}

			// At the path's end a spawned figure splats, and a crashing one simply vanishes.
			if (frameTime >= stateDurations[pace]) {
				if (state == 5) {
					setState(0);
				} else {
					setState(4);
				}
				return;
			}
			int blockOffset = 0;
			int blockIndex;
			// t runs from 0 to 512 over the path's duration, and the loop below splits it into
			// segment n with t from 0 to 256. E.g. duration 2000 and frameTime 1500 give 384,
			// which becomes n 2 and t 128.
			int t = (frameTime * (paceTables[pace].length - 6) / 2 << 8) /
					stateDurations[pace];

			int n = 0;
			while (t > (1 << 8)) {
				t -= (1 << 8);
				n += 2;
			}
			// Maps the floor difference to a shown block, capped at 4, so the figure drifts with
			// the matching block.
			blockIndex = Math.min(4, towerFloors - 1);
			// E.g. towerFloors 7 and floor 6 give min(4, 6) - 1 = 3.
			blockIndex -= (towerFloors - floor);

			if ((blockIndex < blocks.length) && (blockIndex >= 0)) {
				blockOffset = 15 * blocks[blockIndex].getOffset();
			}
			// Powers of t in 8-bit fixed point, as MathUtil.bezier takes them.
			int t2 = t * t >> 8;
			int t3 = t2 * t >> 8;

			int[] ppos = paceTables[pace];
			int pxscale = MainCanvas.screenWidth();
			int pyscale = MainCanvas.screenHeight();

			// Holds the old offsets so the change per frame becomes a velocity in px per second.
			// This divides by deltaTime, so deltaTime must be nonzero.
			velX = offsetX;
			velY = offsetY;

			offsetX = MathUtil.bezier(ppos[n] * pxscale / 1000,
									   ppos[n + 2] * pxscale / 1000,
									   ppos[n + 4] * pxscale / 1000,
									   ppos[n + 6] * pxscale / 1000,
									   t, t2, t3);
			offsetY = MathUtil.bezier(ppos[n + 1] * pyscale / 1000,
									   ppos[n + 3] * pyscale / 1000,
									   ppos[n + 5] * pyscale / 1000,
									   ppos[n + 7] * pyscale / 1000,
									   t, t2, t3);

			velX = (offsetX - velX) * 1000 / deltaTime;
			velY = (offsetY - velY) * 1000 / deltaTime;

			// The block drift is added only on the second half of the path, growing with t.
			if (n >= 2) {
				offsetX += (blockOffset * t >> 8) >> 8;
			}
		} else if (state == 2) {
			// frameTime also grew above, so in free fall it counts twice the elapsed time and the
			// figure is cleared after about 2000.
			frameTime += deltaTime;

			offsetX += velX * deltaTime / 1000;
			// Falls at a fixed 150 px per second, while x keeps the last path velocity.
			velY = 150;
			offsetY += velY * deltaTime / 1000;
			if (frameTime > 4000) {
				setState(0);
			}
		}
	}

	public final void setState(int status) {
		switch (status) {
		case 1:
		case 5:
			// Picks one of the two figure sprites at random.
			spriteIndex = MathUtil.random(spriteIds.length);

			sprites[spriteIndex].play(0, -1, false);

			break;
		case 4:
			splat.play(0, 1, false);

			frameTime = 0;
		}
		state = status;
	}

	public final int getState() {
		return state;
	}

	public final void spawn(int floor, int startX, int startY) {
		// The counter runs 1, 2, 3, 0, … and picks the pace row, so paths 0 to 3 take turns.
		if ( (++spawnCount) >= 4) {
			spawnCount = 0;
		}
		targetX = startX;
		// Adds a third of twice the screen height, divided by 15 and shifted into 8-bit fixed
		// point, then subtracts 443. E.g. a 320 px screen gives 14 << 8 = 3584.
		targetY = (startY +
				   (((MainCanvas.screenHeight() << 1) / 3 / 15) <<
					8)) - 443;
		// Stored one above the given floor; update compares it with the tower's floor count.
		this.floor = floor + 1;

		setState(1);

		frameTime = 0;
		paceIndex = spawnCount;
	}

	public final void crashAt(int startX, int startY) {
		targetX = startX;
		targetY = startY;
		setState(5);

		frameTime = 0;
		// The crash path always uses the last row.
		paceIndex = 4;
	}
}
