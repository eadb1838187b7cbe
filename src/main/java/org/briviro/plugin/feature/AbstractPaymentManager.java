/*
 * Gathers payment features, pays with the first one, and turns the dispatcher's result messages
 * into callbacks. Each instance registers itself with MessageDispatcher when constructed, keeps
 * the payment in progress in current, and reacts only to a message whose obj is that same payment.
 */
package org.briviro.plugin.feature;

import android.os.Message;

import com.app.framework.plugin.Feature;

import java.util.ArrayList;
import java.util.List;

import org.briviro.core.MessageDispatcher;

/**
 * 付费管理：随消息 61697 发给各付费功能，收集加入的付费方式，用第一个付费，并接收它的结果：
 * 61698 付费成功，61699 付费失败。
 */
public abstract class AbstractPaymentManager implements MessageDispatcher.MessageHandler {

    /**
     * 付费方式（一个付费功能）。
     */
    public interface Payment extends Feature {

        String getPaymentName();

        void pay();
    }

    private final List<Payment> payments = new ArrayList<Payment>();

    private Payment current;  // 正在付费的付费方式。

    protected AbstractPaymentManager() {
        MessageDispatcher.registerHandler(this);
    }

    public void addPayment(Payment payment) {
        payments.add(payment);
    }

    /**
     * 用加入的第一个付费方式付费。
     */
    public void pay() {
        // At least one payment must already have been added; the earliest added is the one used.
        current = payments.get(0);
        current.pay();
    }

    @Override
    public boolean onMessage(Message msg) {
        // Passes on messages while no payment is running, or those from another payment, so later
        // handlers can take them.
        if (current == null || msg.obj != current) {
            return false;
        }
        if (msg.what == 61698) {
            current = null;
            onPaymentSuccess((Payment) msg.obj);
            return true;
        }
        if (msg.what == 61699) {
            current = null;
            onPaymentFail((Payment) msg.obj);
            return true;
        }
        return false;
    }

    protected abstract void onPaymentSuccess(Payment payment);

    protected abstract void onPaymentFail(Payment payment);
}
