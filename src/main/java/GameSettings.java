public final class GameSettings {
	int offsetY;
	byte riseSpeed;
	byte ttl;
	int row;
	int col;
	int points;
	int type;

	/**
	 * Defaults only; nothing here enforces type or the score bounds.
	 */
	public GameSettings() {
		offsetY = 0;
		riseSpeed = 3;
		ttl = 5;
		row = 0;
		col = 0;
		points = 0;
		type = 99;
	}
}
