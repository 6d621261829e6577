/*
 * Runs a repeating burst: init centers all 80 particles on one random point, and paint draws them,
 * clearing the screen on the first frame and relaunching elsewhere after 20 frames.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class ParticleBurst {
	public Vector list = new Vector();
	private Random random = new Random();
	private final int count = 80;
	private final int resetFrames = 20;
	private int width = 0;
	private int height = 0;
	private int frame;
	private boolean active=false;

	public ParticleBurst(int width, int height){
		this.width = width;
		this.height = height;
		for (int i = 0; i < count; i++) {
			Particle p = new Particle(random);
			list.addElement(p);
		}
	}

	public void init() {
		frame = 0;
		// The remainder may be negative, so it is flipped; with width 128, px lands in 20..107,
		// and width must exceed 40.
		int px = (random.nextInt())%(width-40);
		px = px < 0 ? -px : px;
		px += 20;
		int py = (random.nextInt())%(height-40);
		py = py < 0 ? -py : py;
		py += 20;
		for (int i = 0; i < count; i++) {
			((Particle)list.elementAt(i)).init(px, py);
		}
		active=true;
	}

	public void paint(Graphics g) {
		if(active) {
			if (frame == 0) {
				g.setColor(0);
				g.fillRect(0,0,width,height);
			}
			for (int i = 0; i < count; i++) {
				((Particle)list.elementAt(i)).paint(g);
			}
			frame++;
			if (frame == resetFrames) {
				active=false;
				init();
			}
		}
	}
}
