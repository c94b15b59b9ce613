/*
 * Drives chapter 1 with keys through a walk, a jump, the message box, an ammo pickup and shooting
 * a soldier until the game's counters show a shot and a kill. A second test puts the player
 * against the chapter 4 boss in mode 9 and checks that it is hurt and pushed away.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PlayTest
{
	@Test
	public void thePlayerWalksJumpsPicksUpAmmoShootsAndKillsASoldier()
	{
		Emulator.newGame();
		Object player = Emulator.player();
		Object soldier = Emulator.actorOfKind(458754);
		// The arrays are read once, so the checks below see the game's later changes only if it
		// writes into these same arrays.
		int[] ammo = (int[])Emulator.get("XiiiGameCanvas", "ammoCounts");
		int[] stats = (int[])Emulator.get("XiiiGameCanvas", "statsCounters");

		assertTrue("walks", Emulator.holdUntil(Emulator.RIGHT, () -> Emulator.pixel(player, "x") >= 60, 5000));
		Emulator.waitFor(() -> Emulator.intOf(player, "state") == 0, 2000);
		Emulator.press(Emulator.UP);
		assertTrue("jumps", Emulator.waitFor(() -> Emulator.pixel(player, "y") < 111, 1000));
		assertTrue("lands", Emulator.waitFor(() -> Emulator.pixel(player, "y") == 111, 3000));

		// past the message zone on the way
		Emulator.holdUntil(Emulator.RIGHT, () -> Emulator.canvasInt("screenState") == 18, 5000);
		Emulator.pause(1000);
		Emulator.press('5');
		Emulator.waitForState(0, 3000);
		Emulator.pause(500);
		assertTrue("picks up", Emulator.holdUntil(Emulator.RIGHT, () -> ammo[1] > 0, 5000));

		int shots = stats[0];
		for (int i = 0; i < 10 && Arrays.asList(actors()).contains(soldier); i++) {
			Emulator.press('5');
		}
		assertTrue("shoots", stats[0] > shots);
		// Passes when the soldier is already gone or leaves the actor table within 4 seconds.
		assertFalse("the dead soldier is removed", Emulator.waitFor(() -> Arrays.asList(actors()).contains(soldier), 0)
			&& !Emulator.waitFor(() -> !Arrays.asList(actors()).contains(soldier), 4000));
		assertEquals("kills", 1, stats[1]);
	}

	@Test
	public void touchingTheDashingArmedBossKnocksThePlayerAwayFromIt()
	{
		Emulator.continueChapter(4);
		Object player = Emulator.player();
		Object boss = Emulator.actorOfKind(2555908);
		int bossX = Emulator.pixel(boss, "x");
		Emulator.set(boss, "mode", 9);
		// Positions are in 1/256 pixels, so shifting left by 8 puts the player 4 pixels right of
		// the boss.
		Emulator.set(player, "x", (bossX + 4) << 8);
		assertTrue("hurt", Emulator.waitFor(() -> Emulator.intOf(player, "timer") < 5, 3000));
		assertTrue("knocked away", Emulator.waitFor(() -> Emulator.pixel(player, "x") > bossX + 16, 2000));
	}

	private static Object[] actors()
	{
		return (Object[])Emulator.get("XiiiGameCanvas", "actors");
	}
}
