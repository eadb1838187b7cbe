package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        GamePlay.press(activity, "up", "up", "fire");
        assertNotNull(GameLoop.listView);
        assertTrue(GameUtil2.helpTexts.length > 0);
        assertTrue(GameUtil2.lastPage >= 1);
        GamePlay.press(activity, "down");
        assertEquals(1, GameUtil2.recordIndex);
        for (int i = 0; i < GameUtil2.lastPage; i++) {
            GamePlay.press(activity, "down");
        }
        assertEquals(GameUtil2.lastPage, GameUtil2.recordIndex);
        GamePlay.press(activity, "up");
        assertEquals(GameUtil2.lastPage - 1, GameUtil2.recordIndex);
        GamePlay.press(activity, "soft2");
        assertNull(GameLoop.listView);
        assertNull(GameUtil2.helpTexts);
        assertEquals(3, GameLoop.currentState);
    }
}
