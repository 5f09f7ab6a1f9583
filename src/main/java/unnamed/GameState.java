package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The screen manager and the purchase state that Dialog reads: the menu, the purchase flow, the
 * recommendation carousel and the modes; and the store of values that the tower writes and the board
 * reads, with the unit rules.
 */
public final class GameState {
	/**
	 * screenState and nextScreen hold these values. In PURCHASE and CAROUSEL, keyEvent passes no
	 * key on; it only records commandKey and navigationKey.
	 */
	public static final int MENU = -1;
	public static final int PURCHASE = 1;
	public static final int CAROUSEL = 2;
	public static final int CITY = 3;
	public static final int TOWER = 4;
	public static final int MODES = 5;

	/**
	 * The size is read once at class load, so later changes to the canvas size are not seen here.
	 */
	public static int screenWidth = MainCanvas.screenWidth();
	public static int screenHeight = MainCanvas.screenHeight();
	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/** This frame's soft key (-6 left, -7 right) and navigation key, 0 when none. */
	public static int commandKey;
	public static int navigationKey;

	public static int screenState = MENU;
	public static int nextScreen = MENU;
	/**
	 * setScreen sets this, and the next frame clears it before acting on nextScreen.
	 */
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
	/**
	 * These are the paid messages each purchase needs; finishSending compares the counts against
	 * them.
	 */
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
			// PURCHASE is never copied into screenState here. openPurchase sets it after giving
			// the dialog its texts.
			if (nextScreen == PURCHASE) {
				// The screen that leaves for the purchase screen sells itself: the city is build mode.
				openPurchase(screenState == CITY ? 1 : purchaseType);
			} else {
				screenState = nextScreen;
			}
		}
		switch (screenState) {
		case MENU:
			// The menu is built on first use and then kept, so its selection survives leaving and
			// returning.
			if (menu == null) {
				String[] items = new String[4];
				for (int i = 0; i < 4; i++) {
					// The items are text ids 360-363; the title is 364 and the soft key 365.
					items[i] = MainCanvas.getText(360 + i);
				}
				menu = newList(items);
			}
			paintList(g, menu, 364);
			drawLeftSoftKey(MainCanvas.getText(365), 0xFFFFFF, 0, g);
			break;
		case PURCHASE:
			dialog.paintState(g);
			break;
		case CAROUSEL:
			dialog.paint(g);
			break;
		case CITY:
			cityFrame(g, delta);
			break;
		case TOWER:
			// it goes on moving while the result shows
			if (tower.tick(Math.max(1, delta)) == 0 && towerEnd < 0) {
				// Math.max(1, delta) keeps the round moving on a zero-length frame. The towerEnd <
				// 0 test starts the 2 s result only once, even while tick keeps returning 0.
				towerEnd = 2000;
			} else if (towerEnd > 0 && (towerEnd -= delta) <= 0) {
				// This runs on the frame the countdown reaches 0 or below.
				endTower();
			}
			tower.paint(g);
			tower.paintEffects(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			// City towers show their floor target and other types show goal 2. Goal 3 shows only
			// when that goal is 0.
			int goal = tower.getGameType() == 0 ? Config.levelTargets[tower.getLevel()] : tower.getGoal(2);
			Sound.textFont.drawString(g, MainCanvas.format(MainCanvas.getText(330), new String[] {"" + tower.getScore(), "" + tower.getLives(), "" + tower.getCoins()}), 2, 2, Graphics.TOP | Graphics.LEFT);
			// Seconds are rounded down, so 5999 ms shows 5. Nothing shows once the time reaches 0.
			String line = tower.getTimeLeft() > 0 ? MainCanvas.format(MainCanvas.getText(331), new String[] {"" + tower.getTimeLeft() / 1000}) + "  " : "";
			if (goal > 0 || tower.getGoal(3) > 0) {
				line += MainCanvas.format(MainCanvas.getText(goal > 0 ? 332 : 333), new String[] {"" + (goal > 0 ? goal : tower.getGoal(3))});
			}
			Sound.textFont.drawString(g, line, 2, 2 + Sound.textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			if (towerEnd >= 0) {
				g.setColor(0x202020);
				g.fillRect(8, screenHeight / 2 - 30, screenWidth - 16, 60);
				// A challenge compares its result with column 8 of its row, the result when done.
				// Every other type shows text 334.
				int result = tower.getGameType() == 5 ? (tower.getResult() == Config.challenges[Session.challengeFor(Constants.selection)][8] ? 336 : 337) : 334;
				Sound.titleFont.drawString(g, MainCanvas.getText(result), screenWidth >> 1, screenHeight / 2 - 20, Graphics.TOP | Graphics.HCENTER);
				Sound.textFont.drawString(g, MainCanvas.format(MainCanvas.getText(335), new String[] {"" + tower.getScore(), "" + tower.getStepCount()}), screenWidth >> 1, screenHeight / 2 + 5, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case MODES:
			if (modes == null) {
				// The list is two modes, one line per challenge, then a last item that leads back
				// to the menu: 7 items with four challenges.
				String[] items = new String[3 + Config.challenges.length];
				items[0] = MainCanvas.getText(338);
				items[1] = MainCanvas.getText(339);
				for (int i = 0; i < Config.challenges.length; i++) {
					items[2 + i] = MainCanvas.format(MainCanvas.getText(340), new String[] {"" + (i + 1)});
				}
				items[2 + Config.challenges.length] = MainCanvas.getText(341);
				modes = newList(items);
			}
			paintList(g, modes, 361);
			break;
		}
	}

	/** A centred list of the menu's look (the main menu and the modes). */
	private static Menu newList(String[] items) {
		Menu list = new Menu();
		list.init(0, items.length, 1);
		for (int i = 0; i < items.length; i++) {
			list.setItem(i, 0, items[i], null, -1);
		}
		list.setFonts(Session.mainFont, Session.numberFont, Session.mainFont);
		list.setAlignment(2);
		// This leaves 40 px above for the title and 30 px below for the soft key.
		list.setBounds(0, 40, screenWidth, screenHeight - 70);
		return list;
	}

	private static void paintList(Graphics g, Menu list, int titleId) {
		drawBackground(g);
		drawOutlinedString(g, MainCanvas.getText(titleId), screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER,
				0xFFFF00, 0);
		list.paint(g);
	}

	// The tower: the round, and how long its result still shows (-1 while it runs)
	static StackGame tower;
	static int towerEnd;
	static Menu modes;

	/** Starts a tower round of type (0 the city's, 1 long run, 2 time mode, 5 challenge goal). */
	public static void startTower(int type, int level, int goal) {
		// a new game each round: startGame leaves some of the last round's timing behind
		tower = new StackGame();
		// Cleared here so that cityFrame waits for this tower, not the last one.
		Session.finished = false;
		// -1 while the round runs. frame and keyEvent treat 0 or more as the result showing.
		towerEnd = -1;
		tower.startGame(type, level, goal);
		screenState = TOWER;
	}

	/** Ends the round: keeps its results and coins, then back to the city (type 0) or the modes. */
	static void endTower() {
		// Set back first, because frame and keyEvent both call endTower while this is 0 or more.
		towerEnd = -1;
		tower.finishLevel(true);
		if (tower.getGameType() == 0) {
			// City towers only: selection holds the chapter for type 0, so the coins go to slot 36
			// + chapter and the result to slot 3.
			getInstance().set(36 + Constants.selection, StackGame.sharedCoins);
			getInstance().set(3, tower.getResult());
		}
		save();
		screenState = tower.getGameType() == 0 ? CITY : MODES;
	}

	// The city: LevelScreen for Constants.chapter, built over its first eight frames
	static LevelScreen city;
	static int cityStage;
	private static boolean cityTower;

	private static void cityFrame(Graphics g, int delta) {
		if (city == null) {
			city = new LevelScreen();
			// A new board starts its build stages at 0.
			cityStage = 0;
		}
		if (cityTower && Session.finished) {
			// the unit's tower is built: the board is built again and opens in state 3 to place it
			cityTower = false;
			// The coins are copied before the board is rebuilt, so placing the unit can write them
			// back to the chapter's slot.
			Achievement.points = StackGame.sharedCoins;
			city.requestPlacement(0);
			cityStage = 0;
		}
		// The board builds one stage per frame, stages 0-7, and is updated only from the frame
		// after stage 7.
		if (cityStage < 8) {
			city.initStage(cityStage++);
			drawBackground(g);
			return;
		}
		// Results used here: 0 builds the selected unit's tower, 2 ends a level, 25 leaves the
		// chapter.
		int result = city.update(delta, null);
		if (result == 0) {
			cityTower = true;
			// startTower's level argument is the unit, so the chapter reaches endTower's coin slot
			// through selection.
			Constants.selection = Constants.chapter;
			// city stays non-null and cityTower is set, so the board is rebuilt from stage 0 when
			// the tower finishes.
			city.dispose();
			startTower(0, LevelScreen.selectedUnit, 0);
			return;
		}
		if (result == 2) {
			// the level is over: units on strike wait one level less
			for (int i = 0; i < 4; i++) {
				// Cooldowns stop at 0.
				if (Session.unitCooldowns[Constants.chapter][i] > 0) {
					Session.unitCooldowns[Constants.chapter][i]--;
				}
			}
			city.requestSlide(0);
		} else if (result == 25) {
			city.dispose();
			city = null;
			MainCanvas.clearSoftKeys();
			// leaving a played chapter whose next one is open goes on there; else back to the menu
			int c = Constants.chapter;
			// A chapter counts as played once progress reaches its level count. Chapter 4 has no
			// next, and a score of -1 marks a chapter not open. city is null, so the next frame
			// builds the next chapter's board.
			if (Session.progress[c] >= Session.levels[c].length && c < 4 && Session.scores[c + 1] != -1) {
				Constants.setChapter(c + 1);
			} else {
				screenState = MENU;
			}
			save();
			return;
		}
		// the trial stops at level 9 of chapter 0: the message's confirm leaves for the purchase
		if (!fullVersion && Constants.chapter == 0 && Session.progress[0] == 9 && !city.isMessageOpen()) {
			// The flag is cleared so the message shows each time. The open-message test keeps it
			// from being raised again while it is up.
			Session.tutorialsShown[3] = false;
			city.showTutorial(3);
		}
		// Board changes are saved at most once a frame, here.
		if (Session.saveNeeded) {
			Session.saveNeeded = false;
			save();
		}
		city.paint(g);
		MainCanvas.paintSoftKeys(g);
	}

	/** A key pressed (type 0) or released (type 1), given to the current screen. */
	static void keyEvent(int key, int type) {
		// Only presses are recorded; a release leaves the last key in place.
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
			// The left soft key or game action 53 picks the item after the menu has moved its
			// selection.
			if (type == 0 && (key == -6 || MainCanvas.gameAction(key) == 53)) {
				choose(menu.getSelected());
			}
			break;
		case CITY:
			if (city != null) {
				// a soft key reaches the board as its action, type 3; a pop-up or message takes the key itself
				int action = key == -6 ? MainCanvas.getSoftKey(1) : key == -7 ? MainCanvas.getSoftKey(3) : -1;
				if (action != -1 && type == 0 && !city.isBusy()) {
					city.onKeyPressed(action, 3);
				} else {
					city.onKeyPressed(key, type);
				}
			}
			break;
		case TOWER:
			// The tower acts on presses only.
			if (type != 0) {
				break;
			} else if (towerEnd >= 0) {
				// Any key while the result shows ends the round at once.
				endTower();
			} else if (key == -7) {
				// The right soft key quits: the result shows for 2 s as if the round had ended.
				towerEnd = 2000;
			} else if (MainCanvas.gameAction(key) == 53) {
				tower.release();
			} else if (key == Canvas.KEY_NUM0 && tower.canDrop()) {
				// KEY_NUM0 drops a piece only when canDrop allows it.
				tower.dropPiece();
			}
			break;
		case MODES:
			if (modes == null) {
				break;
			}
			modes.keyEvent(key, type);
			int item = modes.getSelected();
			// Only presses of either soft key or game action 53 act.
			if (type != 0 || key != -6 && MainCanvas.gameAction(key) != 53 && key != -7) {
				break;
			} else if (key == -7 || item == modes.getItemCount() - 1) {
				// The right soft key or the last item goes back to the menu.
				screenState = MENU;
			} else if (item < 2) {
				// Items 0 and 1 start types 1 and 2 at level 0.
				startTower(item + 1, 0, 0);
			} else {
				// Challenge item 2 + i stores i. Its row gives the level in column 0, and the row
				// index itself goes in as the goal.
				Constants.selection = item - 2;
				int row = Session.challengeFor(Constants.selection);
				startTower(5, Config.challenges[row][0], row);
			}
			break;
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
			// Items 2 and 3 both open the carousel; exitMode records only that 3 was chosen.
			exitMode = item == 3;
			getDialog().loadImages();
			screenState = CAROUSEL;
		}
	}

	private static Dialog getDialog() {
		if (dialog == null) {
			dialog = new Dialog();
			// Titles and texts alternate from id 370, so recommendation i uses 370 + 2i and 371 +
			// 2i, and the fifth uses 378 and 379.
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
			if (city != null) {
				city.closeHints(); // the trial's message is done with
			}
			screenState = CITY;
		} else if (n == 2 && modesBought) {
			screenState = MODES;
		} else {
			openPurchase(n);
		}
	}

	private static void openPurchase(int type) {
		purchaseType = type;
		// Type 1 shows texts 366 and 367; type 2 shows 368 and 369.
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
		// Both counts are checked after every message, whichever purchase was sent. Nothing here
		// sets either flag back to false.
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
			// The field order is the record format. load reads the same fields in the same order,
			// so any change must go to both.
			out.writeBoolean(fullVersion);
			out.writeBoolean(modesBought);
			out.writeInt(crackedCount1);
			out.writeInt(crackedCount2);
			out.writeBoolean(chapterCompleted);
			Session.saveBoards(out);
			for (int i = 0; i < 64; i++) {
				out.writeInt(getInstance().values[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("save", true);
			// There is one record: it is added as id 1 the first time and overwritten after that.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// A failure is only printed, and play goes on with the state in memory.
			System.out.println("save failed: " + e);
		}
	}

	/** Reads back what save kept; nothing when nothing was saved. */
	static void load() {
		try {
			RecordStore rs = RecordStore.openRecordStore("save", true);
			// An empty store leaves every field at its default.
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				fullVersion = in.readBoolean();
				modesBought = in.readBoolean();
				crackedCount1 = in.readInt();
				crackedCount2 = in.readInt();
				chapterCompleted = in.readBoolean();
				Session.loadBoards(in);
				for (int i = 0; i < 64; i++) {
					getInstance().values[i] = in.readInt();
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// A short record stops part way, and the fields read before it keep their new values.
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
		// Four copies 1 px off in each direction make the outline; the text in color1 goes on top
		// last.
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
		// The loop runs to text.length() inclusive so the last line is added; a separator at the
		// very end adds an empty line.
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == separator) {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			} else if (i > start && f.substringWidth(text, start, i - start + 1) > width) {
				// A word that does not fit goes to the next line whole, unless it fills a line alone.
				int space = text.lastIndexOf(' ', i);
				// If a space follows start, the line breaks there and the space is dropped.
				// Otherwise it is cut before the character that overflows.
				lines.addElement(text.substring(start, space > start ? space : i));
				start = space > start ? space + 1 : i;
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
		// Lengths and the count are bytes, so each must stay under 128. The array has room for [0]
		// plus one length per character and one more.
		byte[] lens = new byte[text.length() + 2];
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			// A line ends at the text's end, at maxChars, or before the character that makes it
			// too wide; words are not kept whole. For example, maxChars 10 on 25 narrow characters
			// gives {3, 10, 10, 5}.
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

	private static GameState instance;

	public static GameState getInstance() {
		if (instance == null) {
			instance = new GameState();
		}
		return instance;
	}

	/**
	 * The one store: 1 saved milestone of the long run (type 1), 2 its wind, 3 the tower's value,
	 * 5-6 the best time-mode floors and time, 9 the tower's medal, 10-12 the run's lives, score,
	 * coins, 13-14 its lean and trail, 15-34 its floor offsets, 36+chapter the tower coins.
	 */
	public final int[] values = new int[64];

	public final int get(int index) {
		return values[index];
	}

	public final void set(int index, int value) {
		values[index] = value;
	}

	/** Keeps the long run at its last milestone for the next start. */
	public final void saveRun(int[] deltas, int balance, int stage, int wind, int trail) {
		// Offsets go to slots 15-34, so deltas must hold at least 20.
		System.arraycopy(deltas, 0, values, 15, 20);
		values[13] = balance;
		values[1] = stage;
		values[2] = wind;
		values[14] = trail;
	}

	// The unit rules. Store slots: 36 + chapter the chapter's coins, 41 + chapter its unlocked units.
	/** Homes, shops and parks (units 0-2) belong to every chapter, factories (3) from chapter 1 on. */
	public static boolean isUnitOwned(int chapter, int unit) {
		// Chapter 0 lacks only unit 3.
		return unit < 3 || chapter > 0;
	}

	/** Units 0 and 1 are unlocked from the start, the others by action 1. */
	public boolean isUnitUnlocked(int chapter, int unit) {
		// Bits 0 and 1 are always set. With slot 41 + chapter at 4, units 0, 1 and 2 count as
		// unlocked.
		return ((get(41 + chapter) | 3) >> unit & 1) != 0;
	}

	public void unlockUnit(int chapter, int unit) {
		set(41 + chapter, get(41 + chapter) | 1 << unit);
	}

	/** A unit can be chosen to build when it is owned and unlocked. */
	public boolean isUnitSelectable(int chapter, int unit) {
		return isUnitOwned(chapter, unit) && isUnitUnlocked(chapter, unit);
	}

	/** Starts a chapter again: no unit unlocked beyond the first two, no coins, no bonus units. */
	public void resetChapter(int chapter) {
		set(36 + chapter, 0);
		set(41 + chapter, 0);
		// -1 marks an empty bonus slot.
		for (int i = 0; i < Session.bonusUnits[chapter].length; i++) {
			Session.bonusUnits[chapter][i] = -1;
		}
	}
}
