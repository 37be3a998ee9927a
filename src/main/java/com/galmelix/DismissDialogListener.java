/*
 * Closes the dialog whose button was pressed; the stored activity is not used.
 */
package com.galmelix;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

    final Clocks clocks;

    DismissDialogListener(final Clocks clocks) {
        this.clocks = clocks;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
} //class DismissDialogListener
