/*
 * Walks into chapter 1's message zone: the text box (state 18) opens with text 1, stays open
 * without a key, closes on the select key, and the player can then walk on more than 8 pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageTest
{
	@Test
	public void aMessageZoneOpensItsTextBoxAndAKeyClosesIt()
	{
		Emulator.newGame();
		Object player = Emulator.player();
		assertTrue("opens", Emulator.holdUntil(Emulator.RIGHT, () -> Emulator.canvasInt("screenState") == 18, 6000));
		assertEquals("the zone's message", 1, Emulator.canvasInt("selectedText"));
		int x = Emulator.pixel(player, "x");
		Emulator.pause(1000);
		assertEquals("stays open", 18, Emulator.canvasInt("screenState"));
		Emulator.press('5');
		assertTrue("closes", Emulator.waitForState(0, 3000));
		Emulator.pause(600);
		assertTrue("play goes on", Emulator.holdUntil(Emulator.RIGHT, () -> Emulator.pixel(player, "x") > x + 8, 3000));
	}
}
