/*
 * Runs three screens on one object: a pop-up message for the city, the SMS purchase flow, and a
 * carousel of recommended downloads. The pop-up constructors set popup, and then update, keyEvent
 * and paint drive a box that grows open, waits for a key and shrinks closed. The purchase flow
 * goes from setContent through setState and paintState: a confirmation prompt, sending, then
 * success, progress or failure, with onEvent moving between them when the billing callback
 * reports. The carousel is drawn by paint once loadImages has stepped the shown index and loaded
 * the pictures. The purchase flow and the carousel read GameState.commandKey and navigationKey
 * while they paint, so key handling runs once per drawn frame. mode is shared, and its values mean
 * different things to the pop-up and to the purchase flow.
 */
package unnamed;

import billing.sms.core.BreakController;
import billing.sms.core.BreakListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog {
	/**
	 * The five carousel pictures are loaded together by loadImages. A null pic1 is the test for
	 * "not loaded", both there and in paint, and the right soft key in paint clears all five.
	 */
	private Image pic1;
	private Image pic2;
	private Image pic3;
	private Image pic4;
	private Image pic5;
	/**
	 * Chosen in paint from recommendIndex; an index outside 1 to 5 leaves the previous picture.
	 */
	private Image currentPic;
	private Image arrowLeft;
	private Image arrowRight;
	/**
	 * Arrow wobble: arrowx starts at 0 and moves by arrowStep on each carousel paint, and the step
	 * flips when arrowx reaches 5 or 0, so it runs 1, 2, … 5, 4, … 0, 1 and pushes both arrows
	 * outward by that many pixels.
	 */
	private int arrowx;
	private int arrowStep = 1;

	private String title;
	private String text = "";
	/**
	 * Static, so each call of the no-arg constructor replaces it with a controller bound to the
	 * newest dialog, and that instance is the one whose onEvent hears billing results.
	 */
	public static BreakListener callback;

	/**
	 * Index of the first visible wrapped line; each line is 20 px tall.
	 */
	private int scroll;
	/**
	 * Pop-up timer from 0 to POPUP_TIME, and also the dot counter (0 to 10) of the sending screen.
	 */
	private int ticks;
	private String  successText = "";
	private String progressText = "";
	/**
	 * Filled by GameState.wrapText and read by drawWrappedText: element 0 is the line count, and
	 * element k (k ≥ 1) is the character length of line k - 1. Being bytes, each length is at most
	 * 127.
	 */
	private byte[] wrap_lens;

	/**
	 * Pop-up: 1 opening, 2 open, 3 closing. Purchase flow: 0 prompt, 1 sending, 2 success, 3
	 * failed, 4 progress. The carousel paint does not read it.
	 */
	private int mode;
	private String error = "短信破解失败！";
	private String[] titleLines;
	private String[] txt;
	/**
	 * X of a title too wide for its band. It moves 1 px left per paint and starts 34 px in from
	 * the right edge.
	 */
	private int marquee_x = GameState.screenWidth - 34;

	/** Set by the pop-up constructors: paint then draws the city's pop-up message, not the carousel. */
	private boolean popup;
	private int popupWidth;
	private int leftButton;
	private int rightButton;
	/**
	 * In the same units as the delta given to update.
	 */
	private static final int POPUP_TIME = 250;

	public Dialog() {
		callback = new BreakController(this);

	}

	/**
	 * A pop-up message of the city (LevelScreen) width px wide, sized to its text. Unlike the no-arg
	 * constructor it does not become the billing callback. The pop-up has one look: height, frame,
	 * icon and align are not used.
	 */
	public Dialog(int width, int height, int frame, int icon, String text, int align) {
		this(width, height, frame);
		setPopupText(text);
	}

	/** A pop-up without text yet: setPromotion gives it. */
	public Dialog(int width, int height, int frame) {
		popup = true;
		popupWidth = width;
		// A new pop-up starts opening with ticks at 0.
		mode = 1;
		setPopupText("");
	}

	private void setPopupText(String text) {
		this.text = text;
		// Wraps to the inner width, 8 px in from each side of the box.
		txt = GameState.splitLines(text, '|', popupWidth - 16);
	}

	/** The pop-up's soft keys: left (continue, action 15) when left is 1, right (back, action 5) when right is 1. */
	public final void setButtons(int left, int right) {
		leftButton = left;
		rightButton = right;
		// Clears first, so a soft key from an earlier screen does not stay when its button is 0
		// here.
		MainCanvas.clearSoftKeys();
		if (left == 1) {
			MainCanvas.setSoftKey(15, 0);
		}
		if (right == 1) {
			MainCanvas.setSoftKey(5, 0);
		}
	}

	/**
	 * The offer at the end of a chapter with two or three stars: advance tells that the next
	 * chapter (number chapter + 1) is open, otherwise the chapter can be played again for more stars.
	 */
	public final void setPromotion(int chapter, boolean advance) {
		// Only replaces and rewraps the text. mode and ticks are unchanged, so an already open
		// pop-up stays open.
		setPopupText(MainCanvas.format(MainCanvas.getText(advance ? 253 : 252), new String[] {"" + (chapter + 1)}));
	}

	/** Runs the pop-up's opening (mode 1) and closing (mode 3); true once it has closed. */
	public final boolean update(int delta) {
		if (mode == 1) {
			// Clamped so ticks lands exactly on POPUP_TIME; e.g. ticks 240 and delta 30 gives 250,
			// and the box is open.
			ticks = Math.min(ticks + delta, POPUP_TIME);
			if (ticks == POPUP_TIME) {
				mode = 2;
			}
		} else if (mode == 3) {
			// Counts back down, which shrinks the box in paintPopup. Once ticks reaches 0 it stays
			// there, so later calls in mode 3 keep returning true.
			ticks -= delta;
			if (ticks <= 0) {
				ticks = 0;
				return true;
			}
		}
		return false;
	}

	/** 1 opening, 2 open, 3 closing. */
	public final int getMode() {
		return mode;
	}

	/** How far the screen behind is dimmed, 0 to 300 (of 900). */
	public final int getAlpha() {
		// Grows and shrinks with the box; e.g. ticks 125 gives 150.
		return ticks * 300 / POPUP_TIME;
	}

	/** Fire, a button's soft key (type 3, or the raw keys -6/-7) closes the open pop-up. */
	public final void keyEvent(int key, int type) {
		// Only an open pop-up reacts, so presses while it opens or closes are dropped. Type 3
		// closes it whatever the key. The raw keys count only for a button set to 1 by setButtons.
		if (mode == 2 && (type == 3 || type == 0 && (MainCanvas.gameAction(key) == 53
				|| key == -6 && leftButton == 1 || key == -7 && rightButton == 1))) {
			mode = 3;
		}
	}

	/** Opens the pop-up again from the start (the board behind it was built again). */
	public final void reset() {
		// Text and buttons are kept; only the opening animation starts again.
		mode = 1;
		ticks = 0;
	}

	private void paintPopup(Graphics graphics) {
		int lineHeight = GameState.font.getHeight();
		// Full height: one font line per text line, plus 8 px of padding above and below.
		int height = txt.length * lineHeight + 16;
		// it grows from the middle while opening and shrinks while closing
		int shown = height * ticks / POPUP_TIME;
		int x = (GameState.screenWidth - popupWidth) >> 1;
		// Kept centred as it grows; e.g. a 320 px screen, height 100 and ticks 125 give shown 50
		// and y 135.
		int y = (GameState.screenHeight - shown) >> 1;
		graphics.setColor(16777215);
		graphics.fillRect(x, y, popupWidth, shown);
		graphics.setColor(1138336);
		graphics.drawRect(x, y, popupWidth - 1, shown - 1);
		graphics.setClip(x, y, popupWidth, shown);
		graphics.setFont(GameState.font);
		graphics.setColor(0);
		for (int line = 0; line < txt.length; line++) {
			// Lines are placed where they would sit in the full-size box, (height - shown) / 2
			// above y, and the clip shows only the part inside the growing box. In the example the
			// first line is at 118, which is the full box's top of 110 plus 8.
			graphics.drawString(txt[line], GameState.screenWidth >> 1,
					y + 8 - ((height - shown) >> 1) + line * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
		// The clip is reset to the whole screen so later drawing is not cut.
		graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
	}

	public final void setContent(String title, String text) {
		GameState.prepareDialog();

		this.title = title;
		this.text = text;
		ticks = 0;

		// setState(0) wraps the new title and text for the prompt; ticks is cleared so the later
		// sending dots start from none.
		setState(0);
		scroll = 0;
	}

	private void setState(int newMode) {
		mode = newMode;

		switch (mode) {
		case 0: // confirmation prompt
			// Wraps leave 10 px on each side; '|' also forces a break.
			titleLines = GameState.splitLines(title, '|', GameState.screenWidth - 20);
			txt = GameState.splitLines(text, '|', GameState.screenWidth - 20);
			scroll = 0;
			break;
		case 2: // "Success!"
			// With any purchaseType other than 1 or 2, successText keeps its previous value, which is
			// empty on first use.
			switch (GameState.purchaseType) {
			case 1:
				successText = "购买成功，恭喜您开启建造模式。请按左软键确认继续游戏。";
				break;
			case 2:
				successText = "谢谢您的支持，您已成功开启其他模式。";
				break;
			}

			wrap_lens = GameState.wrapText(successText,
					GameState.screenWidth - 20, (GameState.screenWidth - 20) / 18);
			break;
		case 3: // "Failed!"
			wrap_lens = GameState.wrapText(error,
					GameState.screenWidth - 20, (GameState.screenWidth - 20) / 18);
			break;
		case 4:
			// Counts come from purchaseType 1 or 2, and any other type shows 0 and 0. E.g.
			// requiredCount1 3 and crackedCount1 1 give "1" done and "2" still needed, followed by
			// crackHint.
			progressText = "您已破解" + ( (GameState.purchaseType == 1)
								 ? GameState.crackedCount1
								 : ( (GameState.purchaseType == 2) ? GameState.crackedCount2 : 0)) +
					"条，还需破解" +
					( (GameState.purchaseType == 1)
					 ? (GameState.requiredCount1 - GameState.crackedCount1)
					 : ( (GameState.purchaseType == 2)
						? (GameState.requiredCount2 - GameState.crackedCount2)
						: 0)) + "条短信，" + GameState.crackHint;

			wrap_lens = GameState.wrapText(progressText,
					GameState.screenWidth - 20, (GameState.screenWidth - 20) / 18);
		}
	}

	/**
	 * Carousel screen, unless this is a pop-up. It draws the picture, arrows, title and body of
	 * the selected recommendation, then acts on the keys of this frame.
	 */
	public final void paint(Graphics graphics) {
		if (popup) {
			paintPopup(graphics);
			return;
		}
		GameState.drawBackground(graphics);

		// Select the current recommendation
		int top = 25;

		// Copies the selected slot into the shared recommend fields that the rest of paint and the
		// left key read. An index outside 1 to 5 keeps the previous slot's values.
		switch (GameState.recommendIndex) {
		case 1:
			GameState.recommendTitle = GameState.recommendTitle1;
			GameState.recommendText = GameState.recommendText1;
			GameState.recommendUrl = GameState.recommendUrl1;

			currentPic = pic1;
			break;
		case 2:
			GameState.recommendTitle = GameState.recommendTitle2;
			GameState.recommendText = GameState.recommendText2;
			GameState.recommendUrl = GameState.recommendUrl2;

			currentPic = pic2;
			break;
		case 3:
			GameState.recommendTitle = GameState.recommendTitle3;
			GameState.recommendText = GameState.recommendText3;
			GameState.recommendUrl = GameState.recommendUrl3;

			currentPic = pic3;
			break;
		case 4:
			GameState.recommendTitle = GameState.recommendTitle4;
			GameState.recommendText = GameState.recommendText4;
			GameState.recommendUrl = GameState.recommendUrl4;

			currentPic = pic4;
			break;
		case 5:
			GameState.recommendTitle = GameState.recommendTitle5;
			GameState.recommendText = GameState.recommendText5;
			GameState.recommendUrl = GameState.recommendUrl5;

			currentPic = pic5;
			break;
		}
		// Rewrapped on each paint, because the text changes with the index.
		wrap_lens = GameState.wrapText(GameState.recommendText,
				GameState.screenWidth - 20, (GameState.screenWidth - 20) / 18);

		// With pictures loaded, the picture is drawn at y 25 and the body starts 5 px below it:
		// top is the picture height plus 30, e.g. 80 px gives 110. Without pictures the body
		// starts at 25.
		if (pic1 != null) {
			int offsetY = 25;
			top = currentPic.getHeight() + 10 + 18 + 2;
			graphics.drawImage(currentPic, GameState.screenWidth >> 1, offsetY,
							   Graphics.HCENTER | Graphics.TOP);
		}
		// draw indicator arrows
		int ySpace = 0;
		// Must stay 20 to match the fixed 20 px rows of drawWrappedText.
		int lineHeight = 20;
		int leftArrowX = 10;
		int rightArrowX = GameState.screenWidth - 10;

		// The arrow images are null until loadImages loads them, or if it failed before them; then
		// white "<" and ">" are drawn instead.
		if (arrowLeft != null) {
			graphics.drawImage(arrowLeft, leftArrowX - arrowx, 0, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(arrowRight, rightArrowX + arrowx, 0, Graphics.RIGHT | Graphics.TOP);
		} else // a few flat graphics
		{
			graphics.setColor(16777215);
			graphics.drawString("<", leftArrowX - arrowx, ySpace,
								Graphics.LEFT | Graphics.TOP);
			graphics.drawString(">", rightArrowX + arrowx, ySpace,
								Graphics.RIGHT | Graphics.TOP);
		}
		arrowx += arrowStep;
		if (arrowx >= 5 || arrowx <= 0) {
			arrowStep = -arrowStep;
		}

		graphics.setFont(GameState.font);

		// The title band lies between 34 px margins, clipped to 18 px high.
		int X_TITLE = 10 + 24;
		int Y_TITLE = 5;
		final int TITLE_WIDTH = GameState.screenWidth - (X_TITLE * 2);
		final int TITLE_HEIGHT = 18;

		String title = GameState.recommendTitle;

		graphics.setClip(X_TITLE, Y_TITLE, TITLE_WIDTH, TITLE_HEIGHT);

		graphics.setColor(0);

		// A title that fits is centred. A wider one scrolls as a marquee and restarts at the right
		// edge once it has fully left on the left; e.g. a 200 px title resets when marquee_x drops
		// below -200.
		if (GameState.font.stringWidth(title) <= TITLE_WIDTH) {
			// No scrolling required!
			graphics.drawString(title, GameState.screenWidth / 2, Y_TITLE,
								Graphics.TOP | Graphics.HCENTER);
		}
		else {
			graphics.drawString(title, marquee_x, Y_TITLE,
								Graphics.LEFT | Graphics.TOP);
			marquee_x--;

			if (marquee_x < -GameState.font.stringWidth(title)) {
				marquee_x = GameState.screenWidth;
			}
		}

		// Main body text
		final int BODY_HEIGHT = GameState.screenHeight - 28 - top;
		final int ROWS = BODY_HEIGHT / lineHeight;
		// With a scrollbar the text is left-aligned at x 5, otherwise it is centred.
		final boolean SCROLLBAR = ROWS < wrap_lens[0];

		graphics.setClip(0, top, GameState.screenWidth, (ROWS * lineHeight));
		graphics.setColor(16777215);
		// Black outline and white fill here; drawWrappedText takes the outline colour first.
		drawWrappedText(graphics, GameState.recommendText,
						SCROLLBAR
						? 5
						: (GameState.screenWidth >> 1),
						top - (scroll * lineHeight),
						SCROLLBAR ? (Graphics.LEFT | Graphics.TOP) :
						(Graphics.HCENTER | Graphics.TOP),
						wrap_lens, 0, 16777215);
		graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

		// Scrollbar
		if (ROWS < wrap_lens[0]) {
			drawScrollBar(graphics, GameState.screenWidth - 10, top,
						  BODY_HEIGHT, scroll, wrap_lens[0]);
		}

		// Menu
		switch (GameState.commandKey) {
		case -6: // Left key
			
			GameState.openUrl(GameState.recommendUrl);
			return;

		// In exit mode this only sets the flag and falls through to the navigation keys. Otherwise
		// the images are released and the screen goes back to the menu.
		case -7: // Right key
			if (GameState.exitMode) {
				Settings.getInstance().exitRequested = true;
			} else {
				if (pic1 != null) {
					currentPic = null;

					pic1 = null;
					pic2 = null;
					pic3 = null;
					pic4 = null;
					pic5 = null;
				}
				GameState.screenState = GameState.MENU;
				return;
			}
			break;
		}

		switch (GameState.navigationKey) {
		case Canvas.KEY_NUM8:
		case -2:
			// Stops once the last line is in view.
			if (scroll + ROWS < wrap_lens[0]) {
				scroll++;
			}
			break;
		case Canvas.KEY_NUM2:
		case -1:
			if (scroll > 0)
				
				scroll--;
			break;
		case Canvas.KEY_NUM4:
		case -3:
			
			// Left and right cycle through 1 to 5 with wraparound (1 back to 5, 5 on to 1). Scroll
			// is reset so the new text starts at its top.
			GameState.recommendIndex = (GameState.recommendIndex == 1) ? 5 : (GameState.recommendIndex - 1);
			
			scroll = 0;
			
			break;
		case Canvas.KEY_NUM6:
		case -4:
			
			GameState.recommendIndex = (GameState.recommendIndex == 5) ? 1 : (GameState.recommendIndex + 1);
			
			scroll = 0;
			
			break;
		}

		GameState.drawLeftSoftKey("下载", 1138336, 0, graphics);
		GameState.drawRightSoftKey((GameState.exitMode ? "退出" : "返回"), 1138336, 0, graphics);
	}

	/**
	 * Draws the current purchase-flow step from mode and acts on this frame's keys; the result of
	 * sending arrives later through onEvent.
	 */
	public final void paintState(Graphics graphics) {
		final int half_screen_x = GameState.screenWidth >> 1;
		final int half_screen_y = GameState.screenHeight / 2;

		// Text
		int Y_MAIN = 28;

		switch (mode) {
		case 0: // confirmation prompt
			GameState.drawBackground(graphics);
			graphics.setFont(GameState.font);

			GameState.drawOutlinedString(graphics, "*温馨提示*",
						GameState.screenWidth >> 1, 5,
						Graphics.TOP | Graphics.HCENTER,
						1138336,
						16777215);

			// Title text
			if (title.length() > 0) {
				// Title
				drawOutlinedLines(graphics, titleLines,
								  GameState.screenWidth >> 1, Y_MAIN,
								  Graphics.TOP | Graphics.HCENTER,
								  1138336,
								  16777215);
				// Each title line takes 20 px, plus a 10 px gap before the body.
				Y_MAIN += 10 + (titleLines.length * 20);
			}

			final int BODY_HEIGHT = GameState.screenHeight - 28 - Y_MAIN;
			final int ROWS = BODY_HEIGHT / 20;
			final boolean SCROLLBAR = ROWS < txt.length;

			// Main body text
			graphics.setClip(0, Y_MAIN,
							 GameState.screenWidth,
							 ROWS * 20);
			graphics.setColor(16777215);
			drawOutlinedLines(graphics, txt,
							  5, Y_MAIN - (scroll * 20),
							  Graphics.LEFT | Graphics.TOP,
							  1138336,
							  16777215);
			graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

			// Scrollbar
			if (SCROLLBAR) {
				drawScrollBar(graphics, GameState.screenWidth - 10, Y_MAIN,
							  BODY_HEIGHT, scroll, txt.length);
			}

			// Menu
			switch (GameState.commandKey) {
			case -6: // Left key
				// Confirm is taken only once the text has been scrolled to its end, the same test
				// that shows the label below. Mode 1 is set before sending starts, so the sending
				// screen shows at once.
				if ( (scroll + ROWS) >= txt.length) {
					setState(1);

					GameState.startSending();
				}
				break;
			case -7: // Right key
				GameState.cancelDialog();

				break;
			}

			switch (GameState.navigationKey) {
			case Canvas.KEY_NUM8:
			case -2:
				if (scroll + ROWS < txt.length) {
					scroll++;
				}
				break;
			case Canvas.KEY_NUM2:
			case -1:
				if (scroll > 0)
					scroll--;
				break;
			}

			if ( (scroll + ROWS) >= txt.length) {
				GameState.drawLeftSoftKey("确定", 1138336, 0, graphics);
			}
			GameState.drawRightSoftKey("取消", 1138336, 0, graphics);
			break;

		case 1: // Loading
			GameState.drawBackground(graphics);
			graphics.setColor(16777215);
			graphics.setFont(GameState.font);

			// ticks rises by 2 per paint and goes back to 0 once it passes 10, so ticks / 2 draws
			// 0 to 5 dots in turn.
			StringBuffer sb = new StringBuffer("破解中");

			// Animated dots
			for (int i = 0; i < (ticks / 2); i++) {
				sb.append(".");
			}
			GameState.drawOutlinedString(graphics, sb.toString(),
						half_screen_x - 30 - 6, half_screen_y - 18,
						Graphics.TOP | Graphics.LEFT,
						1138336,
						16777215);

			ticks++;
			ticks++;
			if (ticks > 10) {
				ticks = 0;
			}
			break;
		case 2: // "Success!"
			GameState.drawBackground(graphics);
			graphics.setColor(16777215);
			graphics.setFont(GameState.font);
			GameState.drawOutlinedString(graphics, "*温馨提示*",
						GameState.screenWidth >> 1, 5,
						Graphics.TOP | Graphics.HCENTER,
						1138336,
						16777215);
			drawWrappedText(graphics, successText, 5, 40, Graphics.TOP | Graphics.LEFT,
							wrap_lens, 16777215, 1138336);
			// State
			GameState.drawLeftSoftKey("确定", 1138336, 0, graphics);

			switch (GameState.commandKey) {
			case -6: // Left key
				GameState.closeSuccess();
				break;
			}
			// Returns with no right key; the only way on is the left key, through closeSuccess.
			return;
		case 3: // "Failed!"
			// Background
			GameState.drawBackground(graphics);

			graphics.setColor(16777215);
			graphics.setFont(GameState.font);

			// Determine string layout
			final int WRAP_HEIGHT = (wrap_lens[0] + 1) * 20;
			int PAGE_Y = (GameState.screenHeight - WRAP_HEIGHT) / 2;

			PAGE_Y += 20;

			drawWrappedText(graphics, error, 5, PAGE_Y,
							Graphics.TOP | Graphics.LEFT,
							wrap_lens, 16777215, 1138336);

			// State
			GameState.drawLeftSoftKey("重试", 16777215, 0, graphics);
			GameState.drawRightSoftKey("返回", 16777215, 0, graphics);
			
			switch (GameState.commandKey) {
			case -6: 
				GameState.retrySending();
				break;
			case -7: 
				GameState.cancelDialog();

				break;
			}
			GameState.drawLeftSoftKey("重试", 1138336, 0, graphics);
			GameState.drawRightSoftKey("返回", 1138336, 0, graphics);
			return;
		// Progress step, reached from onEvent when more messages are needed; the left key sends
		// the next one.
		case 4:
			
			// Background
			GameState.drawBackground(graphics);
			
			graphics.setColor(16777215);
			graphics.setFont(GameState.font);

			// Text
			GameState.drawOutlinedString(graphics, "*温馨提示*",
						GameState.screenWidth >> 1, 5,
						Graphics.TOP | Graphics.HCENTER,
						1138336,
						16777215);
			final int MAIN_WRAP_HEIGHT = GameState.screenHeight - 28 - Y_MAIN;

			// Clipped to whole 20 px rows below the 28 px top.
			graphics.setClip(0, Y_MAIN, GameState.screenWidth,
							 (MAIN_WRAP_HEIGHT / 20) * 20);

			drawWrappedText(graphics, progressText,
							5, Y_MAIN, Graphics.LEFT | Graphics.TOP,
							wrap_lens, 16777215, 1138336);

			graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

			// key menu
			switch (GameState.commandKey) {
			case -6: // Left key

				setState(1);
				GameState.startSending();
				break;

			case -7: // Right key
				GameState.cancelDialog();

				break;
			}

			GameState.drawLeftSoftKey("确定", 1138336, 0, graphics);
			GameState.drawRightSoftKey("返回", 1138336, 0, graphics);

			break;
		}
	}

	/**
	 * Outlined text: each line is drawn four times, 1 px off in each direction, in color2, then
	 * once in color1 on top, with rows 20 px apart.
	 */
	private static void drawOutlinedLines(Graphics graphics, String[] texts,
										  int x,
										  int y, int anchor, int color1,
										  int color2) {
		for (int line = 0; line < texts.length; line++) {
			int anchor_x = x;

			graphics.setFont(GameState.font);

			graphics.setColor(color2);
			graphics.drawString(texts[line], anchor_x - 1,
								y + (line * 20), anchor);
			graphics.drawString(texts[line], anchor_x + 1,
								y + (line * 20), anchor);
			graphics.drawString(texts[line], anchor_x,
								y - 1 + (line * 20), anchor);
			graphics.drawString(texts[line], anchor_x,
								y + 1 + (line * 20), anchor);

			graphics.setColor(color1);
			graphics.drawString(texts[line], anchor_x,
								y + (line * 20), anchor);
		}
	}

	private static void drawWrappedText(Graphics graphics, String string,
										int x,
										int y, int anchor, byte[] lens,
										int color1,
										int color2) {
		int from = 0;
		int to;

		for (int line = 0; line < lens[0]; line++) {
			int anchor_x = x;

			// Line text
			if (line == 0) {
				from = 0;
			} else {
				from += lens[line];
			}

			if (line + 1 >= lens[0]) {
				to = string.length();
			} else {
				to = from + lens[line + 1];
			}
			// Clamped so substring stays inside the string if the lengths add up past its end.
			if (to >= string.length()) {
				to = string.length();
			}
			// Empty pieces are skipped.
			if (from < to) {

				graphics.setFont(GameState.font);
				graphics.setColor(color1);
				graphics.drawString(string.substring(from, to),
									anchor_x - 1, y + (line * 20), anchor);
				graphics.drawString(string.substring(from, to),
									anchor_x + 1, y + (line * 20), anchor);
				graphics.drawString(string.substring(from, to),
									anchor_x, y - 1 + (line * 20), anchor);
				graphics.drawString(string.substring(from, to),
									anchor_x, y + 1 + (line * 20), anchor);

				graphics.setColor(color2);
				graphics.drawString(string.substring(from, to),
								   anchor_x, y + (line * 20), anchor);
			}
		}
	}

	/**
	 * A 6 px wide outline of the given length. The thumb starts offset/n of the way down and
	 * covers min(rows shown, n)/n of the length. E.g. length 180, n 18 and offset 3 give a thumb
	 * at y + 30 that is 90 px tall. n must be above 0.
	 */
	private static void drawScrollBar(Graphics graphics, int x, int y,
									  int length,
									  int offset, int n) {
		final int LINES = length / 20;
		int x2 = x;
		int y2 = y;
		int width2 = 3;
		int height2 = length;

		graphics.setColor(11501077);

		// Scrollbar outline
		graphics.drawRect(x2, y2, width2 * 2, height2);

		// Position indicator
		graphics.fillRect(x2 + 2, y2 + (offset * height2 / n),
						  width2, ( (LINES > n) ? n : LINES) * height2 / n);
	}

	/**
	 * Each call moves the carousel to the next recommendation (5 wraps to 1). Pictures, download
	 * urls from the Tj1Url to Tj5Url properties and arrow images load only while pic1 is null. If
	 * one load fails, the later ones are skipped and the message is printed, but anything loaded
	 * before it stays.
	 */
	public final void loadImages() {
		GameState.recommendIndex ++;
		if (GameState.recommendIndex == 6) {
			GameState.recommendIndex = 1;
		}
		if (pic1 == null) {
			try {
				// Images
				pic1 = Image.createImage("/r1.png");
				pic2 = Image.createImage("/r2.png");
				pic3 = Image.createImage("/r3.png");
				pic4 = Image.createImage("/r4.png");
				pic5 = Image.createImage("/r5.png");

				// Downloads
				GameState.recommendUrl1 = DCGotham.getInstance().getAppProperty(
								"Tj1Url");

				GameState.recommendUrl2 = DCGotham.getInstance().getAppProperty(
						"Tj2Url");

				GameState.recommendUrl3 = DCGotham.getInstance().getAppProperty(
						"Tj3Url");

				GameState.recommendUrl4 = DCGotham.getInstance().getAppProperty(
						"Tj4Url");

				GameState.recommendUrl5 = DCGotham.getInstance().getAppProperty(
						"Tj5Url");

				// 箭头图片
				arrowLeft = Image.createImage("/left.png");
				arrowRight = Image.createImage("/right.png");
			} catch (Exception e) {
				System.out.println("Recommend picture is " + "not exist," +
								   "please check!");
			}
		}
		scroll = 0;
	}

	// Callback

	public final void onEvent(int status_code) {
		// On success the count for purchaseType goes up by one. Below the required number this
		// gives the progress step, otherwise success; e.g. with 3 required, the first two give
		// progress and the third gives success. finishSending runs for every success code. Failure
		// (-1) shows the retry screen, and other codes are ignored.
		switch (status_code) {
		case 0x01: // payment successful
			switch (GameState.purchaseType) {
			case 1:
				if ( (++GameState.crackedCount1) < GameState.requiredCount1) {
					setState(4);
				} else {
					setState(2);
				}
				break;

			case 2:
				if ( (++GameState.crackedCount2) < GameState.requiredCount2) {
					setState(4);
				} else {
					setState(2);
				}
				break;
			}

			GameState.finishSending();

			break;

		case -1: // payment failed
			setState(3);
			break;
		}
	}

	public static void continueGame() {
		// Only purchase types 1 and 2 do anything: they set screenState to 1 and start the mode of
		// that number.
		switch (GameState.purchaseType)
		{
		case 1:
			GameState.screenState = 1;
			GameState.startMode(1);
			break;

		case 2:
			GameState.screenState = 1;
			GameState.startMode(2);
			break;
		}
	}
}
