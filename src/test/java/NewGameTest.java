/*
 * Starts a new game and checks chapter 1's play state, the player's spawn and its full timer of 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void startFromTheMenuPlaysChapterOneWithThePlayerAtItsSpawn()
	{
		Emulator.newGame();
		assertEquals(0, Emulator.canvasInt("screenState"));
		assertEquals(1, Emulator.canvasInt("chapter"));
		Object player = Emulator.player();
		// 24 >> 3 is 3, so any x from 24 to 31 passes.
		assertEquals("the spawn's 8-pixel column", 24 >> 3, Emulator.pixel(player, "x") >> 3);
		assertEquals(111, Emulator.pixel(player, "y"));
		assertEquals(5, Emulator.intOf(player, "timer"));
	}
}
