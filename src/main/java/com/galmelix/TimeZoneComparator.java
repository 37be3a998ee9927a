/*
 * Sorts clock views by the UTC offset each zone has now, so daylight saving is included; an
 * unknown zone ID counts as GMT, offset 0.
 */
package com.galmelix;

import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

/** Used for sorting by time zone */
class TimeZoneComparator implements Comparator<ClockView> {
		final Clocks clocks;
        final boolean ascending;

    TimeZoneComparator(Clocks clocks, boolean ascending) {
        this.clocks = clocks;
        this.ascending = ascending;
    }

    /**
     * Each call reads the current instant once and uses it for both zones.
     */
    public int compare(ClockView lhs, ClockView rhs) {
			TimeZone timeZoneLhs = TimeZone.getTimeZone(lhs.getTimeZone());
			TimeZone timeZoneRhs = TimeZone.getTimeZone(rhs.getTimeZone());
	        Calendar calendar = Calendar.getInstance();
	        long nowInMillis = calendar.getTimeInMillis();
			int difference = timeZoneLhs.getOffset(nowInMillis) - timeZoneRhs.getOffset(nowInMillis);
	        
			// With ascending true, larger offsets sort first, e.g. +2h before +1h; false reverses
			// this. Equal offsets fall back to city order, so clocks in the same zone sort
			// alphabetically.
			if (difference < 0)
				return ascending ? 1 : -1;
			else if (difference > 0) 
				return ascending ? -1 : 1;
			else
				return lhs.getCity().compareTo(rhs.getCity());
		}
}
