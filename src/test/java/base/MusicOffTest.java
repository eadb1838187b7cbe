/*
 * Answers no to the sound question and checks that the game leaves the volume at 0 and creates no
 * media player on its way to the main menu.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The sound question answered "no" (a fresh app: the question comes once a start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicOffTest {

    @Test
    public void noMusicWhenSoundIsRefused() {
        AtomicInteger players = new AtomicInteger();
        // The listener counts every MediaPlayer the host creates, so any start of music shows up
        // here, even one stopped at once.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
        GamePlay.toMainMenu("soft2");
        assertEquals(0, GameScreen2.volume);
        assertEquals(0, players.get());
        assertTrue(GameScreen2.midiPlayer == null);
    }
}
