/*
 * Tests PrefStore through the game's own instance. freshGamePrefs clears RMS and starts the game,
 * and startedPrefs restarts it so the store is reloaded from the "Prefs" record store. Values
 * written before a restart are read back by type. The record store's version, read by
 * storeVersion, shows whether a save wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import cylalio.mobile.PrefStore;

/**
 * PrefStore as the game uses it: the screen's store, loaded from the "Prefs" record store when
 * the game starts and force-saved when it exits.
 */
public class PrefStoreTest {
	private static PrefStore freshGamePrefs() throws Exception {
		GameHarness.clearRms();
		return startedPrefs();
	}

	private static PrefStore startedPrefs() throws Exception {
		GameHarness h = GameHarness.start();
		// Returns once the menu is up, so start-up has passed before the test uses the store.
		GameHarness.waitFor(() -> h.screen.screenState == 1, 10000);
		return h.screen.prefs;
	}

	/** Bumped by every write to the store, so it shows whether a save wrote. */
	static int storeVersion() throws Exception {
		// Opened without creating, since the game's start has made the store. The finally block
		// keeps each open paired with a close.
		RecordStore rs = RecordStore.openRecordStore("Prefs", false);
		try {
			return rs.getVersion();
		} finally {
			rs.closeRecordStore();
		}
	}

	@Test
	public void valuesSurviveRestartAndReadByType() throws Exception {
		PrefStore prefs = freshGamePrefs();
		prefs.setBoolean("t.on", true);
		prefs.setBoolean("t.off", false);
		prefs.setInt("t.int", -40000);
		prefs.putString("t.one", "1");
		prefs.putString("t.yes", "yes");
		// Stored as text so that getInt is tested on a non-number.
		prefs.putString("t.bad", "12x");
		prefs.save(true);

		prefs = startedPrefs(); // exit saves again; that save(true) writes is checked below

		assertTrue(prefs.getBoolean("t.on", false));
		assertFalse(prefs.getBoolean("t.off", true));
		assertEquals(-40000, prefs.getInt("t.int", 0));
		assertTrue("\"1\" reads as true", prefs.getBoolean("t.one", false));
		assertFalse("other text reads as false, not the default", prefs.getBoolean("t.yes", true));
		assertEquals("non-number gives the default", 7, prefs.getInt("t.bad", 7));
		assertEquals(7, prefs.getInt("t.missing", 7));
		assertTrue(prefs.getBoolean("t.missing", true));
	}

	@Test
	public void unforcedSaveWritesOnlyAfterChange() throws Exception {
		PrefStore prefs = freshGamePrefs();
		// The version after the store was loaded at start, before this test writes anything.
		int loaded = storeVersion();

		prefs.save(false);
		// Nothing has changed since the load, so an unforced save must not write.
		assertEquals("unchanged store rewritten", loaded, storeVersion());

		prefs.save(true);
		int forced = storeVersion();
		assertTrue("forced save did not write", forced > loaded);

		// Nothing is pending after the forced save, so only this change can make the next unforced
		// save write.
		prefs.setInt("t.int", 3);
		prefs.save(false);
		assertTrue("changed value not written", storeVersion() > forced);
	}
}
