/*
 * Dialog button handler whose click does nothing, so the only effect is the dialog's automatic
 * dismissal.
 */
package com.galmelix;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ClockView clockView;

    CancelClickListener(ClockView clockView) {
        this.clockView = clockView;
    }

    public void onClick(DialogInterface dialog, int which) {
		// Do nothing
	}
}
