package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Replacement for the Nokia UI API's DirectUtils, which no registry serves. It
 * draws and reads on MicroEmulator's own graphics, so the MIDlet must be loaded
 * by the system class loader (<code>--usesystemclassloader</code>).
 */
public class DirectUtils {

	/**
	 * Gives the DirectGraphics of a MIDP graphics.
	 *
	 * @param g graphics of the screen or of a mutable image
	 * @return drawing and reading on the same surface
	 */
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		final J2SEDisplayGraphics surface = (J2SEDisplayGraphics) g;
		return new DirectGraphics() {

			public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
				int[] argb = new int[width * height];
				surface.getImage().getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = argb[row * width + col];
						// The format argument is ignored and the top four bits of each channel are
						// always packed as 0x0RGB, unlike Nokia's DirectGraphics, which also gives
						// other formats.
						pixels[offset + row * scanlength + col] = (short) (((p >> 12) & 0xF00) | ((p >> 8) & 0xF0) | ((p >> 4) & 0xF));
					}
				}
			}

			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
				Graphics2D awt = surface.getGraphics();
				awt.setColor(new Color(argbColor, true));
				awt.fillPolygon(copy(xPoints, xOffset, nPoints), copy(yPoints, yOffset, nPoints), nPoints);
				surface.setColor(surface.getColor());
			}

			public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
				Graphics2D awt = surface.getGraphics();
				awt.setColor(new Color(argbColor, true));
				awt.drawPolygon(copy(xPoints, xOffset, nPoints), copy(yPoints, yOffset, nPoints), nPoints);
				surface.setColor(surface.getColor());
			}
		};
	}

	private static int[] copy(int[] points, int offset, int count) {
		int[] out = new int[count];
		System.arraycopy(points, offset, out, 0, count);
		return out;
	}
}
