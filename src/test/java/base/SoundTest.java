/*
 * Answers yes to the sound question, then sets the volume through the sound page's level index.
 * Confirming copies the index into GameScreen2.volume, back leaves the volume as it was, and level
 * 0 releases the music player.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {

    @Test
    public void soundPageSetsTheLevel() {
        AppActivity activity = GamePlay.toMainMenu("fire");
        // "Yes" plays the title music at level 1.
        assertEquals(1, GameScreen2.volume);
        assertNotNull(GameScreen2.midiPlayer);

        // Two downs from entry 0 select entry 2, the sound page.
        GamePlay.press(activity, "down", "down", "fire");
        GamePlay.waitFor("sound page", () -> GameLoop.soundWindow != null);
        assertEquals(1, GameLoop.volumeIndex);
        // Four rights from level 1 end on 4, not 5, so the index stops at 4.
        GamePlay.press(activity, "right", "right", "right", "right");
        assertEquals(4, GameLoop.volumeIndex);
        GamePlay.press(activity, "soft1");
        GamePlay.waitFor("sound page closed", () -> GameLoop.soundWindow == null);
        assertEquals(4, GameScreen2.volume);
        assertNotNull(GameScreen2.midiPlayer);

        // Back closes the page and keeps the level.
        GamePlay.press(activity, "fire", "left", "soft2");
        GamePlay.waitFor("sound page closed", () -> GameLoop.soundWindow == null);
        assertEquals(4, GameScreen2.volume);

        // Level 0 ("off") stops the music.
        GamePlay.press(activity, "fire", "left", "left", "left", "left", "left", "fire");
        GamePlay.waitFor("level 0", () -> GameScreen2.volume == 0);
        GamePlay.waitFor("music stopped", () -> GameScreen2.midiPlayer == null);
    }
}
