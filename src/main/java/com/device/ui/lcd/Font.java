/*
 * Wraps a Paint whose size and style come from MIDP constants, and takes the height and ascent
 * from its integer metrics. Graphics copies the typeface and size and uses the ascent to place
 * text.
 */
package com.device.ui.lcd;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * MIDP 字体：用 Paint 的文字度量实现。
 */
public final class Font {

    /** 文字的 Paint（字形和字号），Graphics 画字时取用。 */
    final Paint paint = new Paint();

    /** 基线到字顶的距离，TOP 锚点用。 */
    final int ascent;

    private final int height;

    private Font(int style, int size) {
        // 字号 SIZE_SMALL(8)、SIZE_MEDIUM(0)、SIZE_LARGE(16) 分别取 12、14、16 像素。
        paint.setTextSize(size == 8 ? 12 : size == 16 ? 16 : 14);
        // STYLE_BOLD(1)、STYLE_ITALIC(2) 与 Typeface 的取值相同。
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, style & 3));
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Android's ascent is negative (above the baseline), so it is negated here. Height is
        // descent minus ascent: descent 4 and ascent -13 give 17.
        ascent = -fm.ascent;
        height = fm.descent - fm.ascent;
    }

    /**
     * face is not used, and every call builds a new Font.
     */
    public static Font getFont(int face, int style, int size) {
        return new Font(style, size);
    }

    public int getHeight() {
        return height;
    }

    public int stringWidth(String s) {
        // Rounded up, so a measured width of 30.2 reports 31.
        return (int) Math.ceil(paint.measureText(s));
    }
}
