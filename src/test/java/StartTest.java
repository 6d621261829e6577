import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest {

	@Test
	public void theStartedMidletLoadsAndReachesTheTitlePage() throws Exception {
		GridRacer game = Phone.midlet();
		Field f = GridRacer.class.getDeclaredField("canvas");
		f.setAccessible(true);
		GridRacerCanvas canvas = (GridRacerCanvas) f.get(game);
		// State 8 with page 9 is the title page, the same one Phone waits for.
		assertEquals(8, Phone.field("gameState").getInt(canvas));
		assertEquals(9, Phone.field("pageId").getInt(canvas));
		for (String image : new String[] { "splashImage", "ballImage", "lightPanelImage", "noEntryImage", "medalImage" }) {
			assertNotNull(image, Phone.field(image).get(canvas));
		}
		// the lane bounds were read back from the drawn road: the screen's middle is the middle lane
		assertEquals(2, ((RoadRenderer) Phone.field("road").get(canvas)).getColumn(48));
	}
}
