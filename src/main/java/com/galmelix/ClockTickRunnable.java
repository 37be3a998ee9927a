package com.galmelix;

import android.os.Handler;

class ClockTickRunnable implements Runnable {

    final Clocks clocks;
    final Handler handler;

    ClockTickRunnable(final Clocks clocks,
                             final Handler handler) {
        this.clocks = clocks;
        this.handler = handler;
    }

    // update the clocks and then reschedule for next time
    public void run() {
        long delay = clocks.updateDelay;
        long now = clocks.updateClocks(clocks.hourBar, clocks.minuteBar, clocks.cities, false);
        // Fast ticking applies only in schedule mode while no clock is animating.
        boolean fastTick = clocks.scheduleMode;
        if (fastTick) {
            for (ClockView cv : clocks.cities) {
                if (cv.isAnimating()) {
                    fastTick = false;
                }
            }
        }
        if (fastTick && (now - clocks.lastUpdate) > 10000) { // more than 10 s since the last update: tick every second
            delay = 1000;
        }
        // Aligns the next tick to a multiple of delay; e.g. now=12345, delay=1000 waits 655 ms.
        // delay must be nonzero.
        handler.postDelayed(this, delay - (now % delay));
    }
}
