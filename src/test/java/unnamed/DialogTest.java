/*
 * Drives the purchase screen and the recommendation carousel through MainCanvas key and paint
 * calls, then checks the screen state, purchase flags and exit flag that GameState and Settings
 * keep. The canvas and one off-screen Graphics are built once for the whole class, so every test
 * starts from the menu reset by toMenu. BreakController.setAnswer picks the answer the purchase
 * flow gets: -1 leaves the message refused and 1 lets it through.
 */
package unnamed;

import static org.junit.Assert.*;

import billing.sms.core.BreakController;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The purchase flow and the recommendation carousel, driven through the canvas as a player would. */
public class DialogTest {
	private static MainCanvas canvas;
	private static Graphics g;

	@BeforeClass
	public static void boot() {
		TestDevice.boot();
		new DCGotham();
		canvas = new MainCanvas();
		g = Image.createImage(MainCanvas.screenWidth(), MainCanvas.screenHeight()).getGraphics();
	}

	@Before
	public void toMenu() {
		// Reset before each test, since the static game state carries over from the last test.
		BreakController.setAnswer(-1);
		GameState.screenState = GameState.MENU;
		GameState.modesBought = false;
		GameState.crackedCount2 = 0;
		Settings.getInstance().exitRequested = false;
	}

	private static void press(int key) {
		if (key != 0) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
		}
		// A paint follows every key so each press is handled before the next one.
		canvas.paint(g);
	}

	/** Menu: down to the item, then fire. */
	private static void choose(int item) {
		// Cleared so the single key-less paint that follows starts the count of down presses from
		// a fresh menu.
		GameState.menu = null;
		press(0);
		for (int i = 0; i < item; i++) {
			press(-2);
		}
		press(-5);
	}

	private static void scrollToEnd() {
		// Thirty down presses reach the end of the text; OK only sends once the end is shown, as
		// the second test checks.
		for (int i = 0; i < 30; i++) {
			press(-2);
		}
	}

	@Test
	public void unpaidPurchaseFailsAndGoesBack() {
		choose(1);
		assertEquals(GameState.PURCHASE, GameState.screenState);
		assertEquals(2, GameState.purchaseType);
		scrollToEnd();
		press(-6); // OK: sent, refused by the stand-in
		press(-6); // Retry: refused again
		assertEquals(0, GameState.crackedCount2);
		assertFalse(GameState.modesBought);
		press(-7); // Back
		assertEquals(GameState.MENU, GameState.screenState);
	}

	@Test
	public void okBeforeTheEndOfTheTextSendsNothing() {
		BreakController.setAnswer(1);
		choose(1);
		press(-6);
		assertEquals(0, GameState.crackedCount2);
		scrollToEnd();
		press(-6);
		assertEquals(1, GameState.crackedCount2);
	}

	@Test
	public void paidPurchaseOpensTheModesAndIsKept() {
		BreakController.setAnswer(1);
		choose(1);
		scrollToEnd();
		press(-6); // first message: progress
		assertFalse(GameState.modesBought);
		press(-6); // second message: success
		assertTrue(GameState.modesBought);
		press(-6); // confirm: continueGame -> startMode(2)
		assertEquals(GameState.MODES, GameState.screenState);
		GameState.modesBought = false;
		// The flag comes back from storage after it is cleared in memory, so the purchase was
		// saved.
		GameState.load();
		assertTrue(GameState.modesBought);
	}

	@Test
	public void carouselBrowsesGoesBackAndExits() {
		choose(2);
		assertEquals(GameState.CAROUSEL, GameState.screenState);
		int first = GameState.recommendIndex;
		press(-4);
		// The index runs 1 to 5 and wraps: with first at 5, right gives 5 % 5 + 1 = 1.
		assertEquals(first % 5 + 1, GameState.recommendIndex);
		press(-3);
		press(-3);
		// Two left presses land one before the start, wrapping 1 to 5.
		assertEquals(first == 1 ? 5 : first - 1, GameState.recommendIndex);
		press(-7);
		assertEquals(GameState.MENU, GameState.screenState);
		assertFalse(Settings.getInstance().exitRequested);
		choose(3);
		// Item 3 only arms the exit; the Back key then sets exitRequested.
		assertTrue(GameState.exitMode);
		press(-7);
		assertTrue(Settings.getInstance().exitRequested);
	}
}
