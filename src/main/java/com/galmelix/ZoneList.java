/*
 * Activity where the user picks a city or time zone for one clock. Without filters, rows come from
 * the bundled timezones XML. Typed searches become lower-cased filters: the first query goes to
 * CityZone and is cached, and later filters narrow that cache locally. Each result becomes a map
 * row holding the name, id, GMT text and offset. SearchRunnable turns the rows into three
 * adapters, and applySortOrder picks one from sortOrder and sizeSortPossible. Tapping a row, or a
 * search with exactly one hit, opens the add-clock dialog, whose OK saves the clock's settings and
 * finishes. The intent must carry the "Clock" and "Zone" extras.
 */
package com.galmelix;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

public class ZoneList extends ListActivity {
 
	/**
	 * ZONE orders by UTC offset, ALPHA by name, and SIZE keeps the search's own order. SIZE is
	 * honored only while sizeSortPossible is true.
	 */
	enum SortOrder {
	    ZONE, ALPHA, SIZE
	    }
	
	SimpleAdapter zoneAdapter;
	SimpleAdapter alphaAdapter;
	SimpleAdapter sizeAdapter;
	/**
	 * Holds lower-cased search terms; empty means unfiltered. The single term "$zones" is the
	 * time-zones-only mode chosen from the menu.
	 */
	final Collection<String> filters = new LinkedList<String>(); 
	MenuItem showDefaultItem = null;
	MenuItem searchItem = null;
	MenuItem timezoneItem = null;
	private boolean sizeSortPossible = false;
	SortOrder sortOrder = SortOrder.ZONE;
	int selectedPosition;
	/**
	 * Holds the last CityZone query result for the current filters. Null forces a new query; a
	 * non-null value lets later filters narrow it locally.
	 */
	Collection<CityZone> cachedZones = null;
	
	final Runnable createSearchTask(String selectedZone, Activity activity, 
			ProgressDialog dialog) {
		return new SearchRunnable(this, selectedZone, dialog, activity);
	}
	
	/**
	 * Orders row maps by the value under one key. Values that are null or not Comparable sort
	 * after comparable ones, and two such values tie.
	 */
	static class KeyComparator implements Comparator<HashMap<String,Object>> 
	{ 
		private String key; 
		 
		public KeyComparator(String key) { 
			this.key = key; 
		} 
	 
		private boolean isComparable(Object v) { 
			return ( v != null && v instanceof Comparable); 
		} 
	 
		@SuppressWarnings("unchecked") 
		public int compare(HashMap<String,Object> first, HashMap<String,Object> second) { 
			Object firstValue = first.get(key); 
			Object secondValue = second.get(key); 
		 
			if (!isComparable(firstValue)) { 
				// For example, a null first value against 3600000 returns 1, placing the null row
				// later.
				return isComparable(secondValue)? 1 : 0; 
			} else if (!isComparable(secondValue)) { 
				return -1; 
			} else { 
				return ((Comparable) firstValue).compareTo ((Comparable)secondValue); 
			} 
		} 
	 
		public void setKey(String key) { 
			this.key = key; 
		} 
	} 
		
	/**
	 * Always returns exactly one filter: the whole lower-cased text with at most one trailing
	 * space removed. For example, "Berlin " becomes "berlin", and inner spaces stay.
	 */
	Collection<String> parseFilters(String filterString) { 
		 
		// lower-case and drop one trailing space 
		Collection<String> result = new LinkedList<String>(); 
		String filter = filterString.toLowerCase(); 
		if (filter.endsWith(" ")) { 
			filter = filter.substring(0, filter.length() - 1); 
		} 
		 
		result.add(filter); 
	 
		return result; 
	} 
	
