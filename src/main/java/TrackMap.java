import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TrackMap {
	private byte[][] cells;
	private Image mapImage;
	public int size;
	public int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFFFFFF00,0x000000,
						   0xFF0000FF, 0xFFFF00FF, 0xFFFFFFFF,
						   0xFF888888, 0xFFBBBBBB};
	public int[][] jumps = { 	{ 3, 3, 3 },
								{ 5, 1, 0 },
								{ 0, 7, 0 },
								{ 3, 0, 2 },
								{ 6, 0, 14 },
								{ 2, 13, 45 } };
	public int[][] timeLimits =  { 	{ 407, 476, 336 },
							  	{ 438, 398, 427 },
								{ 489, 507, 459 },
								{ 435, 358, 429 },
								{ 381, 468, 520 },
								{ 501, 900, 9999 } };
	private int[][] tileCounts = {{192, 256, 192},
								  {256, 192, 192},
								  {256, 256, 320},
								  {192, 192, 256},
								  {192, 256, 256},
								  {256, 384, 512}};

	public TrackMap() {
		cells = new byte[1024][5]; // Track Map
	}

	public void init(int trackNum, int difficulty, int width, int segmentsPerTrack) {
		// Start with a blank track, then get the traversable track from the png map.
		Graphics gOut;
		DirectGraphics dgOut;
		Image viewer = Image.createImage(128, 128);
		gOut = viewer.getGraphics();
		dgOut = DirectUtils.getDirectGraphics(gOut);
		int rowsPerPass = 1;
		int segmentOffset=0;
		// Offset of the selected segment within the combined map image
		for (int i = 0; i < trackNum+1; i++) {
			if (i == trackNum) {
				for (int j = 0; j < difficulty + 1; j++) {
					segmentOffset = segmentOffset + tileCounts[i][j];
				}
			}
			else {
				for (int k = 0; k < segmentsPerTrack; k++) {
					segmentOffset = segmentOffset + tileCounts[i][k];
				}
			}
		}
		// For example track 0, difficulty 1: 192+256-256 = 192, the segment starts at image row
		// 192.
		segmentOffset = segmentOffset - tileCounts[trackNum][difficulty];
		try {
			mapImage = Image.createImage("/maps/totalmapsevencolor.png");
		} catch (Exception ex) { }
		// rowsPerPass is 1, so the buffer holds one image row per pass.
		short[] imageData = new short[mapImage.getWidth()*rowsPerPass];
		int row = 999;  // Track end offset
		// Every lane of rows 0..999 starts as type 3, which the renderer skips, so unset rows show
		// nothing.
		for (int col = 0; col < width; col++) {
			for (int rw = 0; rw <= row; rw++) {
				cells[rw][col] = 3;
			}
		}
		row = addCheckers(8, row, width);
		int bottomLimit = tileCounts[trackNum][difficulty];
		for (int y = rowsPerPass - 1; y < bottomLimit; y += rowsPerPass) {
			// The image is drawn bottom-anchored at the current row, so that row lands on surface
			// row 0 and getPixels reads it.
			gOut.drawImage(mapImage, 0, y + segmentOffset, Graphics.BOTTOM | Graphics.LEFT);
			dgOut.getPixels(imageData, 0, mapImage.getWidth(), 0, 0,mapImage.getWidth() , rowsPerPass, DirectGraphics.TYPE_USHORT_444_RGB);
			for (int rw = rowsPerPass - 1; rw >= 0; rw--) {
				for (int col = 0; col < width; col++) {
					// Indexing by width assumes the map image is as many pixels wide as there are
					// lanes; colours not listed leave the cell as type 3.
					switch (imageData[rw*width+col]) {
						case 0x000:
							cells[row][col] = 3;
							break;
						case 0xFF0:
							cells[row][col] = 2;
							break;
						case 0xF0:
							cells[row][col] = 1;
							break;
						case 0xF00:
							cells[row][col] = 0;
							break;
						case 0xC88:
							cells[row][col] = 6;
							break;
						case 0x00F:
							cells[row][col] = 4;
							break;
						case 0x0F0F:
							cells[row][col] = 5;
							break;
						}
				}
				// Map rows are filled upwards from the end, so later image rows sit at lower cell
				// indices.
				row--;
			}
		}
		row = addCheckers(15, row, width);
		// size counts rows used from 999 down, checkers included; RoadRenderer stops scrolling at
		// 999 - size.
		size = 999 - row;
		mapImage = null;
		imageData = null;
		gOut = null;
		dgOut = null;
		System.gc();
	}

	// Checkered road strip, drawn upwards from the given row. Returns the row above the strip.
	public int addCheckers(int repeating, int row, int width) {
		int tile = 7;
		// The loop runs repeating+1 rows but returns row - repeating, so the next strip overwrites
		// the top row of this one.
		for (int i = row; i >= row - repeating; i--) {
			for (int j = 0; j < width; j++) {
				cells[i][j] = (byte) tile;
				// Alternating per cell across a row of odd width (5) gives a checkerboard between
				// rows as well.
				if (tile == 7) {
					tile = 8;
				} else {
					tile = 7;
				}
			}
		}
		return row - repeating;
	}

	/*
	 * Get the color of the tile at map row position + row, in the given lane.
	 */
	public int getColor(int row, int lane, int position) {
		// Values stored in cells index colors, so they must stay within 0..8.
		return colors[cells[row + position][lane]];
	}

	public int getMapValue(int row, int lane, int position) {
		return cells[row + position][lane];
	}
}
