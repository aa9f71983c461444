/*
 * Runs an 8x8 match-three board kept in cells[row][column], where emptyMarker holds a tile type
 * and 99 marks an empty cell. fillBoard picks six tile types for the level, builds the bonusTable
 * that weights special tiles, plants a few near-matches, then fills the empty cells through
 * resolveCell, which redraws any tile that would complete a line of three. swapTiles accepts a
 * move only when createsMatch finds a line at either end, then swaps the two tiles and calls
 * clearMatches on both cells. clearMatches records score events before clearRun hides cells, while
 * scoreTile and countTileType keep per-cell and per-type tallies. update rescans the columns
 * flagged in dirtyColumns, and changed reports whether a pass cleared anything.
 */
import cylalio.mobile.Util;

public final class MatchBoard {
	/**
	 * Set true whenever clearMatches clears a run; swapTiles and update reset it first, so after
	 * either call it tells whether that call cleared anything.
	 */
	public boolean changed = false;
	/**
	 * Per column, the count that scoreTile last stored for a cell it scored there.
	 */
	public byte[] columnCounts = new byte[8];
	/**
	 * Columns flagged here are rescanned by update, which clears each flag once its column is
	 * done.
	 */
	public boolean[] dirtyColumns = new boolean[8];
	/**
	 * Tally of cleared tiles indexed by tile type; countTileType writes indices up to 14 and stops
	 * each entry at 99, so the array passed in needs at least 15 entries.
	 */
	public byte[] typeCounts;
	/**
	 * Starts at 1 and rises by one for each recorded score event; addScoreEvent multiplies base
	 * points by it.
	 */
	public int multiplier = 1;
	private BoardCell[][] cells;
	/**
	 * One row of six tile types per level, filled by fillBoard; 99 marks a slot not yet filled.
	 * level must be 0..9 to index it.
	 */
	private byte[][] levelTiles = { { 99, 99, 99, 99, 99, 99 },
			{ 99, 99, 99, 99, 99, 99 }, { 99, 99, 99, 99, 99, 99 },
			{ 99, 99, 99, 99, 99, 99 }, { 99, 99, 99, 99, 99, 99 },
			{ 99, 99, 99, 99, 99, 99 }, { 99, 99, 99, 99, 99, 99 },
			{ 99, 99, 99, 99, 99, 99 }, { 99, 99, 99, 99, 99, 99 },
			{ 99, 99, 99, 99, 99, 99 } };
	/**
	 * Fifteen weighted slots; a random slot picks the kind of tile: 1 for an ordinary type from
	 * levelTiles, and 2, 3 or 4 for types 12, 13 or 14.
	 */
	private byte[] bonusTable = new byte[15];
	private int level = 0;
	public LevelData config;
	public int scoreOffset;
	/**
	 * Fixed pool of 20 records; eventCount is the next slot addScoreEvent writes.
	 */
	public GameSettings[] scoreEvents = new GameSettings[20];
	public byte eventCount = 0;

	/**
	 * Stores references to the board, level data and tally array; scoreEvents gets 20 fresh
	 * objects so addScoreEvent can set their fields directly.
	 */
	public MatchBoard(BoardCell[][] board, boolean[][] visibility, int lvl,
			LevelData d, int tipCost, byte[] tileCounts) {
		this.cells = board;
		this.level = lvl;
		this.config = d;
		this.scoreOffset = tipCost;
		this.typeCounts = tileCounts;
		scoreEvents = null;
		scoreEvents = new GameSettings[20];

		for (int i = 0; i < scoreEvents.length; i++)
			scoreEvents[i] = new GameSettings();
	}

