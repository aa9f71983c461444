import javax.microedition.midlet.MIDlet;
import cylalio.mobile.sony.k700.BaseCanvas;
import cylalio.mobile.wtk.midp20.MidiPlayer;

/**
 * Shared game state; the static fields are common to every instance.
 */
public abstract class GameBase extends BaseCanvas {
	public static MidiPlayer renderer;
	public static int maxValue;
	public static int stepSize;
	public static int noneValue;
	byte timerStart;
	public static int score;
	public static boolean paused;
	public String message;
	boolean gameOver;
	int cursorX;
	int cellGap;
	int textWidth;
	int cursorY;
	int selectedIndex;
	int turnCount;
	LevelData levelData;
	byte difficulty;
	BoardCell[][] board;
	byte phase;
	MatchBoard menu;
	int stateNone;
	int stateStart;
	int stateActive;
	int stateEnd;
	int resultCode;
	boolean soundOn;
	boolean musicOn;
	String title;
	int lives;
	int level;
	int boardSize;
	boolean isReady;
	boolean isLoaded;
	byte inventory[];
	boolean hasSaved;
	byte tickCount;
	byte maxTicks;
	short[] lookupTable;
	int bonus;
	int combo;
	int highScore;
	int wins;
	int losses;
	boolean showHelp;
	byte startLives;
	byte startTime;
	byte startLevel;
	int elapsed;
	int remaining;
	boolean dirty;
	int[] scores;
	String labels[];
	int labelCount;
	int maxItems;
	boolean vibrate;
	byte speed;
	int offsetXs;
	int offsetYs;
	byte weights[];
	int hits;
	int misses;
	int streak;
	int best;
	int totalTime;
	int attempts;
	String playerName;
	String lastName;
	byte mode;
	boolean finished;
	int counter;
	boolean wrapped;
	int maxRetries;
	byte fastDelays[];
	byte slowDelays[];
	int startX;
	int startY;
	int timeLimit;
	int pendingAction;
	long startMillis;
	boolean interrupted;
	byte lastKey;
	boolean loaded;
	int counts[];
	boolean active;
	byte tempo;
	int totalLines;
	int lineCount;
	boolean isMuted;
	boolean isLooping;
	boolean isPlaying;
	int frameIndex;
	int frameLimit;
	byte rowIndex;
	byte colIndex;
	long lastUpdate;
	boolean needsRedraw;
	boolean needsLayout;
	boolean needsSave;
	boolean needsSound;
	boolean enabled2;

	public GameBase(MIDlet midlet) {
		super(midlet);
		timerStart = 94;
		message = "";
		gameOver = false;
		cursorX = 0;
		// Pixels between two cells of the grid.
		cellGap = 2;
		textWidth = 0;
		cursorY = 0;
		// Starts at -1, the same value as noneValue.
		selectedIndex = -1;
		turnCount = 0;
		// Cells start null; boardSize below keeps the same 8.
		board = new BoardCell[8][8];
		phase = 0;
		// The four state codes run 0 to 3 in order.
		stateNone = 0;
		stateStart = 1;
		stateActive = 2;
		stateEnd = 3;
		resultCode = 0;
		soundOn = false;
		musicOn = false;
		title = "";
		lives = 0;
		level = 0;
		boardSize = 8;
		isReady = false;
		isLoaded = false;
		inventory = new byte[15];
		hasSaved = false;
		tickCount = 0;
		maxTicks = 10;
		bonus = 0;
		combo = 0;
		highScore = 0;
		wins = 0;
		losses = 0;
		showHelp = false;
		startLives = 3;
		startTime = 20;
		startLevel = 0;
		elapsed = 0;
		remaining = 0;
		dirty = false;
		maxItems = 5;
		vibrate = false;
		speed = 1;
		offsetXs = 0;
		offsetYs = 0;
		// Five equal weights of 20 add up to 100.
		weights = (new byte[] {
			20, 20, 20, 20, 20
		});
		hits = 0;
		misses = 0;
		streak = 0;
		best = 0;
		totalTime = 0;
		attempts = 0;
		playerName = "";
		lastName = "";
		mode = 0;
		finished = false;
		counter = 0;
		wrapped = false;
		maxRetries = 5;
		// Both tables hold ten delays; the fast one drops to 6 while the slow one stops at 8.
		fastDelays = (new byte[] {
			12, 12, 12, 8, 8, 8, 6, 6, 6, 6
		});
		slowDelays = (new byte[] {
			12, 12, 12, 12, 12, 12, 8, 8, 8, 8
		});
		startX = 0;
		startY = 0;
		timeLimit = 120;
		pendingAction = 0;
		startMillis = 0L;
		interrupted = false;
		lastKey = 0;
		loaded = false;
		counts = (new int[] {
			0, 0, 0, 0, 0, 0
		});
		active = false;
		tempo = 0;
		totalLines = 0;
		lineCount = 0;
		isMuted = false;
		isLooping = false;
		isPlaying = false;
		frameIndex = 0;
		frameLimit = 0;
		rowIndex = 0;
		colIndex = 0;
		lastUpdate = 0L;
		needsRedraw = false;
		needsLayout = false;
		needsSave = false;
		needsSound = false;
		enabled2 = true;
		// Each new instance replaces the shared static player.
		renderer = new MidiPlayer();
	}

	static {
		// Runs once per class load, so score and paused are not reset by building a new instance.
		maxValue = 100;
		stepSize = 1;
		noneValue = -1;
		score = 0;
		paused = false;
	}
}
