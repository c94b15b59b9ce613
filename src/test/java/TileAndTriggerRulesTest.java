/*
 * Calls the canvas's static getTile and triggerEvent directly, within one chapter 1 game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Chapter 1: tile collision values and switching level objects on and off by their id. */
public class TileAndTriggerRulesTest
{
	/**
	 * One game serves both tests, so the trigger test's walk and events stay in it for any test
	 * that follows.
	 */
	@BeforeClass
	public static void playChapterOne()
	{
		Emulator.newGame();
	}

	private static int tile(int column, int row)
	{
		return ((Number)Emulator.call("getTile", column, row)).intValue();
	}

	@Test
	public void collisionComesFromTheDetailLayerFirstThenTheGroundAndIsMinusOneOffTheMap()
	{
		assertEquals("floor", 8, tile(6, 14));
		assertEquals("wall", 8, tile(0, 5));
		assertEquals("empty", 0, tile(6, 5));
		assertEquals("platform", 8, tile(17, 8));
		assertEquals("ladder top", 255, tile(24, 8));
		assertEquals("ladder under its top", 254, tile(24, 9));
		assertEquals("ladder", 254, tile(25, 12));
		assertEquals("off the map", -1, tile(-1, 5));
		// Row 16 is already below the map, so map rows go up to 15 at most.
		assertEquals("below the map", -1, tile(6, 16));
	}

	@Test
	public void eventsTwoThousandAndOneThousandPlusAnIdDisableAndEnableTheZonesWithThatId()
	{
		Object player = Emulator.player();
		// 2000 is 2000 plus id 0, so it disables the zones with id 0, which include the message
		// zone on this walk.
		Emulator.call("triggerEvent", 2000);
		Emulator.holdUntil(Emulator.RIGHT, () -> Emulator.pixel(player, "x") >= 112, 6000);
		assertFalse("disabled zone stays shut", Emulator.waitForState(18, 500));
		Emulator.call("triggerEvent", 1000);
		// With the player now past x 112, the test expects the re-enabled zone to open its message
		// where the player stands.
		assertTrue("enabled zone opens its message", Emulator.waitForState(18, 2000));
	}
}
