/*
 * Keeps one Display per MIDlet in a weak map, so an entry can go once its MIDlet is no longer
 * referenced, and records which Displayable that MIDlet shows.
 */
package com.device.ui.lcd;

import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.midlet.MIDlet;

/**
 * 每个 MIDlet 一个 Display，记住当前显示的 Displayable；Activity 的 View 显示 getCurrent()。
 */
public final class Display {

    private static final Map<MIDlet, Display> displays = new WeakHashMap<MIDlet, Display>();

    /**
     * Volatile, so a value set on one thread is seen by others, such as the UI thread that draws
     * the screen through getCurrent.
     */
    private volatile Displayable current;

    private Display() {
    }

    /**
     * Synchronized because WeakHashMap is not thread-safe. The first call for a MIDlet creates its
     * Display, and later calls return the same object.
     */
    public static synchronized Display getDisplay(MIDlet midlet) {
        Display d = displays.get(midlet);
        if (d == null) {
            d = new Display();
            displays.put(midlet, d);
        }
        return d;
    }

    public void setCurrent(Displayable d) {
        current = d;
    }

    public Displayable getCurrent() {
        return current;
    }
}