	/**
	 * Used when filters exist. A city without a time zone uses its own name as the row id. found
	 * counts the rows added, and exactly one hit opens the add-clock dialog on the UI thread
	 * without waiting for a tap.
	 */
	final List<HashMap<String,Object>> searchZones(String selectedZone, ProgressDialog dialog) {
		
		LinkedList<HashMap<String,Object>> result = new LinkedList<HashMap<String,Object>>();
		String zoneId = "";
		String country = "";
		String cityName = "";
		String displayName = "";
		String altNames = "";
		int found = 0;
		
		// set current date to calculate offsets
		long today = Calendar.getInstance().getTimeInMillis();
		
		// iterate over each entry
		Collection<CityZone> list;
		if (cachedZones == null) {
			// retrieve current matches
			cachedZones = CityZone.searchCities(this, filters, dialog);
			// filters is non-empty on this path, so next() has an element. Size order is offered
			// only for a non-empty result outside "$zones" mode.
			setSizeSortPossible (cachedZones != null && cachedZones.size() > 0 &&
					!(filters.iterator().next() != null && 
					filters.iterator().next().equals("$zones")));
			list = cachedZones;
		} else {
			// use cached zones and check for matches
			setSizeSortPossible (true);
			list = new LinkedList<CityZone>();
			for (CityZone current : cachedZones) {
				if (current.matchesQuery(filters)) {
					list.add (current);
				}
			}
		}
		
		if (list != null) {
			for (CityZone current : list) {
				// set variables from current city
				zoneId = current.timezone;
				country = current.country;
				cityName = current.name;
				
				// prepare view
				if (current.hasNoTimeZone()) {
					zoneId = current.name;
					displayName = "(" + getText(R.string.timezoneItem) + ")";
				} else {
					// For example, original name "München" and country "Germany" give "München,
					// city in Germany", then formatPopulation's text, a newline and the zone id.
					displayName = 
						(current.originalName != null && current.originalName.length() > 0
								? current.originalName + ", city in "
								: "") + 
							country + 
							current.formatPopulation (", ", "") + "\n" + zoneId;
				}
				altNames = current.altNames;
				addZoneEntry(result, zoneId, cityName, 
					today, displayName, altNames);
				
				found++;
			}
		}
		if (found == 1) {
			runOnUiThread(new AddClockRunnable (this, cityName, zoneId, displayName, altNames));
		}
		 
		return result;
	}
	
	/**
	 * When filters already exist, the dialog refines them. The flag passed to FilterClickListener
	 * decides whether the sort switches to size.
	 */
	private void showSearchDialog() {
		
		// make search dialog visible
		AlertDialog.Builder alert;
		CharSequence title;
		CharSequence openSearchButton;
		boolean filtering;
		
		if (filters != null && filters.size() != 0) {
			title = getText(R.string.filterList);
			openSearchButton = getText(R.string.filter);
			filtering = true;
		} else {
			title = getText(R.string.searchCity);
			openSearchButton = getText(R.string.search);
			filtering = false;
		}
		alert = 
			new AlertDialog.Builder(this);

		alert.setTitle(title);
		alert.setMessage(null);

		// Set an EditText view to get user input 
		EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(openSearchButton, 
				new FilterClickListener(this, input, filtering));

		alert.setNegativeButton(getText(R.string.cancel), 
				new CancelSearchListener(this));

		// open filter dialog
		alert.show();
	}
	
	/**
	 * Asking for SIZE while size sort is not possible shows the zone adapter but still records
	 * SIZE as sortOrder.
	 */
	void applySortOrder(SortOrder order) {
		
		Log.d("CLOCK", "hit: set search adapter. sort pref " + order.toString() + 
				" / size-sort possible " + isSizeSortPossible());
		switch (order) {
			case ZONE: 
				this.setListAdapter(zoneAdapter);
				break;
			case ALPHA:
				this.setListAdapter(alphaAdapter);
				break;
			case SIZE:
				if (isSizeSortPossible()) {
					this.setListAdapter(sizeAdapter);
				} else {
					this.setListAdapter(zoneAdapter);
				}
				break;				
		}
		
		this.sortOrder = order;
	}
	
	void setSizeSortPossible(boolean sizeSortPossible) {
		this.sizeSortPossible = sizeSortPossible;
	}
	
