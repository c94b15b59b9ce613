/*
 * Opens Credits, three RIGHTs from the menu's starting cursor, and pages through them: the first
 * three select presses stay on the credits state (6), and the fourth returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest
{
	@Test
	public void creditsShowFourPagesThenReturnToTheMenu()
	{
		Emulator.startToMenu();
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.RIGHT);
		}
		Emulator.press('5');
		assertTrue(Emulator.waitForState(6, 2000));
		for (int page = 0; page < 3; page++) {
			Emulator.press('5');
			assertEquals("page " + (page + 2), 6, Emulator.canvasInt("screenState"));
		}
		Emulator.press('5');
		assertTrue(Emulator.waitForState(4, 2000));
		assertEquals(0, Emulator.canvasInt("menuMode"));
	}
}
