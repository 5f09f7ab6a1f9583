package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The city's unit screens (LevelScreen states 8, 9, 15 and 22): a row of units, left and right
 * choose one. State 8 (action 1) unlocks an owned unit that is locked; states 9 and 15 (actions 2
 * and 14) give the chosen unit the first of the upgrade bits 8, 4 and 2 it lacks, state 15 once for
 * each charge of its queued action; state 22 (menu slot 2) only shows the chapter's four units.
 * Fire or the select soft key (action 0) chooses, the back soft key (action 5) goes back.
 */
public final class MiniGame {
	private final LevelScreen screen;
	private int mode;
	/** 0 choosing, 1 showing the change, 3 held while a message is open, 4 going back. */
	private byte subState;
	private final byte[] units = new byte[4];
	private int count;
	private int cursor;
	private int timer;

	public MiniGame(LevelScreen screen) {
		this.screen = screen;
	}

	/** How many of the chapter's units can be chosen. */
	public static int availableUnits() {
		int n = 0;
		for (int i = 0; i < 4; i++) {
			if (GameState.getInstance().isUnitSelectable(Constants.chapter, i)) {
				n++;
			}
		}
		return n;
	}

	/** Opens the screen of LevelScreen state 8, 9, 15 or 22 on the units it can take. */
	public final void setMode(int state) {
		mode = state;
		subState = 0;
		cursor = 0;
		count = 0;
		for (byte i = 0; i < 4; i++) {
			// Always 22, showing all four units. State 8 takes owned units that are still locked;
			// 9 and 15 take selectable units that lack an upgrade bit.
			if (state == 22 || (state == 8 ? GameState.isUnitOwned(Constants.chapter, i)
					&& !GameState.getInstance().isUnitUnlocked(Constants.chapter, i)
					: GameState.getInstance().isUnitSelectable(Constants.chapter, i) && missingBit(i) != 0)) {
				units[count++] = i;
			}
		}
	}

	public final void setSubState(byte subState) {
		this.subState = subState;
	}

	/** The first of the upgrade bits 8, 4 and 2 that the unit lacks, 0 when it has all three. */
	private static int missingBit(int unit) {
		int bits = Session.unitUpgrades[Constants.chapter][unit];
		// Bit 8 comes first, then 4, then 2; for example bits 9 give 4.
		return (bits & 8) == 0 ? 8 : (bits & 4) == 0 ? 4 : (bits & 2) == 0 ? 2 : 0;
	}

	/** 2 when the action is over, 3 to go back to the list, else -1. */
	public final int update(int delta) {
		// The screen waits while a message is open, then goes back to choosing.
		if (subState == 3) {
			if (!screen.isMessageOpen()) {
				subState = 0;
			}
		} else if (subState == 4) {
			return 3;
		} else if (subState == 1) {
			timer += delta;
			// The change shows for one run of effect sprite 2.
			if (timer >= screen.effectSprites[2].getDuration()) {
				// state 15 goes on while charges are left and a unit still lacks an upgrade
				if (mode == 15 && --Session.actionQueue[Constants.chapter << 1] > 0) {
					setMode(15);
				} else {
					subState = 0;
					count = 0;
				}
				screen.showTutorial(10);
			}
		}
		// An empty list ends the action, whether it was empty from the start or emptied after a
		// change. State 22 never ends this way. State 15 drops its remaining charges here.
		if (subState == 0 && count == 0 && mode != 22) {
			if (mode == 15) {
				Session.actionQueue[Constants.chapter << 1] = 0;
			}
			return 2;
		}
		return -1;
	}

	public final void keyEvent(int key, int type) {
		// Keys count only while choosing and while there is a unit.
		if (subState != 0 || count == 0) {
			return;
		}
		if (type == 3) {
			if (key == 5) {
				subState = 4;
			} else if (key == 0) {
				choose();
			}
		} else if (type == 0) {
			switch (MainCanvas.gameAction(key)) {
			case 52:
				// Adding count keeps the index non-negative before the modulo.
				cursor = (cursor + count - 1) % count;
				LevelScreen.leftFlashTimer = 100;
				break;
			case 54:
				cursor = (cursor + 1) % count;
				LevelScreen.rightFlashTimer = 100;
				break;
			case 53:
				choose();
				break;
			}
		}
	}

	private void choose() {
		if (mode == 22) {
			return;
		}
		int unit = units[cursor];
		if (mode == 8) {
			GameState.getInstance().unlockUnit(Constants.chapter, unit);
		} else {
			Session.unitUpgrades[Constants.chapter][unit] |= missingBit(unit);
		}
		// Every change marks the session for saving.
		Session.saveNeeded = true;
		subState = 1;
		timer = 0;
	}

	public final void paint(Graphics g) {
		int w = MainCanvas.screenWidth();
		screen.paintHeader(g);
		// State 8 gives action 1, state 9 action 2, and the others 14. State 22 writes the chapter
		// name instead.
		byte action = (byte) (mode == 8 ? 1 : mode == 9 ? 2 : 14);
		g.setFont(GameState.font);
		g.setColor(0);
		g.drawString(mode == 22 ? Constants.chapterName : UnitInfo.actionName(action), w >> 1, 25 - (GameState.font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
		if (count == 0) {
			return;
		}
		int y = MainCanvas.screenHeight() * 45 / 100;
		// This centres the row; for example 3 units of width 40 start 40 pixels left of the
		// middle.
		int ox = (w >> 1) - (screen.cellWidth >> 1) * (count - 1);
		for (int i = 0; i < count; i++) {
			screen.drawUnit(units[i], Session.unitUpgrades[Constants.chapter][units[i]], ox + i * screen.cellWidth, y, false, true, i == cursor);
		}
		if (subState == 1) {
			// The effect plays at the chosen unit, timed by this screen's timer.
			screen.effectSprites[2].setTime(timer);
			screen.effectSprites[2].drawAt(ox + cursor * screen.cellWidth, y);
		}
		LevelScreen.drawLabel(g, screen.labels[units[cursor]], w >> 1, y + screen.cellWidth, 0, true, count > 1, false);
		if (mode != 22) {
			g.setFont(GameState.font);
			g.setColor(0);
			String[] lines = GameState.splitLines(UnitInfo.actionDescription(action), '|', w - 20);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], w >> 1, y + screen.cellWidth * 2 + i * GameState.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
}
