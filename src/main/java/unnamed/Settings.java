package unnamed;

/** Flags of the running program; exitRequested ends the MIDlet after the frame. */
public final class Settings {
	private static Settings instance;
	public boolean exitRequested;

	/**
	 * Made on the first call and shared after that.
	 */
	public static Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
		}
		return instance;
	}
}
