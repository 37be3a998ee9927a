/*
 * Clears the held-for-dragging state on every clock view, restoring full opacity and removing drag
 * handles on the next draw.
 */
package com.galmelix;

/** 
 * Callback to reactivate second hands.
 */
class SecondHandResetListener implements VoidCallback {
    final Clocks clocks;

    SecondHandResetListener(Clocks clocks) {
        this.clocks = clocks;
    }

    public void call() {
        for (ClockView cv : clocks.cities) {
            cv.setPreventSecondHand(false);
        }
    }
}
