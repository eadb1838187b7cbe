/*
 * Base for features that keep the app locked until a one-time activation, stored as a flag in the
 * activity's shared preferences. onCreate parses the config and, while the flag is false, posts
 * startActivation() to the main looper. activate() builds a payment manager, broadcasts it to
 * collect payments, then pays; the result calls success() or fail(), and each of them writes the
 * flag.
 */
package org.briviro.plugin.feature;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.app.framework.plugin.Feature;
import com.app.framework.util.ConfigParser;

import org.briviro.core.AppManager;
import org.briviro.core.MessageDispatcher;

/**
 * 试用激活的基类。保存设置；在设备上记住应用是否已激活，未激活时在应用启动后调用 startActivation()。
 * activate() 通过付费功能激活：发送消息 61697 收集付费方式，再用它付费；付费成功（61698）调用
 * success()，付费失败（61699）调用 fail()。
 */
public abstract class AbstractTrialActivation implements Feature {

    private static final String PREFERENCES = "activation";
    private static final String ACTIVATED = "activated";

    private ConfigParser config;

    @Override
    public void onCreate(String content) {
        config = new ConfigParser(content);

        if (!isActivated()) {
            // 在主线程的下一个消息中开始激活，这时 Activity 已启动完毕。
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    startActivation();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
    }

    /**
     * 取得设置值，没有时返回 null。
     */
    protected final String getConfigValue(String key) {
        // Works only after onCreate has set config.
        return config.getValue(key);
    }

    /**
     * 开始激活（应用未激活时在启动后调用）。
     */
    public abstract void startActivation();

    /**
     * 通过付费功能激活。
     */
    public void activate() {
        // Each call builds a new manager. Its constructor registers it with MessageDispatcher, so
        // it also receives the collecting message, which it ignores because no payment is running
        // yet.
        final AbstractPaymentManager manager = new AbstractPaymentManager() {

            @Override
            protected void onPaymentSuccess(Payment payment) {
                AbstractTrialActivation.this.success();
            }

            @Override
            protected void onPaymentFail(Payment payment) {
                AbstractTrialActivation.this.fail();
            }
        };
        // Delivered in this thread before returning, so payments added to the manager in response
        // are in place before pay() reads the first.
        MessageDispatcher.dispatchMessage(61697, manager);
        manager.pay();
    }

    /**
     * 激活成功：记住已激活，继续游戏。
     */
    public void success() {
        setActivated(true);
        AppManager.resume();
    }

    /**
     * 激活失败：应用保持未激活。
     */
    public void fail() {
        setActivated(false);
    }

    private boolean isActivated() {
        return getPreferences().getBoolean(ACTIVATED, false);
    }

    protected final void setActivated(boolean activated) {
        getPreferences().edit().putBoolean(ACTIVATED, activated).apply();
    }

    private static SharedPreferences getPreferences() {
        return AppManager.getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
