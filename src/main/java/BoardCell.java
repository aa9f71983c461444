/**
 * Holds one grid square's state; the constructor sets a visible, unoccupied, unselected cell with
 * owner 0, and bestCost starts at 999.
 */
public final class BoardCell {
	byte emptyMarker;
	boolean occupied;
	boolean visible;
	int row;
	int col;
	int bestCost = 999;
	byte pieceCode;
	byte ownerId;
	boolean selected;

	public BoardCell() {
		emptyMarker = 99;
		occupied = false;
		visible = true;
		row = 0;
		col = 0;
		pieceCode = 13;
		ownerId = 0;
		selected = false;
	}
}
