/*
 * Routes Android messages to a static list of handlers, stopping at the first that returns true. A
 * message arrives either later through a lazily created main-looper Handler (sendMessage) or at
 * once in the caller's thread (dispatchMessage); both paths end in the same loop.
 */
package org.briviro.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 消息分发：消息依次交给已注册的处理者，直到有一个处理者返回 true。
 */
public final class MessageDispatcher {

    public interface MessageHandler {

        /**
         * 返回 true 表示消息已处理。
         */
        boolean onMessage(Message msg);
    }

    /**
     * Copy-on-write, so a handler registered during a dispatch, even by a handler itself, causes
     * no ConcurrentModificationException; the running loop keeps its snapshot.
     */
    private static final List<MessageHandler> handlers = new CopyOnWriteArrayList<MessageHandler>();

    private static Handler handler;

    private MessageDispatcher() {
    }

    /** 应用启动时清空上一次运行注册的处理者。 */
    static void clear() {
        handlers.clear();
    }

    public static void registerHandler(MessageHandler h) {
        handlers.add(h);
    }

    public static Message obtainMessage(int what, Object obj) {
        return Message.obtain(getHandler(), what, obj);
    }

    /**
     * 在主线程中异步分发消息。
     */
    public static boolean sendMessage(Message msg) {
        return getHandler().sendMessage(msg);
    }

    /**
     * 在当前线程中立即分发消息。
     */
    public static boolean dispatchMessage(int what, Object obj) {
        Message msg = obtainMessage(what, obj);
        boolean handled = dispatch(msg);
        // Recycled right after dispatch, so handlers must not keep the Message beyond onMessage.
        msg.recycle();
        return handled;
    }

    private static boolean dispatch(Message msg) {
        for (MessageHandler h : handlers) {
            if (h.onMessage(msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so that concurrent first callers create only one Handler.
     */
    private static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    dispatch(msg);
                }
            };
        }
        return handler;
    }
}
