/*
 * Tests MatchBoard directly on an 8×8 BoardCell grid that the test owns. patternBoard fills the
 * grid with a line-free pattern, and tests place tiles of value T by hand. They then call
 * swapTiles, update or fillBoard and check each cell's tile value and visibility, the changed and
 * dirtyColumns flags and the scoreEvents popups. board builds a LevelData with only gridRect set
 * and hands the board the shared cells, so the board's changes are read straight from cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * MatchBoard's rules, driven as GameScreen drives them: cells are [row][column], and the board's
 * methods take (x = column, y = row).
 */
public class MatchBoardTest {
	/** Tile used for hand-placed lines; the background pattern only holds 0..4. */
	private static final byte T = 7;

	/**
	 * Each test fills every cell before building a board on it.
	 */
	private BoardCell[][] cells = new BoardCell[8][8];

	/**
	 * Each cell differs from its row neighbours by 1 and its column neighbours by 3 (mod 5), so
	 * no two adjacent cells match, nothing lines up, and no single swap makes a line.
	 */
	private MatchBoard patternBoard() {
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++) {
				cells[r][c] = new BoardCell();
				// Row 0 reads 0,1,2,3,4,0,1,2 and row 1 starts at 3, so right neighbours differ by
				// 1 and the cell below by 3, mod 5.
				cells[r][c].emptyMarker = (byte) ((r * 3 + c) % 5);
			}
		return board(0);
	}

	private MatchBoard board(int level) {
		LevelData config = new LevelData(null, false);
		config.gridRect = new short[] { 6, 8, 20, 18, 18 };
		// The board works on these same cell objects, which is why the tests can assert on cells
		// afterwards.
		return new MatchBoard(cells, null, level, config, 2, new byte[15]);
	}

	@Test
	public void refusedSwapLeavesBoardUnchanged() {
		MatchBoard board = patternBoard();
		byte[][] before = new byte[8][8];
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				before[r][c] = cells[r][c].emptyMarker;
		// Set beforehand so the assertion shows that a refused swap clears the flag, not merely
		// that it never set it.
		board.changed = true;

		// The neighbour below is row 5, column 3; in the pattern that swap makes no line.
		board.swapTiles(3, 4, 1); // column 3, row 4, down

		assertFalse(board.changed);
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				assertEquals("cell " + r + "," + c, before[r][c], cells[r][c].emptyMarker);
	}

	@Test
	public void acceptedSwapClearsLineAndScores() {
		MatchBoard board = patternBoard();
		cells[3][0].emptyMarker = T;
		cells[3][1].emptyMarker = T;
		// Row 3 holds T at columns 0 and 1, and the T at row 4, column 2 is the third tile the
		// swap moves up.
		cells[4][2].emptyMarker = T;

		board.swapTiles(2, 4, 0); // moves row 4, column 2 up into row 3

		assertTrue(board.changed);
		for (int c = 0; c <= 2; c++) {
			assertEquals(T, cells[3][c].emptyMarker);
			// Cleared cells keep their tile value but become invisible.
			assertFalse("cell 3," + c + " still visible", cells[3][c].visible);
		}
		// The pattern tile swapped down into row 4 is not part of the line, so it stays visible.
		assertTrue(cells[4][2].visible);
		assertTrue(board.eventCount >= 1);
		GameSettings popup = board.scoreEvents[0];
		assertTrue(popup.points > 0);
		// A new popup has ttl 5 and sits on the line's row, in a column inside the line.
		assertEquals(5, popup.ttl);
		assertEquals(3, popup.row);
		assertTrue("popup column " + popup.col, popup.col >= 0 && popup.col <= 2);
		assertEquals(T, popup.type);
	}

	@Test
	public void cascadeClearsDirtyColumnOnly() {
		MatchBoard board = patternBoard();
		for (int r = 2; r <= 4; r++)
			cells[r][5].emptyMarker = T;
		for (int r = 5; r <= 7; r++)
			cells[r][0].emptyMarker = T + 1;
		// Both runs are lines, but only column 5 is marked dirty. update must clear that run,
		// leave the one in column 0, and leave no column dirty.
		board.dirtyColumns[5] = true;

		board.update();

		assertTrue(board.changed);
		for (int r = 2; r <= 4; r++)
			assertFalse("cell " + r + ",5 still visible", cells[r][5].visible);
		for (int r = 5; r <= 7; r++)
			assertTrue("cell " + r + ",0 cleared from a clean column", cells[r][0].visible);
		for (int c = 0; c < 8; c++)
			assertFalse("column " + c + " still dirty", board.dirtyColumns[c]);
	}

	@Test
	public void fillBoardMakesNoLineAndNoGap() {
		// Runs levels 0 to 9 five times each, and every run starts from new BoardCells.
		for (int run = 0; run < 50; run++) {
			for (int r = 0; r < 8; r++)
				for (int c = 0; c < 8; c++)
					cells[r][c] = new BoardCell();
			int level = run % 10;
			board(level).fillBoard(level);

			for (int r = 0; r < 8; r++)
				for (int c = 0; c < 8; c++) {
					byte t = cells[r][c].emptyMarker;
					String at = "run " + run + " cell " + r + "," + c;
					// The assertion treats 99 as an empty cell, and no filled cell may keep it.
					assertNotEquals(at + " empty", 99, t);
					assertFalse(at + " starts a row line",
							c < 6 && t == cells[r][c + 1].emptyMarker && t == cells[r][c + 2].emptyMarker);
					assertFalse(at + " starts a column line",
							r < 6 && t == cells[r + 1][c].emptyMarker && t == cells[r + 2][c].emptyMarker);
				}
		}
	}
}
