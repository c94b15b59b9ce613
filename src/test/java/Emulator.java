import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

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
		start("memory");
	}

	/** Starts the MIDlet with its record stores in memory, or in files that outlast it. */
	static void start(String recordStores)
	{
		Headless.main(new String[] { "--rms", recordStores, "--appclasspath", "target/classes", "cMIDlet" });
		waitFor(() -> running(), 10000);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Whether the game's MIDlet is the emulator's current one. */
	static boolean running()
	{
		return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMIDlet");
	}

	/** Starts the MIDlet and waits for its main menu, ready for keys. */
	static void startToMenu()
	{
		start();
		waitForState(4, 30000);
		pause(600);
	}

	/** Starts the MIDlet and begins a new game from the main menu: chapter 1 in play. */
	static void newGame()
	{
		startToMenu();
		press('5');
		waitForState(9, 15000);
		closeIntro();
	}

	/** From the main menu, with the given chapter as saved progress, picks Continue: it plays. */
	static void continueChapter(int chapter)
	{
		startToMenu();
		set("XiiiGameCanvas", "chapter", chapter);
		set("XiiiGameCanvas", "maxChapter", chapter);
		press(LEFT);
		press('5');
		waitForState(9, 15000);
		closeIntro();
	}

	/** From a chapter's intro text, once it takes keys, into play. */
	static void closeIntro()
	{
		pause(600);
		press('5');
		waitForState(0, 10000);
		pause(600);
	}

	/** Waits until the canvas's screenState is the one given; false after the timeout. */
	static boolean waitForState(int state, long millis)
	{
		return waitFor(() -> canvasInt("screenState") == state, millis);
	}

	static boolean waitFor(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) {
				return true;
			}
			pause(20);
		}
		return condition.getAsBoolean();
	}

	/** Holds a key down until the condition holds or the time is up, then lets it go. */
	static boolean holdUntil(int keyCode, BooleanSupplier condition, long millis)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		boolean reached = waitFor(condition, millis);
		display.keyReleased(keyCode);
		pause(200);
		return reached;
	}

	/** Walks right, closing the messages on the way, until the screen state is the one given. */
	static boolean walkRightUntilState(int state, long millis)
	{
		return walkRightUntil(() -> canvasInt("screenState") == state, millis);
	}

	/** Walks right, closing the messages on the way, until the condition holds. */
	static boolean walkRightUntil(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (holdUntil(RIGHT, () -> condition.getAsBoolean() || canvasInt("screenState") == 18, end - System.currentTimeMillis())) {
				if (condition.getAsBoolean()) {
					return true;
				}
				pause(800);
				press('5');
				waitForState(0, 3000);
				pause(500);
			}
		}
		return false;
	}

	/** A running jump to the right: RIGHT, then UP while it is down. */
	static void jumpRight()
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(RIGHT);
		press(UP);
		pause(1000);
		display.keyReleased(RIGHT);
		pause(200);
	}

	/** The first actor of the given kind in the canvas's actor table. */
	static Object actorOfKind(int kind)
	{
		for (Object a : (Object[])get("XiiiGameCanvas", "actors")) {
			if (a != null && intOf(a, "kind") == kind) {
				return a;
			}
		}
		throw new AssertionError("no actor of kind " + kind);
	}

	static int canvasInt(String name)
	{
		return ((Number)get("XiiiGameCanvas", name)).intValue();
	}

	static Object player()
	{
		return get("XiiiGameCanvas", "focusActor");
	}

	/** An actor's position in pixels (its x or y field). */
	static int pixel(Object actor, String axis)
	{
		return ((Number)get(actor, axis)).intValue() >> 8;
	}

	static int intOf(Object actor, String name)
	{
		return ((Number)get(actor, name)).intValue();
	}

	/** Calls one of the canvas's static methods with int arguments. */
	static Object call(String name, int... args)
	{
		try {
			Class<?>[] types = new Class<?>[args.length];
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				types[i] = int.class;
				values[i] = args[i];
			}
			Method m = loader.loadClass("XiiiGameCanvas").getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(null, values);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A field of the canvas's, given by class name, or of one of the MIDlet's objects. */
	static Object get(Object owner, String name)
	{
		try {
			return field(owner, name).get(owner instanceof String ? null : owner);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(Object owner, String name, Object value)
	{
		try {
			field(owner, name).set(owner instanceof String ? null : owner, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Object owner, String name) throws Exception
	{
		Class<?> c = owner instanceof String ? loader.loadClass((String)owner) : owner.getClass();
		Field f = c.getDeclaredField(name);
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
