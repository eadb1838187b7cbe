/*
 * Answers no to sound and checks that the volume is 0 with no player. It then moves the title
 * cursor to show that it wraps both ways among entries 0 to 4.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleTest {

    @Test
    public void noSoundThenAnyKeyOpensTheMenuWhichWraps() {
        AppActivity activity = GamePlay.toMainMenu("soft2");
        assertEquals(0, GameScreen2.volume);
        assertNull(GameScreen2.midiPlayer);
        assertEquals(0, GameLoop.titleCursor);
        GamePlay.press(activity, "up");
        GamePlay.waitFor("wrapped to the last entry", () -> GameLoop.titleCursor == 4);
        // From entry 4, three downs go to 0, 1 and then 2, so down wraps past the last entry.
        GamePlay.press(activity, "down", "down", "down");
        GamePlay.waitFor("wrapped to entry 2", () -> GameLoop.titleCursor == 2);
    }
}
