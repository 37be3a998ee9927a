/*
 * Records on the clocks activity that a dialog was cancelled, for example with the back key.
 */
package com.galmelix;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Clocks clocks;

    DialogCancelListener(Clocks clocks) {
        this.clocks = clocks;
    }

    public void onCancel(DialogInterface dialog) {
		clocks.dialogDismissed = true;
	}
}
