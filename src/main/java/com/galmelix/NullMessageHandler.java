/*
 * A Handler callback that handles nothing. Returning false lets the Handler's own handleMessage
 * process every message.
 */
package com.galmelix;

import android.os.Handler;
import android.os.Message;

class NullMessageHandler implements Handler.Callback {
	final ZoneList zoneList;
	
	NullMessageHandler(final ZoneList zoneList) {
		this.zoneList = zoneList;
	}
	
	@Override
	public boolean handleMessage(final Message msg) {
		return false;
	}
}
