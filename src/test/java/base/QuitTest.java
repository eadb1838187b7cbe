/*
 * Picks quit on the main menu, declines, then accepts. It checks the question flag, that the
 * activity finishes and that the midlet instance is cleared.
 */
package base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuitTest {

    @Test
    public void quitAsksThenEndsTheGameAndTheApp() {
        AppActivity activity = GamePlay.toMainMenu("soft2");
        // Up wraps the cursor from entry 0 to the last entry, 4, which is quit.
        GamePlay.press(activity, "up", "fire");
        GamePlay.waitFor("asks first", () -> GameLoop.quitRequested);
        GamePlay.press(activity, "soft2");
        GamePlay.waitFor("no", () -> !GameLoop.quitRequested);
        assertFalse(activity.isFinishing());

        // Fire asks the question again, and the left soft key confirms it.
        GamePlay.press(activity, "fire", "soft1");
        GamePlay.waitFor("app finished", activity::isFinishing);
        assertTrue(MainMidlet.instance == null);
    }
}
