package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one Canvas: runs the frame loop, passes keys on to GameState, and holds the text table
 * and the two soft keys.
 */
public final class MainCanvas extends Canvas implements Runnable {
	private static int width = 240;
	private static int height = 320;
	private static String[] texts;
	/** Actions on the soft keys: slot 1 is the left soft key, slot 3 the right one; -1 is empty. */
	private static final int[] softKeys = {-1, -1, -1, -1};

	private final int[] keyQueue = new int[32];
	private final int[] typeQueue = new int[32];
	private int queued;
	private long lastFrame;

	MainCanvas() {
		setFullScreenMode(true);
		// setFullScreenMode comes before the size is read because it changes the size the canvas
		// reports.
		width = getWidth();
		height = getHeight();
		GameState.screenWidth = width;
		GameState.screenHeight = height;
	}

	public static int screenWidth() {
		return width;
	}

	public static int screenHeight() {
		return height;
	}

	/** Line id of the text table /text.txt. */
	public static String getText(int id) {
		// The table is read on first use. If that fails it stays empty, so every id then gives "".
		if (texts == null) {
			try {
				texts = readLines("/text.txt");
			} catch (Exception e) {
				System.out.println("text table missing");
				texts = new String[0];
			}
		}
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	/** The lines of a UTF-8 text resource (the text table, the chapter maps). */
	static String[] readLines(String path) throws IOException {
		InputStream in = MainCanvas.class.getResourceAsStream(path);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		// Reading stops at end of stream (-1) or a read of 0 bytes.
		for (int n; (n = in.read(buffer)) > 0;) {
			data.write(buffer, 0, n);
		}
		in.close();
		String all = new String(data.toByteArray(), "UTF-8");
		Vector lines = new Vector();
		// start <= length keeps a last empty line after a final '\n', and an empty file gives one
		// empty line. Only '\n' splits, so a '\r' stays at the end of a line.
		for (int start = 0, end; start <= all.length(); start = end + 1) {
			end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			lines.addElement(all.substring(start, end));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Puts args[i] where text has {i}. */
	public static String format(String text, String[] args) {
		StringBuffer sb = new StringBuffer(text);
		for (int i = 0; i < args.length; i++) {
			String slot = "{" + i + "}";
			// Every {i} is replaced, and args go in one after another, so a {1} that args[0]
			// brings in is replaced too.
			for (int at = sb.toString().indexOf(slot); at >= 0; at = sb.toString().indexOf(slot)) {
				sb.delete(at, at + slot.length());
				sb.insert(at, args[i]);
			}
		}
		return sb.toString();
	}

	/** 50 up, 52 left, 53 fire, 54 right, 56 down (the arrows and keys 2, 4, 5, 6, 8); else 0. */
	public static int gameAction(int key) {
		switch (key) {
		case -1:
		case KEY_NUM2:
			return 50;
		case -3:
		case KEY_NUM4:
			return 52;
		case -5:
		case KEY_NUM5:
			return 53;
		case -4:
		case KEY_NUM6:
			return 54;
		case -2:
		case KEY_NUM8:
			return 56;
		}
		return 0;
	}

	/** Puts an action on the first free soft key: the left one (slot 1), then the right one (slot 3). */
	public static void setSoftKey(int action, int slot) {
		// slot is added to the chosen index; with 0 the first call takes the left key and later
		// calls the right one, until clearSoftKeys.
		softKeys[softKeys[1] == -1 ? 1 + slot : 3 + slot] = action;
	}

	public static int getSoftKey(int slot) {
		return softKeys[slot];
	}

	public static void clearSoftKeys() {
		softKeys[1] = -1;
		softKeys[3] = -1;
	}

	/** Soft key labels are text ids 400 + action. */
	static void paintSoftKeys(Graphics g) {
		if (softKeys[1] != -1) {
			GameState.drawLeftSoftKey(getText(400 + softKeys[1]), 0xFFFFFF, 0, g);
		}
		if (softKeys[3] != -1) {
			GameState.drawRightSoftKey(getText(400 + softKeys[3]), 0xFFFFFF, 0, g);
		}
	}

	protected void keyPressed(int key) {
		queue(key, 0);
	}

	protected void keyReleased(int key) {
		queue(key, 1);
	}

	private synchronized void queue(int key, int type) {
		// Keys past 32 in one frame are dropped.
		if (queued < keyQueue.length) {
			typeQueue[queued] = type;
			keyQueue[queued++] = key;
		}
	}

	/** Hands this frame's keys to GameState, pressed keys as type 0 and released ones as type 1. */
	private synchronized void takeKeys() {
		for (int i = 0; i < queued; i++) {
			GameState.keyEvent(keyQueue[i], typeQueue[i]);
		}
		queued = 0;
	}

	protected void paint(Graphics g) {
		long now = System.currentTimeMillis();
		// Delta is 0 on the first frame and at most 200 ms, so a stall does not throw the game far
		// ahead.
		int delta = lastFrame == 0 ? 0 : (int) Math.min(200, now - lastFrame);
		lastFrame = now;
		// Keys go to GameState before the frame runs. Both key fields are cleared after it, so
		// each lasts one frame.
		takeKeys();
		GameState.frame(g, delta);
		GameState.commandKey = 0;
		GameState.navigationKey = 0;
	}

	public void run() {
		while (!Settings.getInstance().exitRequested) {
			// serviceRepaints waits for paint, so each turn paints once and then sleeps about 40
			// ms.
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
		DCGotham.getInstance().notifyDestroyed();
	}
}
