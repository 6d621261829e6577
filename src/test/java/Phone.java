import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the phone runs it: GridRacer started once per test JVM in
 * MicroEmulator headless on the 96x65 device, and a driver for a canvas of that
 * MIDlet that takes keys, paints frames and runs the race steps of run().
 */
class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, JOY_UP = -1, JOY_DOWN = -2;

	private static GridRacer game;

	final GridRacerCanvas canvas;
	boolean finished;
	final Image screen;

	/** Starts the MIDlet in the emulator, once. */
	static synchronized GridRacer midlet() {
		if (game == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--device", "device/gridracer.xml", "GridRacer" });
			game = (GridRacer) MIDletBridge.getCurrentMIDlet();
		}
		return game;
	}

	/** A new start of the game on an empty record store, run to the title page. */
	Phone() {
		this(true);
	}

	/** A new start of the game, run to the title page; keepStore starts it on the records left by earlier starts. */
	Phone(boolean keepStore) {
		midlet();
		screen = Image.createImage(96, 65);
		if (!keepStore) {
			try {
				RecordStore.deleteRecordStore("GR");
			} catch (Exception none) {
			}
		}
		canvas = new GridRacerCanvas(game);
		for (int i = 0; i < 20 && state() != 8; i++) {
			frame();
		}
	}

	void frame() {
		canvas.paint(screen.getGraphics());
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** A key pressed for one frame, then released. */
	void press(int key) {
		canvas.keyPressed(key);
		frame();
		canvas.keyReleased(key);
	}

	/** One pass of the game loop: the race steps while racing, then the frame. */
	void step() {
		if (((Number) get("raceState")).intValue() == 1) {
			call("steerBall");
			canvas.moveTrack();
			finished |= state() == 5;
			canvas.checkCollisions();
			canvas.checkTimers();
		}
		frame();
	}

	int state() {
		return ((Integer) get("gameState")).intValue();
	}

	int page() {
		return ((Integer) get("pageId")).intValue();
	}

	int selection() {
		return ((Integer) get("menuSelection")).intValue();
	}

	Object get(String name) {
		try {
			return field(name).get(canvas);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	void set(String name, Object value) {
		try {
			field(name).set(canvas, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	void call(String name) {
		try {
			Method m = GridRacerCanvas.class.getDeclaredMethod(name);
			m.setAccessible(true);
			m.invoke(canvas);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Field field(String name) {
		try {
			Field f = GridRacerCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}
}