	/**
	 * Cells must hold 99 wherever a tile is wanted; the seeding loop retries random spots until it
	 * finds three cells that are all 99.
	 */
	public final void fillBoard(int levelId) {
		int x = 0;
		int y = 0;
		int j = 0;
		byte tile = 0;
		boolean f = true;
		int i = 1;
		int k = -1;
		boolean[] typeMap = new boolean[4];

		// Pick six distinct tile types for this level
		while (i != 0) {

			// The bound passed to nextRandom is 12 below level 2, 13 at level 2 and 15 above;
			// values 12, 13 and 14 are the special kinds that setupBonusTiles handles.
			if (level < 2)
				j = Util.nextRandom(12);
			else if (level == 2)
				j = Util.nextRandom(13);
			else
				j = Util.nextRandom(15);

			// A duplicate sets x to 10, so the loop ends with x at 11; with no duplicate x ends at
			// 6, so x < 10 below means j is new.
			for (x = 0; x < 6; x++) {

				if (levelTiles[level][x] == j) {

					x = 10;
				}
			}

			if (x < 10) {

				// k counts filled slots from -1, so the loop stops when k reaches 5, after six
				// distinct types.
				k++;
				levelTiles[level][k] = (byte) j;

				// typeMap index 0 records any ordinary type below 12; indices 1..3 record 12, 13
				// and 14.
				if (j < 12)
					typeMap[0] = true;
				if (j == 12)
					typeMap[1] = true;
				if (j == 13)
					typeMap[2] = true;
				if (j == 14)
					typeMap[3] = true;
			}

			if (k >= 5) {

				i = 0;
			}
		}

		setupBonusTiles(typeMap);
		int a = 0;
		// A draw below 2 becomes 3, so that case seeds three groups instead of none or one.
		a = Util.nextRandom(5) + 0;

		if (a < 2) {

			a = 3;
		}

		// Seed a few same-tile groups with a one-cell gap
		for (x = 0; x < a; x++) {

			f = true;

			while (f != false) {

				// j is the column, k the row and i the orientation: 0 vertical, otherwise
				// horizontal.
				j = Util.nextRandom(5) + 0;
				k = Util.nextRandom(5) + 0;
				i = Util.nextRandom(2) + 0;
				tile = (byte) randomTile();
				// Rows k, k+1 and k+3 get one tile, leaving a gap at k+2, so moving the k+3 tile
				// up makes a line of three; e.g. k = 2 fills rows 2, 3 and 5.
				if (i == 0) {

					byte c = cells[k][j].emptyMarker;
					byte c1 = cells[k + 1][j].emptyMarker;
					byte c2 = cells[k + 3][j].emptyMarker;

					if (c == 99 && c1 == 99 && c2 == 99) {

						f = false;
					}

					// Each placed tile goes through resolveCell, which may redraw it if it would
					// already complete a line with existing tiles.
					if (f == false) {

						cells[k][j].emptyMarker = tile;
						resolveCell(j, k + 0);
						cells[k + 1][j].emptyMarker = tile;
						resolveCell(j, k + 1);
						cells[k + 3][j].emptyMarker = tile;
						resolveCell(j, k + 3);
					}

				} else {

					// Same gap pattern across columns j, j+1 and j+3 of row k.
					byte c = cells[k][j].emptyMarker;
					byte c1 = cells[k][j + 1].emptyMarker;
					byte c2 = cells[k][j + 3].emptyMarker;

					if (c == 99 && c1 == 99 && c2 == 99) {

						f = false;
					}

					if (f == false) {

						cells[k][j].emptyMarker = tile;
						resolveCell(j + 0, k + 0);
						cells[k][j + 1].emptyMarker = tile;
						resolveCell(j + 1, k + 0);
						cells[k][j + 3].emptyMarker = tile;
						resolveCell(j + 3, k + 0);
					}
				}
			}
		}

		// Every cell still at 99 gets a tile drawn as in randomTile, then resolveCell redraws it
		// while it completes a line of three.
		for (i = 0; i < cells.length; i++) {

			for (j = 0; j < cells[0].length; j++) {

				if (cells[i][j].emptyMarker == 99) {

					a = bonusTable[Util.nextRandom(bonusTable.length) + 0];

					if (a == 1) {

						tile = levelTiles[level][Util.nextRandom(levelTiles[level].length)
								+ 0];

						// Only ordinary types below 12 are kept here; specials come in only
						// through bonusTable values 2..4.
						while (tile > 11) {
							tile = levelTiles[level][Util
									.nextRandom(levelTiles[level].length)
									+ 0];
						}
					} else if (a == 2)
						tile = 12;
					else if (a == 3)
						tile = 13;
					else if (a == 4)
						tile = 14;

					cells[i][j].emptyMarker = tile;
					resolveCell(j, i);
				}
			}
		}
	}

