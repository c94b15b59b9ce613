import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit saves the progress and ends the MIDlet; started again, it reads the progress back. */
public class SavedProgressTest
{
	@Test
	public void exitSavesAndARestartReadsChapterOpenChaptersAndSoundBack()
	{
		Emulator.start("file");
		Emulator.waitForState(4, 30000);
		Emulator.pause(600);
		Emulator.set("XiiiGameCanvas", "chapter", 4);
		Emulator.set("XiiiGameCanvas", "maxChapter", 5);
		Emulator.set("XiiiGameCanvas", "soundOn", false);
		// to Exit, from wherever the progress left by an earlier run put the cursor
		for (int i = 0; i < 6 && Emulator.canvasInt("menuCursor") != 5; i++) {
			Emulator.press(Emulator.LEFT);
		}
		Emulator.press('5');
		assertTrue("exit ends the MIDlet", Emulator.waitFor(() -> !Emulator.running(), 5000));

		Emulator.start("file");
		Emulator.waitForState(4, 30000);
		assertEquals(4, Emulator.canvasInt("chapter"));
		assertEquals(5, Emulator.canvasInt("maxChapter"));
		assertFalse((Boolean)Emulator.get("XiiiGameCanvas", "soundOn"));
		assertTrue((Boolean)Emulator.get("XiiiGameCanvas", "tutorialEnabled"));
		assertEquals("the cursor starts on Continue", 0, Emulator.canvasInt("menuCursor"));
	}
}
