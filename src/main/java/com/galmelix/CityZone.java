/*
 * Searches a bundled semicolon-separated city list and the platform time zone IDs for lowercase
 * query terms, and turns each hit into a CityZone. searchCities streams the list line by line and
 * keeps every line containing any term. The line constructor then picks the name form that holds
 * all terms and resolves time zone and country codes through two static tables, which are loaded
 * from raw resources on first use. Progress goes to an optional ProgressDialog, both directly and
 * through runnables posted to the UI thread. searchCities is synchronized on the class.
 */
package com.galmelix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimeZone;

public class CityZone {
	public String name;
	public String country;
	public String timezone;
	public String originalName;
	public int population;
	public String altNames;
	
	/**
	 * Expects fields in this order: population in thousands, name, ASCII name, comma-separated
	 * alternates, time zone index, country code. For example, "12" in field 0 gives a population
	 * of 12000, and a non-numeric value gives -1.
	 */
	public CityZone(final Activity activity, final String cityLine, final Collection<String> querySet) {
		final String[] fields = cityLine.split(";");
		// Must be set before matchName runs, because matchName overwrites it only when an
		// alternate name wins.
		originalName = "";
		name = matchName(querySet, fields[1], fields[2], fields[3]);
		
		try {
			population = Integer.parseInt(fields[0]) * 1000;
		} catch (NumberFormatException ex) {
			population = -1;
		}
		
		// Both tables are static, so they are loaded once and shared by every later instance. A
		// failed time zone load is only logged and leaves the table null.
		if (timezoneNames == null) {
			try {
				timezoneNames = loadTimeZoneNames(activity);
			} catch (Exception ex) {
				Log.d("clock", "could not get default time zone list", ex);
			}
		}
		// Field 4 is a 1-based line number into the time zone list, stored as a string key.
		timezone = timezoneNames.get(fields[4]);
		
		if (countryNames == null)
			countryNames = loadCountryNames(activity);
		country = countryNames.get(fields[5]);
		
		// Joins the primary name and the raw alternates field with a comma.
		altNames = fields[1] + "," + fields[3];
	}

	/**
	 * Builds an entry for a bare time zone ID. With population at -1, formatPopulation returns "",
	 * and with a null timezone, hasNoTimeZone is true.
	 */
	public CityZone(final String name, final String country) {
		this.name = name;
		this.country = country;
		population = -1;
		timezone = null;
	}

	/**
	 * Tries the primary name first, then the ASCII form (which still returns the primary name),
	 * then each alternate. Only an alternate match changes the result; in that case the alternate
	 * is returned and originalName keeps the primary name. For example, query {"munich"} with name
	 * "München", ASCII "Muenchen" and alternates "Monaco,Munich" returns "Munich". When nothing
	 * matches, the primary name is returned.
	 */
	private String matchName(final Collection<String> querySet, final String name, final String ascii, final String alternates) {
		if (matchesAllTerms(name.toLowerCase(), querySet))
			return name;
		if (matchesAllTerms(ascii.toLowerCase(), querySet))
			return name;
		if (alternates != null && alternates.length() > 0) {
			for (final String alternate : alternates.split(",")) {
				if (matchesAllTerms(alternate.toLowerCase(), querySet)) {
					originalName = name;
					return alternate;
				}
			}
		}
		return name;
	}
	
	/**
	 * Returns an empty list for a null or empty query, and null if it fails before reading more
	 * than ten city lines. Terms are compared with contains against lowercased text, so they must
	 * already be lowercase. A line is kept when it contains any single term, but the displayed
	 * name is chosen by requiring all terms.
	 */
	public static synchronized Collection<CityZone> searchCities(final Activity activity, final Collection<String> queryList, final ProgressDialog dialog) {
		int i = 0;
		final Collection<CityZone> cityMatches = new LinkedList<CityZone>();
		if (queryList == null || queryList.size() == 0) {
			Log.d("CLOCK", "hit: query empty");
			return cityMatches;
		}
		try {
			final String[] queries = queryList.toArray(new String[0]);
			// The single term "$zones" lists every platform time zone ID and skips the city file
			// entirely.
			if (queries.length == 1 && queries[0].equals("$zones")) {
				final String[] zones = TimeZone.getAvailableIDs();
				if (dialog != null)
					dialog.setMax(zones.length);
				for (final String zone : zones) {
					// The dialog's progress bar moves on every tenth entry, but a UI-thread
					// message update is posted for each zone.
					if ((cityMatches.size() % 10) == 0 && dialog != null)
						dialog.setProgress(cityMatches.size());
					cityMatches.add(new CityZone(zone, zone));
					postProgress(activity, dialog, cityMatches.size(), true);
				}
				if (dialog != null)
					dialog.setProgress(zones.length);
				return cityMatches; 
			}
			if (dialog != null)
				dialog.setMax(21475);
			final InputStream cityFileStream = activity.getApplicationContext().getResources().openRawResource(R.raw.cities15000trim2);
			final InputStreamReader cityFileReader = new InputStreamReader(cityFileStream, "UTF8");
			final BufferedReader cityReader = new BufferedReader(cityFileReader);

			// Time zone IDs containing any term are added before the city hits, so they always
			// come first in the result.
			for (final String zone : TimeZone.getAvailableIDs()) {
				final String lowcase = zone.toLowerCase();
				for (final String query : queries) {
					if (lowcase.contains(query)) {
						cityMatches.add(new CityZone(zone, zone));
						break;
					}
				}
			}

			while (true) {
				final String nextLine = cityReader.readLine();
				if (nextLine == null)
					break;
				// Every 1000 lines the progress is refreshed. If the dialog is no longer showing,
				// the scan stops early and returns the hits found so far.
				if ((i % 1000) == 0) {
					if (dialog != null)
						dialog.setProgress(i);
					postProgress(activity, dialog, cityMatches.size(), false);
					if (dialog != null && !dialog.isShowing())
						break;
				}
				i++;

				final String lowcase = nextLine.toLowerCase();
				for (final String query : queries) {
					if (lowcase.contains(query)) {
						cityMatches.add(new CityZone(activity, nextLine, queryList));
						break;
					}
				}
			}
			
			if (dialog != null)
				dialog.setProgress(21475);
			postProgress(activity, dialog, cityMatches.size(), true);
			
			cityFileStream.close();
			cityFileReader.close();
			cityReader.close();
		} catch (Exception ex) {
			Log.d("CLOCK", "hit: error X3 " + ex.getMessage());
			// Partial results are only returned once more than ten city lines were read
			if (i > 10)
				return cityMatches;
			return null;
		}
		return cityMatches;
	}

