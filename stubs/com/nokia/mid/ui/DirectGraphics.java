package com.nokia.mid.ui;

/**
 * Replacement for the Nokia UI API's DirectGraphics, which no registry serves:
 * the pixel read-back and ARGB polygons that the game calls.
 */
public interface DirectGraphics {

	/**
	 * Pixel format of 16 bits a pixel, 4 bits each of red, green and blue:
	 * 0x0RGB.
	 */
	int TYPE_USHORT_444_RGB = 444;

	/**
	 * Reads back the pixels of the image behind the graphics.
	 *
	 * @param pixels receives the pixels, row by row
	 * @param offset index of the first pixel in <code>pixels</code>
	 * @param scanlength distance between rows in <code>pixels</code>
	 * @param x left of the area
	 * @param y top of the area
	 * @param width width of the area
	 * @param height height of the area
	 * @param format pixel format, <code>TYPE_USHORT_444_RGB</code>
	 */
	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

	/**
	 * Fills a polygon in an ARGB colour, blended by its alpha.
	 *
	 * @param xPoints x coordinates
	 * @param xOffset index of the first x coordinate
	 * @param yPoints y coordinates
	 * @param yOffset index of the first y coordinate
	 * @param nPoints number of corners
	 * @param argbColor colour with alpha in the top byte
	 */
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

	/**
	 * Draws the outline of a polygon in an ARGB colour.
	 *
	 * @param xPoints x coordinates
	 * @param xOffset index of the first x coordinate
	 * @param yPoints y coordinates
	 * @param yOffset index of the first y coordinate
	 * @param nPoints number of corners
	 * @param argbColor colour with alpha in the top byte
	 */
	void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
