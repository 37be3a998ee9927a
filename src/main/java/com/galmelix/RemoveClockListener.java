/*
 * Handles a swipe-remove in the sortable list by deleting the clock's stored preferences and then
 * dropping it from cities.
 */
package com.galmelix;

import android.os.Handler;

import com.mobeta.android.dslv.DragSortListView;

class RemoveClockListener implements DragSortListView.RemoveListener {

    final Clocks clocks;
    Handler handler;

    RemoveClockListener(final Clocks clocks) {
        this.clocks = clocks;
        handler = new Handler(new StubHandlerCallback(this));
    }

    public void remove(int which) {
        ClockView cv = clocks.cities.get(which);
        // The clock is looked up and its preferences removed first, because removing it from
        // cities shifts later indices.
        cv.removeClock(clocks.prefs);
        clocks.cities.remove(which);
    }
} // class RemoveClockListener
