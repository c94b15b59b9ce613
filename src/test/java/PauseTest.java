/*
 * Pauses play (state 5) with the left soft key and by handing the display to another screen, then
 * checks the pause menu's items: Resume, Sound, Menu, and Exit, which ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
	@Test
	public void softKeyOrLosingTheDisplayPausesAndEachItemDoesWhatItSays()
	{
		Emulator.newGame();
		Emulator.press(Emulator.SOFT_LEFT);
		assertTrue("soft key pauses", Emulator.waitForState(5, 2000));
		Emulator.press('5');
		assertTrue("Resume", Emulator.waitForState(0, 2000));

		// another screen, such as an incoming call, takes the display
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		Object canvas = display.getCurrent();
		// Any Displayable would do here; the Form only has to take the canvas's place.
		display.setCurrent(new Form("call"));
		assertTrue("losing the display pauses", Emulator.waitForState(5, 2000));
		// Putting the canvas back lets the following keys reach it again, and the pause gives it
		// time to take keys.
		display.setCurrent((javax.microedition.lcdui.Displayable)canvas);
		Emulator.pause(600);

		Emulator.press(Emulator.DOWN);
		Emulator.press('5');
		assertFalse("Sound toggles", (Boolean)Emulator.get("XiiiGameCanvas", "soundOn"));
		assertEquals("Sound Off", ((String[])Emulator.get("XiiiGameCanvas", "pauseMenuItems"))[1]);
		Emulator.press(Emulator.DOWN);
		Emulator.press('5');
		assertTrue("Menu", Emulator.waitForState(4, 2000));
		assertEquals(0, Emulator.canvasInt("menuMode"));

		Emulator.press('5');
		Emulator.waitForState(9, 15000);
		Emulator.closeIntro();
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForState(5, 2000);
		// From the fresh pause menu, the test expects UP to reach Exit.
		Emulator.press(Emulator.UP);
		Emulator.press('5');
		assertTrue("Exit", Emulator.waitFor(() -> !Emulator.running(), 5000));
	}
}
