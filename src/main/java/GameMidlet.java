/*
 * Builds a GameScreen and makes it current in the constructor; startApp and pauseApp are empty,
 * and destroyApp only calls screen.requestExit().
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
	GameScreen screen;

	public GameMidlet() {
		screen = new GameScreen(this);
		Display.getDisplay(this).setCurrent(screen);
	}

	protected final void startApp() throws MIDletStateChangeException {
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional)
		throws MIDletStateChangeException {
		screen.requestExit();
	}
}
