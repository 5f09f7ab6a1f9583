package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite: placeholder frames (the art is missing) with a size, an anchor and timings. It draws
 * an outline of its frame in its colour (none when the colour is -1).
 */
public final class Scenery {
	/** The Graphics drawAt uses: the one last passed to draw. */
	public static Graphics graphics;

	private final int width;
	private final int height;
	private final int frames;
	private final int frameTime;
	private final int color;
	private final Frame frame;
	private int animation;
	private int time;
	private int loops = -1;
	private int fixedFrame = -1;
	private int x;
	private int y;

	/** One frame's box relative to the sprite's anchor. */
	public static final class Frame {
		private final int x, y, w, h;

		Frame(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		public int getX() { return x; }
		public int getY() { return y; }
		public int getWidth() { return w; }
		public int getHeight() { return h; }
	}

	Scenery(int width, int height, int frames, int frameTime, int color) {
		this.width = width;
		this.height = height;
		this.frames = frames;
		this.frameTime = frameTime;
		this.color = color;
		// One box of the whole size, centred on the anchor, serves every frame; getFrame returns
		// it for any index.
		this.frame = new Frame(-(width >> 1), -(height >> 1), width, height);
	}

	public final void draw(Graphics g, int x, int y) {
		draw(g, x, y, time);
	}

	/** Draws the frame shown at time t centred on x, y. */
	public final void draw(Graphics g, int x, int y, int t) {
		// The Graphics is kept even when nothing is drawn. drawAt before any draw passes null and
		// draws nothing.
		graphics = g;
		if (color == -1 || g == null) {
			return;
		}
		g.setColor(color);
		g.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
		if (frames > 1 && fixedFrame < 0) {
			// a tick along the bottom edge shows the frame
			int f = (t / frameTime) % frames;
			g.drawLine(x - (width >> 1) + f * width / frames, y + (height >> 1) - 1, x - (width >> 1) + (f + 1) * width / frames - 1, y + (height >> 1) - 1);
		}
	}

	public final void drawAt(int x, int y) {
		draw(graphics, x, y, time);
	}

	/** Starts animation anim from its start, running loops times (-1 for ever). */
	public final void play(int anim, int loops, boolean hold) {
		this.animation = anim;
		this.loops = loops;
		this.time = 0;
	}

	public final void update(int dt) {
		time += dt;
		// With loops > 0 the time stops at the end of the last run; with -1 or 0 it runs on.
		if (loops > 0 && time > loops * getDuration()) {
			time = loops * getDuration();
		}
	}

	public final void setAnimation(int anim) {
		// Setting the animation already playing keeps its time.
		if (anim != animation) {
			animation = anim;
			time = 0;
		}
	}

	public final int getAnimation() {
		return animation;
	}

	public final void setTime(int t) {
		time = t;
	}

	public final int getTime() {
		return time;
	}

	/** One run of the animation in ms. */
	public final int getDuration() {
		return frames * frameTime;
	}

	public final boolean isFinished() {
		// With loops of -1 or 0, the sprite counts as finished after one run.
		return time >= (loops > 0 ? loops : 1) * getDuration();
	}

	public final void setFrame(int f) {
		fixedFrame = f;
	}

	public final Frame getFrame(int f) {
		return frame;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getOffsetX() {
		return width >> 1;
	}

	public final int getOffsetY() {
		return height >> 1;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
