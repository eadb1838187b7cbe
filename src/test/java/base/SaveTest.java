package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;
import unnamed.GameUtil;
import unnamed.GameUtil2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

    @Test
    public void savedGameComesBackFromTheMainMenuAlsoAfterARestart() {
        AppActivity activity = GamePlay.toFirstMap();
        // The chest below the arrival point; then the first sword is sold for 50 gold.
        GamePlay.press(activity, "down");
        // The chest gives item 43, three in all.
        GamePlay.waitFor("chest opened", () -> GameScreen.player.countItem(43) == 3);
        GamePlay.press(activity, "soft1", "right", "right", "down", "right", "right", "fire", "down", "fire", "soft1");
        // 500 to start, plus 50 for the sword, makes 550.
        GamePlay.waitFor("sold for 50", () -> GameScreen.player.money == 550);

        // System page, Save, slot 1.
        GamePlay.press(activity, "up", "left", "left", "left", "down", "down", "down", "fire", "fire");
        GamePlay.waitFor("saved in slot 1", () -> GameUtil2.indexIds[0] == 1);
        // Slot 1's hero record, kept to check that "no" leaves it untouched.
        byte[] hero = GameUtil.readRecordBytes("hero", 1);
        assertNotNull(hero);

        // After a walk, saving on slot 1 asks first: no keeps the old save, yes replaces it.
        GamePlay.press(activity, "soft2", "soft2", "left", "left", "soft1", "left", "down", "down", "down", "fire", "fire");
        GamePlay.waitForMessage("是否覆盖当前进度");
        GamePlay.press(activity, "soft2");
        GamePlay.waitFor("no", () -> GameLoop.worldScreen.msgLines == null);
        assertArrayEquals(hero, GameUtil.readRecordBytes("hero", 1));
        // The save time is kept; a changed time shows that "yes" saved again.
        long saved = GameUtil2.indexTimes[0];
        GamePlay.press(activity, "fire", "soft1");
        GamePlay.waitFor("yes, saved again", () -> GameUtil2.indexTimes[0] != saved);
        hero = GameUtil.readRecordBytes("hero", 1);
        int x = GameScreen.player.x;
        int y = GameScreen.player.y;
        // The player has left the arrival column, so the position checks below tell a loaded game
        // from a new one.
        assertNotEquals(160, x);

        // Back to the main menu, Load: the empty slot 2 does nothing, slot 1 brings the game back.
        GamePlay.press(activity, "soft2", "up", "fire", "soft1");
        GamePlay.waitFor("main menu", () -> GameLoop.currentState == 3);
        // Down and fire open Load; down and fire pick the empty slot 2, and the state stays 3.
        GamePlay.press(activity, "down", "fire", "down", "fire");
        assertEquals(3, GameLoop.currentState);
        GamePlay.press(activity, "up", "fire");
        GamePlay.waitFor("saved game", () -> GameLoop.currentState == 20 && GameScreen2.inputEnabled && GameScreen2.transitionDone);
        assertEquals(550, GameScreen.player.money);
        assertEquals(x, GameScreen.player.x);
        assertEquals(y, GameScreen.player.y);
        assertEquals(4, GameScreen.player.inventory.size());
        // Every field read back is written again as it was.
        GameScreen.player.saveTo(2);
        GameScreen.worldView.saveTo(2);
        assertArrayEquals(hero, GameUtil.readRecordBytes("hero", 2));
        // The map record: the map id, the camera (set again from the player on loading), the
        // visited maps, flags and counters.
        byte[] map = GameUtil.readRecordBytes("map", 1);
        byte[] mapAgain = GameUtil.readRecordBytes("map", 2);
        assertEquals(1, map[3]);
        // Bytes 0 to 11 are skipped: they hold the map id and the camera, which may differ after
        // loading.
        assertArrayEquals(Arrays.copyOfRange(map, 12, map.length), Arrays.copyOfRange(mapAgain, 12, mapAgain.length));

        // Quit the app, start it again on the same files and load slot 1.
        GamePlay.press(activity, "soft1", "left", "down", "down", "fire", "soft1");
        GamePlay.waitFor("main menu", () -> GameLoop.currentState == 3);
        // Entry 4 is the quit entry.
        mainMenuEntry(activity, 4);
        GamePlay.press(activity, "fire", "soft1");
        GamePlay.waitFor("app finished", activity::isFinishing);
        // The statics survive in this JVM, so a set quit flag would end the new run at once.
        freshProcess();
        // Built directly, without start(): no activation click and no soft key, and the game goes
        // to the sound question by itself.
        AppActivity again = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GamePlay.waitFor("sound question", () -> GameLoop.currentState == 1);
        assertFalse(again.isFinishing());
        GamePlay.press(again, "soft2");
        GamePlay.waitFor("press any key", () -> GameLoop.currentState == 2);
        GamePlay.press(again, "fire");
        GamePlay.waitFor("main menu", () -> GameLoop.currentState == 3);
        mainMenuEntry(again, 1);
        GamePlay.press(again, "fire", "fire");
        GamePlay.waitFor("saved game", () -> GameLoop.currentState == 20 && GameScreen2.inputEnabled && GameScreen2.transitionDone);
        assertEquals(550, GameScreen.player.money);
        assertEquals(x, GameScreen.player.x);
    }

    /** A restarted app is a new process: the game loop's quit flags start cleared. */
    private static void freshProcess() {
        try {
            // exitFlag is private, so it is cleared through reflection.
            Field exit = GameLoop.class.getDeclaredField("exitFlag");
            exit.setAccessible(true);
            exit.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        GameLoop.quitRequested = false;
    }

    /** The main menu's cursor is a static of the game loop, kept in this JVM across the restart. */
    static void mainMenuEntry(AppActivity activity, int entry) {
        // The cursor is read after each press, so the loop stops on the entry from wherever the
        // cursor was left.
        while (GameLoop.titleCursor != entry) {
            GamePlay.press(activity, "down");
        }
    }
}