	/**
	 * dir 0 moves the tile at (x, y) up, 1 down, 2 left, 3 right; a move off the board returns
	 * before anything changes.
	 */
	public final void swapTiles(int x, int y, int dir) {

		byte tile = 0;
		boolean f = false;
		int col = x;
		int row = y;
		int d = dir;

		changed = false;

		if (dir == 0 && row <= 0) {

			return;

		} else if (dir == 1 && row >= 7) {

			return;
		}

		if (dir == 2 && col <= 0) {

			return;

		} else if (dir == 3 && col >= 7) {

			return;
		}

		f = createsMatch(col, row, d);
		// Every move, accepted or not, starts its score events again from slot 0.
		eventCount = 0;

		// Otherwise check whether the neighbour moving the other way makes a match
		if (f == false) {

			// The neighbour at the destination is checked moving back the other way; e.g. dir 0 at
			// (3, 5) checks (3, 4) moving down.
			if (dir == 0) {

				if (y > 0) {

					row = y - 1;
				}

				d = 1;

			} else if (dir == 1) {

				if (y < 7) {

					row = y + 1;
				}

				d = 0;

			} else if (dir == 2) {

				if (x > 0) {

					col = x - 1;
				}

				d = 3;

			} else if (dir == 3) {

				if (x < 7) {

					col = x + 1;
				}

				d = 2;
			}

			f = createsMatch(col, row, d);
		}

		// With no match at either end nothing is swapped. After a swap, clearMatches runs on both
		// cells, each judged by the tile now in it.
		if (f != false) {

			f = false;
			tile = cells[y][x].emptyMarker;

			if (dir == 0) {

				cells[y][x].emptyMarker = cells[y - 1][x].emptyMarker;
				cells[y - 1][x].emptyMarker = tile;
				clearMatches(x, y);
				clearMatches(x, y - 1);

			} else if (dir == 1) {

				cells[y][x].emptyMarker = cells[y + 1][x].emptyMarker;
				cells[y + 1][x].emptyMarker = tile;
				clearMatches(x, y);
				clearMatches(x, y + 1);

			} else if (dir == 2) {

				cells[y][x].emptyMarker = cells[y][x - 1].emptyMarker;
				cells[y][x - 1].emptyMarker = tile;
				clearMatches(x, y);
				clearMatches(x - 1, y);

			} else if (dir == 3) {

				cells[y][x].emptyMarker = cells[y][x + 1].emptyMarker;
				cells[y][x + 1].emptyMarker = tile;
				clearMatches(x, y);
				clearMatches(x + 1, y);
			}
		}
	}

	/**
	 * Draws a tile as randomTile does but skips resolveCell, so the new tile may complete a line
	 * that a later clearMatches or update pass can clear.
	 */
	public final void setRandomTile(int x, int y) {

		int j = 0;
		byte tile = 0;
		int a = 0;
		a = bonusTable[Util.nextRandom(bonusTable.length) + 0];

		if (a == 1) {

			tile = levelTiles[level][Util.nextRandom(levelTiles[level].length)
					+ 0];

			while (tile > 11) {
				tile = levelTiles[level][Util.nextRandom(levelTiles[level].length)
						+ 0];
			}
		} else if (a == 2)
			tile = 12;
		else if (a == 3)
			tile = 13;
		else if (a == 4)
			tile = 14;

		cells[y][x].emptyMarker = tile;
	}

