/*
 * Plays the tower game end to end through GameState's static screen state, feeding key events and
 * frames as the device loop would. StackGame's private piece and floor arrays are read by
 * reflection so drops can be aimed. One setup boots the headless device, builds the singletons and
 * gets from a purchase answered paid back to the modes list. Each test then starts its own round
 * through startTower or the modes list. All tests share this static state, so GameState.tower must
 * exist before the helpers use it.
 */
package unnamed;

import static org.junit.Assert.*;

import billing.sms.core.BreakController;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tower game as the screens run it: each game type, then its rules, and the falling figures. */
public class StackGameTest {
	private static Graphics g;

	@BeforeClass
	public static void boot() {
		TestDevice.boot();
		new DCGotham();
		new MainCanvas();
		g = Image.createImage(MainCanvas.screenWidth(), MainCanvas.screenHeight()).getGraphics();
		// the other modes are bought through the stand-in
		BreakController.setAnswer(1);
		GameState.startMode(2);
		// The thirty presses of -2 and three of -6 bring the screens back to the modes list, as
		// the assertion below checks.
		for (int i = 0; i < 30; i++) {
			key(-2);
		}
		key(-6);
		key(-6);
		key(-6);
		BreakController.setAnswer(-1);
		assertEquals(GameState.MODES, GameState.screenState);
	}

	private static void key(int k) {
		// Each key is sent as two events, with 0 and then 1, followed by one 10 ms frame so the
		// screen acts on it.
		GameState.keyEvent(k, 0);
		GameState.keyEvent(k, 1);
		GameState.frame(g, 10);
	}

	private static Obstacle[] get(String name) {
		return (Obstacle[]) field(name);
	}

