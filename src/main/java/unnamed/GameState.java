package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The screen manager and the purchase state that Dialog reads: the menu, the purchase flow, the
 * recommendation carousel and the modes.
 */
public final class GameState {
	public static final int MENU = -1;
	public static final int PURCHASE = 1;
	public static final int CAROUSEL = 2;
	public static final int CITY = 3;
	public static final int TOWER = 4;
	public static final int MODES = 5;

	public static int screenWidth = MainCanvas.screenWidth();
	public static int screenHeight = MainCanvas.screenHeight();
	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/** This frame's soft key (-6 left, -7 right) and navigation key, 0 when none. */
	public static int commandKey;
	public static int navigationKey;

	public static int screenState = MENU;
	public static int nextScreen = MENU;
	public static boolean screenChanged;
	public static boolean exitMode;

	/** The trial flag: true once build mode (purchase type 1) has been bought. */
	public static boolean fullVersion;
	/** True once other modes (purchase type 2) have been bought. */
	public static boolean modesBought;
	public static boolean chapterCompleted;

	public static int purchaseType;
	public static int crackedCount1;
	public static int crackedCount2;
	public static int requiredCount1 = 2;
	public static int requiredCount2 = 2;
	public static String crackHint = "";

	public static int recommendIndex;
	public static String recommendTitle = "";
	public static String recommendText = "";
	public static String recommendUrl;
	public static String recommendTitle1, recommendTitle2, recommendTitle3, recommendTitle4, recommendTitle5;
	public static String recommendText1, recommendText2, recommendText3, recommendText4, recommendText5;
	public static String recommendUrl1, recommendUrl2, recommendUrl3, recommendUrl4, recommendUrl5;

	static Dialog dialog;
	static Menu menu;

	/** Asks for another screen; the change is made at the start of the next frame. */
	public static void setScreen(int screen) {
		nextScreen = screen;
		screenChanged = true;
	}

	/** One frame of the current screen. */
	static void frame(Graphics g, int delta) {
		if (screenChanged) {
			screenChanged = false;
			if (nextScreen == PURCHASE) {
				// The screen that leaves for the purchase screen sells itself: the city is build mode.
				openPurchase(screenState == CITY ? 1 : purchaseType);
			} else {
				screenState = nextScreen;
			}
		}
		switch (screenState) {
		case MENU:
			if (menu == null) {
				menu = new Menu();
				menu.init(0, 4, 1);
				for (int i = 0; i < 4; i++) {
					menu.setItem(i, 0, MainCanvas.getText(360 + i), null, -1);
				}
				menu.setFonts(Session.mainFont, Session.numberFont, Session.mainFont);
				menu.setAlignment(2);
				menu.setBounds(0, 40, screenWidth, screenHeight - 70);
			}
			drawBackground(g);
			drawOutlinedString(g, MainCanvas.getText(364), screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER,
					0xFFFF00, 0);
			menu.paint(g);
			drawLeftSoftKey(MainCanvas.getText(365), 0xFFFFFF, 0, g);
			break;
		case PURCHASE:
			dialog.paintState(g);
			break;
		case CAROUSEL:
			dialog.paint(g);
			break;
		// CITY
		// TOWER
		// MODES
		}
	}

	/** A key pressed (type 0) or released (type 1), given to the current screen. */
	static void keyEvent(int key, int type) {
		if (type == 0) {
			if (key == -6 || key == -7) {
				commandKey = key;
			} else {
				navigationKey = key;
			}
		}
		switch (screenState) {
		case MENU:
			menu.keyEvent(key, type);
			if (type == 0 && (key == -6 || MainCanvas.gameAction(key) == 53)) {
				choose(menu.getSelected());
			}
			break;
		// CITY
		// TOWER
		// MODES
		}
	}

	/** The menu's items: 0 City, 1 Other modes, 2 More games, 3 Exit. */
	static void choose(int item) {
		switch (item) {
		case 0:
			screenState = CITY;
			break;
		case 1:
			startMode(2);
			break;
		default:
			exitMode = item == 3;
			getDialog().loadImages();
			screenState = CAROUSEL;
		}
	}