	// Re-rolls the tile at (x, y) while it would complete a line of three
	public final void resolveCell(int x, int y) {

		byte tile = cells[y][x].emptyMarker;
		// Values 91..98 stand for cells off the board and never equal a tile
		byte t1 = 91;
		byte t2 = 92;
		byte t3 = 93;
		byte t4 = 94;
		byte t5 = 95;
		byte t6 = 96;
		byte t7 = 97;
		byte t8 = 98;
		int a = 99;
		int b = 99;
		int c = 99;
		int d = 99;
		int e = 99;
		int f = 99;
		byte tile1 = 0;

		// A neighbour off the board keeps its own sentinel, so a pair with a missing cell never
		// matches; e.g. at x = 1 only t1 is read and t2 stays 92.
		if (x > 0) {

			t1 = cells[y][x - 1].emptyMarker;

			if (x > 1) {

				t2 = cells[y][x - 2].emptyMarker;
			}
		}

		if (x < 7) {

			t3 = cells[y][x + 1].emptyMarker;

			if (x < 6) {

				t4 = cells[y][x + 2].emptyMarker;
			}
		}

		if (y > 0) {

			t5 = cells[y - 1][x].emptyMarker;

			if (y > 1) {

				t6 = cells[y - 2][x].emptyMarker;
			}
		}

		if (y < 7) {

			t7 = cells[y + 1][x].emptyMarker;

			if (y < 6) {

				t8 = cells[y + 2][x].emptyMarker;
			}
		}

		// Six lines of three can include (x, y): two cells left, two right, two above, two below,
		// and the centred vertical and horizontal pairs; a..f drop to 0 for each one the tile
		// completes.
		if (tile == t1 && tile == t2) {

			a = 0;
		}

		if (tile == t3 && tile == t4) {

			b = 0;
		}

		if (tile == t5 && tile == t6) {

			c = 0;
		}

		if (tile == t7 && tile == t8) {

			d = 0;
		}

		if (tile == t5 && tile == t7) {

			e = 0;
		}

		if (tile == t1 && tile == t3) {

			f = 0;
		}

		if (a != 0 && b != 0 && c != 0 && d != 0 && e != 0 && f != 0) {

			return;
		}

		while (true) {

			// a..f go back to 99 on each pass so a match found for an earlier draw does not carry
			// over; the neighbour values stay fixed and only the draw changes.
			a = 99;
			b = 99;
			c = 99;
			d = 99;
			e = 99;
			f = 99;
			tile1 = bonusTable[Util.nextRandom(bonusTable.length) + 0];

			if (tile1 == 1) {

				tile1 = levelTiles[level][Util.nextRandom(levelTiles[level].length)
						+ 0];

				while (tile1 > 11) {
					tile1 = levelTiles[level][Util
							.nextRandom(levelTiles[level].length)
							+ 0];
				}
			} else if (tile1 == 2)
				tile1 = 12;
			else if (tile1 == 3)
				tile1 = 13;
			else if (tile1 == 4)
				tile1 = 14;

			tile = tile1;

			if (tile == t1 && tile == t2) {

				a = 0;
			}

			if (tile == t3 && tile == t4) {

				b = 0;
			}

			if (tile == t5 && tile == t6) {

				c = 0;
			}

			if (tile == t7 && tile == t8) {

				d = 0;
			}

			if (tile == t5 && tile == t7) {

				e = 0;
			}

			if (tile == t1 && tile == t3) {

				f = 0;
			}

			if (a != 0 && b != 0 && c != 0 && d != 0 && e != 0 && f != 0) {

				break;
			}
		}

		cells[y][x].emptyMarker = tile1;
	}

