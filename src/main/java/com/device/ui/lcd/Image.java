/*
 * Holds an Android Bitmap for MIDP image calls. An image is either decoded from game resources or
 * created blank for drawing. Each getGraphics call returns a new Graphics over the same bitmap,
 * with default color, font and a full clip.
 */
package com.device.ui.lcd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * MIDP 图片：包装一张 Bitmap。
 */
public final class Image {

    final Bitmap bitmap;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** 读取游戏资源中的 PNG，路径与调用者给出的完全一致。 */
    public static Image createImage(String name) throws IOException {
        InputStream in = MIDPHelper.getResourceAsStream(name);
        // A missing resource and an undecodable one both raise IOException carrying the name.
        if (in == null) {
            throw new IOException(name);
        }
        try {
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b == null) {
                throw new IOException(name);
            }
            return new Image(b);
        } finally {
            // The stream is closed on every exit from the try, including decode failures.
            in.close();
        }
    }

    /** 可绘制的图片，初始为白色。 */
    public static Image createImage(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A new bitmap starts fully transparent, so it is filled with opaque white.
        b.eraseColor(0xffffffff);
        return new Image(b);
    }

    public Graphics getGraphics() {
        return new Graphics(bitmap);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        // Writes ARGB values starting at offset, with rows scanlength apart, as Bitmap.getPixels
        // defines.
        bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
    }
}