	private static Dialog getDialog() {
		if (dialog == null) {
			dialog = new Dialog();
			for (int i = 0; i < 5; i++) {
				String title = MainCanvas.getText(370 + 2 * i);
				String text = MainCanvas.getText(371 + 2 * i);
				switch (i) {
				case 0: recommendTitle1 = title; recommendText1 = text; break;
				case 1: recommendTitle2 = title; recommendText2 = text; break;
				case 2: recommendTitle3 = title; recommendText3 = text; break;
				case 3: recommendTitle4 = title; recommendText4 = text; break;
				default: recommendTitle5 = title; recommendText5 = text;
				}
			}
		}
		return dialog;
	}

	/** Enters mode n (1 build mode, 2 other modes) when it has been bought, else sells it. */
	public static void startMode(int n) {
		if (n == 1 && fullVersion) {
			screenState = CITY;
		} else if (n == 2 && modesBought) {
			screenState = MODES;
		} else {
			openPurchase(n);
		}
	}

	private static void openPurchase(int type) {
		purchaseType = type;
		getDialog().setContent(MainCanvas.getText(364 + 2 * type), MainCanvas.getText(365 + 2 * type));
		screenState = PURCHASE;
	}

	public static void prepareDialog() {
		crackHint = MainCanvas.getText(359);
	}

	/** Asks the billing SDK to send one message; it answers through Dialog.onEvent. */
	public static void startSending() {
		Dialog.callback.send();
	}

	public static void retrySending() {
		startSending();
	}

	/** After a paid message: the purchase is made once its required count is reached. */
	public static void finishSending() {
		if (crackedCount1 >= requiredCount1) {
			fullVersion = true;
		}
		if (crackedCount2 >= requiredCount2) {
			modesBought = true;
		}
		save();
	}

	public static void cancelDialog() {
		screenState = MENU;
	}

	public static void closeSuccess() {
		Dialog.continueGame();
	}

	public static void openUrl(String url) {
		try {
			DCGotham.getInstance().platformRequest(url);
		} catch (Exception e) {
			System.out.println("cannot open " + url);
		}
	}

	/** Keeps the purchases and the progress in the record store "save". */
	public static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(fullVersion);
			out.writeBoolean(modesBought);
			out.writeInt(crackedCount1);
			out.writeInt(crackedCount2);
			out.writeBoolean(chapterCompleted);
			// CITY save
			// TOWER save
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("save", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("save failed: " + e);
		}
	}

	/** Reads back what save kept; nothing when nothing was saved. */
	static void load() {
		try {
			RecordStore rs = RecordStore.openRecordStore("save", true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				fullVersion = in.readBoolean();
				modesBought = in.readBoolean();
				crackedCount1 = in.readInt();
				crackedCount2 = in.readInt();
				chapterCompleted = in.readBoolean();
				// CITY load
				// TOWER load
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("load failed: " + e);
		}
	}

	public static void drawBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xB8D0E8);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static void drawLeftSoftKey(String text, int color, int outline, Graphics g) {
		g.setFont(font);
		drawOutlinedString(g, text, 3, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM, color, outline);
	}

	public static void drawRightSoftKey(String text, int color, int outline, Graphics g) {
		g.setFont(font);
		drawOutlinedString(g, text, screenWidth - 3, screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM, color,
				outline);
	}

	/** Draws text in color1 over a 1 px outline in color2. */
	public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int color1,
			int color2) {
		g.setColor(color2);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color1);
		g.drawString(text, x, y, anchor);
	}

	public static String[] splitLines(String text, char separator, int width) {
		return splitLines(text, separator, width, font);
	}

	/** Breaks text at each separator and wherever a line would be wider than width. */
	static String[] splitLines(String text, char separator, int width, Font f) {
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == separator) {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			} else if (i > start && f.substringWidth(text, start, i - start + 1) > width) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Wraps text to width with at most maxChars characters a line: [0] is the line count and [i]
	 * the length of line i.
	 */
	public static byte[] wrapText(String text, int width, int maxChars) {
		byte[] lens = new byte[text.length() + 2];
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || i - start == maxChars
					|| i > start && font.substringWidth(text, start, i - start + 1) > width) {
				lens[++lens[0]] = (byte) (i - start);
				start = i;
				if (i == text.length()) {
					break;
				}
			}
		}
		byte[] result = new byte[lens[0] + 1];
		System.arraycopy(lens, 0, result, 0, result.length);
		return result;
	}
}
