import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndGameTest
{
	@Test
	public void finishingTheLastChapterShowsTheEndScreenThenTheCredits()
	{
		Emulator.start();
		Emulator.waitForState(4, 30000);
		Emulator.set("XiiiGameCanvas", "chapter", 7);
		Emulator.set("XiiiGameCanvas", "maxChapter", 7);
		Emulator.pause(600);
		Emulator.press(Emulator.LEFT);
		Emulator.press('5');
		assertTrue(Emulator.waitForState(9, 15000));
		assertEquals(7, Emulator.canvasInt("chapter"));
		Emulator.pause(600);
		Emulator.press('5');
		Emulator.waitForState(0, 5000);
		Emulator.pause(600);
		assertTrue("chapter complete", Emulator.walkRightUntilState(16, 25000));
		assertTrue("debriefing", Emulator.waitForState(10, 5000));
		Emulator.press('5');
		assertTrue("end screen", Emulator.waitForState(17, 10000));
		Emulator.pause(600);
		Emulator.press('5');
		assertTrue("credits", Emulator.waitForState(6, 3000));
	}
}
