/*
 * Acts on a choice from a long-pressed clock's options list: remove it, rename it, open ZoneList
 * to pick a new zone, or pick a color. Every action works on the clock view and preferences held
 * by the ClockLongClickListener.
 */
package com.galmelix;

import android.content.DialogInterface;
import android.content.Intent;

class ClockOptionsListener implements DialogInterface.OnClickListener {

	final ClockLongClickListener holder;
	
	ClockOptionsListener(ClockLongClickListener holder) {
		this.holder = holder;
	}
	
	public void onClick(DialogInterface dialog, int item) {
		dialog.dismiss();
		// With only one clock the list starts at rename, so the index is shifted up by one; for
		// example, tapping the first entry then renames the clock instead of removing it.
		if (holder.clockView.overallClockCount <= 1) {
			// user cannot remove last clock, if only
			// one clock exists, correct click index as
			// "remove clock" is not displayed then
			item++;
		}
		if (item == 0) {
			holder.clockView.removeClock(holder.preferences);
		}
		if (item == 1) {
			holder.clockView.showRenameDialog(holder.preferences);			
		}
		if (item == 2) {
			// ZoneList reads the "Clock" extra to know which slot to save and the "Zone" extra to
			// mark the current zone in its list.
			Intent intent = new Intent(
					holder.clockView.getContext(), ZoneList.class);
			intent.putExtra("Clock", 
					holder.clockView.clockNumber);
			intent.putExtra("Zone", 
					holder.clockView.getTimeZone());
			holder.clockView.getContext().startActivity(intent);
			
		}
		if (item == 3) {
			(new ColorPickerDialog(holder.clockView.getContext(), 
					holder.clockView, holder.clockView.color, 
					holder.preferences)).show();
		}
	}
}
