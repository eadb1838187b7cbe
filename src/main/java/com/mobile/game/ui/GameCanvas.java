/*
 * Double-buffered 240×320 game surface shared by the game thread and the UI thread. paintFrame
 * runs the subclass's render into a private buffer and then copies it into frame while holding
 * frame's lock. The UI draws under the same lock, so it never shows a half-drawn frame; after the
 * copy the frame listener is called. Android key codes are mapped to MIDP codes and handed
 * straight to the subclass under the class lock. Focus changes become onPause and onResume, and
 * resume also repaints.
 */
package com.mobile.game.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.KeyEvent;

import com.device.ui.lcd.Displayable;
import com.device.ui.lcd.Graphics;


/**
 * 游戏画布：240x320 的离屏画面。游戏线程每帧调用 updateFrame() 和
 * paintFrame()（render 画完后才返回）；Activity 用 getFrame() 显示画面，用 keyPressed/keyReleased
 * 传入 Android 按键，用 notifyPause/notifyResume 通知失去和得到焦点。
 */
public abstract class GameCanvas extends Displayable {

    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;

    /**
     * Render target. Only paintFrame touches it, and paintFrame is synchronized, so two renders
     * never share it.
     */
    private final Bitmap buffer = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private final Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private final Canvas frameCanvas = new Canvas(frame);
    private final Paint copy = new Paint();
    private volatile Runnable frameListener;

    protected GameCanvas() {
        // SRC mode copies pixels exactly, alpha included, instead of blending the new frame over
        // the old one.
        copy.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    protected abstract void render(Graphics g);

    protected abstract void onPause();

    protected abstract void onResume();

    protected abstract void onKeyPressed(int keyCode);

    protected abstract void onKeyReleased(int keyCode);

    /**
     * 每帧画之前由游戏线程调用。按键不排队：像 MIDP 的事件线程那样一到就交给 onKeyPressed/onKeyReleased，
     * 所以游戏暂停或等待按键（不画帧）时也能收到按键，这里没有要做的事。
     */
    public void updateFrame() {
    }

    /** 画一帧：render 画到后台画面，再整张复制到 getFrame() 的画面。 */
    public synchronized void paintFrame() {
        // A new Graphics each frame, so translate, clip and color from the last frame do not carry
        // over.
        render(new Graphics(buffer));
        synchronized (frame) {
            frameCanvas.drawBitmap(buffer, 0, 0, copy);
        }
        // Read once into a local, because setFrameListener may change the volatile field from
        // another thread.
        Runnable l = frameListener;
        if (l != null) {
            l.run();
        }
    }

    /** 最近画完的一帧；读取或绘制时请 synchronized (该 Bitmap)。 */
    public Bitmap getFrame() {
        return frame;
    }

    /** 每画完一帧后在游戏线程中调用，例如 View::postInvalidate。 */
    public void setFrameListener(Runnable listener) {
        frameListener = listener;
    }

    /** 传入 Android 按键；不是游戏按键时返回 false。 */
    public boolean keyPressed(int androidKeyCode) {
        return deliverKey(androidKeyCode, true);
    }

    public boolean keyReleased(int androidKeyCode) {
        return deliverKey(androidKeyCode, false);
    }

    public void notifyPause() {
        onPause();
    }

    /** 得到焦点：像 MIDP 的 showNotify 之后那样重画一次（游戏暂停时它自己不画）。 */
    public void notifyResume() {
        onResume();
        // onResume runs before the repaint, so render draws after the subclass has handled the
        // resume.
        paintFrame();
    }

    private boolean deliverKey(int androidKeyCode, boolean pressed) {
        int code = toMidpKey(androidKeyCode);
        // Keys that are not game keys return false, so the activity can pass them on to default
        // handling.
        if (code == 0) {
            return false;
        }
        // 在画布类的锁中交付，游戏用 static synchronized 方法读取按键状态时不会丢失按键。
        synchronized (getClass()) {
            if (pressed) {
                onKeyPressed(code);
            } else {
                onKeyReleased(code);
            }
        }
        return true;
    }

    /**
     * Android 键码换成 MIDP 键码：方向键上下左右和中键为 -1..-5，左软键（SOFT_LEFT、MENU）为 -6，
     * 右软键（SOFT_RIGHT、BACK）为 -7，数字键为 '0'..'9'，* 为 42，# 为 35；其他键为 0。
     */
    public static int toMidpKey(int androidKeyCode) {
        switch (androidKeyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            return -1;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return -2;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return -3;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return -4;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            return -5;
        case KeyEvent.KEYCODE_SOFT_LEFT:
        case KeyEvent.KEYCODE_MENU:
            return -6;
        case KeyEvent.KEYCODE_SOFT_RIGHT:
        case KeyEvent.KEYCODE_BACK:
            return -7;
        case KeyEvent.KEYCODE_STAR:
            return '*';
        case KeyEvent.KEYCODE_POUND:
            return '#';
        default:
            if (androidKeyCode >= KeyEvent.KEYCODE_0 && androidKeyCode <= KeyEvent.KEYCODE_9) {
                // Digit key codes are contiguous, so KEYCODE_7 becomes '7' (55).
                return '0' + androidKeyCode - KeyEvent.KEYCODE_0;
            }
            return 0;
        }
    }
}