	private static Object field(String name) {
		try {
			Field f = StackGame.class.getDeclaredField(name);
			f.setAccessible(true);
			// Reads the field from the current round, so a tower must have been started; any
			// reflection failure is rethrown unchecked.
			return f.get(GameState.tower);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts item of the modes list, as the player picks it. */
	private static void mode(int item) {
		// Forcing the modes screen and clearing the cached list makes the next frame the first one
		// that list sees.
		GameState.screenState = GameState.MODES;
		GameState.modes = null;
		GameState.frame(g, 10);
		// While the list shows, item counts down the -2 presses and -5 then picks; mode(4) gives
		// four -2 presses, then -5.
		while (GameState.tower == null || GameState.screenState == GameState.MODES) {
			key(GameState.screenState == GameState.MODES && item-- > 0 ? -2 : -5);
		}
	}

	/**
	 * Lets the last landing settle, swings the next plain piece over the top floor plus offset,
	 * drops it and runs until it has landed or gone.
	 */
	private static void drop(int offset) {
		Obstacle p = get("pieces")[0];
		// 80 ticks of 10 ms let the last landing settle; if the round has ended, no drop is made.
		run(80, 10);
		if (GameState.towerEnd >= 0) {
			return;
		}
		p.setType(0);
		p.setPowerUp(-1);
		int n = GameState.tower.getStepCount();
		for (int i = 0; i < 5000; i++) {
			// With no floors the target x is 0; the index is capped at 4, so towers taller than
			// five floors aim at blocks[4].
			int top = n == 0 ? 0 : get("blocks")[Math.min(4, n - 1)].getX();
			// Aims only while the piece is in state 1, or in state 6 and ready, and within 20
			// units of the target.
			if ((p.getState() == 1 || p.getState() == 6 && p.isReady()) && Math.abs(p.getX() - top - offset) < 20) {
				break;
			}
			tick(5);
		}
		key(Canvas.KEY_NUM5);
		// At most 300 ticks of 10 ms while the piece stays in state 2.
		for (int i = 0; i < 300 && p.getState() == 2; i++) {
			tick(10);
		}
	}

	/** A frame of the tower screen without the painting: a round that ends shows its result. */
	private static void tick(int dt) {
		// A zero from tick ends the round; towerEnd 2000 starts the result display as the frame
		// would.
		if (GameState.tower.tick(dt) == 0 && GameState.towerEnd < 0) {
			GameState.towerEnd = 2000;
		}
	}

	private static void run(int n, int dt) {
		for (int i = 0; i < n; i++) {
			tick(dt);
		}
	}

	private static void waitForEnd() {
		for (int i = 0; i < 1000 && GameState.screenState == GameState.TOWER; i++) {
			GameState.frame(g, 100);
		}
	}

	@Test
	public void cityTowerEndsAtItsTargetWithItsValueAndCoins() {
		Constants.selection = 1;
		GameState.getInstance().set(37, 2);
		GameState.startTower(0, 0, 0);
		// The loop also stops if lost lives end the round before the target.
		while (GameState.tower.getStepCount() < Config.levelTargets[0] && GameState.towerEnd < 0) {
			drop(0);
		}
		assertTrue(GameState.towerEnd >= 0);
		waitForEnd();
		assertEquals(GameState.CITY, GameState.screenState);
		assertTrue(Session.finished);
		assertTrue(GameState.tower.getScore() > 0);
		// The final score is stored in slot 3, and slot 37 keeps the value of 2 set above.
		assertEquals(GameState.tower.getScore(), GameState.getInstance().get(3));
		assertEquals(2, GameState.getInstance().get(37));
	}

	@Test
	public void longRunIsKeptAtItsMilestoneAndResumed() {
		GameState.getInstance().set(1, 0);
		mode(0);
		while (GameState.tower.getStepCount() < Config.milestones[0][0] && GameState.towerEnd < 0) {
			drop(0);
		}
		key(-7); // leave: the result shows until a key
		key(-5);
		assertEquals(GameState.MODES, GameState.screenState);
		// Leaving at the milestone stores 1 in slot 1, which lets the next start resume there.
		assertEquals(1, GameState.getInstance().get(1));
		mode(0);
		assertEquals(Config.milestones[0][0], GameState.tower.getStepCount());
		// the score as it was at the milestone
		assertTrue(GameState.getInstance().get(11) > 0);
		assertEquals(GameState.getInstance().get(11), GameState.tower.getScore());
	}

	@Test
	public void timeModeEndsWhenTheTimeRunsOut() {
		mode(1);
		drop(0);
		assertTrue(GameState.tower.getTimeLeft() > 0);
		waitForEnd();
		assertEquals(GameState.MODES, GameState.screenState);
		assertTrue(GameState.tower.getTimeLeft() <= 0);
		assertTrue(GameState.getInstance().get(5) >= 1);
	}

	@Test
	public void challengeEndsAtItsGoal() {
		// Item 4 is the third challenge, so its values are read from Config.challenges[2].
		mode(2 + 2);
		assertEquals(Config.challenges[2][4], GameState.tower.getStepCount());
		while (GameState.towerEnd < 0) {
			GameState.tower.startPowerTimer(); // the steep challenge tower sways less
			drop(0);
		}
		assertEquals(Config.challenges[2][2], GameState.tower.getStepCount());
		assertEquals(Config.challenges[2][8], GameState.tower.getResult());
		waitForEnd();
		assertEquals(GameState.MODES, GameState.screenState);
	}

	@Test
	public void landingsAreGradedByTheirOffset() {
		GameState.startTower(0, 0, 0);
		drop(0);
		// perfect 6 (+1 the combo starts), great 2 + 6 * 3 / 6, good 2 + 6 * 2 / 6, plain 2 + 6 / 6
		int[] offsets = {0, 110, 230, 370};
		// Each drop adds one floor, so the step count after drop i is 2 + i.
		int[] gains = {7, 5, 4, 3};
		for (int i = 0; i < 4; i++) {
			int score = GameState.tower.getScore();
			drop(offsets[i]);
			assertEquals(2 + i, GameState.tower.getStepCount());
			assertEquals(gains[i], GameState.tower.getScore() - score);
		}
	}

	@Test
	public void comboPointsPaidOnAOneFloorTowerSendNoFigure() {
		GameState.startTower(0, 0, 0);
		drop(0);
		((Effects) field("effects")).trigger(0, 0, 1);
		int score = GameState.tower.getScore();
		tick(10);
		assertEquals(score + 1, GameState.tower.getScore());
	}

	@Test
	public void eachSlipCostsALifeAndTheThirdEndsTheRound() {
		GameState.startTower(0, 0, 0);
		drop(0);
		for (int lives = 2; lives >= 0; lives--) {
			// An offset of 600 always misses, so a life is lost and no floor is added.
			drop(600);
			assertEquals(lives, GameState.tower.getLives());
			assertEquals(1, GameState.tower.getStepCount());
		}
		// One further second of ticks lets the third slip end the round.
		run(100, 10);
		assertTrue(GameState.towerEnd >= 0);
	}

	@Test
	public void aDropCostsACoinAndIsRefusedWithoutOne() {
		Constants.selection = 0;
		GameState.getInstance().set(36, 1);
		GameState.startTower(0, 0, 0);
		drop(0);
		Obstacle p = get("pieces")[0];
		run(80, 10);
		p.setPowerUp(-1);
		// With one coin, key 0 gives power-up 24 and spends the coin; with none left, the power-up
		// stays -1.
		key(Canvas.KEY_NUM0);
		assertEquals(24, p.getPowerUp());
		assertEquals(0, GameState.tower.getCoins());
		drop(0);
		run(80, 10);
		p.setPowerUp(-1);
		key(Canvas.KEY_NUM0);
		assertEquals(-1, p.getPowerUp());
	}

	@Test
	public void aFigureFollowsItsPathToTheSplat() {
		ToonActor t = new ToonActor();
		Obstacle[] floors = {new Obstacle(), new Obstacle()};
		t.spawn(1, 0, 0);
		int time = 0;
		// State 1 lasts 2000 ms in 100 ms steps; state 4 then clears to 0 after 500 ms more.
		while (t.getState() == 1) {
			t.update(100, 2, floors);
			time += 100;
		}
		assertEquals(2000, time);
		assertEquals(4, t.getState());
		t.update(500, 2, floors);
		assertEquals(0, t.getState());
		t.spawn(1, 0, 0);
		t.update(100, 1, floors); // the floor went below it: free fall
		assertEquals(2, t.getState());
	}
}
