/*
 * Opens the help page from the main menu and pages through its text. It checks that GameUtil2's
 * page counter moves one page per key, stops at the last page and steps back. It then checks that
 * leaving frees the text and returns the loop to state 3.
 */
package base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;
import unnamed.GameUtil2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {

    @Test
    public void helpPageShowsTheTextPaged() {
        AppActivity activity = GamePlay.toMainMenu("soft2");
        // Up from entry 0 wraps to entry 4 and then reaches entry 3, the help entry.
        GamePlay.press(activity, "up", "up", "fire");
        GamePlay.waitFor("help page", () -> GameLoop.helpWindow != null);
        GamePlay.waitFor("help text", () -> GameUtil2.helpTexts != null && GameUtil2.helpTexts.length > 0);
        GamePlay.waitFor("two pages or more", () -> GameUtil2.lastPage >= 1);
        GamePlay.press(activity, "down");
        GamePlay.waitFor("page 1", () -> GameUtil2.helpPage == 1);
        // From page 1, lastPage more downs would overshoot the end if nothing held the page back,
        // so the assert below proves the page stops at lastPage.
        for (int i = 0; i < GameUtil2.lastPage; i++) {
            GamePlay.press(activity, "down");
        }
        assertEquals(GameUtil2.lastPage, GameUtil2.helpPage);
        GamePlay.press(activity, "up");
        GamePlay.waitFor("page back", () -> GameUtil2.helpPage == GameUtil2.lastPage - 1);
        GamePlay.press(activity, "soft2");
        GamePlay.waitFor("help page closed", () -> GameLoop.helpWindow == null);
        GamePlay.waitFor("help text released", () -> GameUtil2.helpTexts == null);
        assertEquals(3, GameLoop.currentState);
    }
}
