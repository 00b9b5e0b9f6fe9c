/*
 * MIDlet entry point: the first startApp builds and initialises a GameScreen kept in a static
 * field, and every start resumes it. pauseApp pauses it, and destroyApp releases resources and
 * shuts the engine down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftASTC extends MIDlet {

	public GloftASTC() {
		GloftASTC.instance = this;
	}
	public static GloftASTC 	instance;

	public static GameScreen 	gameCanvas;
	


	public final void startApp() {
		if(gameCanvas == null) {
			gameCanvas = new GameScreen(this, Display.getDisplay(this));
            gameCanvas.init();
        }
       gameCanvas.resume();
	}

	public final void pauseApp() {
		gameCanvas.pause();
	}

	public final void destroyApp(boolean unconditional) {
		Cleanup.releaseAll();
		if(gameCanvas != null)
			Engine.shutdown();
	}
}
