/*
 * Plays the game end to end through GameHarness. Each test starts from empty RMS and a fresh
 * MIDlet at the main menu. It then drives the game with phone key codes and waits on the screen
 * fields that the game's threads change. Helpers copy the 8×8 board's tile values, search for a
 * swap that does or does not make a line, move the cursor there and swap, then wait for the board
 * to settle. The waits below use screenState 1 for the main menu and gamePhase 94 for the story, 0
 * for the idle board, 98 for a cleared or rebuilt board and 96 for a timeout. The harness exits
 * the MIDlet after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of shared/jobs.md, one test each, played through GameMidlet in MicroEmulator with the
 * keys the phone sends.
 */
public class GameJobsTest {
	/**
	 * ASCII codes of the digit keys as the phone sends them. 49, the '1' key, appears as a literal
	 * in the code sequences.
	 */
	private static final int K0 = 48, K2 = 50, K4 = 52, K5 = 53, K6 = 54, K7 = 55, K8 = 56, K9 = 57;

	private GameHarness h;
	private GameScreen s;

	@Before
	public void startAtMenu() throws Exception {
		GameHarness.clearRms();
		restart();
	}

	@After
	public void exitGame() {
		h.exit();
	}

	private void restart() throws Exception {
		// s must be refreshed after every start, because the previous screen belongs to the exited
		// MIDlet.
		h = GameHarness.start();
		s = h.screen;
		// the menu measures the frame rate that sets the game's frame delay, as when a person looks
		GameHarness.waitFor(() -> s.screenState == 1 && s.menuFps > 30, 15000);
	}

	private void keys(int... codes) {
		for (int code : codes)
			h.press(code);
	}

	/** Menu item by its position, then select. */
	private void choose(int item) {
		// Steps one item per press with 4 and 6. The menu stops at its ends, as
		// mainMenuMovesWithDigitsAndArrows checks.
		while (s.cursor > item)
			keys(K4);
		while (s.cursor < item)
			keys(K6);
		h.pressFire();
	}

	/** New game from the menu through the story, intro and drop-in to the idle board. */
	private void playLevel() {
		choose(0);
		// The 5 key is sent only once the story phase is showing.
		GameHarness.waitFor(() -> s.menu != null && s.gamePhase == 94, 5000);
		keys(K5);
		// Waits for input to be unblocked as well as phase 0, so the test's first key lands on an
		// idle board that accepts it.
		GameHarness.waitFor(() -> s.gamePhase == 0 && !s.inputBlocked, 10000);
	}

	private byte[][] tiles() {
		// Copies only emptyMarker, the tile value, so swaps can be tried without touching the real
		// board.
		byte[][] t = new byte[8][8];
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				t[r][c] = s.board[r][c].emptyMarker;
		return t;
	}

	private static boolean hasLine(byte[][] t) {
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				if (c < 6 && t[r][c] == t[r][c + 1] && t[r][c] == t[r][c + 2]
						|| r < 6 && t[r][c] == t[r + 1][c] && t[r][c] == t[r + 2][c])
					return true;
		return false;
	}

	/** Row, column and key (8 down, 6 right) of a swap that does or does not make a line. */
	private int[] findSwap(boolean makesLine) {
		byte[][] t = tiles();
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				for (int down = 0; down < 2; down++) {
					// down 0 pairs the cell with its right neighbour and down 1 with the cell
					// below. Pairs that would leave the board are skipped.
					int r2 = r + down, c2 = c + 1 - down;
					if (r2 > 7 || c2 > 7)
						continue;
					byte a = t[r][c];
					t[r][c] = t[r2][c2];
					t[r2][c2] = a;
					boolean line = hasLine(t);
					// Swaps back after the test, so t holds the current board for the next pair.
					t[r2][c2] = t[r][c];
					t[r][c] = a;
					// Returns the first matching pair in row-major order. For example, if swapping
					// cells (0,0) and (0,1) makes no line and makesLine is false, the result is
					// {0, 0, K6}.
					if (line == makesLine)
						return new int[] { r, c, down == 1 ? K8 : K6 };
				}
		throw new AssertionError("no such swap on the board");
	}

	/** Moves the cursor there from where it is, picks the tile and swaps it. */
	private void swap(int[] move) {
		// Moves the row first, then the column: 8 and 2 move down and up, 6 and 4 right and left.
		while (s.cursorRow < move[0])
			keys(K8);
		while (s.cursorRow > move[0])
			keys(K2);
		while (s.cursorColumn < move[1])
			keys(K6);
		while (s.cursorColumn > move[1])
			keys(K4);
		// 5 picks the tile at the cursor, then the direction key swaps it with the neighbour
		// findSwap chose.
		keys(K5, move[2]);
	}

	/** A swap that makes a line, until the board has settled or the level is cleared. */
	private void settledMove() {
		swap(findSwap(true));
		// Phase 98 counts as done because a level-clearing swap never returns to idle. Otherwise
		// idle means phase 0 with no pick, s.phase at 0 and a positive score from the line.
		GameHarness.waitFor(() -> s.gamePhase == 98 || s.gamePhase == 0 && s.pickState == 0 && s.phase == 0 && s.score > 0, 10000);
	}

