package unnamed;

import java.util.Vector;

/**
 * Reads a chapter map: per layer a line "type columns rows", then one line a row, one character a
 * cell, '.' for none. Slot cells (type 2) are terrain kinds 0-5 with the board's terrain sprites;
 * other cells are letters, sprite base + letter.
 */
public final class LevelLoader {
	private static final int[] TERRAIN_SPRITES = {393258, 393252, 393251, 393250, 393257, 393253};
	private static final int[] SPRITE_BASE = {393259, 458850, 0, 458870};
	private final Layer[] layers;

	public LevelLoader(String file, Counters counters, SoundPlayer sound) throws Exception {
		String[] all = MainCanvas.readLines(file);
		Vector lines = new Vector();
		for (int i = 0; i < all.length; i++) {
			// Trimming drops blank lines, so layers may be set apart by empty lines. It also drops
			// any '\r' left by readLines.
			String line = all[i].trim();
			if (line.length() > 0) {
				lines.addElement(line);
			}
		}
		Vector found = new Vector();
		// i walks the kept lines. Each layer takes its header and then exactly rows lines, so a
		// missing row throws.
		for (int i = 0; i < lines.size();) {
			String head = (String) lines.elementAt(i++);
			int firstSpace = head.indexOf(' ');
			// The header needs single spaces between its three numbers. Two spaces in a row give
			// an empty number, and parseInt throws.
			int secondSpace = head.indexOf(' ', firstSpace + 1);
			int type = Integer.parseInt(head.substring(0, firstSpace));
			int cols = Integer.parseInt(head.substring(firstSpace + 1, secondSpace));
			int rows = Integer.parseInt(head.substring(secondSpace + 1));
			Tile[] tiles = new Tile[cols * rows];
			for (int r = 0; r < rows; r++) {
				String row = (String) lines.elementAt(i++);
				for (int c = 0; c < cols; c++) {
					// A row shorter than cols throws; characters past cols are ignored.
					char ch = row.charAt(c);
					if (ch == '.') {
						continue;
					}
					// On a slot layer '3' gives sprite 393250 and kind 3. Elsewhere 'c' gives base
					// + 2, for example 393261 on a type 0 layer.
					tiles[r * cols + c] = type == 2 ? new Tile(TERRAIN_SPRITES[ch - '0'], ch - '0') : new Tile(SPRITE_BASE[type] + ch - 'a', 0);
				}
			}
			found.addElement(new Layer(type, cols, rows, tiles));
		}
		layers = new Layer[found.size()];
		found.copyInto(layers);
	}

	public Layer[] getLayers() {
		return layers;
	}
}
