/*
 * Tests GameScreen's text helpers on the screen of a started game, so the font is the emulator's.
 * wrapText splits lines by character to fit a pixel width. layoutText returns an int array that
 * scrollDown and scrollUp change. saveRanks keeps the five best scores in prefs. The layout slots
 * read here are 10 for rows that fit, 2 for lines minus rows, 5 for one font height, 6 for the x
 * of the widest line and 11 for the scroll position.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import cylalio.mobile.PrefStore;

/**
 * GameScreen's text wrap and list layout with the emulator's default font, and the rank list
 * kept in prefs under "bbrank0".."bbrank4".
 */
public class TextLayoutTest {
	private static GameScreen started() throws Exception {
		GameHarness h = GameHarness.start();
		GameHarness.waitFor(() -> h.screen.screenState == 1, 10000);
		return h.screen;
	}

	private static int charsWidth(Font font, String s) {
		int w = 0;
		// Sums per-character widths, the measure each wrapped piece must keep within the width.
		for (int i = 0; i < s.length(); i++)
			w += font.charWidth(s.charAt(i));
		return w;
	}

	private static int[] ranks(PrefStore prefs) {
		int[] r = new int[5];
		for (int i = 0; i < 5; i++)
			r[i] = prefs.getInt("bbrank" + i, -1);
		return r;
	}

	@Test
	public void wrapBreaksByCharactersToFitWidth() throws Exception {
		GameScreen screen = started();
		Font font = screen.font;
		String text = "Swap two tiles to make a line of three or more.";
		int width = 50;

		// The trailing "ok" shows that each input line is wrapped on its own.
		String[] pieces = screen.wrapText(font, new String[] { text, "ok" }, width);

		assertEquals("lines are wrapped apart", "ok", pieces[pieces.length - 1]);
		String joined = "";
		for (int i = 0; i < pieces.length - 1; i++) {
			int w = charsWidth(font, pieces[i]);
			assertTrue("'" + pieces[i] + "' is " + w + " px", w <= width);
			joined += pieces[i];
			// Only the last piece of text may be short. joined.length() indexes the next character
			// in text.
			if (i < pieces.length - 2) // the next character would not have fit
				assertTrue("'" + pieces[i] + "' ends early",
						w + font.charWidth(text.charAt(joined.length())) > width);
		}
		assertEquals(text, joined);
	}

	@Test
	public void layoutCentresAndBoundsScrolling() throws Exception {
		GameScreen screen = started();
		Font font = screen.font;
		int fh = font.getHeight();
		String[] lines = { "a", "the widest line", "mid line" };

		// Height 5.5 rows fits 5 whole rows, and three lines in five rows gives 3 - 5 = -2.
		int[] all = screen.layoutText(font, lines, 176, fh * 5 + fh / 2);
		assertEquals("rows that fit", 5, all[10]);
		assertEquals("lines - rows", -2, all[2]);
		// The widest line centred on width 176.
		assertEquals((176 - font.stringWidth(lines[1])) / 2, all[6]);
		assertEquals(fh, all[5]);
		screen.scrollDown(all);
		// All lines fit, so scrolling down leaves the offset at 0.
		assertEquals("scrolled though all lines fit", 0, all[11]);

		// Two rows show three lines with one hidden, so scrolling stops at 1 going down and at 0
		// coming back.
		int[] two = screen.layoutText(font, lines, 176, fh * 2);
		assertEquals(2, two[10]);
		assertEquals(1, two[2]);
		for (int i = 0; i < 3; i++)
			screen.scrollDown(two);
		assertEquals("scrolled past the last line", 1, two[11]);
		for (int i = 0; i < 3; i++)
			screen.scrollUp(two);
		assertEquals("scrolled above the first line", 0, two[11]);
	}

	@Test
	public void ranksKeepTopFiveSortedAcrossRestart() throws Exception {
		GameHarness.clearRms();
		GameScreen screen = started();
		// buildScores builds rankLayout, and the next saveRanks must drop it.
		screen.saveRanks(50);
		screen.saveRanks(200);
		screen.buildScores(); // as the rank screen does when drawn
		int version = PrefStoreTest.storeVersion();
		// The version rises without an exit, so saveRanks writes to RMS at once.
		screen.saveRanks(120);
		assertTrue("ranks not saved", PrefStoreTest.storeVersion() > version);
		assertNull("rank screen not rebuilt", screen.rankLayout);

		screen = started();
		// Places 3 and 4 read 0, not the -1 default, so saveRanks stored all five places.
		assertArrayEquals(new int[] { 200, 120, 50, 0, 0 }, ranks(screen.prefs));
		screen.saveRanks(80);
		screen.saveRanks(10);
		// Six scores for five places: 10 is the lowest and is dropped, while 150 sorts in between
		// 200 and 120.
		screen.saveRanks(150);
		assertArrayEquals("lowest of six dropped", new int[] { 200, 150, 120, 80, 50 },
				ranks(screen.prefs));
	}
}