	/**
	 * Requires a "Clock" extra in the intent. When altNames contains a comma, a spinner offering
	 * the cleaned title plus the trimmed alternatives replaces the text field.
	 */
	final void showAddClockDialog (String title, final String zoneId, 
			final String summary, String altNames) {
		// prepare dialog to add clock
		AlertDialog.Builder alert = 
			new AlertDialog.Builder(this);
		final Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		final int clockIndex = extras.getInt("Clock");

		alert.setTitle(getText(R.string.addClock));
		alert.setMessage(summary);

		final EditText input = new EditText(this);
		// Removes underscores and the current-zone marker; for example, "New_York <<<" becomes
		// "New York".
		title = title.replace("_", " ");
		title = title.replace(" <<<", "");
		title = title.trim();
		
		input.setSingleLine();
		input.setText(title);
		final Spinner spinner = new Spinner (this);
		
		ArrayList choices = new ArrayList();
		
		// A name list without a comma leaves choices empty, so the text field is shown.
		if (altNames != null && altNames.contains(",")) {
			choices.add(title);
			String[] splitNames = altNames.split(",");
			for (String alternative : splitNames) {
				// Blank alternatives and names with characters in the ranges hasNonLatinChars
				// checks are skipped.
				if (!choices.contains(alternative) && alternative.trim().length() > 0 && 
						!hasNonLatinChars (alternative)) {
					choices.add (alternative.trim());
				}
			}
		}
		
		ArrayAdapter adapter = new ArrayAdapter(this, 
				android.R.layout.simple_spinner_item, choices.toArray(new String[0]));
		
		spinner.setAdapter(adapter);
		
		if (choices.size() > 1) {
			alert.setView(spinner);
		} else {
			alert.setView(input);
		}

		alert.setPositiveButton(getText(R.string.ok), 
				new SaveClockClickListener(this, input, choices, spinner, clockIndex, zoneId));

		alert.setNegativeButton(getText(R.string.cancel), 
				new CancelClockListener(this));

		// open initial name dialog
		alert.show();
	}
	
	/**
	 * Reads the timezones XML resource and keeps each timezone tag whose text matches every
	 * filter. The tag's first attribute is the zone id, and the row equal to selectedZone gets "
	 * <<<" appended to its name. Parse errors are logged, and the rows read so far are returned.
	 * sizeSortPossible is cleared only when the loop ends at a closing tag; the END_DOCUMENT
	 * return skips that.
	 */
	final List<HashMap<String,Object>> loadTimezones(String selectedZone) {
		LinkedList<HashMap<String,Object>> result = new LinkedList<HashMap<String,Object>>();
		
		String cityName = null;
	    
		// set current date to calculate offsets
		long today = Calendar.getInstance().getTimeInMillis();
		
		String exceptionMessage = "Unable to read timezones.xml file";
		
		XmlResourceParser parser = this.getResources().getXml(R.xml.timezones);
		try {
			
			// get first tag 
			while (parser.next() != XmlResourceParser.START_TAG) {
				// skip to <tags>
			}
			parser.next();
			// hit tags now. continue till last tag
			while (parser.getEventType() != XmlResourceParser.END_TAG) {
				
				// skip irrelevant tags, exit at end of file
				while (parser.getEventType() != XmlResourceParser.START_TAG) {
					if (parser.getEventType() == XmlResourceParser.END_DOCUMENT) {
						return result;
					}
					parser.next();
				}
				
				// hit tag, is it "timezone"?
				if (parser.getName().equals("timezone")) {
					// ok, parse timezone
					String tzRef = parser.getAttributeValue(0); 
					cityName = parser.nextText();
					if (matchesFilters (cityName)) {
						if (selectedZone != null && selectedZone.length() > 0 && 
								selectedZone.equals(tzRef)) {
							cityName += " <<<";
						}
						addZoneEntry(result, tzRef, cityName, today, tzRef, null);
					}
				}
				
				// hit new start tag or </tags>. advance till next tag
				while (parser.getEventType() != XmlResourceParser.END_TAG) {
					parser.next();
				}
				parser.next();
				// hit new start tag or </tags>. loop this method...
			}
			// Clearing the message marks success, so nothing is logged. An IOException keeps the
			// default message.
			exceptionMessage = null;
		} catch (XmlPullParserException xppe) {
			exceptionMessage = "Ill-formatted timezones.xml file";
		} catch (IOException ioe) {
		} finally {
			parser.close();
		}
		
		if (exceptionMessage != null) {
			Log.e("ZoneList", exceptionMessage);	
		}
		
		setSizeSortPossible (false);
		return result;
	}

	private boolean isSizeSortPossible() {
		return sizeSortPossible;
	}
	