	@Test
	public void startLoadsThenShowsMainMenu() {
		assertEquals(100, s.loadProgress);
		assertEquals(6, s.menuItems.size());
		assertEquals(s.animation.texts[0][0], s.menuItems.elementAt(0));
		assertEquals(120, s.levelData.timerMax);
	}

	@Test
	public void mainMenuMovesWithDigitsAndArrows() {
		keys(K4);
		assertEquals(0, s.cursor);
		keys(K6);
		h.pressAction(Canvas.RIGHT);
		assertEquals(2, s.cursor);
		h.pressAction(Canvas.LEFT);
		assertEquals(1, s.cursor);
		for (int i = 0; i < 9; i++)
			keys(K6);
		assertEquals(5, s.cursor);
	}

	@Test
	public void newGameShowsStoryThenIntroThenBoard() {
		choose(0);
		GameHarness.waitFor(() -> s.menu != null && s.gamePhase == 94, 5000);
		assertEquals(0, GameBase.currentLevel);
		keys(K5);
		// The 5 key moves the story into phase 97 during the press itself, so the check needs no
		// wait.
		assertEquals(97, s.gamePhase);
		GameHarness.waitFor(() -> s.gamePhase == 0, 10000);
		for (BoardCell[] row : s.board)
			for (BoardCell cell : row)
				assertTrue(cell.emptyMarker >= 0 && cell.emptyMarker < 15 && cell.col == 0);
	}

	@Test
	public void swapWithoutLineIsRefusedAndSwapWithLineScores() {
		playLevel();
		byte[][] before = tiles();
		swap(findSwap(false));
		// A refused swap is over when pickState is back to 0, and the tiles and score must then be
		// unchanged.
		GameHarness.waitFor(() -> s.pickState == 0, 3000);
		assertArrayEquals(before, tiles());
		assertEquals(0, s.score);

		settledMove();
		assertTrue(s.score >= 10);
		// The count for the first score event's tile type must include at least the three tiles of
		// the line.
		assertTrue(s.menu.typeCounts[s.menu.scoreEvents[0].type] >= 3);
		assertFalse(hasLine(tiles()));
	}

	@Test
	public void timerRunsOutToTimeOutAndSavesRank() {
		playLevel();
		// The score is set by hand before the timeout, so the saved top rank is exactly 70.
		s.score = 70;
		int full = s.timeLeft;
		// The first wait shows that the timer runs. The second allows 20 s for it to reach phase
		// 96.
		GameHarness.waitFor(() -> s.timeLeft < full, 3000);
		GameHarness.waitFor(() -> s.gamePhase == 96, 20000);
		GameHarness.waitFor(() -> s.screenState == 1, 10000);
		assertEquals(70, s.prefs.getInt("bbrank0", 0));
	}

	@Test
	public void clearedLevelLeadsToNextLevelStory() {
		// Typing 49, 4, 7, 6 at the menu sets skipLevelCheat, after which the level ends on the
		// first settled move.
		keys(49, K4, K7, K6);
		assertTrue(s.skipLevelCheat);
		playLevel();
		settledMove();
		// The level is cleared (98), passes through phase 1, and reaches the next level's story
		// (94) with currentLevel at 1.
		GameHarness.waitFor(() -> s.gamePhase == 98, 5000);
		GameHarness.waitFor(() -> s.gamePhase == 1, 10000);
		GameHarness.waitFor(() -> s.gamePhase == 94, 15000);
		assertEquals(1, GameBase.currentLevel);
	}

	@Test
	public void bannerFollowsLevelThreeAndLevelTenEndsTheGame() {
		keys(49, K4, K7, K6);
		playLevel();
		// Setting the level index to 2 during play makes this clear the third level, which shows
		// texts[3][0] as a banner before the next story.
		GameBase.currentLevel = 2;
		settledMove();
		GameHarness.waitFor(() -> s.gamePhase == 2 && s.title.length() > 0, 20000);
		assertEquals(s.animation.texts[3][0], s.title);
		GameHarness.waitFor(() -> s.gamePhase == 94, 20000);
		assertEquals(3, GameBase.currentLevel);

		// Index 9 is the tenth level. Clearing it shows texts[6][0] and returns to the menu with
		// the score saved as the top rank.
		GameBase.currentLevel = 9;
		keys(K5);
		GameHarness.waitFor(() -> s.gamePhase == 0 && !s.inputBlocked, 10000);
		settledMove();
		GameHarness.waitFor(() -> s.gamePhase == 2 && s.title.length() > 0, 20000);
		assertEquals(s.animation.texts[6][0], s.title);
		GameHarness.waitFor(() -> s.screenState == 1, 20000);
		assertNotEquals(0, s.score);
		assertEquals(s.score, s.prefs.getInt("bbrank0", 0));
	}

