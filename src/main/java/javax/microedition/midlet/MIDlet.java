package javax.microedition.midlet;

/**
 * MIDP 应用的基类。Activity 通过 performStart/performPause/performDestroy 调用受保护的
 * startApp/pauseApp/destroyApp，并用 setDestroyListener 得知 MIDlet 已结束（notifyDestroyed）。
 * 本类不引用 Android 类：Robolectric 不把 javax.* 的类装入它的沙箱。
 */
public abstract class MIDlet {

    /**
     * volatile: notifyDestroyed may run on a thread other than the one that set the listener.
     */
    private volatile Runnable destroyListener;

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp();

    /**
     * Called by BriviroActivity on every onResume and on AppManager.resume.
     */
    public final void performStart() {
        startApp();
    }

    public final void performPause() {
        pauseApp();
    }

    public final void performDestroy() {
        destroyApp();
    }

    /** notifyDestroyed 时在调用它的线程中运行，例如让 Activity 结束。 */
    public final void setDestroyListener(Runnable listener) {
        destroyListener = listener;
    }

    /**
     * Does not call destroyApp. The listener runs synchronously on the calling thread.
     */
    public final void notifyDestroyed() {
        Runnable l = destroyListener;
        if (l != null) {
            l.run();
        }
    }
}
