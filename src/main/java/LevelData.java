public final class LevelData {
	public int tileWidth;
	public int tileHeight;
	public int spriteWidth;
	public int spriteHeight;
	public int offsetX;
	public int offsetY;
	public short[] tileIds;
	public int[][] groupBounds;
	public int[][] groupLimits;
	public short[] palette;
	public int animationIndex;
	public int[] rangeStarts;
	public int[] rangeEnds;
	public int[] altStarts;
	public int[] altEnds;
	public int baseIndex;
	public short[] frameIds;
	public short[] colorIds;
	public short[] soundIds;
	public short[] mapIds;
	public short[] spawnIds;
	public short[] itemIds;
	public int lineWidth;
	public int lineHeight;
	boolean mirrored;
	Animation source;

	/**
	 * mirrored is set false and then overwritten, so it always ends as flags.
	 */
	public LevelData(Animation source, boolean flags) {
		groupBounds = new int[15][2];
		groupLimits = new int[15][2];
		animationIndex = 0;
		rangeStarts = new int[5];
		rangeEnds = new int[5];
		altStarts = new int[5];
		altEnds = new int[5];
		mirrored = false;
		this.source = source;
		mirrored = flags;
	}

	/**
	 * Fixed-size arrays limit how many matching entries each table can hold.
	 */
	public final void load() {
		tileIds = source.getLayer(1, 0, 0, 1);
		palette = source.getLayer(1, 0, 2, 0);
		short[] header = source.getLayer(16, 0, 0, 1);
		tileWidth = source.getLayerValue(header, 1);
		tileHeight = source.getLayerValue(header, 2);
		short[] block = source.getLayer(16, 0, 0, 3);
		spriteWidth = source.getLayerValue(block, 1);
		spriteHeight = source.getLayerValue(block, 2);
		short[] group = source.getLayer(11, 0, 6, 0);
		offsetX = source.getLayerValue(group, 1);
		offsetY = source.getLayerValue(group, 2);
		animationIndex = source.getLayer(13, 0, 10, 0)[6];
		int count = source.getPageFrameCount(16, 1, 0);

		int index = 0;
		// Only entries whose first element is 16 are kept; at most five fit rangeStarts and
		// rangeEnds.
		for (int i = 0; i < count; i++) {
			short[] entry;
			if ((entry = source.getLayer(16, 1, 0, i))[0] == 16) {
				rangeStarts[index] = source.getLayerValue(entry, 1);
				rangeEnds[index] = source.getLayerValue(entry, 2);
				index++;
			}
		}
		for (int i = 0; i < 15; i++) {
			int groupCount = source.getPageFrameCount(15, 2, i);
			int slot = 0;
			// Each group has two slots, so at most two matching entries per group fit.
			for (int k = 0; k < groupCount; k++) {
				short[] entry;
				if ((entry = source.getLayer(15, 2, i, k))[0] == 16) {
					groupBounds[i][slot] = source.getLayerValue(entry, 1);
					groupLimits[i][slot] = source.getLayerValue(entry, 2);
					slot++;
				}
			}
		}

		// alternate ranges are filled from the last slot backwards
		int n = 4;
		// At most five matching entries fit, filling slots 4 down to 0.
		int altCount = source.getPageFrameCount(17, 1, 0);
		for (int i = 0; i < altCount; i++) {
			short[] entry;
			if ((entry = source.getLayer(17, 1, 0, i))[0] == 16) {
				altStarts[n] = source.getLayerValue(entry, 1);
				altEnds[n] = source.getLayerValue(entry, 2);
				n--;
			}
		}

		// Mirrored reads field 2 of both records, otherwise field 1; e.g. 40 minus 8 gives 32.
		short[] base = source.getLayer(1, 0, 0, 2);
		if (mirrored) {
			baseIndex = source.getLayerValue(base, 2);
		} else {
			baseIndex = source.getLayerValue(base, 1);
		}

		// This offset is taken straight from the array, not through getLayerValue.
		short[] rec = source.getLayer(16, 2, 0, 0);
		if (mirrored) {
			baseIndex -= rec[2];
		} else {
			baseIndex -= rec[1];
		}

		frameIds = source.getLayer(15, 0, 3, 4);
		colorIds = source.getLayer(1, 0, 3, 0);

		lineWidth = source.getLayer(7, 0, 0, 0)[3];
		lineHeight = source.getLayer(7, 0, 0, 1)[4];

		soundIds = source.getLayer(1, 0, 0, 3);
		mapIds = source.getLayer(1, 0, 0, 4);
		spawnIds = source.getLayer(1, 0, 0, 5);
		itemIds = source.getLayer(1, 1, 0, 4);
	}
}
