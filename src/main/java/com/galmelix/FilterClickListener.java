/*
 * Positive-button handler for the search and filter dialog. It turns the typed text into filters
 * added to ZoneList, updates the menu items and the sort state, and then starts a search that
 * marks the zone the activity was opened with.
 */
package com.galmelix;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import java.util.Collection;

class FilterClickListener implements DialogInterface.OnClickListener {
	
	final ZoneList zoneList;
	final EditText input;
	final boolean filterMode;
	
	FilterClickListener(ZoneList zoneList, EditText input, boolean filterMode) {
		this.zoneList = zoneList;
		this.input = input;
		this.filterMode = filterMode;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		// search parameter
		String value = input.getText().toString();
		// Empty input does nothing, which leaves the filters, the menu and the list unchanged.
		if (value != null && value.length() > 0) {
			if (zoneList.showDefaultItem != null) {
				zoneList.showDefaultItem.setEnabled(true);
			}
			
			if (zoneList.searchItem != null) {
				zoneList.searchItem.setTitle(zoneList.getText(R.string.filter));
			}
			
			// A first search switches to size order. Refining an existing filter keeps whatever
			// order the user chose.
			if (!filterMode) {
				Log.d("CLOCK", "hit: is search command, set sort by size and sort size possible");
				zoneList.sortOrder = ZoneList.SortOrder.SIZE;
				zoneList.setSizeSortPossible(true);
			} else {
				Log.d("CLOCK", "hit: is filter command, don't changing sort and sizePossibility");
			}
			
			Collection<String> filters = zoneList.parseFilters(value);
			// New filters are added to the existing ones rather than replacing them.
			for (String currentFilter : filters) {
				zoneList.filters.add(currentFilter);
			}
			
			// This requires the launching intent to carry extras; getExtras() is dereferenced
			// without a check.
			String intentZone = zoneList.getIntent().getExtras().getString("Zone");
			zoneList.startSearch(intentZone);
		}
	}
}
