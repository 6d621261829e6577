/*
 * Animates one spark: init sets a start point, random velocity and color, and each paint call
 * moves it one step and draws a 2x2 square.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class Particle {
    private Random random;
	private int x;
	private int y;
	private long dx;
	private long dy;
	private long vx;
	private long vy;
	private boolean active=false;
    public final int[] colorTypes={0xFF0000, 0xFF00, 0xFF, 0xFFFF, 0xFF00FF, 0xFFFF00};
    private int colorIndex =0;

	public Particle(Random random){
		this.random=random;
	}
   
	public void init(int x, int y) {
		this.x = x;
		this.y = y;
		dx = 0;
		dy = 0;
		vx = random.nextInt()%2100;
		vy = random.nextInt()%2100;
		colorIndex =(random.nextInt())%colorTypes.length;
		colorIndex =(colorIndex <0)?-colorIndex :colorIndex ;
		active=true;
	}

	public void paint(Graphics g) {
		if(active) {
        	g.setColor(colorTypes[colorIndex]);
			dx += vx;
			dy += vy;
			// Offsets are kept in thousandths of a pixel; vx 1500 after three frames gives dx
			// 4500, drawn 4 pixels right.
			int rx = (int)(x+dx/1000);
			int ry = (int)(y+dy/1000);
			g.drawLine(rx, ry, rx+1, ry);
			g.drawLine(rx, ry+1, rx+1, ry+1);
		}
	}
}