	// True if the tile moved one cell in the given direction lines up with two equal tiles
	private boolean createsMatch(int x, int y, int dir) {

		int j = 0;
		int k = 0;
		byte tile = cells[y][x].emptyMarker;
		// The sentinels 89..96 all differ, so two missing neighbours never form a pair, and none
		// equals 99 or a type below 15.
		byte t1 = 91;
		byte t2 = 92;
		byte t3 = 93;
		byte t4 = 94;
		byte t5 = 95;
		byte t6 = 96;
		byte t7 = 90;
		byte t8 = 89;
		int a = 99;
		int b = 99;
		int c = 99;
		int d = 99;

		// For dir 0 the tile lands at (x, y-1): t1,t2 are the two cells above that spot, t3,t4 two
		// to its left, t5,t6 two to its right, t7,t8 one each side for a centred line; other
		// directions mirror this. E.g. tile 4 at (3, 5) moving up matches when (3, 3) and (3, 2)
		// hold 4.
		if (dir == 0) {

			// y > 2 is needed because t2 reads row y-3.
			if (y > 2) {

				t1 = cells[y - 2][x].emptyMarker;
				t2 = cells[y - 3][x].emptyMarker;
			}

			if (y > 0) {

				if (x >= 2) {

					t3 = cells[y - 1][x - 1].emptyMarker;
					t4 = cells[y - 1][x - 2].emptyMarker;
				}

				if (x <= 5) {

					t5 = cells[y - 1][x + 1].emptyMarker;
					t6 = cells[y - 1][x + 2].emptyMarker;
				}

				if (x > 0) {

					t7 = cells[y - 1][x - 1].emptyMarker;
				}

				if (x < 7) {

					t8 = cells[y - 1][x + 1].emptyMarker;
				}
			}

		} else if (dir == 1) {

			if (y < 5) {

				t1 = cells[y + 2][x].emptyMarker;
				t2 = cells[y + 3][x].emptyMarker;
			}

			if (y < 7) {

				if (x >= 2) {

					t3 = cells[y + 1][x - 1].emptyMarker;
					t4 = cells[y + 1][x - 2].emptyMarker;
				}

				if (x <= 5) {

					t5 = cells[y + 1][x + 1].emptyMarker;
					t6 = cells[y + 1][x + 2].emptyMarker;
				}

				if (x > 0) {

					t7 = cells[y + 1][x - 1].emptyMarker;
				}

				if (x < 7) {

					t8 = cells[y + 1][x + 1].emptyMarker;
				}
			}

		} else if (dir == 2) {

			if (x > 2) {

				t1 = cells[y][x - 2].emptyMarker;
				t2 = cells[y][x - 3].emptyMarker;
			}

			if (x > 0) {

				if (y >= 2) {

					t3 = cells[y - 1][x - 1].emptyMarker;
					t4 = cells[y - 2][x - 1].emptyMarker;
				}

				if (y <= 5) {

					t5 = cells[y + 1][x - 1].emptyMarker;
					t6 = cells[y + 2][x - 1].emptyMarker;
				}

				if (y > 0) {

					t7 = cells[y - 1][x - 1].emptyMarker;
				}

				if (y < 7) {

					t8 = cells[y + 1][x - 1].emptyMarker;
				}
			}

		} else if (dir == 3) {

			if (x < 5) {

				t1 = cells[y][x + 2].emptyMarker;
				t2 = cells[y][x + 3].emptyMarker;
			}

			if (x < 7) {

				if (y >= 2) {

					t3 = cells[y - 1][x + 1].emptyMarker;
					t4 = cells[y - 2][x + 1].emptyMarker;
				}

				if (y <= 5) {

					t5 = cells[y + 1][x + 1].emptyMarker;
					t6 = cells[y + 2][x + 1].emptyMarker;
				}

				if (y > 0) {

					t7 = cells[y - 1][x + 1].emptyMarker;
				}

				if (y < 7) {

					t8 = cells[y + 1][x + 1].emptyMarker;
				}
			}
		}

		if (tile == t1 && tile == t2) {

			a = 0;
		}

		if (tile == t3 && tile == t4) {

			b = 0;
		}

		if (tile == t5 && tile == t6) {

			c = 0;
		}

		if (tile == t7 && tile == t8) {

			d = 0;
		}

		if (a != 0 && b != 0 && c != 0 && d != 0) {

			return false;

		} else {

			return true;
		}
	}

