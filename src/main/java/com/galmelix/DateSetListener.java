/*
 * Copies the date picked in a date picker into the clocks activity's target year, month and day;
 * the month stays zero-based as the picker reports it.
 */
package com.galmelix;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
    final Clocks clocks;

    DateSetListener(Clocks clocks) {
        this.clocks = clocks;
    }

	public void onDateSet(DatePicker view, int newYear, int newMonth, int newDay) {
		clocks.targetYear = newYear;
		clocks.targetMonth = newMonth;
		clocks.targetDay = newDay;
	}
}
