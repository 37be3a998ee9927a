package com.galmelix;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

/** Callback for clock views */
class ClockLongClickListener implements View.OnLongClickListener {
    final ClockView clockView;
    final SharedPreferences preferences;

    ClockLongClickListener(ClockView clockView, SharedPreferences preferences) {
        this.clockView = clockView;
        this.preferences = preferences;
    }

	public boolean onLongClick(View v) {
		// While the second hand is hidden the long press is not consumed, so no menu opens and the
		// event passes on.
		if (clockView.hideSecondHand)
			return false;
		CharSequence[] items;
		// Delete is offered only when more than one clock exists, so the item positions shift with
		// the clock count; the listener below must map indexes the same way.
		if (clockView.overallClockCount > 1)
			items = new CharSequence[] { clockView.getContext().getText(R.string.delete),
					clockView.getContext().getText(R.string.rename),
					clockView.getContext().getText(R.string.changeTimezone),
					clockView.getContext().getText(R.string.changeColor) };
		else
			items = new CharSequence[] { clockView.getContext().getText(R.string.rename),
					clockView.getContext().getText(R.string.changeTimezone),
					clockView.getContext().getText(R.string.changeColor) };

		AlertDialog.Builder m = new AlertDialog.Builder(clockView.getContext());
		// The title shows the city with its zone ID on a second line.
		m.setTitle(clockView.city + "\n(" + clockView.getTimeZone() + ")");
		m.setItems(items, new ClockOptionsListener(this));
		AlertDialog d = m.create();
		d.show();
		return true;
	}
}