	/**
	 * Counts equal tiles in each direction from (x, y), records score events for lines of three or
	 * more through it, then hides those lines with clearRun.
	 */
	public final void clearMatches(int x, int y) {

		byte tile = cells[y][x].emptyMarker;
		int j = 0;
		int k = 0;
		int c = 0;
		int a_count = 0;
		int l_count = 0;
		int b_count = 0;
		int r_count = 0;

		// Count equal tiles above, below, left and right of (x, y)
		for (int i = 0; i < 4; i++) {

			// Setting row to 9 ends a scan at the first different tile or at the board edge, so
			// each count covers only the unbroken run next to (x, y).
			for (int row = 1; row <= 8; row++) {

				switch (i) {
				case 0:
					if (y - row >= 0) {

						if (tile == cells[y - row][x].emptyMarker) {

							a_count++;

						} else {

							row = 9;
						}
					} else
						row = 9;
					break;
				case 1:
					if (y + row <= 7) {
						if (tile == cells[y + row][x].emptyMarker) {

							b_count++;

						} else {

							row = 9;
						}
					} else
						row = 9;
					break;
				case 2:
					if (x - row >= 0) {

						if (tile == cells[y][x - row].emptyMarker) {

							l_count++;

						} else {

							row = 9;
						}
					} else {

						row = 9;
					}
					break;
				case 3:
					if (x + row <= 7) {

						if (tile == cells[y][x + row].emptyMarker) {

							r_count++;

						} else {

							row = 9;
						}
					} else
						row = 9;
					break;
				}
			}
		}

		// A vertical line of at least three; the event goes to the neighbour on the longer side,
		// or to (x, y) on a tie. E.g. a_count 2, b_count 0 records at (x, y-1) with count 2.
		if (a_count + b_count >= 2) {

			if (a_count > b_count) {

				addScoreEvent(x, y - 1, a_count + b_count);

			} else if (a_count < b_count) {

				addScoreEvent(x, y + 1, a_count + b_count);

			} else if (a_count == b_count) {

				addScoreEvent(x, y, a_count + b_count);
			}
		}

		if (l_count + r_count >= 2) {

			if (l_count > r_count) {

				addScoreEvent(x - 1, y, l_count + r_count);

			} else if (l_count < r_count) {

				addScoreEvent(x + 1, y, l_count + r_count);

			} else if (l_count == r_count) {

				addScoreEvent(x, y, l_count + r_count);
			}
		}

		// Events are recorded before any clearRun call, since clearRun hides cells and
		// addScoreEvent skips hidden ones.
		if (a_count >= 2) {

			changed = true;
			clearRun(x, y, 0);
		}
		if (b_count >= 2) {

			changed = true;
			clearRun(x, y, 1);
		}
		if (l_count >= 2) {

			changed = true;
			clearRun(x, y, 2);
		}
		if (r_count >= 2) {

			changed = true;
			clearRun(x, y, 3);
		}
		// Handles (x, y) inside a line: l_count 1 and r_count 1 clears both sides, and l_count 1
		// with r_count 3 adds the left cell to the right run cleared above. Counts of 2 or more on
		// both sides pass neither test, as both are already cleared.
		if ((r_count >= 1 && l_count == 1) || (r_count == 1 && l_count >= 1)) {

			changed = true;

			if (l_count == 1)
				clearRun(x, y, 2);
			if (r_count == 1)
				clearRun(x, y, 3);
		}
		if ((a_count >= 1 && b_count == 1) || (a_count == 1 && b_count >= 1)) {

			changed = true;

			if (a_count == 1)
				clearRun(x, y, 0);
			if (b_count == 1)
				clearRun(x, y, 1);
		}
	}

