/*
 * Writes one save entry into the index store, blanks the copy in memory, and opens the load page.
 * It checks that the entry is read back into slot 2 while slot 1 stays empty. It then checks that
 * firing on the empty slot changes nothing, that the cursor wraps, and that back resets it.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;
import unnamed.GameUtil2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadTest {

    @Test
    public void loadPageListsTheSlotsOfTheIndexStore() {
        AppActivity activity = GamePlay.toMainMenu("soft2");
        // A game saved earlier in slot 2.
        GameUtil2.indexIds[1] = 1;
        GameUtil2.indexNames[1] = "青草原";
        GameUtil2.indexTimes[1] = 1700000000000L;
        // The arrays are blanked after saving, so the asserts after opening the page pass only if
        // the page reloads the index from storage.
        GameUtil2.saveIndex();
        GameUtil2.indexIds[1] = 0;
        GameUtil2.indexNames[1] = "";
        GameUtil2.indexTimes[1] = 0L;

        // One down from entry 0 selects entry 1, the load entry.
        GamePlay.press(activity, "down", "fire");
        GamePlay.waitFor("load page", () -> GameLoop.saveWindow != null);
        assertEquals(1, GameUtil2.indexIds[1]);
        assertEquals("青草原", GameUtil2.indexNames[1]);
        assertNotNull(GameUtil2.indexDates[1]);
        assertEquals(0, GameUtil2.indexIds[0]);

        // Slot 1 is empty: loading it does nothing.
        assertEquals(1, GameLoop.selectedOption);
        GamePlay.press(activity, "fire");
        assertNotNull(GameLoop.saveWindow);
        assertEquals(3, GameLoop.currentState);
        GamePlay.press(activity, "up");
        // Up from slot 1 wraps round to slot 3.
        GamePlay.waitFor("slot 3", () -> GameLoop.selectedOption == 3);
        GamePlay.press(activity, "soft2");
        GamePlay.waitFor("load page closed", () -> GameLoop.saveWindow == null);
        GamePlay.waitFor("back on slot 1", () -> GameLoop.selectedOption == 1);
    }
}
