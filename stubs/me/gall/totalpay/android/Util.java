/*
 * Stand-in for the outside billing SDK (not the SDK itself): only the members this program calls.
 */
package me.gall.totalpay.android;

public final class Util {

    private Util() {
    }

    public static String getCarrierName() {
        return "";
    }
}
