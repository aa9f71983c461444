/*
 * Starts and stops GameMidlet through MicroEmulator's MIDletBridge and sends keys to its screen.
 * start first exits any GameMidlet still current and resets the saved statics. It then either
 * launches the headless emulator, the first time in this JVM, or re-inits the MIDlet on the
 * emulator that already exists. resetStatics snapshots the non-final statics of the listed classes
 * on its first call and writes them back on every later call. waitFor polls a condition against a
 * deadline and is how tests keep in step with the game's own threads.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import cylalio.mobile.PrefStore;
import cylalio.mobile.sony.k700.BaseCanvas;

/**
 * Runs GameMidlet inside the test JVM in MicroEmulator's headless mode, the way the phone starts
 * it. The emulator and its memory RMS are made once per JVM, so records survive a restart.
 */
final class GameHarness {
	/**
	 * Key codes for the left and right soft keys, passed to press by the tests.
	 */
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	/** Game classes whose non-final statics are put back to their first values on each start. */
	private static final Class<?>[] STATIC_OWNERS = { GameBase.class, BaseCanvas.class,
			Animation.class, PrefStore.class };
	/**
	 * Filled on the first resetStatics call, which runs before the first MIDlet starts; null until
	 * then.
	 */
	private static Map<Field, Object> initialStatics;

	final GameMidlet midlet;
	final GameScreen screen;

	private GameHarness(GameMidlet midlet) {
		this.midlet = midlet;
		// screen is captured once, and start builds a new harness for each launch, so it always
		// belongs to this MIDlet.
		this.screen = midlet.screen;
	}

	/**
	 * Starts a new GameMidlet as a freshly switched-on phone would: statics as at class load and
	 * PrefStore reloaded from RMS. A GameMidlet still running is made to exit first.
	 */
	static GameHarness start() throws Exception {
		Object running = MIDletBridge.getCurrentMIDlet();
		// The old MIDlet is made to exit before the statics change under it.
		if (running instanceof GameMidlet)
			new GameHarness((GameMidlet) running).exit();
		resetStatics();
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		// The emulator exists once Headless.main has run in this JVM. Later starts re-init the
		// MIDlet on it, so its record stores persist.
		if (emulator == null)
			Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
		else
			emulator.initMIDlet(true);
		Object m = MIDletBridge.getCurrentMIDlet();
		// Both start paths must leave the new MIDlet current when they return; anything else fails
		// the test.
		if (!(m instanceof GameMidlet))
			throw new AssertionError("GameMidlet did not start: " + m);
		return new GameHarness((GameMidlet) m);
	}

	/** Exits as the game does (prefs saved, notifyDestroyed) and waits until the MIDlet is gone. */
	void exit() {
		screen.requestExit();
		// Waits up to 10 s for the MIDlet to go.
		awaitEnd();
	}

	/** Waits until this MIDlet is no longer the running one. */
	void awaitEnd() {
		// The check compares identity, so a MIDlet started later does not count as this one.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
	}

	/** Deletes every record store, as a new phone would have none. */
	static void clearRms() {
		// Skipped before the first start, when there is no emulator and so no stores.
		if (MIDletBridge.getMicroEmulator() != null)
			MIDletBridge.getRecordStoreManager().deleteStores();
	}

	/** Delivers one key press and release to the screen; codes as on the phone. */
	void press(int keyCode) {
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
	}

	/** Presses the key mapped to a game action such as Canvas.FIRE. */
	void pressAction(int gameAction) {
		// getKeyCode maps the game action to a device code, so tests do not depend on which key
		// the emulator assigns.
		press(screen.getKeyCode(gameAction));
	}

	void pressFire() {
		pressAction(Canvas.FIRE);
	}

	/** Polls the condition every 10 ms and fails the test when it is still false after timeoutMs. */
	static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only after a failed poll, so a condition that is already
			// true returns without waiting.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met within " + timeoutMs + " ms");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void resetStatics() throws IllegalAccessException {
		// The first call records the values and later calls restore them. Field objects work as
		// map keys because they compare equal across getDeclaredFields calls.
		boolean first = initialStatics == null;
		if (first)
			initialStatics = new HashMap<>();
		for (Class<?> c : STATIC_OWNERS) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				// Final fields cannot be set and are skipped, and instance fields are never
				// touched.
				if (!Modifier.isStatic(mod) || Modifier.isFinal(mod))
					continue;
				// Needed to read and set private statics.
				f.setAccessible(true);
				if (first)
					initialStatics.put(f, f.get(null));
				else
					f.set(null, initialStatics.get(f));
			}
		}
	}
}
