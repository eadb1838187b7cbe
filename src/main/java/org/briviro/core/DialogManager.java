/*
 * Keeps at most one alert dialog on screen: both public methods run their work on the UI thread of
 * AppManager's activity, where the shared static field is read and replaced, and a new dialog
 * always dismisses the previous one first.
 */
package org.briviro.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 显示和关闭应用的对话框（同一时间只有一个）。
 */
public final class DialogManager {

    private static AlertDialog dialog;

    private DialogManager() {
    }

    public static void showDialog(final String title, final String message,
            final String positiveText, final DialogInterface.OnClickListener positive,
            final String negativeText, final DialogInterface.OnClickListener negative,
            final boolean cancelable) {
        AppManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing first means two showDialog calls in a row leave only the second
                // dialog open.
                dismiss();
                dialog = new AlertDialog.Builder(AppManager.getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positiveText, positive)
                        .setNegativeButton(negativeText, negative)
                        .setCancelable(cancelable)
                        .show();
            }
        });
    }

    public static void dismissDialog() {
        AppManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    /**
     * Runs only inside UI-thread runnables and does nothing when no dialog is showing.
     */
    private static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
