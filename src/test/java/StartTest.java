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
		Field state = Phone.field("gameState");
		for (int i = 0; i < 100 && state.getInt(canvas) != 8; i++) {
			Thread.sleep(100);
		}
		assertEquals(8, state.getInt(canvas));
		assertEquals(9, Phone.field("pageId").getInt(canvas));
		for (String image : new String[] { "splashImage", "ballImage", "lightPanelImage", "noEntryImage", "medalImage" }) {
			assertNotNull(image, Phone.field(image).get(canvas));
		}
		// the lane bounds were read back from the drawn road: the screen's middle is the middle lane
		assertEquals(2, ((RoadRenderer) Phone.field("road").get(canvas)).getColumn(48));
	}
}
