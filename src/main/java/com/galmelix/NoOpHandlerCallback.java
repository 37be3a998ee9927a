/*
 * Handler callback that returns false, so every message falls through to the Handler's own
 * handleMessage.
 */
package com.galmelix;

import android.os.Handler;
import android.os.Message;

class NoOpHandlerCallback implements Handler.Callback {

    final Clocks clocks;

    NoOpHandlerCallback(final Clocks clocks) {
        this.clocks = clocks;
    }

    public boolean handleMessage(Message msg) {
        return false;
    }
}
