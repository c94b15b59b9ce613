/*
 * Enters codes through the main menu's Secret Code screen (state 19): a wrong one leaves
 * carnageFlags[0] off and is kept as typed, and 1984 turns it on. A game started after that has
 * all four weapons, the ammo shown and sprite sheet 17 on palette 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecretCodeTest
{
	private static boolean carnage()
	{
		return ((boolean[])Emulator.get("XiiiGameCanvas", "carnageFlags"))[0];
	}

	/** Moves right from the menu cursor to "Secret Code" and enters the digits. */
	private static void enterCode(int steps, String digits)
	{
		for (int i = 0; i < steps; i++) {
			Emulator.press(Emulator.RIGHT);
		}
		Emulator.press('5');
		assertTrue(Emulator.waitForState(19, 2000));
		for (char digit : digits.toCharArray()) {
			Emulator.press(digit);
		}
		// No confirm key follows the digits; the test expects the menu back after the last one.
		assertTrue("back to the menu", Emulator.waitForState(4, 5000));
		Emulator.pause(600);
	}

	@Test
	public void aWrongCodeLeavesCarnageOffAndNineteenEightyFourTurnsItOn()
	{
		Emulator.startToMenu();
		enterCode(1, "1234");
		assertFalse(carnage());
		assertEquals("1234", Emulator.get("XiiiGameCanvas", "secretCodeInput"));

		enterCode(2, "1984");
		assertTrue(carnage());
		Emulator.press(Emulator.RIGHT);
		Emulator.press('5');
		Emulator.waitForState(9, 15000);
		assertArrayEquals(new boolean[] { true, true, true, true }, (boolean[])Emulator.get("XiiiGameCanvas", "weaponUnlocked"));
		assertArrayEquals(new int[] { -1, 5000, 5000, 5000 }, (int[])Emulator.get("XiiiGameCanvas", "ammoCounts"));
		// the intro sets the player's palette as it paints its first frames
		Object[] sheets = (Object[])Emulator.get("SpriteSheet", "instances");
		// The test waits first so the palette has time to be set, then asserts, so a timeout fails
		// with the value actually found.
		Emulator.waitFor(() -> sheets[17] != null && Emulator.intOf(sheets[17], "paletteIndex") == 1, 3000);
		assertEquals("carnage palette", 1, Emulator.intOf(sheets[17], "paletteIndex"));
	}
}
