/*
 * Checks chapter select with three chapters open: the select key opens it (menuMode 2) on chapter
 * 1, DOWN returns to the main menu, LEFT and RIGHT cycle through the open chapters and wrap, and
 * the select key loads the chosen chapter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChapterSelectTest
{
	@Test
	public void startWithThreeOpenChaptersPicksAmongThemGoesBackAndLoadsTheChosenOne()
	{
		Emulator.startToMenu();
		// maxChapter bounds the cycle, so LEFT from chapter 1 lands on 3.
		Emulator.set("XiiiGameCanvas", "maxChapter", 3);
		Emulator.press('5');
		assertEquals("chapter select", 2, Emulator.canvasInt("menuMode"));
		assertEquals(1, Emulator.canvasInt("chapter"));
		Emulator.press(Emulator.DOWN);
		assertEquals("down goes back to the main menu", 0, Emulator.canvasInt("menuMode"));
		Emulator.press(Emulator.RIGHT);
		Emulator.press('5');
		assertEquals(2, Emulator.canvasInt("menuMode"));
		Emulator.press(Emulator.LEFT);
		assertEquals("left wraps to the last open chapter", 3, Emulator.canvasInt("chapter"));
		Emulator.press(Emulator.RIGHT);
		assertEquals("right wraps to the first", 1, Emulator.canvasInt("chapter"));
		Emulator.press(Emulator.RIGHT);
		assertEquals(2, Emulator.canvasInt("chapter"));
		Emulator.press('5');
		assertTrue(Emulator.waitForState(9, 15000));
		assertEquals(2, Emulator.canvasInt("chapter"));
	}
}