	/**
	 * Returns true at the first character in either range; an empty string gives false.
	 */
	private boolean hasNonLatinChars (String val) {
		char[] chars = val.toCharArray();
		for (char ch : chars) {
			if (ch >= 0x0530 && ch <= 0x1c7f || ch >= 0x0250 && ch <= 0x02af) {
				// armenian, arabian, hebrew, georgian, tibetan and IPA range chars present
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Matching is case-insensitive: the name must contain every filter as a substring. With no
	 * filters, everything matches. For example, the filter "new" keeps "New_York".
	 */
	private boolean matchesFilters(String timezone) {
		if (filters.size() == 0) {
			return true;
		}
		
		String clearedLine = timezone.toLowerCase();
		for (String filter : filters) {
			if (!clearedLine.contains(filter)) {
				return false;
			}
		}
		return true;
	}	
	
	/**
	 * A filtered search with no cached result needs a CityZone query. In that case a cancelable
	 * horizontal progress dialog is shown, and the task is posted with a 10 ms delay. Otherwise
	 * the task runs at once on the calling thread.
	 */
	final void startSearch(String selectedZone) {
		// search string
		 final ProgressDialog dialog = new ProgressDialog(this);

		if (filters.size() > 0 && (cachedZones == null || cachedZones.size() <= 0)) {
			// show progress on subset searches
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(getText(R.string.consult));
			dialog.setTitle(getText(R.string.searchCity));
			dialog.setCancelable(true);
			dialog.show();
	
			Handler starterHandler = new Handler(new NullMessageHandler(this));
			// start thread delayed to display progress dialog
			starterHandler.postDelayed(new SearchThreadStarter(this, selectedZone, this, dialog), 10);
		} else {
			dialog.show();
			Runnable task = this.createSearchTask(selectedZone, this, dialog);
			task.run();
		}			
	}
	
	/**
	 * Each row map has the keys id, name, gmt, line2 (the description plus the GMT text), offset
	 * (milliseconds at currentDate) and altNames. A row whose id equals the device's default zone
	 * sets selectedPosition to its index.
	 */
	protected void addZoneEntry(List<HashMap<String, Object>> list, 
			  String zoneId, String timezoneName, long currentDate, String description, String altNames) {
			  HashMap<String, Object> item;
			  item = new HashMap<String, Object>();
			  item.put("id", zoneId);
					  
			  TimeZone tz = TimeZone.getTimeZone(zoneId);
					  item.put("name", timezoneName);
			  int offset = tz.getOffset(currentDate);
			  // For example, an offset of -12600000 gives 3 whole hours and 210 % 60 = 30 minutes,
			  // so "GMT-3:30". An unknown id yields GMT, which gives "GMT+0:00".
			  int absOffset = Math.abs(offset);
					  
			  StringBuilder s = new StringBuilder("GMT");
					  s.append(offset < 0 ? '-' : '+');
					  s.append(absOffset / (60 * 60 * 1000));
					  s.append(':');
					  int min = (absOffset / (60 * 1000)) % 60;
			  // Pads minutes to two digits; for example, 5 becomes "05".
			  if (min < 10) {
				  s.append('0');
			  }
			  s.append(min);
					  item.put("gmt", s.toString());
					  
			  item.put("line2", description + " (" + s.toString() + ")");
			  item.put("offset", offset);
			  item.put("altNames", altNames);
					  
			  if (zoneId.equals(TimeZone.getDefault().getID())) {
				  selectedPosition = list.size();
			  }
					  
			  list.add(item);
			}

	
	@SuppressWarnings("unchecked")
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		
		final SearchIntentLoader loader = new SearchIntentLoader (this);
		
		// The result starts as canceled, so leaving without the save button reports no change.
		setResult(RESULT_CANCELED);
		 
		// dirty hack to set up new style action bar 
		try { 
			Object actionBar; 
			 
			// Get an ActionBar object 
			Method m = ZoneList.class.getMethod("getActionBar"); 
			actionBar = m.invoke(this); 
			m = actionBar.getClass().getMethod("setDisplayHomeAsUpEnabled", 
			    boolean.class); 
			m.invoke(actionBar, true); 
			m = actionBar.getClass().getMethod("setDisplayOptions", 
			    int.class); 
			// show home and custom view
			m.invoke(actionBar, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM); 
			m = actionBar.getClass().getMethod("setCustomView", 
			    View.class); 
		
			TextView title = new TextView(this); 
	        title.setText(this.getTitle() + " (select city/time zone)"); 
			title.setGravity(Gravity.CENTER_VERTICAL); 
			m.invoke(actionBar,title); 
			title.setTextSize(Clocks.getInstance().largeScreen ? 18 : 14);
		} catch (Exception e) { 
			
		} 		
				 
		// onCreate runs on the UI thread, so runOnUiThread runs the loader immediately.
		this.runOnUiThread(loader);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		// Menu ids: FIRST is alpha, +1 zone, +2 search, +3 show default, +4 size and +5 time
		// zones. onOptionsItemSelected and onPrepareOptionsMenu depend on these ids.
		item = menu.add(0, Menu.FIRST, 0, getText(R.string.sortByName));
		item.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		item = menu.add(0, Menu.FIRST + 1, 0, getText(R.string.sortByZone));
		item.setIcon(android.R.drawable.ic_menu_mapmode);
		item = menu.add(0, Menu.FIRST + 4, 0, getText(R.string.sortBySize));
		item.setIcon(android.R.drawable.ic_menu_sort_by_size);
		timezoneItem = menu.add(0, Menu.FIRST + 5, 0, getText(R.string.timezone));
		timezoneItem.setIcon(R.drawable.ic_menu_3d_globe);
		showDefaultItem = menu.add(0, Menu.FIRST + 3, 0, getText(R.string.showDefault));
		showDefaultItem.setIcon(android.R.drawable.ic_menu_view);
		searchItem = menu.add(0, Menu.FIRST + 2, 0, getText(R.string.search));
		searchItem.setIcon(android.R.drawable.ic_search_category_default);
		searchItem.setAlphabeticShortcut('s');
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>)l.getItemAtPosition(position);
		// The keys come from addZoneEntry. The name may carry the " <<<" marker, which the dialog
		// strips.
		this.showAddClockDialog((String)map.get("name"), (String)map.get("id"), (String)map.get("line2"),
				(String)map.get("altNames"));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
		
        case android.R.id.home: 
            // app icon in action bar clicked; go up 
            finish();
            return true;
        case Menu.FIRST:
        	applySortOrder (SortOrder.ALPHA);
        	return true;
	   	case Menu.FIRST + 1:
			applySortOrder (SortOrder.ZONE);
			return true;
	   	case Menu.FIRST + 2:
			showSearchDialog();
		    return true;
		case Menu.FIRST + 3:
			// Show default drops the filters, the cache and size sorting, and returns to the full
			// list in offset order.
			this.filters.clear();
			this.cachedZones = null;
			setSizeSortPossible (false);
			this.sortOrder = SortOrder.ZONE;
			startSearch(this.getIntent().getExtras().getString("Zone"));
			applySortOrder (sortOrder);
		    return true;
		case Menu.FIRST + 4:
			if (isSizeSortPossible()) {
				applySortOrder (SortOrder.SIZE);
			} else {
				applySortOrder (SortOrder.ZONE);
			}
			return true;
		case Menu.FIRST + 5:
			// Time-zones mode replaces the filters with "$zones" and clears the cache, so
			// startSearch runs a new CityZone query.
			this.filters.clear();
			this.filters.add("$zones");
			this.cachedZones = null;
			setSizeSortPossible (false);
			this.sortOrder = SortOrder.ZONE;
			startSearch(this.getIntent().getExtras().getString("Zone"));
			applySortOrder (sortOrder);
		    return true;
	    }
	    return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// make sure only allowed items are shown
		switch (sortOrder) {
			case ZONE:
				menu.findItem(Menu.FIRST + 1).setVisible (false);
				menu.findItem(Menu.FIRST).setVisible (true);
				menu.findItem(Menu.FIRST + 4).setVisible (false);
				break;
			case SIZE:
				menu.findItem(Menu.FIRST + 1).setVisible (true);
				menu.findItem(Menu.FIRST).setVisible (false);
				menu.findItem(Menu.FIRST + 4).setVisible (false);
				break;
			case ALPHA:
				menu.findItem(Menu.FIRST + 1).setVisible (false);
				menu.findItem(Menu.FIRST).setVisible (false);
				if (isSizeSortPossible()) {
					menu.findItem(Menu.FIRST + 4).setVisible (true);
				} else {
					menu.findItem(Menu.FIRST + 1).setVisible (true);
				}
				break;
		}	
		
		if (timezoneItem != null) {
			// The time-zones entry is disabled while "$zones" is the only filter.
			if (filters != null && filters.size() == 1 &&
					filters.iterator().next().equals("$zones")) {
				timezoneItem.setEnabled(false);
			} else {
				timezoneItem.setEnabled(true);
			}
		}
		
		if (showDefaultItem != null) {
			if (filters != null && filters.size() > 0) {
				showDefaultItem.setEnabled(true);
			} else {
				showDefaultItem.setEnabled (false);
			}
		}
		
		if (searchItem != null) {
			if (filters == null || filters.size() <= 0) {
				searchItem.setTitle(getText(R.string.searchCity));
				searchItem.setIcon(android.R.drawable.ic_search_category_default);
			} else {
				searchItem.setTitle(getText(R.string.filter));
				searchItem.setIcon(R.drawable.ic_menu_filter);
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onSearchRequested() {
		// The search key opens the same dialog as the menu entry.
		showSearchDialog();
		return true;
	}
}