	/**
	 * Hides the unbroken run of equal tiles from (x, y) in one direction, then (x, y) itself;
	 * emptyMarker stays unchanged, so later calls still compare against the same tiles.
	 */
	private void clearRun(int x, int y, int dir) {

		byte tile = cells[y][x].emptyMarker;
		byte t = 0;
		int j = 0;
		int k = 0;
		// (x, y) is counted before it is hidden at the end, so a second clearRun from the same
		// cell finds it hidden and countTileType counts it once.
		countTileType(x, y);
		scoreTile(x, y);

		switch (dir) {
		case 0:
			for (k = 1; k <= 8; k++) {
				if (y - k < 0)
					break;

				t = cells[y - k][x].emptyMarker;
				if (t == tile) {
					countTileType(x, y - k);
					cells[y - k][x].visible = false;
					scoreTile(x, y - k);
				} else
					break;
			}
			break;
		case 1:
			for (k = 1; k <= 8; k++) {
				if (y + k > 7)
					break;

				t = cells[y + k][x].emptyMarker;
				if (t == tile) {
					countTileType(x, y + k);
					cells[y + k][x].visible = false;
					scoreTile(x, y + k);
				} else
					break;
			}
			break;
		case 2:
			for (k = 1; k <= 8; k++) {
				if (x - k < 0)
					break;

				t = cells[y][x - k].emptyMarker;
				if (t == tile) {
					countTileType(x - k, y);
					cells[y][x - k].visible = false;
					scoreTile(x - k, y);
				} else
					break;
			}
			break;
		case 3:
			for (k = 1; k <= 8; k++) {
				if (x + k > 7)
					break;

				t = cells[y][x + k].emptyMarker;
				if (t == tile) {
					countTileType(x + k, y);
					cells[y][x + k].visible = false;
					scoreTile(x + k, y);
				} else
					break;
			}
			break;
		}
		cells[y][x].visible = false;
	}

	private void scoreTile(int x, int y) {

		byte count = 1;
		int j = 0;
		int k = 0;

		// 999 marks a cell not yet scored, so each cell is scored once. count is this cell plus
		// every other cell in the column already scored; e.g. gridRect[2] = 100, gridRect[4] = 10,
		// scoreOffset = 2 and count = 3 give 100 - 12 * 3 = 64.
		if (cells[y][x].bestCost == 999) {

			for (j = 0; j < 8; j++) {

				if (y != j && cells[j][x].bestCost != 999) {

					count++;
				}
			}

			// Unscored cells above in the same column get ownerId raised by one for each cell
			// scored below them.
			for (j = y - 1; j >= 0; j--) {

				if (cells[j][x].bestCost == 999) {

					cells[j][x].ownerId++;
				}
			}
			k = config.gridRect[2]
					- (config.gridRect[4] + scoreOffset) * count;

			cells[y][x].bestCost = k;
			cells[y][x].ownerId = count;
			columnCounts[x] = count;
		}
	}

	private void countTileType(int x, int y) {

		// Off-board cells, hidden cells and types 15 and up, such as 99 for empty, are ignored, so
		// callers may pass any coordinates.
		if (y >= 0 && y < 8 && x >= 0 && x < 8 && cells[y][x].visible
				&& cells[y][x].emptyMarker < 15) {

			if (typeCounts[cells[y][x].emptyMarker] < 99) {
				typeCounts[cells[y][x].emptyMarker]++;
			}
		}
	}

