/*
 * Starts the real AppActivity under Robolectric and drains the main looper. It then checks that
 * the activity keeps running, that the trial activation dialog shows its own message, and that a
 * handler takes a pay request dispatched through MessageDispatcher.
 */
package org.briviro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import rensadex.wo50.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithTheFeaturesOfTheSettings() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Idling the main looper runs the work that setup posted, so the dialog has been shown
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        // TrialActivation got its own MSG (Totalpay's settings have another MSG).
        assertEquals("试玩结束，是否激活完整版游戏？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Totalpay takes pay requests.
        assertTrue(MessageDispatcher.dispatchMessage(15391744, null));
    }
}
