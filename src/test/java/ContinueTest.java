/*
 * Picks Continue with chapter 3 saved and checks that chapter 3 is in play, with the player
 * standing at pixel row 111.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest
{
	@Test
	public void continueLoadsAndPlaysTheSavedChapter()
	{
		Emulator.continueChapter(3);
		assertEquals(0, Emulator.canvasInt("screenState"));
		assertEquals(3, Emulator.canvasInt("chapter"));
		assertEquals(111, Emulator.pixel(Emulator.player(), "y"));
	}
}
