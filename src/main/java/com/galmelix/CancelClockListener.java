/*
 * Negative-button handler for the add-clock dialog; onClick does nothing, so the dialog just
 * closes and no clock setting is written.
 */
package com.galmelix;

import android.content.DialogInterface;

class CancelClockListener implements DialogInterface.OnClickListener {
	
	final ZoneList zoneList;
	
	CancelClockListener(ZoneList zoneList) {
		this.zoneList = zoneList;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		// Canceled.
	}
}
