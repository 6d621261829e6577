/*
 * Drives the menus of a newly started game through the Phone driver, where each press is one
 * painted frame with the key held, then released. The tests check page ids, the menu selection and
 * the strings and images that frame drew. Every test builds a new Phone, which deletes the record
 * store first, so progress such as unlocked planets is set by writing the canvas's arrays
 * directly. Page ids seen here are 9 title, 10 best times, 0 main menu, 2 planets, 3 courses, 7
 * and 8 text pages, 4 settings, 6 key definition and 5 keys reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void titleAlternatesWithTheBestTimesUntilAKeyOpensTheMainMenu() {
		Phone p = new Phone();
		p.frame();
		assertEquals(9, p.page());
		assertTrue(p.texts.contains("PRESS ANY KEY"));
		// The title stays for 96 frames and the 97th switches to the best times.
		p.frames(95);
		assertEquals(9, p.page());
		p.frame();
		assertEquals(10, p.page());
		// The best times last 150 frames, 25 for each of the six planets, before the title
		// returns.
		p.frames(6 * 25);
		assertEquals(9, p.page());
		p.frames(97);
		assertEquals(10, p.page());
		// Any key, here the star key, leaves the title for the main menu.
		p.press(Canvas.KEY_STAR);
		assertEquals(0, p.page());
	}

	@Test
	public void mainMenuWrapsAndOpensEachPage() {
		Phone p = new Phone().menu();
		// The six items wrap both ways, and the joystick codes move the selection just as keys 2
		// and 8 do.
		p.press(Phone.JOY_UP);
		assertEquals(6, p.selection());
		p.press(Canvas.KEY_NUM8);
		assertEquals(1, p.selection());
		p.press(Canvas.KEY_NUM2);
		assertEquals(6, p.selection());
		p.press(Phone.JOY_DOWN);
		assertEquals(1, p.selection());
		// Items 1 to 5 open these pages in order. Since choose counts its moves from the first
		// item, each check needs the right soft key to bring the selection back to item 1 as well
		// as the page back to 0.
		int[] pages = { 2, 7, 4, 10, 8 };
		for (int item = 1; item <= 5; item++) {
			p.choose(item);
			assertEquals(pages[item - 1], p.page());
			p.press(Phone.RIGHT_SOFT);
			assertEquals(0, p.page());
		}
		// The left soft key selects the highlighted item, here the first, as key 5 would.
		p.press(Phone.LEFT_SOFT);
		assertEquals(2, p.page());
	}

	@Test
	public void exitGameEndsTheMidlet() {
		Phone p = new Phone().menu();
		p.choose(6);
		// After Exit game, the MIDlet the emulator runs is no longer the one Phone.midlet started.
		assertNotSame(Phone.midlet(), MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void planetPageRefusesLockedPlanetsAndCoursePageStartsTheRace() {
		Phone p = new Phone().menu();
		p.choose(1);
		p.frame();
		// two no-entry icons beside each of the five locked planets
		assertEquals(10, Collections.frequency(p.images, p.get("noEntryImage")));
		// Only unlocked planets can be selected, so with Earth alone keys 8 and 2 both leave the
		// selection on item 1.
		p.press(Canvas.KEY_NUM8);
		assertEquals(1, p.selection());
		p.press(Canvas.KEY_NUM2);
		assertEquals(1, p.selection());
		p.press(Phone.RIGHT_SOFT);
		assertEquals(0, p.page());

		// all of Earth completed opens Mars
		((int[][]) p.get("completed"))[0] = new int[] { 1, 1, 1 };
		// Field.get returns the canvas's own array, so replacing Earth's row of course flags takes
		// effect in the next menu.
		p.choose(1);
		p.press(Canvas.KEY_NUM8);
		assertEquals(2, p.selection());
		p.press(Canvas.KEY_NUM5);
		// Key 5 on a planet opens its course page, and the right soft key goes back to the
		// planets.
		assertEquals(3, p.page());
		p.press(Phone.RIGHT_SOFT);
		assertEquals(2, p.page());
		// Selections are 1-based and the stored indices 0-based: planet item 2 and course item 2
		// give planetIndex 1 and courseIndex 1, and the race starts in state 4.
		p.choose(2);
		p.choose(2);
		assertEquals(4, p.state());
		assertEquals(1, p.number("planetIndex"));
		assertEquals(1, p.number("courseIndex"));
	}

	@Test
	public void textsAreWrappedToTheScreenAndScrollWithinTheirLines() {
		Phone p = new Phone().menu();
		String[][] lines = (String[][]) p.get("scrollLines");
		int[] counts = (int[]) p.get("scrollLineCounts");
		String[] texts = (String[]) p.get("helpTexts");
		for (int page = 0; page < 2; page++) {
			StringBuffer joined = new StringBuffer();
			for (int i = 0; i < counts[page]; i++) {
				// Each wrapped line must fit the 96-pixel screen width in the small font. Joined
				// by single spaces, the lines must give back the odd-numbered helpTexts entry for
				// that page, with its newlines turned into spaces.
				assertTrue(lines[page][i], p.canvas.smallFont.stringWidth(lines[page][i]) <= 96);
				joined.append(i > 0 ? " " : "").append(lines[page][i]);
			}
			assertEquals(texts[page * 2 + 1].replace('\n', ' ').trim(), joined.toString());
		}

		p.choose(2);
		p.frame();
		assertTrue(p.texts.contains("More"));
		// Pressing 8 once per line overshoots, but the offset stops at the line count less 6. With
		// 10 lines it stops at 4, the last line is drawn and the More hint goes away.
		for (int i = 0; i < counts[1]; i++) {
			p.press(Canvas.KEY_NUM8);
		}
		assertEquals(counts[1] - 6, p.number("scrollOffset"));
		assertTrue(p.texts.contains(lines[1][counts[1] - 1]));
		assertFalse(p.texts.contains("More"));
		// The same number of presses of 2 brings the offset back to 0, where it stops.
		for (int i = 0; i < counts[1]; i++) {
			p.press(Canvas.KEY_NUM2);
		}
		assertEquals(0, p.number("scrollOffset"));
		assertTrue(p.texts.contains(lines[1][0]));

		// the About text fits on one page
		p.press(Phone.RIGHT_SOFT);
		p.choose(5);
		// Key 8 cannot move the offset here.
		p.press(Canvas.KEY_NUM8);
		assertEquals(0, p.number("scrollOffset"));
		assertFalse(p.texts.contains("More"));
	}

	@Test
	public void aboutKeySequenceOpensEveryPlanetAndKeepsNoRecord() {
		Phone p = new Phone().menu();
		p.choose(5);
		// 6 and 2 match the start of the sequence, but 5 breaks it, so cheatIndex falls back to 0.
		int[] wrong = { 6, 2, 5 };
		for (int i = 0; i < wrong.length; i++) {
			p.press(Canvas.KEY_NUM0 + wrong[i]);
		}
		assertEquals(0, p.number("cheatIndex"));
		// The full sequence on the About page unlocks every planet, so the sixth planet item can
		// be chosen although nothing was completed.
		int[] sequence = { 6, 2, 4, 6, 6, 4, 2, 6 };
		for (int i = 0; i < sequence.length; i++) {
			p.press(Canvas.KEY_NUM0 + sequence[i]);
		}
		p.press(Phone.RIGHT_SOFT);
		p.choose(1);
		p.choose(6);
		assertEquals(5, p.number("planetIndex"));
		p.choose(1);
		// The finished race goes straight to the main menu: no course is marked completed and
		// bestTimes[5][0] holds 501, not the run's time.
		assertTrue(CourseTest.drive(p));
		p.frame();
		assertEquals(8, p.state());
		assertEquals(0, p.page());
		assertEquals(0, ((int[][]) p.get("completed"))[5][0]);
		assertEquals(501, ((int[][]) p.get("bestTimes"))[5][0]);
	}

	@Test
	public void settingsCycleSoundToggleVibrateAndDefineKeys() {
		Phone p = new Phone().menu();
		p.choose(3);
		p.frame();
		assertTrue(p.texts.contains("Sound: low"));
		// Key 5 steps soundLevel up from 1, shown as low, to 4 and then wraps to 0.
		int[] levels = { 2, 3, 4, 0, 1 };
		for (int i = 0; i < levels.length; i++) {
			p.press(Canvas.KEY_NUM5);
			assertEquals(levels[i], p.number("soundLevel"));
		}
		// The second item toggles vibrateOn between 0 and 1.
		p.press(Canvas.KEY_NUM8);
		p.press(Canvas.KEY_NUM5);
		assertEquals(0, p.number("vibrateOn"));
		assertTrue(p.texts.contains("Vibrate: off"));
		p.press(Canvas.KEY_NUM5);
		assertEquals(1, p.number("vibrateOn"));

		p.press(Canvas.KEY_NUM8);
		p.press(Canvas.KEY_NUM5);
		assertEquals(6, p.page());
		// Keys fill left, then right, then jump. The repeated 1, the left soft key and any key
		// already given are refused, so left, right and jump end as 1, 3 and 7 and the page
		// returns to settings.
		int[] keys = { Canvas.KEY_NUM1, Canvas.KEY_NUM1, Phone.LEFT_SOFT, Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7 };
		for (int i = 0; i < keys.length; i++) {
			p.press(keys[i]);
		}
		assertEquals(4, p.page());
		assertEquals(Canvas.KEY_NUM1, p.number("leftKey"));
		assertEquals(Canvas.KEY_NUM3, p.number("rightKey"));
		assertEquals(Canvas.KEY_NUM7, p.number("jumpKey"));

		// The fourth item resets the keys at once and shows page 5 until the right soft key.
		p.choose(4);
		assertEquals(5, p.page());
		p.frame();
		assertTrue(p.texts.contains("KEYS RESET"));
		assertEquals(Canvas.KEY_NUM4, p.number("leftKey"));
		assertEquals(Canvas.KEY_NUM6, p.number("rightKey"));
		assertEquals(Canvas.KEY_NUM5, p.number("jumpKey"));
		p.press(Phone.RIGHT_SOFT);
		assertEquals(4, p.page());
	}

	@Test
	public void bestTimesShowEachPlanetsCourseLimitsAndNames() {
		Phone p = new Phone().menu();
		p.choose(4);
		// Limits are drawn in tenths, so 476 shows as 47.6s. Each planet's page holds for 25
		// frames, one painted here and 24 skipped, and after the sixth the title (9) returns.
		int[][] limits = ((TrackMap) p.get("levelData")).timeLimits;
		String[][] names = (String[][]) p.get("playerNames");
		for (int planet = 0; planet < 6; planet++) {
			p.frame();
			for (int course = 0; course < 3; course++) {
				assertTrue(p.texts.contains(limits[planet][course] / 10 + "." + limits[planet][course] % 10 + "s"));
				assertTrue(p.texts.contains(names[planet][course]));
			}
			p.frames(24);
		}
		assertEquals(9, p.page());
	}
}
