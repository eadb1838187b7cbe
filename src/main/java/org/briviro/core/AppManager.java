/*
 * Static access point to the BriviroActivity most recently created, which stores itself here
 * through setActivity. Game and framework code use it to reach strings, toasts, the MIDlet
 * lifecycle, URLs and device details without holding the activity themselves.
 */
package org.briviro.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

/**
 * 应用的全局操作，作用于当前的 BriviroActivity。
 */
public final class AppManager {

    private static BriviroActivity activity;

    private AppManager() {
    }

    /**
     * Package-private, so only code in this package, such as BriviroActivity.onCreate, can replace
     * the activity.
     */
    static void setActivity(BriviroActivity a) {
        activity = a;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static String getAppName() {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    public static String getString(int resId) {
        return activity.getString(resId);
    }

    public static void showToast(final String text, final int duration) {
        // Toasts are shown on the UI thread, so this method can be called from the game thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, duration).show();
            }
        });
    }

    /** 暂停游戏。 */
    public static void pause() {
        // pause and resume use the same paths as onPause and onResume; resume also sets the
        // canvas's frame listener again.
        activity.pauseMidlet();
    }

    /** 继续游戏。 */
    public static void resume() {
        activity.startMidlet();
    }

    /** 结束游戏并关闭应用。 */
    public static void exit() {
        activity.exit();
    }

    public static void openUrl(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getImei() {
        try {
            return ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        } catch (SecurityException e) {
            return null;
        }
    }
}
