/*
 * Tests GameCanvas through a minimal subclass that records its key callbacks and fills the whole
 * 240x320 frame with blue. The tests check the Android-to-MIDP key code table. They also check
 * that key events reach the subclass before any frame has been painted, and that paintFrame leaves
 * the rendered pixels in getFrame().
 */
package com.mobile.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;

import com.device.ui.lcd.Graphics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameCanvasTest {

    /**
     * A press is logged as its MIDP code and a release as 1000 + code, so a single list shows both
     * the order and the kind of each event.
     */
    static class Canvas extends GameCanvas {
        final List<Integer> events = new ArrayList<Integer>();

        @Override
        protected void render(Graphics g) {
            g.setColor(0x0000ff);
            g.fillRect(0, 0, 240, 320);
        }

        @Override
        protected void onPause() {
        }

        @Override
        protected void onResume() {
        }

        @Override
        protected void onKeyPressed(int keyCode) {
            events.add(keyCode);
        }

        @Override
        protected void onKeyReleased(int keyCode) {
            events.add(1000 + keyCode);
        }
    }

    @Test
    public void androidKeysBecomeMidpCodes() {
        // Each pair is an Android key code and the MIDP code it should become. Directions and fire
        // map to -1..-5, the left soft key and MENU both to -6, and the right soft key and BACK
        // both to -7. Digits, star and pound map to their character codes ('0' = 48, '*' = 42, '#'
        // = 35).
        int[][] pairs = {
            {KeyEvent.KEYCODE_DPAD_UP, -1}, {KeyEvent.KEYCODE_DPAD_DOWN, -2},
            {KeyEvent.KEYCODE_DPAD_LEFT, -3}, {KeyEvent.KEYCODE_DPAD_RIGHT, -4},
            {KeyEvent.KEYCODE_DPAD_CENTER, -5},
            {KeyEvent.KEYCODE_SOFT_LEFT, -6}, {KeyEvent.KEYCODE_MENU, -6},
            {KeyEvent.KEYCODE_SOFT_RIGHT, -7}, {KeyEvent.KEYCODE_BACK, -7},
            {KeyEvent.KEYCODE_0, 48}, {KeyEvent.KEYCODE_5, 53}, {KeyEvent.KEYCODE_9, 57},
            {KeyEvent.KEYCODE_STAR, 42}, {KeyEvent.KEYCODE_POUND, 35},
        };
        for (int[] p : pairs) {
            assertEquals(KeyEvent.keyCodeToString(p[0]), p[1], GameCanvas.toMidpKey(p[0]));
        }
        // A key missing from the table maps to 0.
        assertEquals(0, GameCanvas.toMidpKey(KeyEvent.KEYCODE_A));
    }

    @Test
    public void keysReachTheCanvasWithoutAFrame() {
        Canvas c = new Canvas();
        c.keyPressed(KeyEvent.KEYCODE_DPAD_UP);
        c.keyReleased(KeyEvent.KEYCODE_DPAD_UP);
        // An unmapped key is not handled: keyPressed returns false and no callback is recorded.
        // events therefore holds only -1 and its release, 1000 - 1 = 999.
        assertFalse(c.keyPressed(KeyEvent.KEYCODE_A));
        assertEquals(Arrays.asList(-1, 999), c.events);
    }

    @Test
    public void paintFrameShowsTheRenderedFrameWhenItReturns() {
        Canvas c = new Canvas();
        c.paintFrame();
        assertEquals(240, c.getFrame().getWidth());
        assertEquals(320, c.getFrame().getHeight());
        // The colour 0x0000ff set in render reads back as opaque 0xff0000ff at the far corner,
        // which shows the whole 240x320 area was filled.
        assertEquals(0xff0000ff, c.getFrame().getPixel(239, 319));
    }
}
