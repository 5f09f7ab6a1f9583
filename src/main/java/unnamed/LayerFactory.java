package unnamed;

/** Makes the sprites by id; the art is missing, so each is placeholder frames of a size and timing. */
public final class LayerFactory {
	/** id, width, height, frames, frame time (ms), outline colour (-1 none); unlisted ids get the last row. */
	private static final int[][] SPECS = {
		{393246, 10, 14, 4, 100, 0xFFCC00}, // figure A
		{393340, 10, 14, 4, 100, 0xFF8800}, // figure B
		{393359, 14, 6, 4, 100, 0xFF2222}, // splat
		{589890, 24, 24, 4, 150, -1}, // ground decor under an empty tower
		{1, 6, 4, 1, 100, 0xC0C0C0}, // the crane's hook (Scroller)
		// the city board: tiles and decor unseen, terrain kinds 0-5, units 0-3, cursor ok / refused, unit box, drawer
		{393259, 32, 24, 1, 100, -1}, {458850, 64, 48, 1, 100, -1}, {458851, 64, 48, 1, 100, -1}, {458852, 64, 48, 1, 100, -1}, {458870, 32, 24, 1, 100, -1},
		{393258, 30, 22, 1, 100, 0x8B5A2B}, {393252, 30, 22, 1, 100, 0x90C090}, {393251, 30, 22, 1, 100, 0xFF9900},
		{393250, 30, 22, 1, 100, 0x3399FF}, {393257, 30, 22, 1, 100, 0x00AA00}, {393253, 30, 22, 1, 100, 0xAA00AA},
		{393282, 12, 18, 1, 100, 0xCC3300}, {393274, 12, 18, 1, 100, 0x0066CC}, {458790, 12, 18, 1, 100, 0x008800}, {458778, 12, 18, 1, 100, 0x660066},
		{393352, 34, 26, 4, 100, 0x00CC00}, {458820, 34, 26, 4, 100, 0xFF0000}, {458802, 24, 24, 2, 100, 0x606060}, {393314, 16, 16, 1, 100, -1},
		{0, 16, 16, 4, 100, 0x606060}};

	/**
	 * Same as create. Each call makes a new Scenery, so two callers never share time or animation.
	 */
	public static Scenery loadSprite(int id) {
		return create(id);
	}

	public static Scenery createScenery(int id) {
		return create(id);
	}

	public static Scenery create(int id) {
		int i = 0;
		// The search stops at the last row, so an unknown id falls back to it. An id listed twice
		// takes its first row.
		while (i < SPECS.length - 1 && SPECS[i][0] != id) {
			i++;
		}
		// Fields 1 to 5 are width, height, frames, frame time and colour, in the order Scenery
		// takes them.
		int[] s = SPECS[i];
		return new Scenery(s[1], s[2], s[3], s[4], s[5]);
	}
}
