/*
 * Kills the player twice by zeroing its timer, the hit points: once with lives left, which
 * restarts at the checkpoint, then with lives at 0, which ends at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest
{
	@Test
	public void deathRestartsAtTheCheckpointWithALifeLessAndNoLivesLeftEndsTheGame() throws Exception
	{
		Emulator.newGame();
		Object player = Emulator.player();
		// past the checkpoint zone at x 300..320, which moves the spawn point to x 300
		while (Emulator.pixel(player, "x") < 330) {
			// Each call is a bounded walk right that closes message boxes; the loop's x check
			// decides when to stop.
			Emulator.walkRightUntilState(-2, 1000);
		}
		Emulator.set(player, "timer", 0);
		assertTrue("restarts", Emulator.waitFor(() -> Emulator.canvasInt("lives") == 4, 10000));
		assertTrue(Emulator.waitForState(9, 5000));
		Emulator.closeIntro();
		player = Emulator.player();
		// This compares 16-pixel columns: 300 >> 4 is 18, so any x from 288 to 303 passes.
		assertEquals("at the checkpoint", 300 >> 4, Emulator.pixel(player, "x") >> 4);
		assertEquals("hit points back", 5, Emulator.intOf(player, "timer"));

		Emulator.set("XiiiGameCanvas", "lives", 0);
		Emulator.set(player, "timer", 0);
		assertTrue("game over", Emulator.waitForState(4, 10000));
		assertEquals(0, Emulator.canvasInt("menuMode"));
	}
}
