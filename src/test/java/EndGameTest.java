import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndGameTest
{
	@Test
	public void finishingTheLastChapterShowsTheEndScreenThenTheCredits()
	{
		Emulator.continueChapter(7);
		assertTrue("chapter complete", Emulator.walkRightUntilState(16, 25000));
		assertTrue("debriefing", Emulator.waitForState(10, 5000));
		Emulator.press('5');
		assertTrue("end screen", Emulator.waitForState(17, 10000));
		Emulator.pause(600);
		Emulator.press('5');
		assertTrue("credits", Emulator.waitForState(6, 3000));
	}
}
