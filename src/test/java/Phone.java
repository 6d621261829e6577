import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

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
	/** The strings and images the last frame drew. */
	final List<String> texts = new ArrayList<String>();
	final List<Image> images = new ArrayList<Image>();
	final Image screen;

	/**
	 * Starts the MIDlet in the emulator, once, and lets it run to its title page.
	 * Then a blank screen is shown, so that its own loop paints no more while
	 * the tests paint theirs.
	 */
	static synchronized GridRacer midlet() {
		if (game == null) {
			// --usesystemclassloader is needed because the DirectUtils stub casts to
			// MicroEmulator's own graphics class.
			Headless.main(new String[] { "--usesystemclassloader", "--device", "device/gridracer.xml", "GridRacer" });
			game = (GridRacer) MIDletBridge.getCurrentMIDlet();
			try {
				Field canvas = GridRacer.class.getDeclaredField("canvas");
				canvas.setAccessible(true);
				Field state = field("gameState");
				// Waits at most 100 × 100 ms for the title page, state 8.
				for (int i = 0; i < 100 && state.getInt(canvas.get(game)) != 8; i++) {
					Thread.sleep(100);
				}
				Display.getDisplay(game).setCurrent(new Canvas() {
					protected void paint(Graphics g) {
					}
				});
				Thread.sleep(200);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		return game;
	}

	/** A new start of the game on an empty record store, run to the title page. */
	Phone() {
		this(false);
	}

	/** A new start of the game, run to the title page; keepStore starts it on the records left by earlier starts. */
	Phone(boolean keepStore) {
		midlet();
		screen = Image.createImage(96, 65);
		if (!keepStore) {
			try {
				// RecordStore throws when no store exists yet, which is expected here.
				RecordStore.deleteRecordStore("GR");
			} catch (Exception none) {
			}
		}
		// Every Phone gets a new canvas on the one shared MIDlet, made after the store is cleared.
		canvas = new GridRacerCanvas(game);
		for (int i = 0; i < 20 && state() != 8; i++) {
			frame();
		}
	}

	void frame() {
		texts.clear();
		images.clear();
		Graphics2D awt = (Graphics2D) ((J2SEMutableImage) screen).getImage().getGraphics();
		// The clip matches the 96x65 screen of the device.
		awt.setClip(0, 0, 96, 65);
		// Drawn strings and images are recorded so tests can check what the frame showed.
		canvas.paint(new J2SEDisplayGraphics(awt, (J2SEMutableImage) screen) {
			public void drawString(String text, int x, int y, int anchor) {
				texts.add(text);
				super.drawString(text, x, y, anchor);
			}

			public void drawImage(Image image, int x, int y, int anchor) {
				images.add(image);
				super.drawImage(image, x, y, anchor);
			}
		});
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
		// The key is released after the frame, so it is down for exactly one paint.
		canvas.keyReleased(key);
	}

	/** From the title page to the main menu. */
	Phone menu() {
		press(Canvas.KEY_NUM0);
		return this;
	}

	/** Moves down from the first item of a menu to an item and selects it. */
	void choose(int item) {
		// This counts from item 1, so the selection must be on the first item.
		for (int i = 1; i < item; i++) {
			press(Canvas.KEY_NUM8);
		}
		press(Canvas.KEY_NUM5);
	}

	/** One pass of the game loop: the race steps while racing, then the frame. */
	void step() {
		if (number("raceState") == 1) {
			call("steerBall");
			canvas.moveTrack();
			// Checked right after moveTrack and OR-ed in, so one moment at state 5 counts even if
			// the later checks change the state.
			finished |= state() == 5;
			canvas.checkCollisions();
			canvas.checkTimers();
		}
		frame();
	}

	int state() {
		return number("gameState");
	}

	int page() {
		return number("pageId");
	}

	int selection() {
		return number("menuSelection");
	}

	/** A number field of the canvas. */
	int number(String name) {
		// Number covers fields of any integer type boxed by reflection.
		return ((Number) get(name)).intValue();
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
			// getDeclaredMethod finds private methods, but not inherited ones.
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
