import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class RoadRenderer {
	/**
	 * Eight scroll phases, fifteen visible map rows, five lanes.
	 */
	private final byte phases = 8, visibleRows = 15, lanes = 5; 
	public final int TRACK_WIDTH = 96, TRACK_HEIGHT = 65;
	private int viewWidth, viewHeight;
	private TrackMap track;
	private int position = 984; // Current Row (Vertical)
	private byte phase =0;  // Sub-row scroll step
	private byte speed =  4; // Speed
	private int[] polyX = new int[4], polyY = new int[4]; // For polygons
	/**
	 * Each row gives the top screen line of each of the 15 visible map rows for one scroll phase;
	 * rows grow taller lower on screen to fake perspective.
	 */
	private byte[][] bandTops = {{0, 1, 2, 4, 6, 9, 12, 16, 20, 25, 30, 36, 42, 49, 56},
								  {0, 1, 2, 4, 6, 9, 12, 16, 21, 25, 31, 37, 43, 50, 57},
								  {0, 1, 2, 4, 7, 10, 13, 17, 21, 26, 31, 37, 44, 51, 58},
								  {0, 1, 3, 5, 7, 10, 13, 17, 22, 27, 32, 38, 44, 51, 59},
								  {0, 1, 3, 5, 7, 10, 14, 18, 22, 27, 33, 39, 45, 52, 60},
								  {0, 1, 3, 5, 8, 11, 14, 18, 23, 28, 34, 40, 46, 53, 61},
								  {1, 2, 3, 5, 8, 11, 15, 19, 24, 29, 34, 40, 47, 54, 62},
								  {1, 2, 4, 6, 8, 12, 15, 19, 24, 29, 35, 41, 48, 55, 63}};
	private byte[][] bandBottoms = new byte[phases][visibleRows];
	private byte[][][] laneBounds; // 1st = lane, 2nd = left/right, 3rd = screen row

	/**
	 * Constructor for RoadRenderer.
	 */
	public RoadRenderer(TrackMap track, int viewWidth, int viewHeight) {
		this.track = track;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		laneBounds = new byte[lanes][2][TRACK_HEIGHT];

		DirectGraphics dgOut;
		Graphics gOut;
		// Create a working surface
		Image viewer = Image.createImage(viewWidth, viewHeight);
		gOut = viewer.getGraphics();
		dgOut = DirectUtils.getDirectGraphics(gOut);

		for (byte i = 0; i < phases; i++) {
			for (byte j = 0; j < 14; j++) {
				// A band ends one line above where the next band begins; the last band ends at the
				// track bottom.
				bandBottoms[i][j] = (byte)(bandTops[i][j+1] - 1);
			}
			bandBottoms[i][(bandTops[0].length-1)] = (TRACK_HEIGHT - 1);
		}

		// First erase image
		gOut.setColor(0, 0, 0);
		gOut.fillRect(0, 0, TRACK_WIDTH, TRACK_HEIGHT);

		// Draw the lane boundary lines
		gOut.setColor(255, 255, 255);
		// Six lines fanning from the top centre to the bottom bound five lanes; the scan below
		// reads their pixels back.
		for (byte li = 0; li <= lanes; li++) {
			gOut.drawLine(45 + li, 0, 19 * li, TRACK_HEIGHT);
		}

		// Store our image in a buffer for parsing data
		short[] imageData = new short[TRACK_WIDTH * TRACK_HEIGHT];
		dgOut.getPixels(imageData, 0, TRACK_WIDTH, 0, 0, TRACK_WIDTH, TRACK_HEIGHT, DirectGraphics.TYPE_USHORT_444_RGB);

		// Scan the image for data from left to right and vice versa
		for (byte y = 0; y < TRACK_HEIGHT; y++) {
			// Scans left to right, taking the i-th white pixel in each row as the left edge of
			// lane i.
			for (byte i = 0, x = 0; i < lanes; x++) {
				if (imageData[y * TRACK_WIDTH + x] == 0xFFF) {
					laneBounds[i][0][y] = x;
					i++;
				}
			}
		}
		for (byte y = 0; y < TRACK_HEIGHT; y++) {
			// Scans right to left, taking the white pixel just inside as the right edge of each
			// lane.
			for (int i = lanes - 1, x = TRACK_WIDTH - 1; i >= 0; x--) {
				if (imageData[y * TRACK_WIDTH + x] == 0xFFF) {
					laneBounds[i][1][y] = (byte)(x - 1);
					i--;
				}
			}
		}

		System.gc();
	}
	
	public void init() {
		// Current row
		position = 984;
		// Sub-row scroll step
		phase = 0;
		// Forward steps
		speed = 4;
	}
	
	/**
	 * Advance the map one notch. Only advances if there are more rows to advance into.
	 * 
	 * @return True if can advance.
	 */
	public boolean move() {
		phase += speed;
		// TRACK_HEIGHT / phases is 65/8 = 8 in integer division; phase cycles 0..7, and one full
		// cycle moves one map row.
		if (phase >= TRACK_HEIGHT / phases) {
			phase -= TRACK_HEIGHT / phases;
			position--;
			// End of map reached
			if(position <= 999 - track.size) {
				position++;
				return false;
			}
		}
		return true;
	}
	
	public void setSpeed(int delta) {
		speed=(byte)delta;
	}
	
	public int getSpeed() {
		return speed;
	}

	public int getPosition() {
		return position;
	}

	public int getColumn(int x) {
		for (byte i = 0; i < lanes; i++) {
			// Uses screen row 56, near the bottom of the road, to find which lane the x coordinate
			// falls in; anything right of lane 3 counts as lane 4.
			if (x < laneBounds[i][1][56]) {
				return i;
			}
		}
		return 4;
	}

	/**
	 * Render the viewable portion of the map.
	 * @param dgOut Graphics object for drawing
	 */
	public void paint(DirectGraphics dgOut) {
		int color;
		for (byte i = 0; i < visibleRows; i++) {
			for (byte j = 0; j < lanes; j++) {
				// Type 3 cells are empty and are not drawn.
				if ((color = track.getColor(i, j, position)) != track.colors[3]) {
					polyY[0] = bandTops[phase][i];
					polyY[1] = bandTops[phase][i];
					polyY[2] = bandBottoms[phase][i];
					polyY[3] = bandBottoms[phase][i];
					// When scrolled mid-step the bottom band is stretched a line so no gap shows
					// under it.
					if (i == 14 && phase>0) {
						polyY[2] += 1;
						polyY[3] += 1;
					}
					polyX[0] = laneBounds[j][0][bandTops[phase][i]];
					polyX[1] = laneBounds[j][1][bandTops[phase][i]];
					polyX[2] = laneBounds[j][1][bandBottoms[phase][i]];
					polyX[3] = laneBounds[j][0][bandBottoms[phase][i]];

					for (byte k = 0; k < 4; k++) {
						// Road shapes are bottom-aligned and horizontally centred in the view.
						polyY[k] += viewHeight - TRACK_HEIGHT;
						polyX[k] += (viewWidth - TRACK_WIDTH) / 2;
					}
					// Checkered cells are filled and a line taller to close seams; other tiles are
					// drawn as outlines.
					if ((color == track.colors[7]) || (color == track.colors[8])) {
						polyY[2]++;
						polyY[3]++;
						dgOut.fillPolygon(polyX, 0, polyY, 0, 4, color);
					}
					else {
						dgOut.drawPolygon(polyX, 0, polyY, 0, 4, color);
					}
				}
			}
		}
	}

		public void paintBottomRow(DirectGraphics dgOut) {
			int color;
			// Redraws only the nearest row (index 14), using the same drawing rules as paint.
			for (byte i = visibleRows - 1; i < visibleRows; i++) {
				for (byte j = 0; j < lanes; j++) {
					if ((color = track.getColor(i, j, position)) != track.colors[3]) {
					polyY[0] = bandTops[phase][i];
					polyY[1] = bandTops[phase][i];
					polyY[2] = bandBottoms[phase][i];
					polyY[3] = bandBottoms[phase][i];
					if (i == 14 && phase>0) {
						polyY[2] += 1;
						polyY[3] += 1;
					}
					polyX[0] = laneBounds[j][0][bandTops[phase][i]];
					polyX[1] = laneBounds[j][1][bandTops[phase][i]];
					polyX[2] = laneBounds[j][1][bandBottoms[phase][i]];
					polyX[3] = laneBounds[j][0][bandBottoms[phase][i]];

					for (byte k = 0; k < 4; k++) {
						polyY[k] += viewHeight - TRACK_HEIGHT;
						polyX[k] += (viewWidth - TRACK_WIDTH) / 2;
					}
					if ((color == track.colors[7]) || (color == track.colors[8])) {
						polyY[2]++;
						polyY[3]++;
						dgOut.fillPolygon(polyX, 0, polyY, 0, 4, color);
					}
					else {
						dgOut.drawPolygon(polyX, 0, polyY, 0, 4, color);
					}
				}
				}
			}
		}
}
