/*
 * Walks the options menu (menuMode 1): its first item toggles sound and relabels itself, and the
 * next opens help (state 13), whose three pages stop at both ends. DOWN leaves help back into
 * options, and the item after help returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest
{
	@Test
	public void soundTogglesItsLabelHelpPagesStopAtBothEndsAndBackReturns()
	{
		Emulator.startToMenu();
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press('5');
		assertEquals("options", 1, Emulator.canvasInt("menuMode"));

		Emulator.press('5');
		assertFalse((Boolean)Emulator.get("XiiiGameCanvas", "soundOn"));
		assertEquals("Sound Off", ((String[])Emulator.get("XiiiGameCanvas", "optionsItems"))[0]);

		Emulator.press(Emulator.RIGHT);
		Emulator.press('5');
		assertTrue("help", Emulator.waitForState(13, 2000));
		Emulator.press(Emulator.LEFT);
		assertEquals("first page stays", 0, Emulator.canvasInt("helpPage"));
		// Four RIGHTs from page 0 would go past page 2 if the pages did not stop there.
		for (int i = 0; i < 4; i++) {
			Emulator.press(Emulator.RIGHT);
		}
		assertEquals("last of the three pages stays", 2, Emulator.canvasInt("helpPage"));
		Emulator.press(Emulator.DOWN);
		assertTrue(Emulator.waitForState(4, 2000));
		assertEquals(1, Emulator.canvasInt("menuMode"));

		Emulator.press(Emulator.RIGHT);
		Emulator.press('5');
		assertEquals("back", 0, Emulator.canvasInt("menuMode"));
	}
}
