/*
 * Handles a finished drag in the sortable clock list by rebuilding the order, renumbering and
 * saving every clock, then reloading.
 */
package com.galmelix;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

class DragDropListener implements DragSortListView.DropListener {

    final Clocks clocks;

    DragDropListener(final Clocks clocks) {
        this.clocks = clocks;
    }

    public void drop(int from, int to) {
        if (from != to) {
            // Reordering happens on a copy, so cities is left untouched while clocks are
            // renumbered and saved.
            ArrayList<ClockView> clockList = new ArrayList<ClockView>();
            clockList.addAll(clocks.cities);
            ClockView c = clockList.get(from);
            clockList.remove(from);
            clockList.add(to, c);
            // Numbering restarts at 1; moving item 0 to 2 in [A,B,C] gives B=1, C=2, A=3.
            int pos = 1;
            for (ClockView cl : clockList) {
                cl.setClockNumber(pos, clocks.prefs);
                cl.saveClock(clocks.prefs);
                pos++;
            }
            clocks.savePreference("SortEnabled", false);
            clocks.reloadClocks();
        }

        // This runs even when from equals to, so a drop always re-enables the second hands.
        for (ClockView cv : clocks.cities) {
            cv.setPreventSecondHand(false);
        }
    }
    // end class DragDropListener
}
