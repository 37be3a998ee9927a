/*
 * Handler callback held for RemoveClockListener; returning false leaves messages to the Handler's
 * own handleMessage.
 */
package com.galmelix;

import android.os.Handler;
import android.os.Message;

class StubHandlerCallback implements Handler.Callback {

    final RemoveClockListener removeListener;

    StubHandlerCallback(final RemoveClockListener removeListener) {
        this.removeListener = removeListener;
    }

    public boolean handleMessage(Message msg) {
        return false;
    }
}
