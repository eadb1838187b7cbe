package base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;

import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import me.gall.totalpay.android.TotalPayManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import rensadex.wo50.AppActivity;
import rensadex.wo50.Launcher;

/** Starts the app as a paying user would, through the activation, and plays by keys. */
final class GamePlay {

    private GamePlay() {
    }

    /** AppActivity started, activation paid and confirmed, the game running on. */
    static AppActivity start() {
        // Set before the activity is built, so the activation it shows counts as paid.
        TotalPayManager.setPaid(true);
        Launcher.registerMedia();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Runs the posted start-up work so the activation dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the activation; without this click the game does not go on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted before the soft key below is sent.
        shadowOf(Looper.getMainLooper()).idle();
        // The game waits after a pause for the right soft key before it goes on.
        Launcher.press(activity, "soft2");
        return activity;
    }

    /** Starts the game and goes on to the main menu: the sound question answered with the given key. */
    static AppActivity toMainMenu(String soundAnswer) {
        AppActivity activity = start();
        waitFor("sound question", () -> GameLoop.currentState == 1);
        Launcher.press(activity, soundAnswer);
        waitFor("press any key", () -> GameLoop.currentState == 2);
        Launcher.press(activity, "fire");
        waitFor("main menu", () -> GameLoop.currentState == 3);
        return activity;
    }

    /** Starts a new game (sound off) and goes on through the story to the first map, ready to walk. */
    static AppActivity toFirstMap() {
        return newGame(toMainMenu("soft2"));
    }

    /** From the main menu with New game chosen: through the story to the first map, ready to walk. */
    static AppActivity newGame(AppActivity activity) {
        press(activity, "fire");
        waitFor("story", () -> GameLoop.currentState == 15);
        // Twice waitFor's 10 s, because the story takes many fire presses. Presses stop as soon as
        // the state leaves 15.
        long end = System.currentTimeMillis() + 20000;
        while (GameLoop.currentState == 15 && System.currentTimeMillis() < end) {
            press(activity, "fire");
        }
        waitFor("first map, curtain open", () -> GameLoop.currentState == 20 && GameScreen2.inputEnabled
                && GameScreen2.transitionDone);
        return activity;
    }

    /** Presses the key until the condition holds, at most the given number of times. */
    static void pressUntil(AppActivity activity, String key, int most, BooleanSupplier until) {
        // The condition is checked before each press, so nothing is pressed if it already holds,
        // or if most is 0 or less.
        for (int i = 0; i < most && !until.getAsBoolean(); i++) {
            press(activity, key);
        }
    }

    /** Presses the keys in turn. */
    static void press(AppActivity activity, String... keys) {
        for (String key : keys) {
            Launcher.press(activity, key);
        }
    }

    /** Whether light pixels (text) show in the screen's rectangle x0..x1, y0..y1. */
    static boolean textIn(AppActivity activity, int x0, int y0, int x1, int y1) {
        // A pixel counts as light when any of its colour channels is 128 or more: 0xFF800000
        // passes and 0xFF404040 does not. Alpha is ignored.
        return pixelIn(activity, x0, y0, x1, y1, pixel -> (pixel & 0x808080) != 0);
    }

    /** Whether a pixel of the screen's rectangle x0..x1, y0..y1 passes the test. */
    static boolean pixelIn(AppActivity activity, int x0, int y0, int x1, int y1, IntPredicate test) {
        Bitmap frame = activity.getCanvas().getFrame();
        // Reads under the bitmap's monitor, so the scan is kept apart from any drawing done under
        // the same lock.
        synchronized (frame) {
            // The bounds are half-open: x0 = 208 and x1 = 240 scan 32 columns, 208 to 239.
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    if (test.test(frame.getPixel(x, y))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Waits for the message box's first line to read the text. */
    static void waitForMessage(String text) {
        waitFor(text, () -> {
            String[] lines = GameLoop.worldScreen.msgLines;
            // msgLines is null while no message box shows.
            return lines != null && text.equals(lines[0]);
        });
    }

    /** Waits up to 10 s for the game thread to get there. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The condition is tested once more after the deadline, so a state reached at the last
        // moment still passes. On failure, `what` names the step.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Launcher.settle();
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
