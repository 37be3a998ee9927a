/*
 * Orders clock views by ascending clock number. The explicit -1/0/1 comparison avoids the overflow
 * that subtracting two ints could cause.
 */
package com.galmelix;

import java.util.Comparator;

class ClockNumberComparator implements Comparator<ClockView> {
    final Clocks clocks;

    ClockNumberComparator(Clocks clocks) {
        this.clocks = clocks;
    }

    public int compare(ClockView lhs, ClockView rhs) {
		int clockNumberLhs = lhs.getClockNumber();
		int clockNumberRhs = rhs.getClockNumber();
		return clockNumberLhs < clockNumberRhs ? -1 :
			   clockNumberLhs > clockNumberRhs ? 1 : 0;
	}
}
