package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Replacement for the Nokia UI API's FullCanvas, which no registry serves: a
 * Canvas that fills the whole screen, so that the soft keys reach
 * <code>keyPressed</code> as key codes -6 and -7 instead of commands.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Creates the canvas in full-screen mode.
	 */
	protected FullCanvas() {
		// Commands can still be added here; Nokia's FullCanvas throws instead.
		setFullScreenMode(true);
	}
}
