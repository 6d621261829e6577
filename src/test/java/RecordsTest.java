/*
 * Saves a name, the sound and vibrate settings and new keys through the menus after a first Earth
 * win. Then it starts a new Phone on the same record store and checks that the canvas reads them
 * all back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RecordsTest {

	@Test
	public void recordsWrittenToTheStoreAreReadBackByTheNextStart() {
		Phone p = RaceTest.earth();
		assertTrue(CourseTest.drive(p));
		int time = 407 - p.number("timeLeft");
		// Key 0 opens name entry; 5, 6 and 5 enter A then B, and the left soft key saves AB.
		p.press(Canvas.KEY_NUM0);
		p.press(Canvas.KEY_NUM5);
		p.press(Canvas.KEY_NUM6);
		p.press(Canvas.KEY_NUM5);
		p.press(Phone.LEFT_SOFT);
		// In settings: sound from 1 to 2, vibrate off, then keys 1, 3 and 7 for left, right and
		// jump.
		p.choose(3);
		p.press(Canvas.KEY_NUM5);
		p.press(Canvas.KEY_NUM8);
		p.press(Canvas.KEY_NUM5);
		p.press(Canvas.KEY_NUM8);
		p.press(Canvas.KEY_NUM5);
		p.press(Canvas.KEY_NUM1);
		p.press(Canvas.KEY_NUM3);
		p.press(Canvas.KEY_NUM7);

		Phone next = new Phone(true);
		assertEquals(Canvas.KEY_NUM1, next.number("leftKey"));
		assertEquals(Canvas.KEY_NUM3, next.number("rightKey"));
		assertEquals(Canvas.KEY_NUM7, next.number("jumpKey"));
		assertEquals(2, next.number("soundLevel"));
		assertEquals(0, next.number("vibrateOn"));
		assertEquals(1, ((int[][]) next.get("completed"))[0][0]);
		assertEquals(time, ((int[][]) next.get("bestTimes"))[0][0]);
		assertEquals("AB", ((String[][]) next.get("playerNames"))[0][0]);
		assertEquals("AB", next.get("lastName"));
		// The unplayed second course keeps its 476.
		assertEquals(476, ((int[][]) next.get("bestTimes"))[0][1]);
	}
}
