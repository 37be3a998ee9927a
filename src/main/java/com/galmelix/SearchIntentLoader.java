/*
 * Reads the "Search" and "Zone" extras from the ZoneList intent. A non-empty search switches to
 * size sorting, which is allowed unless the query is "$zones", and appends the parsed filters. The
 * search then starts with the zone extra, which may be null. The intent must carry extras.
 */
package com.galmelix;

import java.util.Collection;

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
			final Collection<String> filters = zoneList.parseFilters(queryText);
			for (final String filter : filters)
				zoneList.filters.add(filter);
		}
		final String zone = zoneList.getIntent().getExtras().getString("Zone");
		zoneList.startSearch(zone);
	}
}
