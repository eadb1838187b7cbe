/*
 * Hosts one MIDlet for the life of the activity. onCreate reads /briviro.cfg from the classpath
 * and creates each FEATURE block's class in file order, passing it the lines that follow. It then
 * creates the class named by MIDLET in the text before the first FEATURE line. Activity lifecycle
 * calls drive the MIDlet's start and pause, window focus drives the canvas's resume and pause, and
 * key events go to the canvas. A full-screen view draws the canvas's latest frame at a
 * whole-number scale and is invalidated by the frame listener set on each start.
 */
package org.briviro.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.app.framework.plugin.Feature;
import com.app.framework.util.ConfigParser;
import com.device.ui.lcd.Display;
import com.device.ui.lcd.Displayable;
import com.mobile.game.ui.GameCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * 应用的 Activity：读取设置文件 /briviro.cfg，按顺序创建其中的功能（FEATURE=类名，其后各行为该功能的设置），
 * 再创建 MIDLET 指定的 MIDlet 并显示它当前的 Displayable。
 */
public class BriviroActivity extends Activity {

    public static final String SETTINGS = "/briviro.cfg";

    private final List<Feature> features = new ArrayList<Feature>();

    private MIDlet midlet;

    private View screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored first so features and the MIDlet can use AppManager, for example through
        // RecordStore, while they are created.
        AppManager.setActivity(this);
        MessageDispatcher.clear();
        // Set before any MIDlet code can create a Player.
        Manager.setPlaybackFactory(MediaPlayback.FACTORY);

        // Splits at each line that begins with FEATURE=; the text before the first match holds the
        // main settings. "A=1\nFEATURE=x.Y\nK=V" gives ["A=1\n", "x.Y\nK=V"].
        String[] blocks = readSettings().split("(?m)^FEATURE=");
        for (int i = 1; i < blocks.length; i++) {
            int end = blocks[i].indexOf('\n');
            // The first line of a block is the class name; the rest, which may be empty, is that
            // feature's own settings.
            String name = (end < 0 ? blocks[i] : blocks[i].substring(0, end)).trim();
            features.add(createFeature(name, end < 0 ? "" : blocks[i].substring(end + 1)));
        }
        // MIDLET is looked up only in the text before the first FEATURE line.
        String midletName = new ConfigParser(blocks[0]).getValue("MIDLET");
        try {
            midlet = (MIDlet) Class.forName(midletName).newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing or unloadable class stops creation with an unchecked exception that names
            // it.
            throw new IllegalStateException("MIDlet " + midletName, e);
        }
        midlet.setDestroyListener(new Runnable() {
            @Override
            public void run() {
                // notifyDestroyed may run on the game thread, so finish is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
        screen = new ScreenView(this);
        screen.setFocusable(true);
        setContentView(screen);
        screen.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startMidlet();
    }

    @Override
    protected void onPause() {
        // The MIDlet is paused before the activity's own pause.
        pauseMidlet();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        GameCanvas canvas = getCanvas();
        if (canvas != null) {
            if (hasFocus) {
                // Window focus drives the canvas, not onResume. A dialog over the game pauses it
                // without pausing the activity, and getting focus back repaints once.
                canvas.notifyResume();
            } else {
                canvas.notifyPause();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        GameCanvas canvas = getCanvas();
        // Repeats are dropped, so holding a key gives one press. Keys the canvas does not map, or
        // any key when no canvas is shown, go to default handling.
        return canvas != null && event.getRepeatCount() == 0 && canvas.keyPressed(keyCode)
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        GameCanvas canvas = getCanvas();
        // Releases are passed whatever their repeat count.
        return canvas != null && canvas.keyReleased(keyCode) || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Features are destroyed in creation order. In this class the MIDlet is destroyed only in
        // exit, not here.
        for (Feature f : features) {
            f.onDestroy();
        }
        super.onDestroy();
    }

    /** 开始或继续 MIDlet，画面每画完一帧就刷新。 */
    void startMidlet() {
        // getCanvas is read after performStart, so a canvas that startApp just made current also
        // gets a listener; each start replaces the old one.
        midlet.performStart();
        GameCanvas canvas = getCanvas();
        if (canvas != null) {
            canvas.setFrameListener(new Runnable() {
                @Override
                public void run() {
                    // Runs on the game thread after each frame. postInvalidate may be called off
                    // the UI thread and schedules onDraw there.
                    screen.postInvalidate();
                }
            });
        }
    }

    void pauseMidlet() {
        midlet.performPause();
    }

    /** 结束 MIDlet 并关闭 Activity。 */
    void exit() {
        // destroyApp runs before finish; onDestroy then destroys the features.
        midlet.performDestroy();
        finish();
    }

    /** MIDlet 当前显示的画布，没有时为 null。 */
    public GameCanvas getCanvas() {
        // Null until onCreate has created the MIDlet, and null whenever the current Displayable is
        // not a GameCanvas.
        Displayable d = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
        return d instanceof GameCanvas ? (GameCanvas) d : null;
    }

    private static Feature createFeature(String className, String content) {
        try {
            Feature f = (Feature) Class.forName(className).newInstance();
            // onCreate receives the feature's block after its class-name line.
            f.onCreate(content);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Feature " + className, e);
        }
    }

    /** 把画布的画面按比例放大显示在屏幕中间。 */
    private final class ScreenView extends View {

        private final Rect dst = new Rect();

        ScreenView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas c) {
            c.drawColor(0xFF000000);
            GameCanvas canvas = getCanvas();
            if (canvas == null) {
                return;
            }
            Bitmap frame = canvas.getFrame();
            // Largest whole-number scale that fits both sides, at least 1. A 720×1280 view gives
            // min(3, 4) = 3, so the frame is 720×960 and centred. A view smaller than 240×320
            // still uses 1, and the edges are cropped.
            int scale = Math.max(1, Math.min(getWidth() / frame.getWidth(), getHeight() / frame.getHeight()));
            int w = frame.getWidth() * scale;
            int h = frame.getHeight() * scale;
            dst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
            // Holds the frame's lock so paintFrame cannot copy into it during the draw.
            synchronized (frame) {
                c.drawBitmap(frame, null, dst, null);
            }
        }
    }

    private String readSettings() {
        // The leading "/" makes the lookup start from the classpath root.
        try (InputStream in = getClass().getResourceAsStream(SETTINGS)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // Decoded as UTF-8, so settings may contain non-ASCII text.
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(SETTINGS, e);
        }
    }
}