	@Test
	public void reshuffleUsesRetryAndRebuildsSameLevel() {
		playLevel();
		// 0 on the board starts a reshuffle: phase 98 at once, then a rebuilt board at the same
		// level, with maxRetries down from 5 to 4.
		keys(K0);
		assertEquals(98, s.gamePhase);
		GameHarness.waitFor(() -> s.gamePhase == 0, 15000);
		assertEquals(4, s.maxRetries);
		assertEquals(0, GameBase.currentLevel);
	}

	@Test
	public void overlaysOpenAndCloseAndHoldTheTimer() throws Exception {
		playLevel();
		keys(K9);
		assertTrue(s.countsShown);
		int left = s.timeLeft;
		// Sleeps past a second, so a running timer would have moved; timeLeft must hold while the
		// counts overlay is on.
		Thread.sleep(1300);
		assertEquals(left, s.timeLeft);
		keys(K9);
		assertFalse(s.countsShown);
		// Each 7 press moves infoPanel on: 1, 2, then back to 0.
		keys(K7);
		assertEquals(1, s.infoPanel);
		keys(K7);
		assertEquals(2, s.infoPanel);
		keys(K7);
		assertEquals(0, s.infoPanel);
	}

	@Test
	public void rightSoftKeyPausesAndResumes() {
		playLevel();
		keys(GameHarness.SOFT_RIGHT);
		// 13 is the paused state and 5 the running game.
		assertEquals(13, s.screenState);
		keys(GameHarness.SOFT_RIGHT);
		assertEquals(5, s.screenState);
	}

	@Test
	public void leftSoftKeyGoesToMenuWithResume() {
		playLevel();
		// The board array is kept to show that resuming uses the same board rather than a rebuilt
		// one.
		BoardCell[][] board = s.board;
		keys(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(() -> s.screenState == 1, 5000);
		// The cursor lands on the resume item, texts[0][15], and fire selects it.
		assertEquals(s.animation.texts[0][15], s.menuItems.elementAt(s.cursor));
		h.pressFire();
		GameHarness.waitFor(() -> s.screenState == 5, 5000);
		assertTrue(board == s.board);
	}

	@Test
	public void soundSettingIsKeptAcrossStarts() throws Exception {
		// Sound starts on with empty RMS. Menu item 1 turns it off and its label then ends with
		// texts[0][7].
		assertTrue(GameBase.midiPlayer.isSoundOn());
		choose(1);
		assertFalse(GameBase.midiPlayer.isSoundOn());
		assertTrue(((String) s.menuItems.elementAt(1)).endsWith(s.animation.texts[0][7]));
		h.exit();
		restart();
		// The off setting must come back through the prefs reloaded from RMS at start.
		assertFalse(GameBase.midiPlayer.isSoundOn());
	}

	@Test
	public void ranksShowStoredScores() throws Exception {
		// Written straight to prefs. exit saves them and restart reloads them, so the rank screen
		// reads them from RMS.
		s.prefs.setInt("bbrank0", 300);
		s.prefs.setInt("bbrank1", 120);
		h.exit();
		restart();
		choose(2);
		assertEquals(6, s.screenState);
		GameHarness.waitFor(() -> s.rankLines != null, 2000);
		assertEquals(s.animation.texts[21][0] + " 300", s.rankLines[0]);
		assertEquals(s.animation.texts[21][2], s.rankLines[2]);
		keys(K5);
		assertEquals(1, s.screenState);
	}

	@Test
	public void helpAndAboutScrollAndReturn() {
		choose(3);
		assertEquals(2, s.screenState);
		keys(K8);
		// menuALayout[11] is the scroll position, which one 8 press moves to 1.
		assertEquals(1, s.menuALayout[11]);
		keys(K5);
		assertEquals(1, s.screenState);
		choose(4);
		assertEquals(3, s.screenState);
		keys(GameHarness.SOFT_RIGHT);
		assertEquals(1, s.screenState);
	}

	@Test
	public void exitEndsTheMidlet() {
		choose(5);
		h.awaitEnd();
	}

	@Test
	public void codesStopTheTimerAndKeepRetries() throws Exception {
		// Typing 49, 4, 7, 8 sets lowTargetsCheat. With it the timer stays at timeLimit and a
		// reshuffle keeps maxRetries at 5.
		keys(49, K4, K7, K8);
		assertTrue(s.lowTargetsCheat);
		playLevel();
		Thread.sleep(1300);
		assertEquals(s.timeLimit, s.timeLeft);
		keys(K0);
		assertEquals(5, s.maxRetries);
	}

	@Test
	public void showingTheScreenAgainPausesRunningGame() {
		playLevel();
		Display display = Display.getDisplay(h.midlet);
		// Another Displayable is shown and then the screen again. A running game must then be
		// paused (13), and the right soft key resumes it (5).
		display.setCurrent(new Form("call"));
		display.setCurrent(s);
		GameHarness.waitFor(() -> s.screenState == 13, 5000);
		keys(GameHarness.SOFT_RIGHT);
		assertEquals(5, s.screenState);
	}
}
