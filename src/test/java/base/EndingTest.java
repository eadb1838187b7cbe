/*
 * Plays from the first map to the ending and back. The test walks through the left portal, talks
 * to the hermit, and clicks through the end story to the main menu. It then starts a new game and
 * checks that it opens on map 1 with the player at y 200.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndingTest {

    @Test
    public void theHermitEndsTheGameThenTheMainMenuStartsANewOne() {
        AppActivity activity = GamePlay.toFirstMap();
        TravelTest.walkThroughPortal(activity, "left", 2);
        // At most 20 presses left, stopping once x is 116 or less, so the next fire starts the
        // hermit's talk.
        GamePlay.pressUntil(activity, "left", 20, () -> GameScreen.player.x <= 116);
        GamePlay.press(activity, "fire");
        GamePlay.waitFor("the hermit speaks", () -> GameScreen.dialogWindow != null
                && "仙人".equals(GameLoop.worldScreen.speakerName));
        GamePlay.press(activity, "fire");
        GamePlay.waitFor("the end story", () -> GameLoop.currentState == 31 && GamePlay.textIn(activity, 0, 120, 240, 200));
        GamePlay.press(activity, "fire");
        GamePlay.waitFor("main menu", () -> GameLoop.currentState == 3);
        assertNotNull(GameLoop.menuScreen);
        assertTrue(GamePlay.textIn(activity, 0, 0, 240, 320));

        GamePlay.press(activity, "fire");
        GamePlay.waitFor("story", () -> GameLoop.currentState == 15);
        // Presses fire once per story page; a 20-second wall-clock cap stops the loop if the state
        // never leaves 15, and the waitFor below then fails.
        long end = System.currentTimeMillis() + 20000;
        while (GameLoop.currentState == 15 && System.currentTimeMillis() < end) {
            GamePlay.press(activity, "fire");
        }
        GamePlay.waitFor("first map again", () -> GameLoop.currentState == 20 && GameScreen2.inputEnabled
                && GameScreen2.transitionDone && GameScreen.worldView.mapId == 1);
        assertEquals(200, GameScreen.player.y);
    }
}
