import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in the headless emulator, as a phone would, and reads the canvas's state. */
final class Emulator
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static ClassLoader loader;

	static void start()
	{
		Headless.main(new String[] { "--rms", "memory", "--appclasspath", "target/classes", "cMIDlet" });
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
			pause(50);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Waits until the canvas's screenState is the one given, or fails after the timeout. */
	static boolean waitForState(int state, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (((Number)get("XiiiGameCanvas", "screenState")).intValue() == state) {
				return true;
			}
			pause(20);
		}
		return false;
	}

	static Object get(String className, String name)
	{
		try {
			return field(className, name).get(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A field of one of the MIDlet's objects. */
	static Object get(Object target, String name)
	{
		try {
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(String className, String name, Object value)
	{
		try {
			field(className, name).set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(String className, String name) throws Exception
	{
		Field f = loader.loadClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Presses and releases a key through the emulator's display, a few frames apart. */
	static void press(int keyCode)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		pause(200);
		display.keyReleased(keyCode);
		pause(200);
	}

	static void pause(long millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
