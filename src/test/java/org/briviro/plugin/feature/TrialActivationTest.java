/*
 * Checks the trial activation dialog shown at start. The tests cover its message and button
 * labels, the game's pause while the dialog shows, and what each button does with payment unpaid
 * or paid. Each test starts AppActivity and idles the main looper. click() presses a button on the
 * latest dialog and idles again, so toasts and started activities are recorded before the asserts.
 */
package org.briviro.plugin.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import base.GameLoop;

import me.gall.totalpay.android.TotalPayManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import rensadex.wo50.AppActivity;
import rensadex.wo50.R;

@RunWith(RobolectricTestRunner.class)
public class TrialActivationTest {

    @After
    public void unpaid() {
        // The paid flag is static, so it is reset here to keep a paid test from letting later
        // tests pass activation.
        TotalPayManager.setPaid(false);
    }

    private static AppActivity start() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The game's pause flag. */
    private static boolean gamePaused() {
        return GameLoop.paused;
    }

    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notActivatedAsksAfterStart() throws Exception {
        AppActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("试玩结束，是否激活完整版游戏？", shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.confirm), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(activity.getString(R.string.reject), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The game stays paused while the dialog waits for an answer.
        assertTrue(gamePaused());
    }

    @Test
    public void confirmUnpaidFailsAndExits() {
        AppActivity activity = start();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.activate_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("http://localhost/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rejectCancelsAndExits() {
        AppActivity activity = start();
        click(DialogInterface.BUTTON_NEGATIVE);
        // Rejecting exits the same way as a failed activation: the same URL is opened and the
        // activity finishes.
        assertEquals("http://localhost/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmPaidActivatesAndResumes() throws Exception {
        TotalPayManager.setPaid(true);
        AppActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.activate_success), ShadowToast.getTextOfLatestToast());
        // After a successful activation, the dialog is dismissed, the game is unpaused and the
        // activity keeps running.
        assertFalse(dialog.isShowing());
        assertFalse(gamePaused());
        assertFalse(activity.isFinishing());

        // A second start after activation shows no new dialog, since the latest dialog is still
        // the first one. Activation is therefore remembered across starts.
        start();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
