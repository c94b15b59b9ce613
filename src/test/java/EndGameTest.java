/*
 * Plays all seven chapters from a new game with keys, walking each to its exit (state 16), closing
 * its debriefing (10) and the next intro; chapters 2 and 4 need a jump or a boss fight first, and
 * after chapter 7 the end screen (17) leads to the credits (6).
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndGameTest
{
	@Test
	public void aNewGamePlayedWithTheKeysGoesThroughTheSevenChaptersToTheEndScreenThenTheCredits()
	{
		Emulator.newGame();
		for (int chapter = 1; chapter <= 7; chapter++) {
			if (chapter == 2) {
				Emulator.walkRightUntil(() -> Emulator.pixel(Emulator.player(), "x") >= 150, 10000);
				Emulator.jumpRight();
			} else if (chapter == 4) {
				passTheHazardAndShootTheBoss();
			}
			assertTrue("chapter " + chapter + " complete", Emulator.walkRightUntilState(16, 30000));
			assertTrue("debriefing", Emulator.waitForState(10, 5000));
			Emulator.press('5');
			if (chapter < 7) {
				assertTrue("chapter " + (chapter + 1) + " loads", Emulator.waitForState(9, 10000));
				Emulator.closeIntro();
			}
		}
		assertTrue("end screen", Emulator.waitForState(17, 10000));
		// The test waits for inputLockTimer to reach 0 so that the press comes after the lock.
		Emulator.waitFor(() -> Emulator.canvasInt("inputLockTimer") == 0, 3000);
		Emulator.press('5');
		assertTrue("credits", Emulator.waitForState(6, 3000));
	}

	/** Chapter 4: past the hazard in its harmless phase, then close enough to the boss to shoot it. */
	private static void passTheHazardAndShootTheBoss()
	{
		Emulator.walkRightUntil(() -> Emulator.pixel(Emulator.player(), "x") >= 180, 10000);
		Object hazard = Emulator.actorOfKind(1048599);
		// Waiting for enabled and then disabled starts the walk at the beginning of a harmless
		// phase, leaving the most time to pass.
		Emulator.waitFor(() -> Emulator.get(hazard, "enabled").equals(true), 3000);
		Emulator.waitFor(() -> Emulator.get(hazard, "enabled").equals(false), 3000);
		Emulator.holdUntil(Emulator.RIGHT, () -> Emulator.pixel(Emulator.player(), "x") >= 280, 5000);
		Object boss = Emulator.actorOfKind(2555908);
		// This allows up to ten shots and stops once the boss's timer is no longer positive.
		for (int i = 0; i < 10 && Emulator.intOf(boss, "timer") > 0; i++) {
			Emulator.press('5');
		}
		assertTrue("the boss is shot", Emulator.intOf(boss, "timer") <= 0);
	}
}