	/**
	 * Maps "1", "2", … (line numbers of the time zone list) to the text of that line.
	 */
	private static HashMap<String, String> timezoneNames;
	/**
	 * Maps country codes to names, from the tab-separated country list.
	 */
	private static HashMap<String, String> countryNames;
	
	/**
	 * Uses the text before the first tab as the key and the rest as the value. Lines without a
	 * tab, or starting with one, are skipped. On error it logs and returns whatever was read so
	 * far.
	 */
	private HashMap<String ,String> loadCountryNames(final Activity activity) {
		final HashMap<String, String> countryNames = new HashMap<String, String>();
		try {
			final InputStream countryFileStream = activity.getApplicationContext().getResources().openRawResource(R.raw.countrylist);
			final InputStreamReader countryFileReader = new InputStreamReader(countryFileStream, "UTF8");
			final BufferedReader countryReader = new BufferedReader(countryFileReader);
			while (true) {
				final String nextLine = countryReader.readLine();
				if (nextLine == null)
					break;
				final int tabPos = nextLine.indexOf("\t");
				if (tabPos > 0) {
					countryNames.put(nextLine.substring(0, tabPos), nextLine.substring(tabPos + 1));
				}
			}
			countryFileStream.close();
			countryFileReader.close();
			countryReader.close();
		} catch (Exception ex) {
			Log.d("CLOCK", "hit: error X2 " + ex.getMessage());
		}
		return countryNames;
	}

	/**
	 * Dialog messages are set from the UI thread, so the search itself can run on any thread.
	 */
	private static void postProgress(final Activity activity, final ProgressDialog dialog, final int hitCount, final boolean finished) {
		activity.runOnUiThread(new SearchProgressUpdater(finished, hitCount, dialog));
	}
	
	private boolean matchesAllTerms(final String queryable, final Collection<String> queryList) {
		return containsAllTerms(queryable, queryList);
	}

	/**
	 * Keys are 1-based, so the third line is stored under "3". I/O errors go to the caller.
	 */
	private HashMap<String, String> loadTimeZoneNames(final Activity activity) throws IOException {
		final HashMap<String, String> zoneMap = new HashMap<String, String>();
		final InputStream timezoneFileStream = activity.getApplicationContext().getResources().openRawResource(R.raw.timezonelist);
		final InputStreamReader timezoneFileReader = new InputStreamReader(timezoneFileStream, "UTF8");
		final BufferedReader timezoneReader = new BufferedReader(timezoneFileReader);
		int pos = 1;
		while (true) {
			final String nextLine = timezoneReader.readLine();
			if (nextLine == null)
				break;
			zoneMap.put("" + pos++, nextLine);
		}
		timezoneFileStream.close();
		timezoneFileReader.close();
		timezoneReader.close();
		return zoneMap;
	}
	
	/**
	 * Returns true for an empty term list.
	 */
	private static boolean containsAllTerms(final String queryable, final Collection<String> queryList) {
		for (final String query : queryList) {
			if (!queryable.contains(query))
				return false;
		}
		return true;
	}
	
	/**
	 * Example: 2350000 gives 2350000/100000 = 23, then 23/10.0 = 2.3, so "~2.3 million inh.".
	 * 45000 gives "~45 thousand inh.". Values from 1 to 1000 give "".
	 */
	public String formatPopulation(final String prefix, final String suffix) {
		if (population <= 0)
			return "";
		if (population > 1000000)
			return prefix + "~" + (population / 100000) / 10.0 + " million inh." + suffix;
		if (population > 1000)
			return prefix + "~" + (population / 1000) + " thousand inh." + suffix;
		return "";
	}
	
	public boolean hasNoTimeZone() {
		return timezone == null;
	}
	
	/**
	 * Compares against the chosen display name only. Terms must be lowercase, and "$zones" is
	 * ignored so the zone listing still matches.
	 */
	public boolean matchesQuery(final Collection<String> queries) {
		final String lowercaseName = name.toLowerCase();
		for (final String query : queries) {
			if (query.equals("$zones"))
				continue;
			if (!lowercaseName.contains(query))
				return false;
		}
		return true;
	}
}
