package unnamed;

/**
 * One layer of a chapter map: type 0 board tiles, 1 decor, 2 slots with their terrain kind,
 * 3 overlay. The map getters name the layer by its type and give the layer itself.
 */
public final class Layer {
	private final int type;
	private final int columns;
	private final int rows;
	private final Tile[] tiles;

	Layer(int type, int columns, int rows, Tile[] tiles) {
		this.type = type;
		this.columns = columns;
		this.rows = rows;
		this.tiles = tiles;
	}

	public int getType() {
		return type;
	}

	/**
	 * Every map getter returns this same layer whatever its type, so callers must choose the layer
	 * by getType first.
	 */
	public Layer getTileMap() {
		return this;
	}

	public Layer getDecorMap() {
		return this;
	}

	public Layer getSlotMap() {
		return this;
	}

	public Layer getOverlayMap() {
		return this;
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	/** Row by row; null where the layer has no tile. */
	public Tile[] getTiles() {
		// This is the stored array itself, columns * rows long with index row * columns + column,
		// so writes to it change the layer.
		return tiles;
	}
}
