package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import rensadex.wo50.AppActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {

    /** The host's players in the order the game made them. */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();

    @Test
    public void musicPlaysOnTheHost() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // "Yes" to the sound question: bk.mid plays at level 1 (小).
        AppActivity activity = GamePlay.toMainMenu("fire");
        assertPlaying(0.25f);
        assertEquals(1, players.size());

        // The sound page: each level plays the music again at its volume; 关 stops it.
        GamePlay.press(activity, "down", "down", "fire", "right", "right", "right", "soft1");
        assertPlaying(1f);
        // Each fire reopens the sound page, and one left lowers the level by one: 3 plays at
        // 0.75f.
        GamePlay.press(activity, "fire", "left", "soft1");
        assertPlaying(0.75f);
        GamePlay.press(activity, "fire", "left", "soft1");
        assertPlaying(0.5f);
        // Two lefts from level 2 reach 0 (关).
        GamePlay.press(activity, "fire", "left", "left", "soft1");
        GamePlay.waitFor("music off", () -> GameScreen2.midiPlayer == null);
        // At 关 every player made so far is released, not just stopped.
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        // One right from 0 is level 1, 0.25f.
        GamePlay.press(activity, "fire", "right", "soft1");
        assertPlaying(0.25f);

        // New game: the menu music stops once the first map opens, and the map's music plays.
        MediaPlayer menuMusic = players.get(players.size() - 1);
        // The cursor is still on the sound entry, two below New game.
        GamePlay.press(activity, "up", "up");
        GamePlay.newGame(activity);
        GamePlay.waitFor("the map's music", () -> players.get(players.size() - 1) != menuMusic);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(menuMusic).getState());
        assertPlaying(0.25f);
    }

    /** Waits for the player made last to play at this volume; it loops, and all earlier ones are released. */
    private void assertPlaying(float volume) {
        // A new player is made for each play, so only the last one is checked.
        GamePlay.waitFor("music at " + volume, () -> !players.isEmpty()
                && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED
                && shadowOf(players.get(players.size() - 1)).getLeftVolume() == volume);
        MediaPlayer last = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(last).getState());
        assertTrue(last.isLooping());
        // An exact float compare: 0.25, 0.5, 0.75 and 1 are exact in binary.
        assertEquals(volume, shadowOf(last).getLeftVolume(), 0f);
        for (MediaPlayer player : players.subList(0, players.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }
}
