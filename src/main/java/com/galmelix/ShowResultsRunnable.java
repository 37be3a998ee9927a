/*
 * Finishes a search on the UI thread. It hides the progress dialog, lets ZoneList apply its
 * current sort order, selects the zone named by searchText, and shows a toast for no hits or for a
 * shown subset.
 */
package com.galmelix;

import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

class ShowResultsRunnable implements Runnable {
	
	final SearchRunnable task;
	final boolean noHits;
	final List results;
	
	ShowResultsRunnable(SearchRunnable task, List results, boolean noHits) {
		this.task = task;
		this.results = results;
		this.noHits = noHits;
	}

	public void run() {
		// The dialog's state is read before hiding it, because that state decides whether the
		// subset toast appears.
		boolean dialogWasOn = task.progressDialog.isShowing();
		if (dialogWasOn) {
			task.progressDialog.hide();
		}
		
		task.zoneList.applySortOrder(task.zoneList.sortOrder);
		
		// try to select what was selected before
		int selectedPos = 0;
		// Looks for the row whose id equals searchText in the offset-ordered results. If no row
		// matches, selectedPos ends at results.size() and no selection is made.
		if (task.searchText != null && task.searchText.length() > 0) {
			List<HashMap<String,Object>> zones = results;
			for (HashMap<String,Object> current : zones) {
				if (current.get("id").equals(task.searchText)) {
					// selection
					task.zoneList.selectedPosition = selectedPos;
					break;
				}
				selectedPos++;
			}
		}
		
		if (task.searchText != null && task.searchText.length() > 0 && selectedPos < results.size()) {
			task.zoneList.setSelection(task.zoneList.selectedPosition);
		}
		
		if (noHits) {
			Toast.makeText(task.activity.getApplicationContext(), 
					task.zoneList.getText(R.string.noHits), 
					Toast.LENGTH_LONG).show();
		} else if (!dialogWasOn && results.size() > 1) {
			Toast.makeText(task.activity.getApplicationContext(), 
					task.zoneList.getText(R.string.subsetShown), 
					Toast.LENGTH_LONG).show();
		}			
	}
	
}
