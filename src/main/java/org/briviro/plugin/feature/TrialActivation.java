/*
 * Adds a confirmation dialog, result toasts, statistics events and exit handling to the trial
 * activation flow of AbstractTrialActivation. startActivation pauses the app. It then activates at
 * once when no MSG is configured, or shows a two-button dialog whose reject button marks the app
 * as not activated and cancels. Failure and cancellation both send a statistics event, open the
 * configured URL if one exists and exit the app.
 */
package org.briviro.plugin.feature;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.widget.Toast;

import org.briviro.core.AppManager;
import org.briviro.core.DialogManager;
import org.briviro.core.MessageDispatcher;

import rensadex.wo50.R;

/**
 * 试用激活。配置参数：MSG - 激活前对话框的提示信息（字符串）；URL -
 * 取消或激活失败后打开的 URL（字符串）。
 */
public class TrialActivation extends AbstractTrialActivation {

    private String message;
    private String url;

    public TrialActivation() {
    }

    @Override
    public final void onCreate(String content) {
        super.onCreate(content);

        // Both values come from the config parsed by the superclass, so super.onCreate must run
        // first; null means the key was absent.
        message = getConfigValue("MSG");
        url = getConfigValue("URL");
    }

    /**
     * 激活成功。
     */
    @Override
    public final void success() {
        // The dialog is closed before the superclass records the success.
        DialogManager.dismissDialog();

        super.success();

        MessageDispatcher.sendMessage(MessageDispatcher.obtainMessage(
                47887, new String[]{"ActivationSuccess",
                    AppManager.getAppName()}));

        AppManager.showToast(AppManager.getString(R.string.activate_success), Toast.LENGTH_LONG);

    }

    /**
     * 激活错误。
     */
    @Override
    public final void fail() {
        DialogManager.dismissDialog();

        super.fail();

        MessageDispatcher.sendMessage(MessageDispatcher.obtainMessage(
                47887, new String[]{"ActivationFail",
                    AppManager.getAppName()}));

        // Pauses and shows the toast, then sleeps one second before opening the URL and exiting,
        // which blocks whichever thread called fail.
        AppManager.pause();
        AppManager.showToast(AppManager.getString(R.string.activate_fail), Toast.LENGTH_LONG);

        SystemClock.sleep(1000);

        if (url != null) {
            AppManager.openUrl(url);
        }

        AppManager.exit();
    }

    /**
     * 开始激活。
     */
    @Override
    public final void startActivation() {
        AppManager.pause();

        // A null message skips the dialog; otherwise showDialog receives both labelled listeners
        // and a final false flag.
        if (message == null) {
            activate();
        } else {
            DialogManager.showDialog(
                    null,
                    message,
                    AppManager.getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Each listener checks its own button constant, so a click reported
                            // for any other button does nothing.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                activate();
                            }
                        }
                    },
                    AppManager.getString(R.string.reject),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                // The activated flag is cleared before cancel, which ends by
                                // exiting the app.
                                setActivated(false);
                                cancel();
                            }
                        }
                    }, false);
        }
    }

    /**
     * Unlike fail, cancellation shows no toast and does not wait before opening the URL and
     * exiting.
     */
    public final void cancel() {
        DialogManager.dismissDialog();

        AppManager.pause();

        MessageDispatcher.sendMessage(MessageDispatcher.obtainMessage(
                47887, new String[]{"ActivationCancel",
                    AppManager.getAppName()}));
        if (url != null) {
            AppManager.openUrl(url);
        }
        AppManager.exit();

    }

    @Override
    public final String getName() {
        return getClass().getSimpleName();
    }
}
