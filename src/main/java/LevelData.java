/**
 * Reads layout numbers from an Animation source into public fields. The constructor only allocates
 * the fixed-size position arrays and stores the source and the timer orientation; load() must run
 * before any rectangle, tile size, digit position or timerMax is read, since until then the
 * rectangle references are null and the ints zero. Every value comes from getLayer, getLayerValue
 * or getPageFrameCount calls with fixed arguments, and the steps in load() do not depend on one
 * another except for timerMax, which is set and then reduced.
 */
public final class LevelData {
	public int levelTensX;
	public int levelTensY;
	public int levelUnitsX;
	public int levelUnitsY;
	public int slideStartX;
	public int slideStartY;
	public short[] gridRect;
	public int[][] countDigitX;
	public int[][] countDigitY;
	public short[] storyRect;
	public int digitWidth;
	public int[] scoreDigitX;
	public int[] scoreDigitY;
	public int[] lifeX;
	public int[] lifeY;
	public int timerMax;
	public short[] infoRect;
	public short[] clipRegion1Rect;
	public short[] clipRegion3Rect;
	public short[] mainClip;
	public short[] overlayClip;
	public short[] bannerRect;
	public int tileWidth;
	public int tileHeight;
	boolean verticalTimer;
	Animation source;

	/**
	 * Allocates fifteen two-slot count-digit arrays and five slots each for score digits and lifeX
	 * and lifeY; no source data is read here.
	 */
	public LevelData(Animation source, boolean verticalTimer) {
		countDigitX = new int[15][2];
		countDigitY = new int[15][2];
		digitWidth = 0;
		scoreDigitX = new int[5];
		scoreDigitY = new int[5];
		lifeX = new int[5];
		lifeY = new int[5];
		this.source = source;
		this.verticalTimer = verticalTimer;
	}

	/**
	 * Array slots that no matching entry reaches keep their earlier contents, which are zero after
	 * construction.
	 */
	public final void load() {
		gridRect = source.getLayer(1, 0, 0, 1);
		storyRect = source.getLayer(1, 0, 2, 0);
		short[] header = source.getLayer(16, 0, 0, 1);
		levelTensX = source.getLayerValue(header, 1);
		levelTensY = source.getLayerValue(header, 2);
		short[] block = source.getLayer(16, 0, 0, 3);
		levelUnitsX = source.getLayerValue(block, 1);
		levelUnitsY = source.getLayerValue(block, 2);
		short[] group = source.getLayer(11, 0, 6, 0);
		slideStartX = source.getLayerValue(group, 1);
		slideStartY = source.getLayerValue(group, 2);
		// Element 6 of this record is read directly instead of through getLayerValue.
		digitWidth = source.getLayer(13, 0, 10, 0)[6];
		// count bounds the scan of entries for score digit positions; index counts only the
		// matching ones.
		int count = source.getPageFrameCount(16, 1, 0);

		int index = 0;
		// Only entries whose first element is 16 are kept; at most five fit scoreDigitX and
		// scoreDigitY.
		for (int i = 0; i < count; i++) {
			short[] entry;
			if ((entry = source.getLayer(16, 1, 0, i))[0] == 16) {
				scoreDigitX[index] = source.getLayerValue(entry, 1);
				scoreDigitY[index] = source.getLayerValue(entry, 2);
				index++;
			}
		}
		// slot restarts at 0 for each of the fifteen groups, so group i's matches fill
		// countDigitX[i][0] and then countDigitX[i][1].
		for (int i = 0; i < 15; i++) {
			int groupCount = source.getPageFrameCount(15, 2, i);
			int slot = 0;
			for (int k = 0; k < groupCount; k++) {
				short[] entry;
				if ((entry = source.getLayer(15, 2, i, k))[0] == 16) {
					countDigitX[i][slot] = source.getLayerValue(entry, 1);
					countDigitY[i][slot] = source.getLayerValue(entry, 2);
					slot++;
				}
			}
		}

		// alternate ranges are filled from the last slot backwards
		int n = 4;
		// With n starting at 4, three matching entries fill lifeX[4], lifeX[3] and lifeX[2],
		// leaving slots 0 and 1 unchanged.
		int altCount = source.getPageFrameCount(17, 1, 0);
		for (int i = 0; i < altCount; i++) {
			short[] entry;
			if ((entry = source.getLayer(17, 1, 0, i))[0] == 16) {
				lifeX[n] = source.getLayerValue(entry, 1);
				lifeY[n] = source.getLayerValue(entry, 2);
				n--;
			}
		}

		// A vertical timer reads field 2 of both records, otherwise field 1; e.g. 40 minus 8 gives 32.
		short[] base = source.getLayer(1, 0, 0, 2);
		if (verticalTimer) {
			timerMax = source.getLayerValue(base, 2);
		} else {
			timerMax = source.getLayerValue(base, 1);
		}

		// rec is indexed directly, while base goes through getLayerValue.
		short[] rec = source.getLayer(16, 2, 0, 0);
		if (verticalTimer) {
			timerMax -= rec[2];
		} else {
			timerMax -= rec[1];
		}

		// These rectangles are the arrays getLayer returns, stored without conversion.
		infoRect = source.getLayer(15, 0, 3, 4);
		clipRegion1Rect = source.getLayer(1, 0, 3, 0);

		// Width and height come from two different records of one group, at elements 3 and 4.
		tileWidth = source.getLayer(7, 0, 0, 0)[3];
		tileHeight = source.getLayer(7, 0, 0, 1)[4];

		clipRegion3Rect = source.getLayer(1, 0, 0, 3);
		mainClip = source.getLayer(1, 0, 0, 4);
		overlayClip = source.getLayer(1, 0, 0, 5);
		bannerRect = source.getLayer(1, 1, 0, 4);
	}
}
