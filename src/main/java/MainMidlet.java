import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
		
	static MainMidlet instance;
	
	private static GameCanvas gameScreen = null;
	
	public MainMidlet() {
		MainMidlet.instance = this;
	}
	
	public void startApp() {
		// The display is made here, before the canvas starts its loop thread, which asks for it too:
		// MicroEmulator's getDisplay is not thread-safe and could make a second display.
		Display.getDisplay(instance);

		// The canvas and keep-alive thread are created only on the first start, so resuming after
		// a pause reuses the same screen and never starts a second thread.
		if (gameScreen == null) {
			gameScreen = new GameCanvas();
			(new KeepAliveThread(this)).start();
		}
		Display.getDisplay(instance).setCurrent(gameScreen);
	}
	
	public void pauseApp() {
		 // On pause the game is switched to the pause menu (mode 4), its panel sliding in as the
		 // pause key does, so it resumes on that screen rather than in play.
		 GameCanvas.slotTarget[0] = 128 - GameCanvas.rowsHeight;
		 GameCanvas.slotActive[0] = true;
		 GameCanvas.mode = 4;
		 GameCanvas.fromPauseMenu = true;
		 GameCanvas.leavingPause = false;
	}
	
	public void destroyApp(boolean unconditional) {}
	
	/**
	 * Calls destroyApp itself because notifyDestroyed does not invoke it.
	 */
	static void quit() {
		MainMidlet.instance.destroyApp(true);
		MainMidlet.instance.notifyDestroyed();
	}	
	
}
