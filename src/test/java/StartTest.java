/*
 * Follows start-up through the logo (8), loading (1) and the main menu (4), then checks that the
 * menu is in its main mode, the arrow image is loaded and each of sprite sheets 0 to 18 has its
 * pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startShowsLogoThenLoadsIntoTheMainMenu()
	{
		Emulator.start();
		assertTrue("logo", Emulator.waitForState(8, 5000));
		assertTrue("loading", Emulator.waitForState(1, 15000));
		assertTrue("main menu", Emulator.waitForState(4, 10000));
		assertEquals(0, ((Number)Emulator.get("XiiiGameCanvas", "menuMode")).intValue());
		assertNotNull("arrows", Emulator.get("XiiiGameCanvas", "arrowImage"));
		Object[] sheets = (Object[])Emulator.get("SpriteSheet", "instances");
		for (int i = 0; i < 19; i++) {
			assertNotNull("sheet " + i, Emulator.get(sheets[i], "pixels"));
		}
	}
}