	private void addScoreEvent(int x, int y, int count) {

		// count arrives as the number of matching neighbours, so adding one gives the line length;
		// e.g. 2 becomes 3.
		count++;
		int total = 0;

		// Below level 3, ordinary types give 10/20/40 for lengths 3/4/5+ and type 12 gives
		// 30/60/120; types 13 and 14 there, and every tile from level 10 up, keep the raw length
		// as points.
		if (level < 3) {

			if (cells[y][x].emptyMarker < 12) {

				if (count <= 3)
					count = 10;
				else if (count == 4)
					count = 20;
				else if (count >= 5)
					count = 40;

			} else if (cells[y][x].emptyMarker == 12) {

				if (count <= 3)
					count = 30;
				else if (count == 4)
					count = 60;
				else if (count >= 5)
					count = 120;
			}
		} else if (level > 2 && level < 6) {

			// Levels 3..5: ordinary 20/40/80, type 12 30/60/120, types above 12 100/200/400.
			if (cells[y][x].emptyMarker < 12) {

				if (count <= 3)
					count = 20;
				else if (count == 4)
					count = 40;
				else if (count >= 5)
					count = 80;

			} else if (cells[y][x].emptyMarker == 12) {

				if (count <= 3)
					count = 30;
				else if (count == 4)
					count = 60;
				else if (count >= 5)
					count = 120;

			} else if (cells[y][x].emptyMarker > 12) {

				if (count <= 3)
					count = 100;
				else if (count == 4)
					count = 200;
				else if (count >= 5)
					count = 400;
			}
		} else if (level > 5 && level < 10) {

			// Levels 6..9 double the ordinary and type-12 values to 40/80/160 and 60/120/240;
			// types above 12 stay at 100/200/400.
			if (cells[y][x].emptyMarker < 12) {

				if (count <= 3)
					count = 40;
				else if (count == 4)
					count = 80;
				else if (count >= 5)
					count = 160;

			} else if (cells[y][x].emptyMarker == 12) {

				if (count <= 3)
					count = 60;
				else if (count == 4)
					count = 120;
				else if (count >= 5)
					count = 240;

			} else if (cells[y][x].emptyMarker > 12) {

				if (count <= 3)
					count = 100;
				else if (count == 4)
					count = 200;
				else if (count >= 5)
					count = 400;
			}
		}

		// E.g. level 4, an ordinary tile and length 4 give 40; with multiplier 2 the total is 80.
		total = count * multiplier;

		if (cells[y][x].visible && cells[y][x].emptyMarker < 99) {

			this.scoreEvents[this.eventCount].row = y;
			this.scoreEvents[this.eventCount].col = x;
			this.scoreEvents[this.eventCount].ttl = 5;
			this.scoreEvents[this.eventCount].offsetY = 0;
			this.scoreEvents[this.eventCount].points = total;
			this.scoreEvents[this.eventCount].type = cells[y][x].emptyMarker;

			// The index stops at 19, so once the pool is full later events overwrite the last slot
			// while multiplier still rises.
			if (this.eventCount < scoreEvents.length - 1) {

				this.eventCount++;
			}
			multiplier++;
		}
	}

	/**
	 * Runs clearMatches on every row of each flagged column, top to bottom, and clears the flag
	 * afterwards; resetting changed first makes it report this pass only.
	 */
	public final void update() {

		int col = 0;
		int row = 0;
		changed = false;
		for (col = 0; col < dirtyColumns.length; col++) {

			for (row = 0; row < 8; row++) {

				if (dirtyColumns[col]) {

					clearMatches(col, row);
				}
			}
			dirtyColumns[col] = false;
		}
	}

	/**
	 * Any ordinary type sets all 15 slots to 1; specials then take fixed slots: 12 gets slots 3
	 * and 6, 13 slot 2, 14 slot 5. With all three specials, 11 slots stay ordinary, so type 12
	 * takes 2 of 15 slots.
	 */
	private void setupBonusTiles(boolean[] tileChecker) {

		if (tileChecker[0]) {
			for (int i = 0; i < bonusTable.length; i++) {

				bonusTable[i] = 1;
			}
		}

		if (tileChecker[1]) {

			bonusTable[3] = 2;
			bonusTable[6] = 2;
		}

		if (tileChecker[2])
			bonusTable[2] = 3;
		if (tileChecker[3])
			bonusTable[5] = 4;
	}

	private int randomTile() {

		int j = 0;
		int a = 0;
		byte tile = 0;
		// A slot value of 1 rerolls from levelTiles until an ordinary type comes up; a value
		// outside 1..4 returns 0.
		a = bonusTable[Util.nextRandom(bonusTable.length) + 0];

		if (a == 1) {

			tile = levelTiles[level][Util.nextRandom(levelTiles[level].length)
					+ 0];

			while (tile > 11) {
				tile = levelTiles[level][Util.nextRandom(levelTiles[level].length)
						+ 0];
			}
		} else if (a == 2)
			tile = 12;
		else if (a == 3)
			tile = 13;
		else if (a == 4)
			tile = 14;

		return tile;
	}
}
