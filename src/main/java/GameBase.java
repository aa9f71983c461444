/*
 * Defines an abstract canvas holding the state of a grid game: an 8 by 8 BoardCell board, cursor
 * and swap values, banner and transition settings, timer and delay tables, score counters and two
 * cheat flags. The constructor hands the MIDlet to BaseCanvas and then sets starting values, while
 * a static block seeds the class-wide level, step and pause values once per class load. No methods
 * are defined here; the fields are the shared data. Each construction puts a new MidiPlayer into
 * the static midiPlayer field, which all instances share.
 */
import javax.microedition.midlet.MIDlet;
import cylalio.mobile.sony.k700.BaseCanvas;
import cylalio.mobile.wtk.midp20.MidiPlayer;

public abstract class GameBase extends BaseCanvas {
	/**
	 * Static, so every instance sees the same player, and each new GameBase replaces it.
	 */
	public static MidiPlayer midiPlayer;
	public static int maxValue;
	public static int stepSize;
	public static int currentLevel;
	byte gamePhase;
	public static int resumeScreen;
	public static boolean paused;
	public String message;
	boolean gameOver;
	int cursorRow;
	int cellGap;
	int textWidth;
	int cursorColumn;
	int selectedIndex;
	int swapDirection;
	LevelData levelData;
	byte pickState;
	BoardCell[][] board;
	byte phase;
	MatchBoard menu;
	int directionUp;
	int directionDown;
	int directionLeft;
	int directionRight;
	int resultCode;
	boolean lowTargetsCheat;
	boolean noTimerCheat;
	String title;
	int bannerX;
	int bannerY;
	int bannerStep;
	boolean isReady;
	boolean isLoaded;
	byte typeCounts[];
	boolean hasSaved;
	byte tickCount;
	byte maxTicks;
	short[] lookupTable;
	int arrowLeftX;
	int arrowRightX;
	int slideRow;
	int slideColumn;
	int slideDirection;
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
	byte transitionStage;
	int offsetXs;
	int offsetYs;
	byte transitionSteps[];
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
	int score;
	boolean countsShown;
	int maxRetries;
	/**
	 * Each table has ten delays; positions 0 to 2 hold 12 in both, after which the fast table
	 * drops to 8 and then 6, while the slow table holds 12 through position 5 and never goes below
	 * 8.
	 */
	byte fastDelays[];
	byte slowDelays[];
	int timerWarning;
	int timerDrain;
	int timeLimit;
	int timeLeft;
	long startMillis;
	boolean interrupted;
	byte lastKey;
	boolean loaded;
	int counts[];
	boolean active;
	byte infoPanel;
	int totalLines;
	int lineCount;
	boolean isMuted;
	boolean isLooping;
	boolean verticalTimer;
	int frameIndex;
	int frameLimit;
	byte redrawMode;
	byte queuedAction;
	long menuFps;
	boolean needsRedraw;
	boolean needsLayout;
	boolean needsSave;
	boolean needsSound;
	boolean enabled2;

	/**
	 * levelData, pickState, menu, lookupTable, scores, labels and labelCount are not assigned
	 * here, so they keep Java defaults: null for the references and zero for the numbers.
	 */
	public GameBase(MIDlet midlet) {
		// Java requires super(midlet) before anything else, so BaseCanvas is set up before any of
		// the assignments below.
		super(midlet);
		gamePhase = 94;
		message = "";
		gameOver = false;
		cursorRow = 0;
		// Pixels between two cells of the grid.
		cellGap = 2;
		textWidth = 0;
		cursorColumn = 0;
		// Starts at -1, the same value as currentLevel.
		selectedIndex = -1;
		swapDirection = 0;
		// Cells start null.
		board = new BoardCell[8][8];
		phase = 0;
		// The four swap direction codes run 0 to 3 in order.
		directionUp = 0;
		directionDown = 1;
		directionLeft = 2;
		directionRight = 3;
		resultCode = 0;
		lowTargetsCheat = false;
		noTimerCheat = false;
		title = "";
		bannerX = 0;
		bannerY = 0;
		bannerStep = 8;
		isReady = false;
		isLoaded = false;
		// One zeroed counter for each of fifteen types, stored as bytes.
		typeCounts = new byte[15];
		hasSaved = false;
		tickCount = 0;
		maxTicks = 10;
		arrowLeftX = 0;
		arrowRightX = 0;
		slideRow = 0;
		slideColumn = 0;
		slideDirection = 0;
		showHelp = false;
		// Three lives, a startTime of 20 and level 0 are the starting values.
		startLives = 3;
		startTime = 20;
		startLevel = 0;
		elapsed = 0;
		remaining = 0;
		dirty = false;
		maxItems = 5;
		vibrate = false;
		transitionStage = 1;
		offsetXs = 0;
		offsetYs = 0;
		// Five equal steps of 20, one for each transition stage.
		transitionSteps = (new byte[] {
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
		score = 0;
		countsShown = false;
		maxRetries = 5;
		fastDelays = (new byte[] {
			12, 12, 12, 8, 8, 8, 6, 6, 6, 6
		});
		slowDelays = (new byte[] {
			12, 12, 12, 12, 12, 12, 8, 8, 8, 8
		});
		timerWarning = 0;
		timerDrain = 0;
		// timeLimit starts at 120 while timeLeft stays 0 until other code sets it.
		timeLimit = 120;
		timeLeft = 0;
		startMillis = 0L;
		interrupted = false;
		lastKey = 0;
		loaded = false;
		// Six counters, held as ints, unlike the byte typeCounts.
		counts = (new int[] {
			0, 0, 0, 0, 0, 0
		});
		active = false;
		infoPanel = 0;
		totalLines = 0;
		lineCount = 0;
		isMuted = false;
		isLooping = false;
		verticalTimer = false;
		frameIndex = 0;
		frameLimit = 0;
		redrawMode = 0;
		queuedAction = 0;
		menuFps = 0L;
		needsRedraw = false;
		needsLayout = false;
		needsSave = false;
		needsSound = false;
		enabled2 = true;
		// Runs on every construction, so a player created by an earlier instance is no longer
		// reachable through midiPlayer.
		midiPlayer = new MidiPlayer();
	}

	static {
		// Runs once per class load, so resumeScreen and paused are not reset by building a new instance.
		maxValue = 100;
		stepSize = 1;
		currentLevel = -1;
		resumeScreen = 0;
		paused = false;
	}
}
