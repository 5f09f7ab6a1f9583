package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: loads what was saved, shows the MainCanvas and runs its frame loop. */
public final class DCGotham extends MIDlet {
	private static DCGotham instance;
	private MainCanvas canvas;

	public DCGotham() {
		// Kept so that GameState.openUrl can reach platformRequest through getInstance.
		instance = this;
	}

	public static DCGotham getInstance() {
		return instance;
	}

	protected void startApp() {
		// startApp runs again after each resume. Only the first call builds the canvas, loads the
		// save before showing it, and starts the frame thread.
		if (canvas == null) {
			canvas = new MainCanvas();
			GameState.load();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
