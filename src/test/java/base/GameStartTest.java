/*
 * Starts the app and checks that a single GameScreen2 engine is wired into three places and that
 * the loop is not paused. It also checks that the game thread leaves the logo for state 1 without
 * any key while the activity stays open.
 */
package base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.device.ui.lcd.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartTest {

    @Test
    public void gameRunsBehindTheActivation() {
        AppActivity activity = GamePlay.start();
        assertTrue(GameLoop.engine instanceof GameScreen2);
        // assertSame checks identity, so the display and the activity must hold this very engine
        // object rather than equal ones.
        assertSame(GameLoop.engine, Display.getDisplay(MainMidlet.instance).getCurrent());
        assertSame(GameLoop.engine, activity.getCanvas());
        assertFalse(GameLoop.paused);
        // The logo fades in, then the game thread moves on to the sound question by itself.
        GamePlay.waitFor("sound question", () -> GameLoop.currentState == 1);
        assertFalse(activity.isFinishing());
    }
}
