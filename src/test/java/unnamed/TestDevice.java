package unnamed;

/** Starts MicroEmulator's headless device once, so fonts, images and record stores work in tests. */
final class TestDevice {
	private static boolean booted;

	static synchronized void boot() {
		if (!booted) {
			org.microemu.app.Headless.main(new String[0]);
			booted = true;
		}
	}
}
