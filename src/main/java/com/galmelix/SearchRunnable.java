/*
 * Builds ZoneList's three list adapters from one set of rows. The rows come from a CityZone search
 * when filters exist, and from the bundled timezones XML otherwise. If a filtered search finds
 * nothing, it clears the filters and the cache, reloads the full list and drops back to zone
 * order. The adapters share the same row maps but differ in order: size keeps the source order,
 * zone sorts by UTC offset, and alpha sorts by name. The results are then handed to
 * ShowResultsRunnable.
 */
package com.galmelix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.SimpleAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

class SearchRunnable implements Runnable {
	
	final ZoneList zoneList;
	final String searchText;
	final ProgressDialog progressDialog;
	final Activity activity;
	
	SearchRunnable(ZoneList zoneList, String searchText, 
			ProgressDialog progressDialog, Activity activity) {
		this.zoneList = zoneList;
		this.searchText = searchText;
		this.progressDialog = progressDialog;
		this.activity = activity;
	}

	public void run() {
		ZoneList.KeyComparator comparator = new ZoneList.KeyComparator("offset");
		List<HashMap<String, Object>> zones;
		boolean noHits = false;
		
		if (zoneList.filters.size() > 0) {
			zones = zoneList.searchZones(searchText, progressDialog);
		} else {
			zones = zoneList.loadTimezones(searchText);
		}
		
		if (zoneList.filters.size() > 0 && zones.size() == 0) {
			// search for all timezones and release list if search returned empty list
			Log.d("CLOCK", "hot: no hits");
			zoneList.filters.clear();
			// Resetting the cache matters here. Otherwise a later search would narrow the stale
			// cached cities instead of querying again.
			zoneList.cachedZones = null;
			zones = zoneList.loadTimezones(searchText);
			
			// switch back to zones
			zoneList.sortOrder = ZoneList.SortOrder.ZONE;
			zoneList.setSizeSortPossible(false);
			noHits = true;
		}
		
		// The copy is made before sorting, so the size adapter keeps the order the source
		// returned.
		List<HashMap<String,Object>> sizeZones = new LinkedList<HashMap<String,Object>>(zones);
		// Sorts by the Integer offset in milliseconds. Rows without a comparable offset go last.
		Collections.sort(zones, comparator);

		String[] from = new String[] { "name", "line2" }; // field names
		int[] to = new int[] { android.R.id.text1, android.R.id.text2 }; // view id
		
		// setup adapters
		zoneList.sizeAdapter = new SimpleAdapter(activity, sizeZones, android.R.layout.simple_list_item_2, from, to);
		zoneList.zoneAdapter = new SimpleAdapter(activity, zones, android.R.layout.simple_list_item_2, from, to);
		List<HashMap<String,Object>> alphaZones = new LinkedList<HashMap<String, Object>>(zones);
		// Sorts a separate copy by "name", so zoneAdapter's list stays in offset order.
		comparator.setKey("name");
		Collections.sort(alphaZones, comparator);
		zoneList.alphaAdapter = new SimpleAdapter(activity, alphaZones, android.R.layout.simple_list_item_2, from, to);
		
		// show results in UI thread:
		activity.runOnUiThread(new ShowResultsRunnable(this, zones, noHits));
	}
	

}
