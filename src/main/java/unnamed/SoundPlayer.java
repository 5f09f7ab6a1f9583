package unnamed;

/** The board's music player; the sound files are missing, so it stays silent. */
public final class SoundPlayer {
	/**
	 * Neither argument is kept, so building one has no effect.
	 */
	public SoundPlayer(int id, Counters counters) {
	}
}
