package unnamed;

/** One cell of a map layer: its sprite and, on the slot layer, its terrain kind. */
public final class Tile {
	private final int spriteId;
	private final int kind;

	/**
	 * Both fields are fixed once the tile is built.
	 */
	Tile(int spriteId, int kind) {
		this.spriteId = spriteId;
		this.kind = kind;
	}

	public int getSpriteId() {
		return spriteId;
	}

	public int getKind() {
		return kind;
	}
}
