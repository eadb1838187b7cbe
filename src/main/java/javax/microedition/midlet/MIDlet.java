package javax.microedition.midlet;

import android.app.Activity;

import org.briviro.core.AppManager;

/**
 * MIDP 应用的基类。Activity 通过 performStart/performPause/performDestroy 调用受保护的
 * startApp/pauseApp/destroyApp；notifyDestroyed 结束 Activity。
 */
public abstract class MIDlet {

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp();

    public final void performStart() {
        startApp();
    }

    public final void performPause() {
        pauseApp();
    }

    public final void performDestroy() {
        destroyApp();
    }

    /** MIDlet 已结束：在主线程中关闭 Activity。 */
    public final void notifyDestroyed() {
        final Activity activity = AppManager.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }
}
