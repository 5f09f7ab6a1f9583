package unnamed;

import static org.junit.Assert.*;

import billing.sms.core.BreakController;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelScreenTest {
	@BeforeClass
	public static void boot() {
		TestDevice.boot();
		// A 240x320 image stands in for the screen.
		G = Image.createImage(240, 320).getGraphics();
	}

	/** Fresh boards, every tutorial seen (no message holds the board), an empty store. */
	@Before
	public void fresh() {
		// Chapter 0 opens with score 0 and the others are locked at -1, as at a first start.
		for (int c = 0; c < 5; c++) {
			Session.terrain[c] = null;
			Session.cellUnits[c] = null;
			Session.cellScores[c] = null;
			Session.cellFlags[c] = null;
			Session.levels[c] = null;
			Session.progress[c] = 0;
			Session.scores[c] = c == 0 ? 0 : -1;
		}
		Arrays.fill(Session.actionQueue, (byte) 0);
		Arrays.fill(Session.tutorialsShown, true);
		Arrays.fill(GameState.getInstance().values, 0);
		Arrays.fill(Session.bestStars, (byte) 0);
		Constants.setChapter(0);
		LevelScreen.selectedUnit = 0;
		GameState.city = null;
		GameState.fullVersion = true;
	}

	private static Graphics G;

	/** The city as the program runs it: frames of 50 ms through GameState, as MainCanvas makes them. */
	private static void frames(int n) {
		GameState.screenState = GameState.CITY;
		// Stops as soon as the screen leaves the city, so n is only an upper bound.
		for (int i = 0; i < n && GameState.screenState == GameState.CITY; i++) {
			frame();
		}
	}

	private static void frame() {
		GameState.frame(G, 50);
		// Keys are cleared after each frame so a key acts in one frame only.
		GameState.commandKey = 0;
		GameState.navigationKey = 0;
	}

	private static void key(int key) {
		// 0 is the press and 1 the release.
		GameState.keyEvent(key, 0);
		GameState.keyEvent(key, 1);
		frame();
	}

	private static LevelScreen open(LevelScreen screen) {
		// All eight stages run in order, building the board as loading does.
		for (int i = 0; i < 8; i++) {
			screen.initStage(i);
		}
		return screen;
	}

	/** Frames of 50 ms (at most ms of them) until update gives something other than -1. */
	private static int run(LevelScreen screen, int ms) {
		// ms is rounded up to whole 50 ms frames: 500 gives 10 updates.
		for (int t = 0; t < ms; t += 50) {
			int r = screen.update(50, null);
			if (r != -1) {
				return r;
			}
		}
		return -1;
	}

	/** Presses and releases a key, then lets the board settle. */
	private static int press(LevelScreen screen, int key) {
		screen.onKeyPressed(key, 0);
		int r = screen.update(50, null);
		// The release comes after one update, so the press is seen held for one frame.
		screen.onKeyPressed(key, 1);
		// The first frame's result is returned if there is one; otherwise up to 1500 ms (30
		// frames) are run.
		return r != -1 ? r : run(screen, 1500);
	}

	/** The tower has been played with this score and medal: the board opens in state 3 to place it. */
	private static LevelScreen afterTower(LevelScreen screen, int score, int medal) {
		// Values 3 and 9 are the tower's score and medal that the board reads back.
		GameState.getInstance().set(3, score);
		GameState.getInstance().set(9, medal);
		// Disposed and reopened so the board is built again in the placement state.
		screen.dispose();
		screen.requestPlacement(0);
		open(screen);
		run(screen, 500);
		return screen;
	}

	@Test
	public void buildAndPlaceTurnScoresThePlacedUnit() {
		frames(40);
		key(Canvas.KEY_NUM5); // the level's action list
		frames(40);
		key(Canvas.KEY_NUM5); // action 0: the unit drawer
		frames(40);
		key(Canvas.KEY_NUM5); // unit 0 is built as a tower (the drawer slides out first)
		frames(40);
		assertEquals(GameState.TOWER, GameState.screenState);
		GameState.keyEvent(Canvas.KEY_NUM5, 0); // the first piece falls onto the ground
		for (int i = 0; i < 300; i++) {
			GameState.tower.tick(10);
		}
		// Capped at 20 so a tower that never reaches its target cannot loop forever.
		for (int i = 0; i < 20 && GameState.tower.getStepCount() < Config.levelTargets[0]; i++) {
			GameState.tower.fastForward(0); // the others are put on perfectly
		}
		key(-7);
		key(Canvas.KEY_NUM5); // the tower ends: back to the board, in state 3
		frames(20);
		key(Canvas.KEY_NUM5); // placed on the first board cell (index 2), plain terrain
		frames(100);
		// The placed unit scores six points per floor of the level's target.
		int value = Config.levelTargets[0] * 6;
		assertEquals(0, Session.cellUnits[0][2]);
		assertEquals(value, Session.cellScores[0][2]);
		assertEquals(value, Session.scores[0]);
		assertEquals(1, Session.progress[0]); // the level is over
	}

	@Test
	public void levelAdvanceAfterTheCityGrant() {
		Session.levels[0] = new byte[] {1, 0, 0};
		LevelScreen screen = open(new LevelScreen());
		run(screen, 500);
		press(screen, Canvas.KEY_NUM5);
		screen.onKeyPressed(Canvas.KEY_NUM8, 0);
		screen.onKeyPressed(Canvas.KEY_NUM8, 1);
		screen.onKeyPressed(Canvas.KEY_NUM8, 0);
		screen.onKeyPressed(Canvas.KEY_NUM8, 1);
		// Result 2 is the end of a level.
		assertEquals(2, press(screen, Canvas.KEY_NUM5)); // action 5: 300 points, the level is over
		screen.requestSlide(0);
		run(screen, 3000);
		assertEquals(1, Session.progress[0]);
		assertEquals(300, Session.scores[0]);
	}

	@Test
	public void homeIsDoubledBesideAShopAndWorthNothingBesideAFactory() {
		LevelScreen screen = open(new LevelScreen());
		Session.cellUnits[0][3] = 1;
		afterTower(screen, 40, 0);
		assertEquals(2, press(screen, Canvas.KEY_NUM5));
		// 40 doubled by the shop (unit 1) at cell 3.
		assertEquals(80, Session.scores[0]);

		fresh();
		screen = open(new LevelScreen());
		Session.cellUnits[0][3] = 3;
		afterTower(screen, 40, 0);
		assertEquals(2, press(screen, Canvas.KEY_NUM5));
		// The factory (unit 3) beside it brings the score to 0.
		assertEquals(0, Session.scores[0]);
	}

	@Test
	public void replacingAFactoryFreesTheHomeBelowIt() {
		Constants.setChapter(2);
		Session.scores[2] = 0;
		LevelScreen screen = open(new LevelScreen());
		Session.cellUnits[2][16] = 3; // factory land
		Session.cellScores[2][16] = 50;
		Session.cellUnits[2][23] = 0; // home land, below it
		Session.cellScores[2][23] = 40;
		afterTower(screen, 40, 0); // the cursor opens on cell 0, the board's corner
		// The board has 7 columns, so down adds 7 and right adds 1: 0 + 7 + 7 + 1 + 1 = 16.
		press(screen, Canvas.KEY_NUM8);
		press(screen, Canvas.KEY_NUM8);
		press(screen, Canvas.KEY_NUM6);
		press(screen, Canvas.KEY_NUM6); // cell 16
		assertEquals(2, press(screen, Canvas.KEY_NUM5));
		// 40 - 10 off home land, - 50 for the factory, + 40 + 100 for the home it held at nothing
		assertEquals(120, Session.scores[2]);
	}

	@Test
	public void skippingAPlainPlacementLeavesNoCharge() {
		LevelScreen screen = afterTower(open(new LevelScreen()), 40, 0);
		screen.onKeyPressed(25, 3);
		assertEquals(2, run(screen, 500));
		// Slot 0 holds chapter 0's charges, so none was queued.
		assertEquals(0, Session.actionQueue[0]);
	}

	@Test
	public void factoryIsRefusedOffFactoryLand() {
		Constants.setChapter(1);
		Session.scores[1] = 0;
		GameState.getInstance().unlockUnit(1, 3);
		LevelScreen.selectedUnit = 3;
		LevelScreen screen = afterTower(open(new LevelScreen()), 40, 0);
		// the first board cell of chapter 1 (index 1) is plain terrain
		assertEquals(-1, press(screen, Canvas.KEY_NUM5));
		assertTrue(screen.isBusy()); // the message 213
		assertEquals(-1, Session.cellUnits[1][1]);
		assertEquals(0, Session.scores[1]);
	}

	@Test
	public void changeScoreSetsTheStarTier() {
		LevelScreen screen = open(new LevelScreen());
		// Running totals 299, 300, 600, 999, 1000 and then -1000. The tiers start at 300, 600 and
		// 1000, and the score stops at 0 instead of going negative.
		int[] steps = {299, 1, 300, 399, 1, -2000};
		int[] tiers = {0, 1, 2, 2, 3, 0};
		for (int i = 0; i < steps.length; i++) {
			screen.changeScore(steps[i], 0, 0);
			assertEquals(tiers[i], Session.scores[5]);
		}
		assertEquals(0, Session.scores[0]);
	}

	@Test
	public void cursorSkipsCellsOffTheBoard() {
		LevelScreen screen = afterTower(open(new LevelScreen()), 40, 0);
		// Down adds one row of 7.
		press(screen, Canvas.KEY_NUM8); // cell 2 -> 9
		press(screen, Canvas.KEY_NUM6); // -> 10
		press(screen, Canvas.KEY_NUM6); // 11 is off the board -> 12
		assertEquals(2, press(screen, Canvas.KEY_NUM5));
		assertEquals(0, Session.cellUnits[0][12]);
		assertEquals(-1, Session.terrain[0][11]);
	}

	@Test
	public void threeStarResultsPromoteToTheNextChapter() {
		Session.levels[0] = new byte[] {0};
		Session.progress[0] = 1;
		Session.scores[0] = 1000;
		// 1000 points on the last level earns three stars.
		frames(200); // the results, then the promotion pop-ups
		assertEquals(3, Session.bestStars[0]);
		assertEquals(0, Session.scores[1]); // chapter 1 is open
		// Two pop-ups, each closed with the left soft key.
		for (int i = 0; i < 2; i++) {
			assertTrue(GameState.city.isBusy());
			key(-6);
			frames(40);
		}
		assertFalse(GameState.city.isBusy());
		key(-6); // "Next" (action 15) leaves the results
		frames(10);
		assertEquals(1, Constants.chapter);
		assertEquals(GameState.CITY, GameState.screenState);
		assertNotNull(Session.levels[1]);
	}

	@Test
	public void trialStopsAtLevelNineWithThePurchaseOfBuildMode() {
		GameState.fullVersion = false;
		Session.progress[0] = 9;
		frames(20);
		assertTrue(GameState.city.isMessageOpen());
		key(-7); // the right soft key has no action here: the message stays and holds the board
		assertTrue(GameState.city.isBusy());
		key(Canvas.KEY_NUM5);
		frame();
		assertEquals(GameState.PURCHASE, GameState.screenState);
		assertEquals(1, GameState.purchaseType);
		// bought: the city comes back without the trial's message
		BreakController.setAnswer(1);
		GameState.crackedCount1 = 0;
		// Scrolls to the end of the text so OK is taken, then three OKs: progress, success and
		// confirm.
		for (int i = 0; i < 30; i++) {
			key(-2);
		}
		for (int i = 0; i < 3; i++) {
			key(-6);
		}
		// Set back to refusing so later tests buy nothing.
		BreakController.setAnswer(-1);
		assertTrue(GameState.fullVersion);
		frames(10);
		assertFalse(GameState.city.isMessageOpen());
	}

	@Test
	public void savedChapterIsResumed() {
		LevelScreen screen = afterTower(open(new LevelScreen()), 40, 0);
		press(screen, Canvas.KEY_NUM5);
		Session.progress[0] = 3;
		// Save, wipe, then load: the values must come from the save and not from what was left in
		// memory.
		GameState.save();
		fresh();
		GameState.load();
		assertEquals(3, Session.progress[0]);
		assertEquals(40, Session.scores[0]);
		assertEquals(0, Session.cellUnits[0][2]);
		// Reopening keeps the loaded board rather than building a new one.
		open(new LevelScreen());
		assertEquals(0, Session.cellUnits[0][2]);
	}

	@Test
	public void clearingALotThatIsNotRubbleIsRefused() {
		LevelScreen screen = open(new LevelScreen());
		run(screen, 500);
		press(screen, Canvas.KEY_NUM5);
		press(screen, Canvas.KEY_NUM8);
		press(screen, Canvas.KEY_NUM8);
		press(screen, Canvas.KEY_NUM5); // action 3: the cursor is on the first rubble, cell 10
		press(screen, Canvas.KEY_NUM6); // cell 12, zoned for shops
		assertEquals(-1, press(screen, Canvas.KEY_NUM5));
		assertTrue(screen.isBusy()); // the message 211
		assertEquals(3, Session.terrain[0][12]);
	}

	@Test
	public void rewindAtLevelZeroEndsTheActionWithoutChange() {
		Session.levels[0] = new byte[] {5, 0};
		LevelScreen screen = open(new LevelScreen());
		run(screen, 500);
		press(screen, Canvas.KEY_NUM5);
		press(screen, Canvas.KEY_NUM8);
		press(screen, Canvas.KEY_NUM8);
		assertEquals(2, press(screen, Canvas.KEY_NUM5)); // action 11
		assertEquals(0, Session.progress[0]);
		assertArrayEquals(new byte[] {5, 0}, Session.levels[0]);
	}
}
