/*
 * Dialog click listener that ends the application through AppManager.exit whichever button was
 * pressed; it keeps the SignatureCheck it was built with.
 */
package org.briviro.plugin.feature;

import android.content.DialogInterface;

import org.briviro.core.AppManager;

final class SignatureCheckExitListener implements
        DialogInterface.OnClickListener {

    private final SignatureCheck check;

    SignatureCheckExitListener(SignatureCheck check) {
        this.check = check;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppManager.exit();
    }
}
