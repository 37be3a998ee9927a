/*
 * Negative-button handler for the search and filter dialog; it does nothing, so the filters and
 * the shown list stay as they were.
 */
package com.galmelix;

import android.content.DialogInterface;

class CancelSearchListener implements DialogInterface.OnClickListener {
	
	final ZoneList zoneList;
	
	CancelSearchListener(ZoneList zoneList) {
		this.zoneList = zoneList;
	}

	public void onClick(DialogInterface dialog, int which) {
		// Canceled.
	}
}
