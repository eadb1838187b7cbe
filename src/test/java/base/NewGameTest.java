/*
 * Fires on the main menu's first entry and checks that the game moves to state 15, drops the menu
 * screen and builds the world screen.
 */
package base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest {

    @Test
    public void newGameLeavesTheMenuForTheStory() {
        AppActivity activity = GamePlay.toMainMenu("soft2");
        // The title cursor starts on entry 0, so fire alone picks that entry.
        GamePlay.press(activity, "fire");
        GamePlay.waitFor("story", () -> GameLoop.currentState == 15);
        assertNull(GameLoop.menuScreen);
        assertNotNull(GameLoop.worldScreen);
    }
}
