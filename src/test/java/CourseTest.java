import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CourseTest {

	/** Starts a course the way course selection does. */
	static Phone race(int planet, int course) {
		Phone p = new Phone();
		p.set("planetIndex", Integer.valueOf(planet));
		p.set("courseIndex", Integer.valueOf(course));
		p.canvas.setState(1);
		return p;
	}

	static boolean fullGap(TrackMap map, int row) {
		for (int lane = 0; lane < 5; lane++) {
			if (map.getMapValue(row, lane, 0) != 3) {
				return false;
			}
		}
		return true;
	}

	/** The key a player holds now: jump a full gap just ahead, else steer to the nearest open lane of the next partial gap. */
	static int driverKey(Phone p) {
		TrackMap map = (TrackMap) p.get("levelData");
		RoadRenderer road = (RoadRenderer) p.get("road");
		// The ball sits 13 rows past the road position, so this is the map row under it.
		int ball = road.getPosition() + 13;
		// Jump only when the row just ahead is a full gap and the ball's own row does not hold 4.
		if (fullGap(map, ball - 1) && map.getMapValue(ball, 0, 0) != 4) {
			return Canvas.KEY_NUM5;
		}
		int lane = road.getColumn(p.number("ballX") + p.number("ballWidth") / 2 - 2);
		// The position falls as the course runs, so lower rows lie ahead; this looks 20 rows
		// forward from the ball.
		for (int row = ball; row > ball - 20; row--) {
			if (fullGap(map, row) || map.getMapValue(row, lane, 0) != 3) {
				continue;
			}
			int target = -1;
			for (int l = 0; l < 5; l++) {
				// With two open lanes equally near, the lower one is kept because the test is
				// strict.
				if (map.getMapValue(row, l, 0) != 3 && (target < 0 || Math.abs(l - lane) < Math.abs(target - lane))) {
					target = l;
				}
			}
			boolean right = target > lane;
			if (((Boolean) p.get("steeringReversed")).booleanValue()) {
				right = !right;
			}
			return right ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
		}
		return 0;
	}

	/** Drives the course to its end; true when it was finished. */
	static boolean drive(Phone p) {
		p.finished = false;
		// The 20000-step cap makes a course that never ends fail instead of hanging.
		for (int i = 0; i < 20000 && p.state() == 4 && !p.finished; i++) {
			int key = driverKey(p);
			if (key != 0) {
				p.canvas.keyPressed(key);
			} else {
				p.canvas.keyReleased(0);
			}
			p.step();
		}
		return p.finished;
	}

	@Test
	public void everyCourseCanBeFinishedInTimeWithTheJumpsItGives() {
		for (int planet = 0; planet < 6; planet++) {
			for (int course = 0; course < 3; course++) {
				Phone p = race(planet, course);
				assertTrue("planet " + planet + " course " + course, drive(p));
				assertTrue(p.number("timeLeft") > 0);
			}
		}
	}
}
