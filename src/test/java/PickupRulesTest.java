import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupRulesTest
{
	@Test
	public void aWeaponPickupArmsAndSelectsItAndHealthIsCappedAtFive()
	{
		Emulator.start();
		Emulator.waitForState(4, 30000);
		Emulator.set("XiiiGameCanvas", "chapter", 5);
		Emulator.set("XiiiGameCanvas", "maxChapter", 5);
		Emulator.pause(600);
		Emulator.press(Emulator.LEFT);
		Emulator.press('5');
		Emulator.waitForState(9, 15000);
		Emulator.pause(600);
		Emulator.press('5');
		Emulator.waitForState(0, 5000);
		Emulator.pause(600);
		Object player = Emulator.player();
		boolean[] unlocked = (boolean[])Emulator.get("XiiiGameCanvas", "weaponUnlocked");
		int[] ammo = (int[])Emulator.get("XiiiGameCanvas", "ammoCounts");

		assertTrue(Emulator.holdUntil(Emulator.RIGHT, () -> unlocked[1], 5000));
		assertEquals(32, ammo[1]);
		assertEquals(1, Emulator.canvasInt("weaponIndex"));

		Emulator.set(player, "timer", 4);
		assertTrue(Emulator.holdUntil(Emulator.RIGHT, () -> Emulator.pixel(player, "x") > 130, 5000));
		assertEquals("+2 capped at 5", 5, Emulator.intOf(player, "timer"));
	}
}
