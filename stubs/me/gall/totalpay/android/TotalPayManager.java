/*
 * Stand-in for the outside billing SDK (not the SDK itself): only the members this program calls.
 * It answers unpaid; only a test's own setPaid(true) makes it answer paid.
 */
package me.gall.totalpay.android;

import android.content.Context;

public final class TotalPayManager {

    public interface TotalPayListener {

        void onSuccess(PaymentDetail detail);

        void onFail(String errmsg, PaymentDetail detail);

        void onCancel();

        void onComplete(int payCode);
    }

    private static boolean paid;

    private TotalPayManager() {
    }

    /** Tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public static void setChannelId(Context context, String channelId) {
    }

    public static void setTestMode(Context context, boolean testMode) {
    }

    public static void init(Context context) {
    }

    public static void disableBlacklist(Context context) {
    }

    public static void pay(int amount, String product, String type, String message, TotalPayListener listener) {
        if (!paid) {
            listener.onCancel();
            return;
        }
        listener.onSuccess(new PaymentDetail(product, message, amount, 0, type));
        listener.onComplete(0);
    }

    public static void destroy() {
    }
}
