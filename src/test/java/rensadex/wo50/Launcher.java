package rensadex.wo50;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.mobile.game.ui.GameCanvas;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part for AppActivity under Robolectric. Boots the activity, feeds the
 * keys given in -Dkeys (comma-separated), and saves the screen as target/screens/step-N.png after
 * each step. Run with: mvn -q test -Dtest=Launcher -Dkeys="fire,soft1"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * The key names accepted in -Dkeys and by press.
     */
    private static final Map<String, Integer> KEYS = new HashMap<String, Integer>();

    static {
        KEYS.put("up", KeyEvent.KEYCODE_DPAD_UP);
        KEYS.put("down", KeyEvent.KEYCODE_DPAD_DOWN);
        KEYS.put("left", KeyEvent.KEYCODE_DPAD_LEFT);
        KEYS.put("right", KeyEvent.KEYCODE_DPAD_RIGHT);
        KEYS.put("fire", KeyEvent.KEYCODE_DPAD_CENTER);
        KEYS.put("soft1", KeyEvent.KEYCODE_SOFT_LEFT);
        KEYS.put("soft2", KeyEvent.KEYCODE_SOFT_RIGHT);
        KEYS.put("star", KeyEvent.KEYCODE_STAR);
        KEYS.put("pound", KeyEvent.KEYCODE_POUND);
        for (int i = 0; i <= 9; i++) {
            // KEYCODE_0..KEYCODE_9 are consecutive.
            KEYS.put(String.valueOf(i), KeyEvent.KEYCODE_0 + i);
        }
    }

    @Test
    public void start() throws IOException {
        String keys = System.getProperty("keys", "").trim();
        // An empty property gives no keys, not one empty name that press would reject. Spaces
        // around commas are dropped.
        run(keys.isEmpty() ? new String[0] : keys.split("\\s*,\\s*"),
                new File(System.getProperty("screens", "target/screens")));
    }

    /** Boots AppActivity, then presses each key in turn; saves the screen after each step. */
    public static AppActivity run(String[] keys, File screens) throws IOException {
        registerMedia();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        screens.mkdirs();
        settle();
        save(activity, new File(screens, "step-0.png"));
        for (int i = 0; i < keys.length; i++) {
            press(activity, keys[i]);
            save(activity, new File(screens, "step-" + (i + 1) + ".png"));
        }
        return activity;
    }

    /**
     * Robolectric's MediaPlayer prepares only data it has been told about: the game's sound data (MIDI
     * handed over in memory) is told to last one beat, 500 ms.
     */
    public static void registerMedia() {
        // Every source reports 500 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Presses and releases one key: on the activation dialog while it shows, else on the game. */
    public static void press(AppActivity activity, String key) {
        Integer code = KEYS.get(key);
        if (code == null) {
            throw new IllegalArgumentException("unknown key " + key);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog stays the latest, so whether it still shows must be checked.
        if (dialog != null && dialog.isShowing()) {
            // soft2 rejects; any other key confirms.
            dialog.getButton(code == KeyEvent.KEYCODE_SOFT_RIGHT
                    ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            // Settling between down and up keeps the key held for a few frames, so the game loop
            // sees it.
            settle();
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        settle();
    }

    /** Lets the game thread run a few frames and the main thread handle what they posted. */
    public static void settle() {
        // Ten rounds of 30 ms, about 300 ms in all.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared.
                Thread.currentThread().interrupt();
            }
            // Each round runs what the game thread posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void save(AppActivity activity, File file) throws IOException {
        GameCanvas canvas = activity.getCanvas();
        // There is no canvas before the game starts, so no screen is saved.
        if (canvas == null) {
            return;
        }
        Bitmap frame = canvas.getFrame();
        try (OutputStream out = new FileOutputStream(file)) {
            // Holding the frame's lock while encoding keeps code that locks the same bitmap from
            // changing it midway.
            synchronized (frame) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
