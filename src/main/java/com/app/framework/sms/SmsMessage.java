/*
 * Immutable pair of a destination address and message text; both are set once in the constructor
 * and returned unchanged by the getters.
 */
package com.app.framework.sms;

/**
 * 一条要发送的短信：地址（如 sms://10658008）和内容。
 */
public class SmsMessage {

    private final String address;
    private final String text;

    public SmsMessage(String address, String text) {
        this.address = address;
        this.text = text;
    }

    public String getAddress() {
        return address;
    }

    public String getText() {
        return text;
    }
}
