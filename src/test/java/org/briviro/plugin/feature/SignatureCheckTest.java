/*
 * Installs a known certificate as the package signature and then starts AppActivity. The first
 * entry of BriviroActivity's private features list is read by reflection, and its stored hash and
 * validity flag are checked.
 */
package org.briviro.plugin.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.app.framework.util.ByteEncoder;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.List;

import org.briviro.core.BriviroActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rensadex.wo50.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class SignatureCheckTest {

    /**
     * getDeclaredField looks only in class c, so c must be the class that declares the field, not
     * a subclass.
     */
    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void hashesCertificateAndMatchesNoTestSignature() throws Exception {
        Signature cert = new Signature(new byte[]{0x30, 0x01, 0x02, 0x03});
        // The signature is placed on the package info before the activity is built, so the check
        // sees this certificate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("rensadex.wo50").signatures = new Signature[]{cert};

        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        // SignatureCheck shows nothing: its outcome is only in its fields.
        Object check = ((List<?>) field(BriviroActivity.class, activity, "features")).get(0);
        // The expected value is computed here as a SHA-1 digest over the certificate bytes,
        // encoded with ByteEncoder.encodeBytes.
        assertEquals(ByteEncoder.encodeBytes(MessageDigest.getInstance("SHA-1").digest(cert.toByteArray())),
                field(SignatureCheck.class, check, "signatureHash"));
        // These four made-up bytes match no expected signature, so the flag is false.
        assertFalse((Boolean) field(SignatureCheck.class, check, "signatureValid"));
    }
}
