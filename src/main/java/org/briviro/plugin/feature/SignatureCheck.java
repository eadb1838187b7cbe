/*
 * Compares the SHA-1 digest of the app's first signing certificate with a list of accepted hashes
 * from the SIGN config entry. The list is separated by semicolons. The outcome goes into four
 * flags, and then the object registers itself with the message dispatcher. The constructor sets
 * the flags to the unverified state, and all four change together only when a listed hash matches.
 * Any failure before or during the comparison therefore leaves the defaults in place.
 */
package org.briviro.plugin.feature;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Message;

import com.app.framework.plugin.Feature;
import com.app.framework.util.ByteEncoder;
import com.app.framework.util.ConfigParser;

import java.security.MessageDigest;

import org.briviro.core.AppManager;
import org.briviro.core.MessageDispatcher;

/**
 * 用于检验应用的数字证书是否一致。
 */
public class SignatureCheck implements Feature, MessageDispatcher.MessageHandler {

    // 工程签名错误。
    public static final int MSG_SIGNATURE_ERROR = 0x66666666;

    /**
     * Encoded SHA-1 digest of the first certificate, set in onCreate; it stays null if reading the
     * package info or hashing throws.
     */
    private String signatureHash;// 工程的签名。

    private boolean signatureValid, // 签名是否正确。
            signatureChecked, // 签名是否通过了检验。
            signatureMissing,  // 是否缺省签名。
            signatureFailed; // 是否签名错误。

    /**
     * These defaults describe an unverified signature, so a missing key, an empty signature array
     * or a hashing error all leave the check in its failed state.
     */
    public SignatureCheck() {
        signatureValid = false;
        signatureChecked = false;
        signatureMissing = true;
        signatureFailed = true;
    }

    @Override
    public final void onCreate(String content) {
        final ConfigParser config = new ConfigParser(content);

        // 获得允许的签名列表（以分号分隔）。
        String key = config.getValue("SIGN");

        // Any exception in this block is printed and swallowed, including a null SIGN value
        // reaching split or an empty signatures array, and registration below still runs.
        try {
            // 获取签名。
            Signature[] sigs = AppManager.getActivity()
                    .getPackageManager().getPackageInfo(
                            AppManager.getActivity(
                            ).getPackageName(), PackageManager.GET_SIGNATURES)
                    .signatures;

            signatureHash = ByteEncoder.encodeBytes(
                    MessageDigest.getInstance("SHA-1")
                    .digest(sigs[0].toByteArray()));

            // A key such as "AB;CD" yields two candidates, and a match on either sets all four
            // flags. The loop carries on after a match, which only writes the same values again.
            final String[] hashs = key.split(";");
            for (int i = 0; i < hashs.length; i++) {
                if (hashs[i].equals(signatureHash)) {
                    signatureValid = true;
                    signatureChecked = true;
                    signatureMissing = false;
                    signatureFailed = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registration happens whether or not the check passed.
        MessageDispatcher.registerHandler(this);
    }

    @Override
    public final boolean onMessage(Message msg) {
        return false;
    }

    @Override
    public final String getName() {
        return "SignatureCheck";
    }

    @Override
    public final void onDestroy() {
    }
}
