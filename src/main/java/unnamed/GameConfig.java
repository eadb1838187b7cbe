/*
 * Holds shared static settings that are all set once when the class is first loaded: screen size,
 * the font with its measured height and glyph width, and fixed lookup tables.
 */
package unnamed;

import com.device.ui.lcd.Font;

public final class GameConfig {
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	/**
	 * Computed once at load as 240 >> 1 = 120, so later changes to screenWidth leave it unchanged.
	 */
	public static int textWidth = screenWidth >> 1;
	public static final Font font;
	public static final int fontHeight;
	public static final int glyphWidth;
	public static int keyLayout;
	public static final int[][] rotationTable;
	public static final int[][] mapGrid;
	public static final int[] shakeOffsets;
	public static final int[] hitSpriteIds;

	static {
		font = Font.getFont(0, 0, 8);
		fontHeight = font.getHeight();
		// Measured from one CJK glyph, so it gives a full-width character's width.
		glyphWidth = font.stringWidth("\u4e00"); // 一
		keyLayout = 2;
		// Every row is a permutation of 0 to 7, and row 0 is the identity, so rotationTable[0][5]
		// is 5.
		rotationTable = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7},
				{1, 0, 3, 2, 6, 7, 4, 5},
				{2, 3, 0, 1, 5, 4, 7, 6},
				{3, 2, 1, 0, 7, 6, 5, 4},
				{4, 6, 5, 7, 0, 1, 2, 3},
				{5, 7, 4, 6, 2, 3, 0, 1},
				{6, 4, 7, 5, 1, 0, 3, 2},
				{7, 5, 6, 4, 3, 2, 1, 0}};
		mapGrid = new int[][]{{23, 15, 61, 1, 8, 0, 58, 57, 46, 3},
				{22, 14, 62, 4, 0, 0, 0, 56, 60, 36},
				{21, 13, 63, 5, 0, 26, 0, 34, 59, 38},
				{20, 12, 0, 6, 0, 25, 0, 33, 47, 39},
				{0, 11, 9, 7, 50, 24, 27, 28, 48, 40},
				{19, 18, 17, 10, 0, 51, 0, 29, 49, 41},
				{0, 0, 0, 16, 0, 52, 0, 30, 31, 32},
				{45, 44, 43, 42, 0, 53, 54, 55, 0, 0}};
		shakeOffsets = new int[]{-3, -6, 3, 6};
		hitSpriteIds = new int[]{2};
	}

}
