/*
 * Runs when a dialog closes without Clocks.dialogDismissed set, and switches Clocks into schedule
 * mode. It clears the last hour and minute so the next update redraws, and turns on the action
 * bar's up arrow. It then resets the hour and minute bars from the target date plus the hour-bar
 * offset, enables clock animation, and refreshes the clocks and the menu.
 */
package com.galmelix;

import android.content.DialogInterface;
import android.view.View;

import java.util.Calendar;

class ClocksDismissListener implements DialogInterface.OnDismissListener {
	private final Clocks clocks;
	
	ClocksDismissListener(final Clocks clocks) {
		this.clocks = clocks;
	}
	
	@Override
	public void onDismiss(final DialogInterface dialog) {
		if (clocks.dialogDismissed)
			return;
		clocks.lastHour = -1;
		clocks.lastMinute = -1;
		clocks.scheduleMode = true;
		// Reaches the action bar through reflection. Any failure, such as the method not existing,
		// is silently ignored.
		try {
			final Object actionBar = Clocks.class.getMethod("getActionBar").invoke(Clocks.instance);
			actionBar.getClass().getMethod("setDisplayHomeAsUpEnabled", boolean.class).invoke(actionBar, true);
		} catch (Exception ex) {}
		final Calendar cal = Calendar.getInstance();
		// set(year, month, day) keeps the current time of day, and the hour bar is then added as
		// an hour offset. Example: at 14:07 with the bar at 3, the time becomes 17:07, so the hour
		// bar becomes 17 and the minute bar becomes ceil(7/5) = 2.
		cal.set(clocks.targetYear, clocks.targetMonth, clocks.targetDay);
		cal.add(Calendar.HOUR, clocks.hourBar.getProgress());
		clocks.hourBar.setProgress(cal.get(Calendar.HOUR_OF_DAY));
		clocks.minuteBar.setProgress((int)Math.ceil(cal.get(Calendar.MINUTE) / 5.0));
		clocks.minuteBar.setVisibility(View.VISIBLE);
		for (final ClockView clock : clocks.cities) {
			clock.setAnimate(true);
		}
		clocks.lastUpdate = System.currentTimeMillis();
		clocks.updateClocks(clocks.hourBar, clocks.minuteBar, clocks.cities, false);
		clocks.updateMenuVisibility();
	}
}
