package com.galmelix;

import java.util.Collection;

/**
 * Applies the "Search" and "Zone" intent extras. A search sorts by size, and "$zones" turns city
 * search off.
 */
class SearchIntentLoader implements Runnable {
	final ZoneList zoneList;
	
	SearchIntentLoader(final ZoneList zoneList) {
		this.zoneList = zoneList;
	}
	
	@Override
	public void run() {
		final String queryText = zoneList.getIntent().getExtras().getString("Search");
		if (queryText != null && queryText.length() > 0) {
			zoneList.sortOrder = ZoneList.SortOrder.SIZE;
			zoneList.setSizeSortPossible(!queryText.equals("$zones"));
			final Collection<String> strings = zoneList.parseFilters(queryText);
			for (final String string : strings)
				zoneList.filters.add(string);
		}
		final String zone = zoneList.getIntent().getExtras().getString("Zone");
		zoneList.startSearch(zone);
	}
}
