/*
 * Exercises the Graphics and Image drawing layer pixel by pixel under native Robolectric graphics.
 * Each test draws into a freshly created image and reads its pixels back through getRGB. It then
 * checks where the paint landed, either through the bounding box of non-white pixels or through
 * exact colours. The tests cover image and text anchors, the eight region transforms, clip
 * handling under translate, and alpha handling in drawRGB.
 */
package com.device.ui.lcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

    private static final int WHITE = 0xffffffff;
    private static final int RED = 0xffff0000;

    /**
     * The whole image is read row by row into one array, so pixel (x, y) sits at index y * width +
     * x.
     */
    private static int[] pixels(Image img) {
        int[] p = new int[img.getWidth() * img.getHeight()];
        img.getRGB(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return p;
    }

    /** 画出的像素所占的矩形 {左, 上, 右, 下}（含边界）。 */
    private static int[] bounds(Image img) {
        int w = img.getWidth();
        int[] p = pixels(img);
        // The box starts inverted (left = width, top = height, right = bottom = -1), so the first
        // painted pixel sets all four sides. An untouched image keeps right < left, and the text
        // test relies on that to tell whether anything was drawn.
        int[] b = {w, img.getHeight(), -1, -1};
        for (int i = 0; i < p.length; i++) {
            if (p[i] != WHITE) {
                // i % w is the column and i / w the row. For example, with w = 20, index 126 is
                // (6, 6).
                b[0] = Math.min(b[0], i % w);
                b[1] = Math.min(b[1], i / w);
                b[2] = Math.max(b[2], i % w);
                b[3] = Math.max(b[3], i / w);
            }
        }
        return b;
    }

    private static Image solid(int w, int h) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, w, h);
        return img;
    }

    @Test
    public void imageAnchorsZeroAndTopLeftPlaceTheTopLeftCorner() {
        // Anchor 0 and anchor 20 (TOP | LEFT) must both put the image's top-left corner at (x, y).
        for (int anchor : new int[] {0, 20}) {
            Image dst = Image.createImage(20, 20);
            dst.getGraphics().drawImage(solid(4, 3), 5, 6, anchor);
            // A 4x3 image at (5, 6) covers columns 5..8 and rows 6..8 inclusive.
            assertEquals(java.util.Arrays.toString(new int[] {5, 6, 8, 8}),
                    java.util.Arrays.toString(bounds(dst)));
        }
    }

    @Test
    public void textAnchorsTopLeftAndBaselineHcenter() {
        Font font = Font.getFont(0, 0, 8);
        Image dst = Image.createImage(60, 40);
        Graphics g = dst.getGraphics();
        g.setFont(font);
        g.drawString("一二", 30, 20, Graphics.BASELINE | Graphics.HCENTER);
        int[] b = bounds(dst);
        assertTrue("CJK text is drawn", b[2] >= b[0]);
        // (left + right + 1) / 2 is the midpoint of the inclusive span. One pixel of rounding is
        // allowed against x = 30.
        assertTrue("centred on x", Math.abs((b[0] + b[2] + 1) / 2 - 30) <= 1);
        // With BASELINE, every painted row must lie strictly above y = 20.
        assertTrue("above the baseline", b[3] < 20);

        dst = Image.createImage(60, 40);
        g = dst.getGraphics();
        g.setFont(font);
        g.drawString("一二", 10, 5, 0);
        b = bounds(dst);
        // Anchor 0 acts like TOP | LEFT here. The test allows up to two blank pixels before the
        // first glyph's ink.
        assertTrue("right of x", b[0] >= 10 && b[0] <= 12);
        assertTrue("below y, within the font height", b[1] >= 5 && b[3] < 5 + font.getHeight());
    }

    @Test
    public void drawRegionAppliesTheEightMidpTransforms() {
        // 源区域 2x3 位于 4x5 图片的 (1,1)，6 个像素的颜色依次为 a..f：
        //   a b
        //   c d
        //   e f
        Image src = Image.createImage(4, 5);
        Graphics sg = src.getGraphics();
        // The green background is neither white nor one of the colours 1..6. If pixels from
        // outside the 2x3 region were copied, the painted count would go above 6.
        sg.setColor(0x00ff00);
        sg.fillRect(0, 0, 4, 5);
        for (int i = 0; i < 6; i++) {
            // Colours 1..6 become letters a..f through 'a' + colour - 1. i % 2 and i / 2 lay them
            // out two per row, starting at (1, 1).
            sg.setColor(i + 1);
            sg.fillRect(1 + i % 2, 1 + i / 2, 1, 1);
        }
        // Each entry lists the destination rows from top to bottom, separated by '/'. For example,
        // ROT90 turns the 2x3 region into 3x2: the left column e, c, a, read bottom-up, becomes
        // the top row "eca".
        String[] expected = {
            "ab/cd/ef", // 0 NONE
            "ef/cd/ab", // 1 MIRROR_ROT180
            "ba/dc/fe", // 2 MIRROR
            "fe/dc/ba", // 3 ROT180
            "ace/bdf",  // 4 MIRROR_ROT270
            "eca/fdb",  // 5 ROT90
            "bdf/ace",  // 6 ROT270
            "fdb/eca",  // 7 MIRROR_ROT90
        };
        for (int t = 0; t < 8; t++) {
            Image dst = Image.createImage(5, 5);
            // Anchor 0 places the transformed region's top-left corner at (1, 1), whatever its new
            // width and height.
            dst.getGraphics().drawRegion(src, 1, 1, 2, 3, t, 1, 1, 0);
            int[] p = pixels(dst);
            StringBuilder s = new StringBuilder();
            int painted = 0;
            for (int y = 0; y < 5; y++) {
                for (int x = 0; x < 5; x++) {
                    int c = p[y * 5 + x];
                    if (c != WHITE) {
                        painted++;
                        // Every output row starts at x = 1, so reaching x = 1 on any row after the
                        // first marks the start of a new row.
                        if (x == 1 && y > 1) {
                            s.append('/');
                        }
                        // Masking off the alpha gives back the value 1..6 that was set in the
                        // source.
                        s.append((char) ('a' + (c & 0xffffff) - 1));
                    }
                }
            }
            assertEquals("transform " + t, expected[t], s.toString());
            assertEquals("only the region, at (1,1)", 6, painted);
            assertEquals(1, bounds(dst)[0]);
            assertEquals(1, bounds(dst)[1]);
        }
    }

    @Test
    public void clipIsReplacedAndFollowsTranslate() {
        Image dst = Image.createImage(10, 10);
        Graphics g = dst.getGraphics();
        g.setClip(0, 0, 1, 1);
        g.translate(1, 1);
        // This clip replaces the earlier 1x1 clip instead of intersecting with it, and it is given
        // in translated coordinates. (1, 1) plus the translate (1, 1) is device (2, 2), so the
        // 10x10 fill paints only (2, 2)..(3, 3).
        g.setClip(1, 1, 2, 2);
        // getClipX reports the clip in the current translated coordinates, which gives 1 here.
        assertEquals(1, g.getClipX());
        g.setColor(0xff0000);
        g.fillRect(0, 0, 10, 10);
        assertEquals(java.util.Arrays.toString(new int[] {2, 2, 3, 3}),
                java.util.Arrays.toString(bounds(dst)));
        g.translate(-1, -1);
        // After translating back by (-1, -1), the same device clip reads as x = 2.
        assertEquals(2, g.getClipX());
    }

    @Test
    public void drawRgbBlendsOnlyWithAlpha() {
        Image dst = Image.createImage(2, 1);
        Graphics g = dst.getGraphics();
        int[] half = {0x80ff0000};
        // With processAlpha true, the half-transparent red is blended with the white background,
        // so the blue channel should land near 0x7f. With false at (1, 0), the alpha is ignored
        // and the pixel becomes opaque RED.
        g.drawRGB(half, 0, 1, 0, 0, 1, 1, true);
        g.drawRGB(half, 0, 1, 1, 0, 1, 1, false);
        int[] p = pixels(dst);
        assertTrue("blended", (p[0] & 0xff) > 0x60 && (p[0] & 0xff) < 0xa0);
        assertEquals(RED, p[1]);
    }
}
