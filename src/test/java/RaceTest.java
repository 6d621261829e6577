/*
 * Plays races through the Phone driver, whose step runs the race logic while racing and then
 * paints a frame. The tests check the lights, steering, jumps, tile effects, losing, pausing,
 * finishing, name entry and unlocking. A key given to keyPressed stays held over the following
 * steps until another key replaces it, which is how steering is held. CourseTest's driverKey
 * supplies keys that clear a course, and fall withholds its jumps so the race is lost. timeLeft
 * drops by one each racing step; Earth's first course starts at 407 with the road at position 984.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest {

	/** Earth course 1 chosen from the menus of a new game. */
	static Phone earth() {
		Phone p = new Phone().menu();
		p.choose(1);
		p.choose(1);
		p.choose(1);
		return p;
	}

	static RoadRenderer road(Phone p) {
		return (RoadRenderer) p.get("road");
	}

	/** Steps until the lights show go. */
	static void lights(Phone p) {
		// raceState is 0 while the lights count down and 1 from go; only then does step move the
		// ball and the road.
		while (p.number("raceState") == 0) {
			p.step();
		}
	}

	/** Drives on without jumping until the race is lost. */
	static void fall(Phone p) {
		while (p.state() == 4) {
			int key = CourseTest.driverKey(p);
			// keyPressed(0) in place of the jump key holds no key, so the ball meets a full gap
			// without jumping.
			p.canvas.keyPressed(key == Canvas.KEY_NUM5 ? 0 : key);
			p.step();
		}
	}

	@Test
	public void lightsCountDownThenTheBallSteersWithinTheRoadAndJumps() {
		Phone p = earth();
		assertEquals(4, p.state());
		int position = road(p).getPosition();
		StringBuffer states = new StringBuffer();
		while (p.number("raceState") == 0) {
			int state = p.number("lightState");
			// Only changes of lightState are appended, so repeated values collapse to the order 0,
			// 1, 2.
			if (states.length() == 0 || states.charAt(states.length() - 1) != (char) ('0' + state)) {
				states.append(state);
			}
			p.step();
		}
		assertEquals("012", states.toString());
		assertEquals(position, road(p).getPosition());

		// With the key held, ballX moves 4 each step, reaching 41 after one step and stopping at
		// 5, the left edge. Holding 6 then covers 80 pixels in 20 steps and stops at 85, the right
		// edge.
		p.canvas.keyPressed(Canvas.KEY_NUM4);
		p.step();
		assertEquals(41, p.number("ballX"));
		for (int i = 0; i < 20; i++) {
			p.step();
		}
		assertEquals(5, p.number("ballX"));
		p.canvas.keyPressed(Canvas.KEY_NUM6);
		for (int i = 0; i < 30; i++) {
			p.step();
		}
		assertEquals(85, p.number("ballX"));
		// The position counts down as the road advances.
		assertTrue(road(p).getPosition() < position);

		// A jump sets jumpFrame to 6 and spends one of the three jumps.
		p.canvas.keyPressed(Canvas.KEY_NUM5);
		p.step();
		assertEquals(6, p.number("jumpFrame"));
		assertEquals(2, p.number("jumpsLeft"));
		// a course with no jumps left
		Phone mars = CourseTest.race(1, 2);
		// Mars course 3 gives no jumps, so key 5 neither starts a jump nor takes jumpsLeft below
		// 0.
		lights(mars);
		mars.canvas.keyPressed(Canvas.KEY_NUM5);
		mars.step();
		assertEquals(0, mars.number("jumpFrame"));
		assertEquals(0, mars.number("jumpsLeft"));
	}

	@Test
	public void tilesActAsTheInstructionsSay() {
		Phone p = earth();
		TrackMap map = (TrackMap) p.get("levelData");
		boolean[] seen = new boolean[9];
		// Expected road speed for each tile value; -1 marks values 3 and 4, whose speed is not
		// checked.
		int[] speeds = { 2, 4, 6, -1, -1, 4, 4, 4, 4 };
		while (p.state() == 4 && !p.finished) {
			int airborne = p.number("jumpFrame");
			int x = p.number("ballX");
			int key = CourseTest.driverKey(p);
			int lane = road(p).getColumn(x + p.number("ballWidth") / 2 - 2);
			// The tile under the ball is read at row 13 past the road position, the ball row
			// driverKey also uses, with the lane taken from the ball centre less 2.
			int here = map.getMapValue(13, lane, road(p).getPosition());
			// When the driver has nothing to do and the ball is grounded on tile 1 or 5, key 4 is
			// pressed to test that tile's steering rule.
			if (key == 0 && airborne == 0 && (here == 1 || here == 5)) {
				key = Canvas.KEY_NUM4;
			}
			p.canvas.keyPressed(key);
			p.step();
			lane = road(p).getColumn(p.number("ballX") + p.number("ballWidth") / 2 - 2);
			int cell = map.getMapValue(13, lane, road(p).getPosition());
			// Only steps that start and end on the ground are checked.
			if (airborne != 0 || p.number("jumpFrame") != 0 || p.finished) {
				continue;
			}
			seen[cell] = true;
			if (speeds[cell] > 0) {
				assertEquals("tile " + cell, speeds[cell], road(p).getSpeed());
			}
			// On tile 1 a held 4 leaves ballX unchanged. On tile 5 it moves the ball 4 to the
			// right instead, unless the ball is already at the right edge, 85.
			if (key == Canvas.KEY_NUM4 && here == 1 && cell == 1) {
				assertEquals("green locks steering", x, p.number("ballX"));
			}
			if (key == Canvas.KEY_NUM4 && here == 5 && cell == 5 && x < 85) {
				assertEquals("purple reverses steering", x + 4, p.number("ballX"));
			}
		}
		assertTrue(p.finished);
		// Every tile value from 0 to 6 except 3 and 4 must have been driven over.
		for (int tile = 0; tile < 7; tile++) {
			assertTrue("tile " + tile, seen[tile] || tile == 3 || tile == 4);
		}
		// the blue row jumped its gap for free, the other full gap took one of three jumps
		assertEquals(2, p.number("jumpsLeft"));
	}

	@Test
	public void gapEndsTheRaceAndSoDoesTheTime() {
		Phone p = earth();
		// State 2 is the lost-race page.
		fall(p);
		assertEquals(2, p.state());
		p.frame();
		assertTrue(p.texts.contains("RACE OVER"));

		p = earth();
		lights(p);
		// With 2 left, two steps bring timeLeft to 0 and the race goes on; the third step ends it.
		p.set("timeLeft", Integer.valueOf(2));
		p.step();
		p.step();
		assertEquals(4, p.state());
		p.step();
		assertEquals(2, p.state());
		p.frame();
		assertTrue(p.texts.contains("TIME UP !!"));
	}

	@Test
	public void softKeyPausesAndResumeGoesOnFromTheSamePlace() {
		Phone p = earth();
		lights(p);
		for (int i = 0; i < 10; i++) {
			p.step();
		}
		int time = p.number("timeLeft");
		int position = road(p).getPosition();
		// The right soft key pauses into state 8 with page 1. Steps then run no race, so time and
		// position wait until the same key resumes.
		p.press(Phone.RIGHT_SOFT);
		assertEquals(8, p.state());
		assertEquals(1, p.page());
		for (int i = 0; i < 10; i++) {
			p.step();
		}
		p.press(Phone.RIGHT_SOFT);
		assertEquals(4, p.state());
		assertEquals(time, p.number("timeLeft"));
		assertEquals(position, road(p).getPosition());
		p.step();
		assertEquals(time - 1, p.number("timeLeft"));
	}

	@Test
	public void lostRaceOffersRetryAndMenuAndGoesToTheMenuByItself() {
		Phone p = earth();
		fall(p);
		// The left soft key retries the same course from its start.
		p.press(Phone.LEFT_SOFT);
		assertEquals(4, p.state());
		assertEquals(407, p.number("timeLeft"));
		assertEquals(984, road(p).getPosition());
		fall(p);
		p.press(Phone.RIGHT_SOFT);
		assertEquals(8, p.state());
		assertEquals(0, p.page());

		p = earth();
		fall(p);
		// The lost page stays for 239 more frames, and the next frame goes to the main menu
		// without a key.
		p.frames(239);
		assertEquals(2, p.state());
		p.frame();
		assertEquals(8, p.state());
		assertEquals(0, p.page());
	}

	@Test
	public void firstFinishShowsTheTrophyThenNameEntrySavesTheBestTime() {
		Phone p = earth();
		assertTrue(CourseTest.drive(p));
		// Elapsed time, because Earth course 1 starts at 407.
		int time = 407 - p.number("timeLeft");
		assertEquals(6, p.state());
		p.frame();
		assertTrue(p.texts.contains("You won a trophy!"));
		assertEquals(1, ((int[][]) p.get("completed"))[0][0]);
		// Any key after the trophy opens name entry (page 11) at character 0.
		p.press(Canvas.KEY_NUM0);
		assertEquals(11, p.page());

		// name entry: left wraps to the last character, right back to the first
		p.press(Canvas.KEY_NUM4);
		// Characters run from 0 to 40: left from 0 gives 40, and right twice gives 0, then 1.
		assertEquals(40, p.number("nameCharIndex"));
		p.press(Canvas.KEY_NUM6);
		p.press(Canvas.KEY_NUM6);
		assertEquals(1, p.number("nameCharIndex"));
		// Key 5 adds the current character and the name stops at 7, so nine presses give seven
		// B's. The right soft key removes the last one before the left soft key saves.
		for (int i = 0; i < 9; i++) {
			p.press(Canvas.KEY_NUM5);
		}
		assertEquals("BBBBBBB", p.get("nameInput"));
		p.press(Phone.RIGHT_SOFT);
		p.press(Phone.LEFT_SOFT);
		assertEquals(0, p.page());
		assertEquals("BBBBBB", ((String[][]) p.get("playerNames"))[0][0]);
		assertEquals(time, ((int[][]) p.get("bestTimes"))[0][0]);

		// the course page shows the medal of the finished course
		p.choose(1);
		// After course 1 is finished, Earth's course page draws the medal image twice.
		p.choose(1);
		p.frame();
		assertEquals(2, Collections.frequency(p.images, p.get("medalImage")));

		// a slower run keeps the record and returns to the menu
		p.choose(1);
		((int[][]) p.get("bestTimes"))[0][0] = 1;
		// With the record set to 1 any run is slower, so the won page shows for 11 frames and the
		// next frame returns to the menu without name entry.
		assertTrue(CourseTest.drive(p));
		p.frames(11);
		assertTrue(p.texts.contains("RACE WON !!"));
		p.frame();
		assertEquals(0, p.page());

		// a faster one opens name entry again
		p.choose(1);
		p.choose(1);
		p.choose(1);
		((int[][]) p.get("bestTimes"))[0][0] = 400;
		// This driver beats a record of 400, so name entry opens straight after the finish.
		assertTrue(CourseTest.drive(p));
		assertEquals(11, p.page());
	}

	@Test
	public void thirdCourseUnlocksTheNextPlanetAndAllOfNeptuneEndsTheGame() {
		Phone p = CourseTest.race(0, 2);
		((int[][]) p.get("completed"))[0] = new int[] { 1, 1, 0 };
		// Finishing the last of Earth's three courses unlocks Mars. The same on planet 5 shows the
		// closing message instead of the trophy.
		assertTrue(CourseTest.drive(p));
		p.frame();
		assertTrue(p.texts.contains("You unlocked Mars!"));
		assertTrue(p.canvas.planetUnlocked(1));

		p = CourseTest.race(5, 2);
		((int[][]) p.get("completed"))[5] = new int[] { 1, 1, 0 };
		assertTrue(CourseTest.drive(p));
		p.frame();
		assertTrue(p.texts.contains("ii Congratulations !!"));
		assertFalse(p.texts.contains("You won a trophy!"));
	}
}
