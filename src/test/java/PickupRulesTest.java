/*
 * In chapter 5, walking right picks up a weapon, which unlocks it with 32 rounds and selects it,
 * then a health pickup whose +2 is capped at 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupRulesTest
{
	@Test
	public void aWeaponPickupArmsAndSelectsItAndHealthIsCappedAtFive()
	{
		Emulator.continueChapter(5);
		Object player = Emulator.player();
		boolean[] unlocked = (boolean[])Emulator.get("XiiiGameCanvas", "weaponUnlocked");
		int[] ammo = (int[])Emulator.get("XiiiGameCanvas", "ammoCounts");

		assertTrue(Emulator.holdUntil(Emulator.RIGHT, () -> unlocked[1], 5000));
		assertEquals(32, ammo[1]);
		assertEquals(1, Emulator.canvasInt("weaponIndex"));

		// From 4, +2 would give 6, so a result of 5 shows the cap.
		Emulator.set(player, "timer", 4);
		assertTrue(Emulator.holdUntil(Emulator.RIGHT, () -> Emulator.pixel(player, "x") > 130, 5000));
		assertEquals("+2 capped at 5", 5, Emulator.intOf(player, "timer"));
	}
}
