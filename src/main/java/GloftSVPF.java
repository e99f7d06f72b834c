/*
 * Entry point for the MIDlet lifecycle: the first start creates the game canvas, shows it and
 * stores the version property as bytes, while later starts only refresh the existing canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSVPF extends MIDlet {
	static GloftSVPF instance = null;
	GameCanvas gameCanvas = null;
	static Display display = null;

	public GloftSVPF() {
		instance = this;
	}

	public final void startApp() {
		if (display == null)
			display = Display.getDisplay(this);

		if (gameCanvas == null) {
			gameCanvas = new GameCanvas();
			display.setCurrent(gameCanvas);
			GameCanvas.appVersion = getAppProperty("MIDlet-Version").getBytes();
		} else {
			gameCanvas.refresh();
		}
	}

	public final void pauseApp() {
		gameCanvas.requestFullScreen();
	}

	public final void destroyApp(boolean unconditional) {
		if (gameCanvas != null)
			gameCanvas.requestGarbageCollection();

		notifyDestroyed();
	}
}
