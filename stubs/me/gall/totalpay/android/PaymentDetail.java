/*
 * Stand-in for the outside billing SDK (not the SDK itself): only the members this program calls.
 */
package me.gall.totalpay.android;

public final class PaymentDetail {

    private final String id;
    private final String remark;
    private final int price;
    private final int mode;
    private final String type;

    PaymentDetail(String id, String remark, int price, int mode, String type) {
        this.id = id;
        this.remark = remark;
        this.price = price;
        this.mode = mode;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getRemark() {
        return remark;
    }

    public int getPrice() {
        return price;
    }

    public int getMode() {
        return mode;
    }

    public String getType() {
        return type;
    }
}
