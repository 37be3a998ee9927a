package com.galmelix;

import android.os.Handler;
import android.os.Message;

class StubHandlerCallback implements Handler.Callback {

    final RemoveClockListener tickHandler;

    StubHandlerCallback(final RemoveClockListener tickHandler) {
        this.tickHandler = tickHandler;
    }

    /**
     * Returning false leaves every message to the Handler's own handleMessage.
     */
    public boolean handleMessage(Message msg) {
        return false;
    }
}
