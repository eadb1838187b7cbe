/*
 * Implements MIDP drawing on an Android Canvas over a bitmap. Every draw call adds the translate
 * offset (tx, ty) to its coordinates. The clip is kept in absolute coordinates and applied as a
 * single canvas save layer above baseSave; setClip restores to that count and creates the layer
 * again. Fill, line and text each have their own Paint, and setColor gives all three the same
 * opaque color. Anchors for strings and images are turned into a top-left or baseline point before
 * drawing.
 */
package com.device.ui.lcd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * MIDP 画笔：在 android.graphics.Canvas 上绘制。坐标都加上 translate 的偏移；
 * 裁剪区以绝对坐标保存在 Canvas 的一层 save 中。
 */
public final class Graphics {

    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int RIGHT = 8;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;

    private final Canvas canvas;
    /**
     * Save count taken before any clip. setClip restores to it, so clips replace each other
     * instead of nesting.
     */
    private final int baseSave;
    private final Paint fill = new Paint();
    private final Paint line = new Paint();
    private final Paint text = new Paint();
    private Font font;
    private int tx, ty;
    private int clipX, clipY, clipW, clipH;

    public Graphics(Bitmap bitmap) {
        canvas = new Canvas(bitmap);
        baseSave = canvas.save();
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(1);
        // 方头线端各伸出半个像素，使两端的像素都画上，与 MIDP 相同。
        line.setStrokeCap(Paint.Cap.SQUARE);
        text.setAntiAlias(true);
        // Starting state: opaque black, the default font, and a clip that covers the whole bitmap.
        setColor(0);
        setFont(Font.getFont(0, 0, 0));
        setClip(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public void setColor(int rgb) {
        // MIDP colors have no alpha, so the top byte is forced to opaque: 0x00FF00 becomes
        // 0xFF00FF00.
        int argb = 0xff000000 | rgb;
        fill.setColor(argb);
        line.setColor(argb);
        text.setColor(argb);
    }

    public void setColor(int red, int green, int blue) {
        // Each component is masked to 0..255 before packing; (255, 128, 0) gives 0xFF8000.
        setColor((red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff);
    }

    public void setFont(Font font) {
        text.setTypeface(font.paint.getTypeface());
        text.setTextSize(font.paint.getTextSize());
        this.font = font;
    }

    /** 替换裁剪区（不与原裁剪区求交），坐标相对于当前的 translate。 */
    public void setClip(int x, int y, int width, int height) {
        // Stored in absolute coordinates so a later translate does not move the clip; getClipX and
        // getClipY subtract the current offset again.
        clipX = x + tx;
        clipY = y + ty;
        clipW = width;
        clipH = height;
        // Drops the old clip layer and adds a fresh one, so the new rectangle is not intersected
        // with the old one.
        canvas.restoreToCount(baseSave);
        canvas.save();
        canvas.clipRect(clipX, clipY, clipX + width, clipY + height);
    }

    public int getClipX() {
        return clipX - tx;
    }

    public int getClipY() {
        return clipY - ty;
    }

    public int getClipWidth() {
        return clipW;
    }

    public int getClipHeight() {
        return clipH;
    }

    public void translate(int x, int y) {
        tx += x;
        ty += y;
    }

    public void fillRect(int x, int y, int width, int height) {
        // A zero or negative size draws nothing.
        if (width > 0 && height > 0) {
            canvas.drawRect(x + tx, y + ty, x + tx + width, y + ty + height, fill);
        }
    }

    /** 与 MIDP 相同，边框占 width+1 × height+1 个像素。 */
    public void drawRect(int x, int y, int width, int height) {
        if (width >= 0 && height >= 0) {
            // Drawn as four one-pixel strips; with width 3 the top edge covers x..x+3, which is
            // four pixels.
            fillRect(x, y, width + 1, 1);
            fillRect(x, y + height, width + 1, 1);
            fillRect(x, y, 1, height + 1);
            fillRect(x + width, y, 1, height + 1);
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        // The half-pixel shift centres the 1-pixel stroke on pixel centres; with the square caps,
        // (0,0)-(2,0) covers pixels 0 to 2.
        canvas.drawLine(x1 + tx + 0.5f, y1 + ty + 0.5f, x2 + tx + 0.5f, y2 + ty + 0.5f, line);
    }

    public void drawString(String str, int x, int y, int anchor) {
        x += tx;
        y += ty;
        // HCENTER moves left by half the measured width and RIGHT by all of it. A width of 51.6
        // with HCENTER moves 25 pixels.
        if ((anchor & (HCENTER | RIGHT)) != 0) {
            float w = text.measureText(str);
            x -= (anchor & HCENTER) != 0 ? (int) (w / 2) : (int) w;
        }
        if ((anchor & BOTTOM) != 0) {
            // Canvas draws at the baseline, so for BOTTOM the baseline goes height minus ascent
            // (the descent) above y.
            y += font.ascent - font.getHeight();
        } else if ((anchor & BASELINE) == 0) {
            // TOP 或 0：y 是字顶。
            y += font.ascent;
        }
        canvas.drawText(str, x, y, text);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        Bitmap b = img.bitmap;
        // anchorX and anchorY turn the anchor into a top-left corner before the translate is
        // added.
        canvas.drawBitmap(b, anchorX(x, b.getWidth(), anchor) + tx, anchorY(y, b.getHeight(), anchor) + ty, null);
    }

    /**
     * 画图片的一块，transform 为 MIDP Sprite 的 TRANS_*（先镜像，再顺时针旋转）；
     * 4 到 7 旋转 90 度，目标区宽高互换。
     */
    public void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform,
            int x_dest, int y_dest, int anchor) {
        // Transforms 4 to 7 swap rows and columns, so a 10×20 region fills a 20×10 destination.
        int w = transform >= 4 ? height : width;
        int h = transform >= 4 ? width : height;
        int dx = anchorX(x_dest, w, anchor) + tx;
        int dy = anchorY(y_dest, h, anchor) + ty;
        // 区域内的点 (u,v) 落到 (a*u + b*v + c, d*u + e*v + f)。
        int a = 0, b = 0, c = 0, d = 0, e = 0, f = 0;
        switch (transform) {
        case 0: a = 1; e = 1; break;                             // NONE
        case 1: a = 1; e = -1; f = height; break;                // MIRROR_ROT180
        case 2: a = -1; c = width; e = 1; break;                 // MIRROR
        case 3: a = -1; c = width; e = -1; f = height; break;    // ROT180
        case 4: b = 1; d = 1; break;                             // MIRROR_ROT270
        case 5: b = -1; c = height; d = 1; break;                // ROT90
        case 6: b = 1; d = -1; f = width; break;                 // ROT270
        case 7: b = -1; c = height; d = -1; f = width; break;    // MIRROR_ROT90
        default: throw new IllegalArgumentException("transform " + transform);
        }
        Matrix m = new Matrix();
        // The matrix maps each source bitmap pixel into the destination. It removes the region
        // origin (x_src, y_src) through the linear part and adds the anchored destination. For
        // transform 0 this is a plain shift by dx − x_src and dy − y_src.
        m.setValues(new float[] {
                a, b, c - a * x_src - b * y_src + dx,
                d, e, f - d * x_src - e * y_src + dy,
                0, 0, 1 });
        canvas.save();
        // Clipping to the destination rectangle makes only the chosen region of the whole source
        // bitmap appear. The extra save and restore leave the setClip layer in place.
        canvas.clipRect(dx, dy, dx + w, dy + h);
        canvas.drawBitmap(src.bitmap, m, null);
        canvas.restore();
    }

    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
            boolean processAlpha) {
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Source rows are scanlength apart, starting at offset; they are packed tightly,
                // width apart, into the new bitmap.
                int p = rgbData[offset + row * scanlength + col];
                // Without processAlpha the alpha byte is forced to opaque.
                pixels[row * width + col] = processAlpha ? p : 0xff000000 | p;
            }
        }
        canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), x + tx, y + ty, null);
    }

    private static int anchorX(int x, int w, int anchor) {
        // HCENTER takes precedence over RIGHT: a 40-pixel image at x 100 with HCENTER starts at
        // 80.
        return (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
    }

    private static int anchorY(int y, int h, int anchor) {
        // VCENTER takes precedence over BOTTOM; with neither flag, y is the top edge.
        return (anchor & VCENTER) != 0 ? y - h / 2 : (anchor & BOTTOM) != 0 ? y - h : y;
    }
}
