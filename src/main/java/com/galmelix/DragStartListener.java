/*
 * Drag callback for the sortable list; it looks up the clock at the start position and changes
 * nothing else.
 */
package com.galmelix;

import com.mobeta.android.dslv.DragSortListView;

class DragStartListener implements DragSortListView.DragListener {

    final Clocks clocks;

    DragStartListener(final Clocks clocks) {
        this.clocks = clocks;
    }

    public void drag(int from, int to) {
        ClockView cv = clocks.cities.get(from);
    }
}
