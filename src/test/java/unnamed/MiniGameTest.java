/*
 * Exercises chapter 0's board and its pop-up directly through LevelScreen.update and onKeyPressed,
 * without the canvas. Each test starts with no chapter-0 board, level list, progress, score or
 * queued action, and every tutorial marked seen so no message holds the board. update returns -1
 * while the board is still busy and another value once the action ends, which run waits for and
 * frames checks against. A key event with kind 0 is a press, 1 a release and 3 the value given
 * with it.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MiniGameTest {
	@BeforeClass
	public static void boot() {
		TestDevice.boot();
	}

	/** A fresh chapter 0 with every tutorial seen, so no message holds the screens. */
	@Before
	public void freshChapter() {
		Constants.setChapter(0);
		Session.terrain[0] = null;
		Session.cellUnits[0] = null;
		Session.levels[0] = null;
		Session.progress[0] = 0;
		Session.scores[0] = 0;
		Session.actionQueue[0] = 0;
		GameState.getInstance().resetChapter(0);
		for (int i = 0; i < Session.tutorialsShown.length; i++) {
			Session.tutorialsShown[i] = true;
		}
	}

	private static LevelScreen open() {
		LevelScreen screen = new LevelScreen();
		// The board is built through all eight init stages before the first update.
		for (int i = 0; i < 8; i++) {
			screen.initStage(i);
		}
		return screen;
	}

	/** Frames of 50 ms until update gives something other than -1. */
	private static int run(LevelScreen screen) {
		// At most 200 frames of 50 ms, so ten seconds of play, before giving up with -1.
		for (int i = 0; i < 200; i++) {
			int r = screen.update(50, null);
			if (r != -1) {
				return r;
			}
		}
		return -1;
	}

	private static void frames(LevelScreen screen, int n) {
		for (int i = 0; i < n; i++) {
			// Each of these frames must leave the action open.
			assertEquals(-1, screen.update(50, null));
		}
	}

	private static int firstSelectable() {
		for (int i = 0; i < 4; i++) {
			// Unit 0 is picked when selectable; -1 comes back only if none of the four is.
			if (GameState.getInstance().isUnitSelectable(0, i)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void queuedUpgradeGivesTheChosenUnitAMissingBit() {
		// action 14 with one charge left is replayed when the board is built: state 15
		Session.actionQueue[0] = 1;
		Session.actionQueue[1] = 14;
		LevelScreen screen = open();
		screen.update(50, null);
		int unit = firstSelectable();
		assertEquals(0, Session.unitUpgrades[0][unit] & 8);
		screen.onKeyPressed(Canvas.KEY_NUM5, 0);
		assertEquals(2, run(screen));
		// The upgrade starts at 1 (the back-key test below sees it untouched) and gains bit 8,
		// giving 9; the single charge is used up.
		assertEquals(1 | 8, Session.unitUpgrades[0][unit]);
		assertEquals(0, Session.actionQueue[0]);
	}

	@Test
	public void unlockFromTheActionListUnlocksTheOwnedLockedUnit() {
		Session.progress[0] = 5; // a level of kind 2: build, unlock, bonus unit
		LevelScreen screen = open();
		screen.onKeyPressed(0, 3); // select: the level's action list
		frames(screen, 20);
		screen.onKeyPressed(Canvas.KEY_NUM8, 0);
		screen.onKeyPressed(Canvas.KEY_NUM8, 1);
		screen.onKeyPressed(0, 3); // action 1: state 8, on the parks (unit 2), owned and locked
		frames(screen, 2);
		assertFalse(GameState.getInstance().isUnitUnlocked(0, 2));
		screen.onKeyPressed(Canvas.KEY_NUM5, 0);
		assertEquals(2, run(screen));
		assertTrue(GameState.getInstance().isUnitUnlocked(0, 2));
	}

	@Test
	public void backSoftKeyLeavesTheUpgradeUntouched() {
		Session.actionQueue[0] = 1;
		Session.actionQueue[1] = 14;
		LevelScreen screen = open();
		screen.update(50, null);
		// Kind 3 with value 5 backs out, so no action ends within the ten seconds and the upgrade
		// stays at 1.
		screen.onKeyPressed(5, 3);
		assertEquals(-1, run(screen));
		assertEquals(1, Session.unitUpgrades[0][firstSelectable()]);
	}

	@Test
	public void popupClosesOnFireOnceOpen() {
		Dialog dialog = new Dialog(192, -1, 1, -1, "text", 0);
		dialog.setButtons(1, 0);
		// Fire before the pop-up has opened does not close it: after 300 ms it is still up, in
		// mode 2.
		dialog.keyEvent(Canvas.KEY_NUM5, 0);
		assertFalse(dialog.update(300));
		assertEquals(2, dialog.getMode());
		dialog.keyEvent(Canvas.KEY_NUM5, 0);
		// A second fire starts the close, which needs more than 100 ms and ends by 300 ms.
		assertFalse(dialog.update(100));
		assertTrue(dialog.update(200));
	}
}
