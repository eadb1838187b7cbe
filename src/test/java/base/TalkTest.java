/*
 * Drives the elder's talk on the map reached through the left portal, answering his question with
 * either soft key. It checks task 11's state, a flag and the elder's walk home. It then reads the
 * quest page's pixels to find the selected task. The static helpers line, tapFire and talk are
 * reused by another test that plays the same conversation.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;
import rensadex.wo50.Launcher;

import unnamed.GameUtil2;
import unnamed.Task;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalkTest {

    /**
     * Waits until the dialog window shows this speaker with this text as its first line; the two
     * are joined with a full-width colon only to name the wait.
     */
    static void line(String speaker, String text) {
        GamePlay.waitFor(speaker + "：" + text, () -> GameScreen.dialogWindow != null
                && speaker.equals(GameLoop.worldScreen.speakerName)
                && text.equals(GameLoop.worldScreen.dialogLines[0]));
    }

    /** A short press: a fire key held longer than a few frames talks to the elder again. */
    static void tapFire(AppActivity activity) {
        // Sends raw down and up events 40 ms apart, instead of using GamePlay.press, so the key is
        // held only briefly; Launcher.settle is called afterwards.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        SystemClock.sleep(40);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Launcher.settle();
    }

    /**
     * Plays the talk up to the elder's question and answers it with answerKey; in this test soft1
     * accepts the task and soft2 refuses it.
     */
    static void talk(AppActivity activity, String answerKey) {
        GamePlay.press(activity, "fire");
        line("长老", "你好，旅人。");
        GamePlay.press(activity, "fire");
        line("勇者", "老人家，有什么事吗？");
        GamePlay.press(activity, "fire");
        GamePlay.waitForMessage("村外有妖怪，愿意帮忙吗？");
        GamePlay.press(activity, answerKey);
    }

    @Test
    public void theEldersChoiceDecidesTheNextLineAndTheTask() {
        AppActivity activity = GamePlay.toFirstMap();
        TravelTest.walkThroughPortal(activity, "left", 2);
        Task task = GameUtil2.tasks[0];
        // Keeps the last task whose id is 11, falling back to tasks[0] when none matches.
        for (Task t : GameUtil2.tasks) {
            task = t.taskId == 11 ? t : task;
        }

        talk(activity, "soft2");
        line("长老", "那就算了。");
        // Refusing sets flags[13] to 2 and leaves the task at state 0, so the same talk can be
        // started again below.
        assertEquals(2, GameScreen.flags[13]);
        assertEquals(0, task.state);
        tapFire(activity);
        GamePlay.waitFor("talk over", () -> GameScreen.dialogWindow == null);

        talk(activity, "soft1");
        GamePlay.waitForMessage("接受任务：除妖");
        assertEquals(1, task.state);
        // Accepting put the task at state 1; this fire moves on to the thanks line and state 2.
        GamePlay.press(activity, "fire");
        line("长老", "多谢相助！");
        assertEquals(2, task.state);
        // The elder is looked up before the last line, so his tile and dormant flag can be checked
        // once he has walked home.
        MapUnit elder = GameScreen.findEntry(GameScreen.mapObjects, 11, 0);
        tapFire(activity);
        GamePlay.waitForMessage("长老回家去了。");
        // The elder ends on tile row 96 / 16 = 6.
        assertEquals(96 / 16, elder.getTileY());
        assertTrue(elder.dormant);
        GamePlay.waitFor("note closed, talk over", () -> GameLoop.worldScreen.msgLines == null
                && GameLoop.worldScreen.sequence == null);

        // The quest page lists four tasks in rows; down twice puts the cursor on the second row,
        // the elder's task: its name in the selected colour, its text below.
        GamePlay.press(activity, "soft1", "right", "right", "right", "right", "right", "down", "down");
        // Gold must show in rows 84 to 98 and not in rows 68 to 82, so the second row is
        // highlighted rather than the first.
        GamePlay.waitFor("除妖 selected", () -> GameUtil2.tasks[GameScreen.menuCursor[1]].taskId == 11
                && goldIn(activity, 84, 98) && !goldIn(activity, 68, 82));
        assertTrue(GamePlay.textIn(activity, 28, 136, 212, 150));
    }

    /** Whether the selected colour (gold) shows in the quest page's rows y0..y1. */
    private static boolean goldIn(AppActivity activity, int y0, int y1) {
        // The mask keeps red's high nibble, green's top two bits and blue's top bit; a match needs
        // red at least 0xF0, green at least 0xC0 and blue below 0x80.
        return GamePlay.pixelIn(activity, 44, y0, 212, y1, pixel -> (pixel & 0xF0C080) == 0xF0C000);
    }
}
