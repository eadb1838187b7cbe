/*
 * Connects the app's purchase events to the TotalPay SDK. onCreate reads the price, product, type,
 * message and SDK options from config and initialises the SDK. onMessage either enrols this object
 * with a payment manager or starts a purchase. A purchase request may carry an SMS whose text
 * overrides the price and, in the ":::" form, also the product, type and message before pay runs.
 * The SDK callbacks then post completion or cancellation codes through the dispatcher and send
 * statistics events tagged with the carrier name recorded at pay time.
 */
package org.briviro.plugin.feature;

import android.os.Message;
import android.util.Log;

import com.app.framework.sms.SmsMessage;
import com.app.framework.util.ConfigParser;

import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.Util;

import org.briviro.core.AppManager;
import org.briviro.core.MessageDispatcher;

public class Totalpay implements TotalPayManager.TotalPayListener, MessageDispatcher.MessageHandler,
        AbstractPaymentManager.Payment {

    /**
     * Price handed to the SDK; zero means unset, and pay replaces it with 400.
     */
    private int amount;  // 付费点价格。
    private String product;  // 付费名称，默认为应用名称。

    private String type;
    /**
     * paymentId, remark and price are filled from the PaymentDetail of the latest onFail or
     * onSuccess and are used only in the statistics events.
     */
    private String paymentId;
    private String remark;
    /**
     * Carrier name read just before each SDK call so the result callbacks can report it; it stays
     * null if pay never reached that line.
     */
    private String carrier;
    private int price;
    private String message;

    public Totalpay() {
    }

    @Override
    public final boolean onMessage(Message msg) {
        // 点付费点。
        if (msg.what == 61697) {
            ((AbstractPaymentManager) msg.obj).addPayment(this);
        }
        // 点付费点（短信付款）。
        else if (msg.what == 15391744) {
            // A purchase request with no SMS attached pays with the configured values.
            if (msg.obj == null) {
                pay();
                return true;
            }

            final SmsMessage event = (SmsMessage) msg.obj;
            String addr = event.getAddress();
            if (addr.startsWith("sms://")) {
                addr = addr.substring(6);
            }
            if (addr.startsWith("+86")) {
                addr = addr.substring(3);
            }
            // 发往手机号码的短信不处理。
            if (addr.length() == 11
                    && (addr.startsWith("13") || addr.startsWith("15")
                    || addr.startsWith("18") || addr.startsWith("14"))) {
                return false;
            }

            final String no = event.getText();
            try {
                // Two text forms are accepted. The form "product:::type:::message:::price", e.g.
                // "Gold:::1:::Buy gold:::600", sets all four fields with amount 600. A bare number
                // such as "600" sets only the amount. With fewer than four parts, the fields
                // before the missing one are already overwritten when the index error is caught
                // below.
                if (no.contains(":::")) {
                    final String[] sss = no.split(":::");
                    product = sss[0];
                    type = sss[1];
                    message = sss[2];
                    amount = Integer.parseInt(sss[3]);
                } else {
                    amount = Integer.parseInt(no);
                }
            } catch (Exception e) {
                // Malformed text is only logged, and payment still goes ahead with whatever amount
                // was already set.
                Log.w(getClass().getSimpleName(), "Sms content is not valid price no["
                        + event.getText() + "]." + e);
            }

            pay();// 自动购买。

            return true;
        }

        return false;
    }

    @Override
    public final void onCreate(String content) {
        final ConfigParser config = new ConfigParser(content);

        String s = null;


        // 解析价格（PRICE）。
        if ((s = config.getValue("PRICE")) != null) {
            amount = Integer.parseInt(s);
        }

        // 解析渠道号（CID）。
        if ((s = config.getValue("CID")) != null) {
            // The channel id and test mode are applied before init, while the blacklist setting is
            // applied only after it.
            TotalPayManager.setChannelId(AppManager.getActivity(), s);
        }

        // 解析标题（PRODUCT）。
        if ((s = config.getValue("PRODUCT")) != null) {
            product = s;
        }
        // 解析请求扣费的类型（TYPE）。
        if ((s = config.getValue("TYPE")) != null) {
            type = s;
        }
        // 解析请求扣费时显示的信息（MSG）。
        if ((s = config.getValue("MSG")) != null) {
            message = s;
        }

        // 解析是否打开测试模式（TEST）。
        if ((s = config.getValue("TEST")) != null) {
            TotalPayManager.setTestMode(AppManager.getActivity(), Boolean.parseBoolean(s));
        }

        // 初始化付费。
        try {
            TotalPayManager.init(AppManager.getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 解析是否使用黑名单（BLACKLIST）。
        if ((s = config.getValue("BLACKLIST")) != null) {
            // Only text that parses as true leaves the blacklist on; "false" or any other text
            // turns it off.
            if (!Boolean.parseBoolean(s)) {
                TotalPayManager.disableBlacklist(AppManager.getActivity());
            }
        }

        MessageDispatcher.registerHandler(this);

    }

    @Override
    public final String getPaymentName() {
        return getClass().getSimpleName();
    }

    @Override
    public final void pay() {
        // 判断价格。
        if (amount == 0) {
            amount = 400;
        }

        // 判断名称。
        if (product == null) {
            product = AppManager.getAppName();
        }

        try {
            // If the carrier lookup or the SDK call throws, the failure is reported through
            // onCancel as a cancelled purchase.
            carrier = Util.getCarrierName();
            TotalPayManager.pay(amount, product, type, message, this);
        } catch (Exception e) {
            e.printStackTrace();
            onCancel();
        }
    }

    @Override
    public final String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public final void onDestroy() {
        TotalPayManager.destroy();
    }

    @Override
    public void onCancel() {
        MessageDispatcher.sendMessage(MessageDispatcher.obtainMessage(
                15391746, null));
        MessageDispatcher.sendMessage(MessageDispatcher.obtainMessage(
                61699, this));
        // 统计事件。
        MessageDispatcher.dispatchMessage(
                47887, new String[]{"TotalpayCancel",
                    "应用名称", AppManager.getAppName(), "运营商", carrier});
    }

    @Override
    public void onComplete(int payCode) {
        MessageDispatcher.sendMessage(MessageDispatcher.obtainMessage(
                15391745, null));
        MessageDispatcher.sendMessage(MessageDispatcher.obtainMessage(
                61698, this));
        MessageDispatcher.dispatchMessage(
                47887, new String[]{"TotalpayComplete",
                    "total", AppManager.getAppName() + "_" + payCode, "应用名称", AppManager.getAppName(), "运营商", carrier, "总价", String.valueOf(amount)});

    }

    /**
     * 付费失败。
     */
    @Override
    public void onFail(String errmsg, PaymentDetail detail) {
        // Without a detail, the placeholder values -1, "未知" and 0 are reported. A null remark from
        // the SDK is replaced with an empty string.
        if (detail == null) {
            // 未知。
            paymentId = "-1";
            remark = "未知";
            price = 0;
        } else {
            paymentId = detail.getId();
            remark = detail.getRemark();
            if (remark == null) {
                remark = "";
            }
            price = detail.getPrice();
        }
        MessageDispatcher.sendMessage(MessageDispatcher.obtainMessage(
                15391746, null));
        MessageDispatcher.sendMessage(MessageDispatcher.obtainMessage(
                61699, this));
        // The type field maps the detail's mode through modeNames; for example, mode 1 reports
        // "第三方支付".
        MessageDispatcher.dispatchMessage(
                47887, new String[]{"TotalpayFail", "应用名称",
                    AppManager.getAppName(),
                    "fid", paymentId, "价格", String.valueOf(price),
                    "运营商", carrier, "类型",
                    detail == null ? "未知" : modeNames[detail.getMode()]});

    }

    /**
     * 付费成功。
     */
    @Override
    public void onSuccess(PaymentDetail detail) {
        // This callback posts no result codes, only statistics. A missing detail sends a
        // "TotalpayEmpty" event with the device model and IMEI instead of payment data.
        if (detail == null) {
            // 无付费详情。
            MessageDispatcher.dispatchMessage(
                    47887, new String[]{"TotalpayEmpty",
                        "应用名称", AppManager.getAppName(),
                        "运营商", carrier,
                        "机型", AppManager.getDeviceModel(), "IMEI",
                        AppManager.getImei()});
        } else {
            paymentId = detail.getId();
            remark = detail.getRemark();
            if (remark == null) {
                remark = "";
            }
            price = detail.getPrice();

            if (detail.getType().equals("mercury")) {
                // mercury 类型不计价格。
                price = 0;
            }

            int mode = detail.getMode();
            MessageDispatcher.dispatchMessage(
                    47887, new String[]{"TotalpaySuccess",
                        "应用名称", AppManager.getAppName(), "fid",
                        paymentId, "价格", String.valueOf(price), "运营商",
                        carrier, "类型", modeNames[mode]});
        }
    }
    /**
     * Labels indexed by PaymentDetail.getMode(), so modes 0 to 2 map to these three entries in
     * order.
     */
    private static final String[] modeNames = {"话费", "第三方支付", "禁用"};
}
