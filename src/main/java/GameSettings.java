public final class GameSettings {
	int startScore;
	byte maxLives;
	byte maxTurns;
	int minScore;
	int bestScore;
	int lastScore;
	int limit;

	/**
	 * Defaults only; nothing here enforces limit or the score bounds.
	 */
	public GameSettings() {
		startScore = 0;
		maxLives = 3;
		maxTurns = 5;
		minScore = 0;
		bestScore = 0;
		lastScore = 0;
		limit = 99;
	}
}
