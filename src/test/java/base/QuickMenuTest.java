package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;
import unnamed.GameUtil2;

/** The right soft key's quick menu (state 33, page 66), there once the elder's task is done. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickMenuTest {

    /** Whether the white label 功能 shows over the right soft key. */
    private static boolean label(AppActivity activity) {
        // Near-white means every channel is 224 or more. The box is the 32×20 bottom-right corner,
        // over the right soft key.
        return GamePlay.pixelIn(activity, 208, 300, 240, 320, pixel -> (pixel & 0xE0E0E0) == 0xE0E0E0);
    }

    /** Waits for the map again after a load, ready to walk. */
    private static void loaded() {
        GamePlay.waitFor("saved game", () -> GameLoop.currentState == 20 && GameScreen2.inputEnabled
                && GameScreen2.transitionDone);
    }

    @Test
    public void theEldersTaskOpensTheQuickMenuItSavesLoadsAndQuits() {
        AppActivity activity = GamePlay.toFirstMap();
        TravelTest.walkThroughPortal(activity, "left", 2);
        // Before the elder's task, the label does not show.
        assertFalse(label(activity));
        // Without the task the right soft key opens nothing, and the state stays 20.
        GamePlay.press(activity, "soft2");
        assertEquals(20, GameLoop.currentState);

        // The elder's task, taken and finished, sets flags[4] to 40: 功能 shows.
        TalkTest.talk(activity, "soft1");
        GamePlay.waitForMessage("接受任务：除妖");
        GamePlay.press(activity, "fire");
        TalkTest.line("长老", "多谢相助！");
        assertEquals(40, GameScreen.flags[4]);
        TalkTest.tapFire(activity);
        GamePlay.waitFor("talk over", () -> GameLoop.worldScreen.msgLines == null
                && GameLoop.worldScreen.sequence == null);
        GamePlay.waitFor("功能", () -> label(activity));

        // 保存游戏 saves in slot 1; again there asks first, and no keeps the save.
        GamePlay.press(activity, "soft2");
        GamePlay.waitFor("quick menu", () -> GameLoop.currentState == 33);
        // The first entry, 保存游戏, then slot 1.
        GamePlay.press(activity, "fire", "fire");
        GamePlay.waitFor("saved in slot 1", () -> GameUtil2.indexIds[0] == 2);
        // Choosing slot 1 again asks before overwriting. soft2 answers no.
        GamePlay.press(activity, "fire");
        GamePlay.waitForMessage("是否覆盖当前进度");
        GamePlay.press(activity, "soft2");

        // 读取进度 loads slot 1; the flag came back with it.
        int x = GameScreen.player.x;
        GamePlay.press(activity, "soft2", "soft2", "left", "left", "soft2", "down", "fire", "fire");
        loaded();
        assertEquals(x, GameScreen.player.x);
        // flags[4] is part of the save, so the menu is there after loading.
        assertEquals(40, GameScreen.flags[4]);

        // The right soft key closes the menu (its cursor back on the first entry). 退出游戏 asks;
        // cancel goes on with the game.
        GamePlay.press(activity, "soft2");
        GamePlay.waitFor("quick menu", () -> GameLoop.currentState == 33);
        GamePlay.press(activity, "soft2");
        GamePlay.waitFor("map", () -> GameLoop.currentState == 20);
        // The menu reopens with its cursor on the first entry, so two downs reach 退出游戏.
        GamePlay.press(activity, "soft2", "down", "down", "fire");
        GamePlay.waitFor("quit question", () -> GameLoop.quitRequested);
        // soft2 cancels the quit.
        GamePlay.press(activity, "soft2");
        GamePlay.waitFor("game on", () -> !GameLoop.quitRequested && GameLoop.currentState == 20);
        assertFalse(activity.isFinishing());

        // Loaded from the main menu, the quick menu is there again; its quit ends the app.
        GamePlay.press(activity, "soft1", "left", "down", "down", "fire", "soft1");
        GamePlay.waitFor("main menu", () -> GameLoop.currentState == 3);
        // The cursor is a static kept from before, so it is moved to entry 1 by reading it.
        SaveTest.mainMenuEntry(activity, 1);
        GamePlay.press(activity, "fire", "fire");
        loaded();
        GamePlay.press(activity, "soft2");
        GamePlay.waitFor("quick menu", () -> GameLoop.currentState == 33);
        // Here soft1 answers yes, and the quit ends the activity.
        GamePlay.press(activity, "down", "down", "fire", "soft1");
        GamePlay.waitFor("app finished", activity::isFinishing);
    }
}
