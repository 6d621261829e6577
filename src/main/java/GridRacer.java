import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main application class.
 */
public class GridRacer extends MIDlet {

	/**
	 * Instance of access to the phone display
	 */
	private Display display = null;

	/**
	 * This Canvas object will hold the game engine
	 */
	private GridRacerCanvas canvas = null;

	/**
	 * Thread that runs the canvas.
	 */
	private Thread thread = null;

	/**
	 * Constructor for GridRacer
	 */
	public GridRacer() {
		// Let's make it as clean as possible before starting...
		System.gc();
		try {
			Thread.yield();
		} catch (Exception ex) {

		}
		// Get the Display for this MIDlet
		display = Display.getDisplay(this);
		// Create an instance of GridRacerCanvas and
		// bind it to this MIDlet.
		canvas = new GridRacerCanvas(this);

	}

	/**
	 * This method is called to start this MIDlet. It also starts the
	 * GridRacerCanvas instance in its own thread.
	 */
	public void startApp() {
		// We set the Canvas as current Displayable
		display.setCurrent(canvas);
		// And then, create a new Thread to start our animation.
		thread = new Thread(canvas);
		thread.start();
	}

	/**
	 * Method not implemented.
	 */
	public void pauseApp() {
	}

	/**
	 * Called so we can have a clean closure of the game engine.
	 */
	public void destroyApp(boolean unconditional) {
		System.gc();
		// Finalize this MIDlet
		notifyDestroyed();
	}
}
