/*
 * Runs a world-clock screen: a draggable list of city clocks read from the "Settings"
 * SharedPreferences, an hour bar that shifts all clocks ahead of now, and a schedule mode where a
 * picked date plus hour and five-minute bars set an absolute time. reloadClocks turns the numbered
 * preference keys into ClockView rows, sorts them and writes the order back, then calls
 * updateClocks. updateClocks builds targetCalendar from now or from the schedule settings,
 * rewrites the title and pushes the time into each row through updateCityClock. The fields
 * targetCalendar, nowCalendar, lastHour, lastMinute and paused are shared by these steps and by
 * the lifecycle callbacks that pause and resume updates. The menu items are created in
 * onCreateOptionsMenu and must exist before updateMenuVisibility or handleBackPress run; in
 * schedule mode they export the current table by mail, as a calendar event, or to the clipboard.
 */
package com.galmelix;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * cities is the live list of ClockView rows, and sortedCities is an array snapshot of it in
 * display order, which the export menu items read; reloadClocks rebuilds both.
 */
public class Clocks extends Activity {
    private CharSequence appTitle;
    DragSortListView clockList;
    boolean largeScreen;

    SeekBar hourBar;
    SeekBar minuteBar;

    /**
     * The date that schedule mode builds its target from; the month is 0-based, as Calendar.MONTH
     * is.
     */
    protected int targetYear;
    protected int targetMonth;
    protected int targetDay;
    private SeekBar.OnSeekBarChangeListener seekListener;
    /**
     * The hour bar offset saved when schedule mode starts, and restored when it ends.
     */
    private int savedProgress;
    /**
     * One Calendar per zone ID string, reused by updateCityClock so a calendar is not created on
     * every update; onStart clears it.
     */
    private final HashMap<String, Calendar> calendarsByZone;

    SharedPreferences prefs;

    private DateFormat dateFormat;
    private DateFormat timeFormat;
    private DateFormat longDateFormat;
    private long currentTime;
    private float densityFactor;
    /**
     * Null until reloadClocks first sorts the rows, and the export items check for that null.
     */
    private ClockView[] sortedCities;
    final ArrayList<ClockView> cities;
    private TextView titleView;
    /**
     * nowCalendar follows the wall clock on every update; targetCalendar is the time the clocks
     * show, equal to now outside schedule mode and the picked date and time inside it.
     */
    private final Calendar nowCalendar;
    private final Calendar targetCalendar;
    MenuItem reverseItem;
    MenuItem addItem;
    MenuItem infoItem;
    MenuItem copyMailItem;
    MenuItem copyCalendarItem;
    MenuItem copyItem;
    MenuItem scheduleItem;

    long lastUpdate;
    CharSequence currentTitle;
    boolean scheduleMode;
    /**
     * The hour bar value, minute and minutes-to-target that the current title was built from; a
     * value of -1 forces updateClocks to rebuild the title.
     */
    int lastHour;
    int lastMinute;
    private long lastDelta;
    /**
     * While true, updateClocks moves only nowCalendar and leaves the clocks and title alone.
     */
    private boolean paused;
    /**
     * The update delay in ms: 100 while active and 1000 after onStop; onCreate uses it for the
     * first tick.
     */
    long updateDelay;
    boolean dialogDismissed;
    private DragSortListView.DropListener dropListener;
    private DragSortListView.RemoveListener removeListener;
    private DragSortListView.DragListener dragStartListener;
    private boolean actionBarAvailable;

    /**
     * Starts outside schedule mode and unpaused, with -1 markers so the first update writes the
     * title, and with a 100 ms update delay.
     */
    public Clocks() {
        calendarsByZone = new HashMap<String, Calendar>();
        cities = new ArrayList<ClockView>();
        nowCalendar = Calendar.getInstance();
        targetCalendar = Calendar.getInstance();
        lastUpdate = System.currentTimeMillis();
        currentTitle =  "";
        scheduleMode = false;
        lastHour =  -1;
        lastMinute =  -1;
        lastDelta =  -1L;
        paused = false;
        updateDelay =  100L;
        dialogDismissed = false;
        this.dropListener = new DragDropListener(this);
        this.removeListener = new RemoveClockListener(this);
        this.dragStartListener = new DragStartListener(this);
        actionBarAvailable = false;
    }

    /**
     * Recomputes the shown time and pushes it to every clock in cityList, then returns the
     * wall-clock time at the end of the work. Outside schedule mode hourSeek is an hour offset;
     * inside it hourSeek is the absolute hour of day and minuteSeek supplies five-minute steps.
     * forceReload makes it finish with reloadClocks.
     */
    long updateClocks(SeekBar hourSeek, SeekBar minuteSeek, ArrayList<ClockView> cityList, boolean forceReload) {
        Clocks.this.currentTime = System.currentTimeMillis();
        Clocks.this.nowCalendar.setTimeInMillis(Clocks.this.currentTime);
        // While paused, targetCalendar, the title and the clocks keep their last values until
        // onStart or onUserInteraction clears paused.
        if (!Clocks.this.paused) {
            Clocks.this.targetCalendar.setTimeInMillis(Clocks.this.currentTime);
            int progress = hourSeek.getProgress();
            if (Clocks.this.scheduleMode) {
                // The minute bar counts five-minute steps, so progress 7 gives minute 35.
                int minutes = 5 * minuteSeek.getProgress();
                Clocks.this.targetCalendar.set(Calendar.YEAR, Clocks.this.targetYear);
                Clocks.this.targetCalendar.set(Calendar.MONTH, Clocks.this.targetMonth);
                Clocks.this.targetCalendar.set(Calendar.DAY_OF_MONTH, Clocks.this.targetDay);
                Clocks.this.targetCalendar.set(Calendar.MILLISECOND, 0);
                Clocks.this.targetCalendar.set(Calendar.SECOND, 0);
                Clocks.this.targetCalendar.set(Clocks.this.targetYear, Clocks.this.targetMonth, Clocks.this.targetDay);
                Clocks.this.targetCalendar.set(Calendar.HOUR_OF_DAY, progress);
                Clocks.this.targetCalendar.set(Calendar.MINUTE, minutes);
                // Minutes from now to the scheduled time, truncated toward zero by the integer
                // division and negative for a past target. Example: a target 2 h 19 m 40 s ahead
                // is 8380000 ms, which gives 8380 s and then 139 min.
                long delta = (Clocks.this.targetCalendar.getTimeInMillis() - Clocks.this.nowCalendar.getTimeInMillis()) / 1000L / 60L;
                // The title is rebuilt only when the hour, the minute or the distance to now
                // changes, so repeated calls with the same values leave it alone; the -1 markers
                // force a rebuild.
                if (progress != Clocks.this.lastHour || minutes != Clocks.this.lastMinute || Clocks.this.lastDelta != delta) {
                    // A future delta gets one minute added back, offsetting the truncation in
                    // delta. Example: delta 139 shows 2 h 20 m and 119 shows 2 h 0 m, while delta
                    // -139 shows 2 h 19 m.
                    long shown = Math.abs(delta) + (delta > 0L ? 1 : 0);
                    // Splits the minute count into days, hours and minutes: shown 1590 gives 26
                    // whole hours, which is 1 day and 2 h, plus 30 m.
                    long min = shown % 60L;
                    long hours = shown / 60L % 24L;
                    long days = shown / 60L / 24L;
                    // Joins the long date, the time and a relative part whose before and after
                    // words come from string resources; the day part is left out when days is 0.
                    String str = longDateFormat.format(Clocks.this.targetCalendar.getTime())
                            + ", " + timeFormat.format(Clocks.this.targetCalendar.getTime())
                            + " (" + (delta > 0L ? getText(R.string.in) : getText(R.string.before))
                            + " " + (days != 0L ? days + " " + getText(R.string.days) + " " : "") + hours + " "
                            + getText(R.string.h) + " " + min + " " + getText(R.string.m) +
                            (delta > 0L ? getText(R.string.laterCn) : getText(R.string.beforeCn))
                            + ")";
                    setTitleText(str);
                    Clocks.this.lastHour = progress;
                    Clocks.this.lastMinute = minutes;
                    Clocks.this.lastDelta = delta;
                }
            } else if (progress != Clocks.this.lastHour) {
                // Outside schedule mode the bar value is an offset in hours: progress 0 shows the
                // plain app title, and progress 3 appends " (+3" followed by the h string and ")".
                setTitleText(progress == 0 ? Clocks.this.appTitle : Clocks.this.appTitle + " (+" + progress + getText(R.string.h) + ")");
                Clocks.this.lastHour = progress;
            }
            // The day of year is taken once from targetCalendar, before any per-clock offset, and
            // the same value is handed to every clock.
            final int dayOfYear = Clocks.this.targetCalendar.get(Calendar.DAY_OF_YEAR);
            for (ClockView clock : cityList) {
                // In schedule mode the hour is already inside targetCalendar, so the offset passed
                // on is 0; otherwise each clock is shifted by the bar's hours.
                updateCityClock(clock, Clocks.this.scheduleMode ? 0 : progress, Clocks.this.targetCalendar, Clocks.this.nowCalendar, dayOfYear);
            }
            // Any clock left without a city name triggers a full reloadClocks, which rebuilds the
            // rows from preferences.
            boolean refresh = false;
            for (ClockView clock2 : cityList) {
                if (clock2.getCity() == null || clock2.getCity().length() == 0) {
                    refresh = true;
                }
            }
            if (refresh || forceReload) {
                reloadClocks();
            }
        }
        // Read again after the updates, so the caller gets the time at which this pass finished
        // rather than currentTime.
        return System.currentTimeMillis();
    }

    /**
     * Right-pads without the single-digit hour alignment; the three-argument form does the work.
     */
    private String padColumn(String in, int minLength) {
        return padColumn(in, minLength, false);
    }

    /**
     * Pads text to minLength for the fixed-width tables. Runs of spaces collapse to one first,
     * then spaces become &nbsp; so the HTML mail keeps them. Plain-text callers turn &nbsp; back
     * into spaces.
     */
    private String padColumn(String in, int minLength, boolean left) {
        // single-digit hours get a leading space so the times line up
        if (left && in.indexOf(":") == 1) {
            in = " " + in;
        }
        // Example: "New   York" collapses to "New York" before the padding starts.
        while (in.contains("  ")) {
            in = in.replace("  ", " ");
        }
        // Strings already at or over minLength keep their length; padColumn("Rome", 6) returns
        // "Rome&nbsp;&nbsp;".
        while (in.length() < minLength) {
            in += " ";
        }
        in = in.replace(" ", "&nbsp;");
        return in;
    }

    /**
     * Calls MenuItem.setShowAsAction through reflection, so this code also runs where MenuItem
     * lacks that method; if the lookup or the call throws, the exception is swallowed and the item
     * is left as it was. Only a call that succeeds sets actionBarAvailable, which
     * updateMenuVisibility uses to choose how schedule mode is left.
     */
    private void setShowAsAction(MenuItem item, int preference) {
        try {
            final Method m = item.getClass().getMethod("setShowAsAction", Integer.TYPE);
            if (m != null) {
                m.invoke(item, preference);
                actionBarAvailable = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Formats one clock's date for targetCalendar plus hour hours, in the clock's own time zone,
     * and hands the result to ClockView.update. time gets its weekday from string resources and
     * short_time gets an English abbreviation, unless the date format already prints a weekday.
     */
    private void updateCityClock(final ClockView clock, final int hour, final Calendar targetCalendar, final Calendar nowCalendar, final int dayOfYear) {
        String time = null;
        String short_time = null;
        final String zone = clock.getTimeZone();
        Calendar c = calendarsByZone.get(zone);
        if (c == null) {
            c = Calendar.getInstance(TimeZone.getTimeZone(zone));
            calendarsByZone.put(zone, c);
        }
        // Every call overwrites the cached calendar's instant, so the cache carries only the zone
        // and no earlier time.
        c.setTimeInMillis(targetCalendar.getTimeInMillis());
        if (hour != 0) {
            // Adding HOUR moves the instant by whole hours; an offset that crosses midnight also
            // rolls the date, and the new day shows in the formatted text.
            c.add(Calendar.HOUR, hour);
        }
        // dateFormat is shared by all clocks, so its calendar and zone are set before each format;
        // otherwise the date would print in the previous clock's zone.
        this.dateFormat.setCalendar(c);
        this.dateFormat.setTimeZone(c.getTimeZone());
        time = this.dateFormat.format(c.getTime());
        final int cityYear = c.get(Calendar.YEAR);
        final int currentYear = nowCalendar.get(Calendar.YEAR);
        // When the clock's year is the current year, the year is cut out of the string, trying
        // each separator form in turn. The year then shows only for dates in another year, such as
        // after a large offset near the turn of the year.
        if (cityYear == currentYear) {
            short_time = time.replace("/" + cityYear, "").replace(cityYear + "/", "").replace(cityYear + "-", "").replace("-" + cityYear, "").replace("" + cityYear, "");
        } else {
            short_time = time;
        }
        CharSequence cn_day = "";
        String en_day = "";
        final int weekday = c.get(Calendar.DAY_OF_WEEK);
        // Calendar.DAY_OF_WEEK yields SUNDAY through SATURDAY, so one of these cases sets both
        // names.
        switch (weekday) {
            case Calendar.SUNDAY: {
                en_day = "Sun";
                cn_day = getText(R.string.sun);
                break;
            }
            case Calendar.MONDAY: {
                en_day = "Mon";
                cn_day = getText(R.string.mon);
                break;
            }
            case Calendar.TUESDAY: {
                en_day = "Tue";
                cn_day = getText(R.string.tue);
                break;
            }
            case Calendar.WEDNESDAY: {
                en_day = "Wed";
                cn_day = getText(R.string.wed);
                break;
            }
            case Calendar.THURSDAY: {
                en_day = "Thu";
                cn_day = getText(R.string.thu);
                break;
            }
            case Calendar.FRIDAY: {
                en_day = "Fri";
                cn_day = getText(R.string.fri);
                break;
            }
            case Calendar.SATURDAY: {
                en_day = "Sat";
                cn_day = getText(R.string.sat);
                break;
            }
        }
        // When dateFormat is not a SimpleDateFormat, or its pattern has no E (weekday) field, both
        // strings get a weekday prefix. When the pattern already prints a weekday, time is just
        // the year-trimmed date and short_time stays without an added English name.
        if (!(this.dateFormat instanceof SimpleDateFormat)) {
            time = cn_day + " " + short_time;
            short_time = en_day + " " + short_time;
        } else if (!((SimpleDateFormat) this.dateFormat).toPattern().contains("E")) {
            time = cn_day + " " + short_time;
            short_time = en_day + " " + short_time;
        } else {
            time = short_time;
        }
        // c stays in calendarsByZone and is overwritten by the next call for the same zone.
        clock.update(c, time, Clocks.this.scheduleMode, short_time, Clocks.this.prefs);
    }

    /**
     * Skips the work when the text is unchanged. titleView is the custom action-bar view and stays
     * null where setupActionBar failed; in that case only the window title is set.
     */
    private void setTitleText(final CharSequence newTitle) {
        if (!currentTitle.equals(newTitle)) {
            if (titleView != null) {
                titleView.setText(newTitle);
            }
            setTitle(newTitle);
            currentTitle = newTitle;
        }
    }

    /**
     * clockNr is 1-based and matches the preference slot. A number inside the current list leaves
     * the existing row untouched; only a number past the end creates, initializes and appends a
     * new ClockView. reloadClocks calls it with consecutive numbers, so each new clock lands at
     * index clockNr - 1.
     */
    private void addCity(final String city, final int clockNr, final String tz, final int color) {
        final boolean newClock = clockNr > cities.size();
        ClockView clock;
        if (!newClock) {
            clock = cities.get(clockNr - 1);
        } else {
            clock = new ClockView(this);
        }
        if (!newClock) {
            return;
        }
        final int size = cities.size();
        clock.init(prefs);
        clock.setClockNumber(clockNr, prefs);
        clock.setCityName(city);
        clock.setTimeZone(tz);
        clock.setColor(color);
        // The height is set for a count that includes this clock; reloadClocks sets it again later
        // with the final count.
        clock.updateHeight(1 + size, largeScreen);
        cities.add(clock);
        clock.setMyDragListener(new SecondHandResetListener(this));
    }

    /**
     * Writes the name, zone and colour of source[i] into target.get(i), renumbers target as 1..n
     * and saves each row to preferences, so the shown order becomes the stored order. source must
     * have at least as many entries as target; both callers pass an array built from target
     * itself.
     */
    private void copyCityOrder(final ClockView[] source, final ArrayList<ClockView> target) {
        int i = 0;
        final ArrayList<String> cityList = new ArrayList<String>();
        final ArrayList<String> zoneList = new ArrayList<String>();
        final ArrayList<Integer> colorList = new ArrayList<Integer>();
        for (final ClockView clock : source) {
            cityList.add(clock.getCity());
            zoneList.add(clock.getTimeZone());
            colorList.add(clock.getColor());
        }
        for (final ClockView clock2 : target) {
            clock2.setCityName(cityList.get(i));
            clock2.setTimeZone(zoneList.get(i));
            clock2.setColor(colorList.get(i));
            clock2.setClockNumber(i + 1, prefs);
            clock2.saveClock(prefs);
            ++i;
        }
    }

    /**
     * Each call returns a new listener bound to this activity.
     */
    private DatePickerDialog.OnDateSetListener createDateListener() {
        return new DateSetListener(this);
    }

    private SeekBar.OnSeekBarChangeListener createSeekListener() {
        return new SeekBarListener(this);
    }

    /**
     * Leaving schedule mode goes through the same handler as the schedule menu item, so
     * scheduleItem must already be set by onCreateOptionsMenu; outside schedule mode, back closes
     * the activity.
     */
    private void handleBackPress() {
        if (scheduleMode) {
            onOptionsItemSelected(scheduleItem);
        } else {
            finish();
        }
    }

    private void showSearchDialog() {
        showSearchDialog("");
    }

    /**
     * Typing on the main screen (default key mode 3, local search) lands here with the typed text,
     * which the search dialog starts with.
     */
    public void startSearch(final String initialQuery, final boolean selectInitialQuery, final Bundle appSearchData, final boolean globalSearch) {
        showSearchDialog(initialQuery);
    }

    /**
     * Builds the city search dialog with text already filled in; the positive button hands the
     * EditText to AddClockClickListener, and the other two buttons go to AddClockListener and
     * AddZonesListener.
     */
    private void showSearchDialog(final String text) {
        final EditText input = new EditText(this);
        input.setSingleLine();
        input.append(text);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.searchCity));
        builder.setMessage(null);
        builder.setView(input);
        builder.setPositiveButton(getText(R.string.search), new AddClockClickListener(this, input));
        builder.setNegativeButton(getText(R.string.showDefaultList), new AddClockListener(this));
        builder.setNeutralButton(getText(R.string.timezone), new AddZonesListener(this));
        builder.show();
    }

    /**
     * The action bar is reached by reflection, and any failure just leaves titleView null.
     * setTitleText checks for that null.
     */
    private void setupActionBar() {
        try {
            final Method m = Clocks.class.getMethod("getActionBar");
            // getActionBar is looked up and invoked on instance, which onCreate sets before
            // calling this method. A missing method or a null action bar throws here or on the
            // next line, and the empty catch absorbs it.
            final Object ab = m.invoke(instance);
            Method m2 = ab.getClass().getMethod("setDisplayOptions", Integer.TYPE);
            // The home icon plus a custom view replaces the standard title, so the TextView built
            // below carries the title text.
            m2.invoke(ab, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
            m2 = ab.getClass().getMethod("setCustomView", View.class);
            this.titleView = new TextView(this);
            titleView.setText(getTitle());
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setTextColor(Color.parseColor("#FFFFFF"));
            m2.invoke(ab, titleView);
            actionBarAvailable = true;
            // The text size follows largeScreen, which computeDensity sets to false before this
            // runs, so the size is 14.
            this.titleView.setTextSize(this.largeScreen ? 18.0f : 14.0f);
        } catch (Exception ex) {
        }
    }

    /**
     * OK is a neutral button whose listener handles the dismissal.
     */
    private void showAboutDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.setTitle(getText(R.string.app_name));
        dlg.setMessage(getText(R.string.copyright));
        dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DismissDialogListener(this));
        dlg.show();
    }

    /**
     * Orders a copy of cities with ClockNumberComparator and keeps that array as sortedCities. It
     * then writes the order back into the cities rows through copyCityOrder, which renumbers and
     * saves them.
     */
    private void sortCities() {
        final ClockView[] array = this.cities.toArray(new ClockView[0]);
        Arrays.sort(array, 0, array.length, new ClockNumberComparator(this));
        this.sortedCities = array;
        this.copyCityOrder(this.sortedCities, this.cities);
    }

    /**
     * Brings the titles, icons and visibility of the menu items in line with scheduleMode. Every
     * item field must already be created by onCreateOptionsMenu, so this runs from
     * onPrepareOptionsMenu and after schedule mode is left.
     */
    final void updateMenuVisibility() {
        Log.d("clock", "update menu visibility");
        reverseItem.setTitle(getText(R.string.reverse));
        addItem.setTitle(getText(R.string.add));
        infoItem.setTitle(getText(R.string.info));
        scheduleItem.setVisible(true);
        // With an action bar, the schedule item is hidden during schedule mode and the home case
        // of onOptionsItemSelected leaves it. Without one, the same item becomes a revert entry
        // and reverse is offered as an action.
        if (scheduleMode) {
            if(actionBarAvailable) {
                scheduleItem.setVisible(false);
            }
            else {
                scheduleItem.setTitle(getText(R.string.now));
                scheduleItem.setIcon(android.R.drawable.ic_menu_revert);
                setShowAsAction(reverseItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        } else {
            scheduleItem.setTitle(getText(R.string.schedule));
            scheduleItem.setIcon(android.R.drawable.ic_menu_today);
        }
        // The export items appear only in schedule mode, while add and info appear only outside
        // it.
        infoItem.setVisible(!scheduleMode);
        copyMailItem.setVisible(scheduleMode);
        copyCalendarItem.setVisible(scheduleMode);
        copyItem.setVisible(scheduleMode);
        addItem.setVisible(!scheduleMode);
        copyMailItem.setTitle(getText(R.string.copyMail));
        copyCalendarItem.setTitle(getText(R.string.copyCalendar));
        copyItem.setTitle(getText(R.string.copy));
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Derives densityFactor from the display density. A density of 1.1 or more is scaled by 1.17,
     * one from 0.9 up to 1.1 is used as is, and one below 0.9 is fixed at 0.8. Example: density
     * 2.0 gives 2.34, 1.0 gives 1.0, and 0.75 gives 0.8.
     */
    private void computeDensity() {
        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        this.densityFactor = metrics.density;
        this.densityFactor = 1.17f * this.densityFactor;
        if (metrics.density < 1.1) {
            this.densityFactor = metrics.density;
        }
        if (metrics.density < 0.9) {
            this.densityFactor = 0.8f;
        }
        // largeScreen is reset here, so code that runs after this call takes its small-screen
        // branches.
        this.largeScreen = false;
    }

    /**
     * A drag starts from the view with id drag_handle and reorders the list; sorting is enabled
     * and removal disabled. onCreate uses the controller as both the float-view manager and the
     * touch listener.
     */
    public DragSortController createDragController(final DragSortListView dslv) {
        final DragSortController dragController = new DragSortController(dslv);
        dragController.setDragInitMode(DragSortController.ON_DRAG);
        dragController.setRemoveMode(DragSortController.CLICK_REMOVE);
        dragController.setRemoveEnabled(false);
        dragController.setSortEnabled(true);
        dragController.setDragHandleId(R.id.drag_handle);
        dragController.setRemoveMode(DragSortController.CLICK_REMOVE);
        return dragController;
    }

    /**
     * runOnUiThread runs BooleanPrefWriter at once when called on the UI thread, and queues it
     * otherwise.
     */
    void savePreference(final String key, final boolean value) {
        this.runOnUiThread(new BooleanPrefWriter(this, key, value));
    }

    /**
     * Rebuilds the clock rows from preferences. Slots are read as "N Name", "N Zone" and "N Color"
     * for N = 1, 2, ... up to the first empty name, and each filled slot goes through addCity.
     * Example: names stored for slots 1 to 3 leave nr at 4, and any rows past the third are
     * dropped.
     */
    void reloadClocks() {
        int nr = 1;
        String name;
        while (true) {
            name = Clocks.this.prefs.getString(nr + " Name", "");
            // An empty first slot seeds one default clock, commits it and restarts the load, so
            // empty preferences still yield one clock.
            if (nr == 1 && (name == null || name.length() == 0)) {
                final SharedPreferences.Editor editor = Clocks.this.prefs.edit();
                editor.putString(nr + " Name", "Berlin");
                editor.putString(nr + " Zone", "Europe/Amsterdam");
                editor.commit();
                this.reloadClocks();
                return;
            }
            final String tzName = Clocks.this.prefs.getString(nr + " Zone", "");
            final int color = Clocks.this.prefs.getInt(nr + " Color", Color.DKGRAY);
            if (name != null && name.length() > 0) {
                Clocks.this.addCity(name, nr, tzName, color);
                ++nr;
            }
            // The first empty name ends the scan, so a gap in the numbering hides every slot after
            // it.
            if (name == null || name.length() <= 0) {
                break;
            }
        }
        // Drops rows past the loaded count, starting from the end, so removed slots leave the
        // list.
        while (Clocks.this.cities.size() > nr - 1) {
            Clocks.this.cities.remove(Clocks.this.cities.size() - 1);
        }
        // Sorts by clock number first; the zone sort below, when enabled, then replaces that order
        // and is saved as the new numbering.
        this.sortCities();
        final int size = Clocks.this.cities.size();
        for (final ClockView b : Clocks.this.cities) {
            b.setOverallClockCount(size);
            b.setDensityFactor(Clocks.this.densityFactor);
            b.updateHeight(size, Clocks.this.largeScreen);
        }
        // SortEnabled and Sort both default to true; Sort is passed to TimeZoneComparator as its
        // asc flag.
        if (Clocks.this.prefs.getBoolean("SortEnabled", true)) {
            final boolean asc = Clocks.this.prefs.getBoolean("Sort", true);
            final ClockView[] array = Clocks.this.cities.toArray(new ClockView[0]);
            Arrays.sort(array, 0, array.length, new TimeZoneComparator(this, asc));
            Clocks.this.sortedCities = array;
            Clocks.this.copyCityOrder(Clocks.this.sortedCities, Clocks.this.cities);
        }
        // Refreshes every row for the current time without forcing another reload.
        this.updateClocks(Clocks.this.hourBar, Clocks.this.minuteBar, Clocks.this.cities, false);
        ((BaseAdapter) Clocks.this.clockList.getAdapter()).notifyDataSetChanged();
        // The adapter is notified and a layout requested because the rows and their heights may
        // have changed.
        Clocks.this.clockList.requestLayout();
    }

    /**
     * Any returning activity, whatever its result, recreates the screen, so reloadClocks runs
     * again in the new onCreate.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        recreate();
    }

    public void onBackPressed() {
        handleBackPress ();
    }

    /**
     * Resetting lastHour and lastMinute makes the next update rebuild the title with the new
     * configuration's strings; the activity is then recreated.
     */
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.appTitle = getString(R.string.app_name);
        this.lastHour =  -1;
        this.lastMinute =  -1;
        this.reloadClocks();
        this.computeDensity();
        recreate();
    }

    /**
     * Setup order matters. instance is needed by setupActionBar's reflective call, and the seek
     * bars and the list must exist before reloadClocks reads them and notifies the list's adapter,
     * so the load comes last.
     */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // All clock slots and sort flags live in the private "Settings" file, and
        // PrefsChangeLogger is registered on it.
        this.prefs = this.getSharedPreferences("Settings", MODE_PRIVATE);
        this.prefs.registerOnSharedPreferenceChangeListener(new PrefsChangeLogger(this));
        this.longDateFormat = android.text.format.DateFormat.getLongDateFormat(getApplicationContext());
        this.dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        this.setContentView(R.layout.main);
        this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        this.computeDensity();
        this.appTitle = this.getTitle();
        Clocks.this.hourBar = (SeekBar) this.findViewById(R.id.SeekBar01);
        Clocks.this.minuteBar = (SeekBar) this.findViewById(R.id.SeekBar02);
        // The minute bar stays hidden until schedule mode shows it, and one listener serves both
        // bars.
        Clocks.this.minuteBar.setVisibility(View.GONE);
        Clocks.this.seekListener = this.createSeekListener();
        Clocks.this.hourBar.setOnSeekBarChangeListener(Clocks.this.seekListener);
        Clocks.this.minuteBar.setOnSeekBarChangeListener(Clocks.this.seekListener);
        final Handler h = new Handler(new NoOpHandlerCallback(this));
        // Starts the tick after updateDelay ms on a Handler for this thread; ClockTickRunnable
        // receives that handler.
        h.postDelayed(new ClockTickRunnable(this, h), Clocks.this.updateDelay);
        this.setupActionBar();
        Clocks.this.clockList = (DragSortListView) this.findViewById(R.id.ClockView);
        Clocks.this.clockList.setFocusable(false);
        Clocks.this.clockList.setAdapter(new ClockAdapter(this));
        Clocks.this.clockList.setDragEnabled(true);
        Clocks.this.clockList.setDropListener(this.dropListener);
        Clocks.this.clockList.setRemoveListener(this.removeListener);
        Clocks.this.clockList.setDragListener(this.dragStartListener);
        final DragSortController controller = this.createDragController(Clocks.this.clockList);
        Clocks.this.clockList.setFloatViewManager(controller);
        Clocks.this.clockList.setOnTouchListener(controller);
        this.reloadClocks();
    }

    /**
     * Dialog 0 is the schedule date picker. It opens on the date of now plus the hour bar's
     * offset, so an offset past midnight starts it on the next day; any other id returns null.
     */
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 0: {
                this.dialogDismissed = false;
                final Calendar c = Calendar.getInstance();
                c.add(Calendar.HOUR, Clocks.this.hourBar.getProgress());
                final DatePickerDialog d = new DatePickerDialog(this, this.createDateListener(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                d.setCancelable(true);
                d.setOnDismissListener(new ClocksDismissListener(this));
                d.setOnCancelListener(new DialogCancelListener(this));
                return d;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Item ids 14, 12, 9, 13, 15, 16 and 11 are the cases in onOptionsItemSelected. Schedule, add
     * and the three export items ask for action-bar space, and reverse asks for it only on a large
     * screen or in schedule mode.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        scheduleItem = menu.add(0, 14, 0, getText(R.string.schedule));
        scheduleItem.setIcon(R.drawable.ic_menu_clock_face);
        setShowAsAction(scheduleItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        addItem = menu.add(0, 12, 0, getText(R.string.add));
        addItem.setIcon(android.R.drawable.ic_menu_add);
        setShowAsAction(addItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.reverseItem = menu.add(0, 9, 0, getText(R.string.reverse));
        this.reverseItem.setIcon(android.R.drawable.ic_menu_sort_by_size);
        if (Clocks.this.largeScreen || Clocks.this.scheduleMode) {
            setShowAsAction(this.reverseItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        this.copyMailItem = menu.add(0, 13, 0, getText(R.string.copyMail));
        this.copyMailItem.setIcon(android.R.drawable.ic_menu_send);
        setShowAsAction(this.copyMailItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.copyCalendarItem = menu.add(0, 15, 0, getText(R.string.copyCalendar));
        this.copyCalendarItem.setIcon(android.R.drawable.ic_menu_my_calendar);
        setShowAsAction(this.copyCalendarItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.copyItem = menu.add(0, 16, 0, getText(R.string.copy));
        this.copyItem.setIcon(android.R.drawable.ic_menu_share);
        setShowAsAction(this.copyItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.infoItem = menu.add(0, 11, 0, getText(R.string.info));
        this.infoItem.setIcon(android.R.drawable.ic_menu_info_details);
        return true;
    }

    /**
     * Back handling for platforms before ECLAIR, which lack onBackPressed; only a first back press
     * in schedule mode is taken over, and it leaves schedule mode.
     */
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        int SDKVersion = 0;
        try {
            // Build.VERSION.SDK holds the release level as a string; if parsing fails, SDKVersion
            // stays 0 and the device counts as pre-ECLAIR.
            SDKVersion = Integer.parseInt(Build.VERSION.SDK);
        } catch (Exception e) {
        }
        if (SDKVersion < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && this.scheduleMode) {
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true for the handled ids and false for unknown ones, so the framework can handle
     * those.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Case 14 is empty and falls through, so the schedule item and the action-bar home
            // button share one toggle.
            case 14: {}
            case android.R.id.home:
            {
                if (!Clocks.this.scheduleMode) {
                    // Entering schedule mode saves the hour offset for later and shows the date
                    // picker (dialog 0); scheduleMode itself is not set here.
                    Clocks.this.savedProgress = Clocks.this.hourBar.getProgress();
                    Clocks.this.dialogDismissed = false;
                    this.showDialog(0);
                } else {
                    this.setTitleText(this.appTitle);
                    Clocks.this.lastHour =  -1;
                    Clocks.this.lastMinute =  -1;
                    // Schedule mode ends before the minute bar is reset, because its listener
                    // redraws the title.
                    Clocks.this.scheduleMode = false;
                    Clocks.this.minuteBar.setProgress(0);
                    // Turns off the home-as-up arrow via reflection; where getActionBar is
                    // missing, the exception is ignored.
                    try {
                        final Method m = Clocks.class.getMethod("getActionBar");
                        final Object ab = m.invoke(instance);
                        final Method m2 = ab.getClass().getMethod("setDisplayHomeAsUpEnabled",Boolean.TYPE);
                        m2.invoke(ab, false);
                    }
                    catch(Exception e) {
                    }
                    Clocks.this.clockList = (DragSortListView) this.findViewById(R.id.ClockView);
                    Clocks.this.minuteBar.setVisibility(View.GONE);
                    // Animation is switched back on for every row once schedule mode ends.
                    for (final ClockView clock : Clocks.this.cities) {
                        clock.setAnimate(true);
                    }
                    // Restores the pre-schedule hour offset and calls the listener directly with
                    // fromUser true. The title and clocks then follow even when setProgress found
                    // the value unchanged and fired no callback.
                    Clocks.this.hourBar.setProgress(Clocks.this.savedProgress);
                    Clocks.this.seekListener.onProgressChanged(Clocks.this.hourBar, Clocks.this.savedProgress, true);
                    Clocks.this.lastUpdate = System.currentTimeMillis();
                    this.updateMenuVisibility();
                }
                return true;
            }
            case 9: {
                // Flips the ascending flag and turns sorting on; reloadClocks then re-sorts by
                // zone and saves the new order.
                Clocks.this.savePreference("Sort", !Clocks.this.prefs.getBoolean("Sort", true));
                Clocks.this.savePreference("SortEnabled", true);
                this.reloadClocks();
                return true;
            }
            case 11: {
                this.showAboutDialog();
                return true;
            }
            case 12: {
                this.showSearchDialog();
                return true;
            }
            // Mails the current table as HTML, in monospace <tt> with &nbsp; padding so the
            // columns line up. Each column is at least 4 wide, the length of its header word.
            case 13: {
                if (Clocks.this.sortedCities != null) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("<tt>");
                    int maxCity = 4;
                    int maxDate = 4;
                    int maxTime = 4;
                    boolean leftAlign = false;
                    for (final ClockView clock : Clocks.this.sortedCities) {
                        if (clock.getCity().length() > maxCity) {
                            maxCity = clock.getCity().length();
                        }
                        if (clock.getDateShort().length() > maxDate) {
                            maxDate = clock.getDateShort().length();
                        }
                        final String time = clock.getTime();
                        // Any time whose colon is not at index 1, such as "10:30", turns on left
                        // padding, so "9:05" is written as " 9:05" and lines up under it.
                        if (time.indexOf(":") != 1) {
                            leftAlign = true;
                        }
                        if (time.length() > maxTime) {
                            maxTime = time.length();
                        }
                    }
                    String header = this.padColumn("City", maxCity);
                    final String dateHeader = this.padColumn("Date", maxDate) + " ";
                    header = "<b><tt>" + header + " " + dateHeader + this.padColumn("Time", maxTime) + "</tt></b><br>\n";
                    sb.append(header);
                    for (final ClockView clock : Clocks.this.sortedCities) {
                        String entry = "<tt>" + this.padColumn(clock.getCity(), maxCity) + " ";
                        entry += this.padColumn(clock.getDateShort(), maxDate) + " ";
                        entry += this.padColumn(clock.getTime(), maxTime, leftAlign);
                        sb.append(entry + "</tt><br>\n");
                    }
                    sb.append("<br>\n");
                    // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; when
                    // none resolves, nothing is started and no message is shown.
                    Intent mailIntent=new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                    mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));
                    if (mailIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(mailIntent,"Create mail:"));
                    }
                }
                else {
                    Toast.makeText(this.getBaseContext().getApplicationContext(), "Clock list empty!", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case 15: {
                // Builds a plain-text table for the event description; the &nbsp; from padColumn
                // is turned back into spaces, and single-digit hours get no extra space.
                if (Clocks.this.sortedCities != null) {
                    final StringBuilder sb = new StringBuilder();
                    int maxCity = 4;
                    int maxDate = 4;
                    int maxTime = 4;
                    for (final ClockView clock : Clocks.this.sortedCities) {
                        if (clock.getCity().length() > maxCity) {
                            maxCity = clock.getCity().length();
                        }
                        if (clock.getDateShort().length() > maxDate) {
                            maxDate = clock.getDateShort().length();
                        }
                        final String time = clock.getTime();
                        if (time.length() > maxTime) {
                            maxTime = time.length();
                        }
                    }
                    String header = this.padColumn("City", maxCity).replace("&nbsp;", " ");
                    final String dateHeader = this.padColumn("Date", maxDate).replace("&nbsp;", " ") + " ";
                    header = header + " " + dateHeader + this.padColumn("Time", maxTime).replace("&nbsp;", " ") + "\n";
                    sb.append(header);
                    for (final ClockView clock : Clocks.this.sortedCities) {
                        String entry = this.padColumn(clock.getCity(), maxCity).replace("&nbsp;", " ") + " ";
                        entry += this.padColumn(clock.getDateShort(), maxDate).replace("&nbsp;", " ") + " ";
                        entry += this.padColumn(clock.getTime(), maxTime).replace("&nbsp;", " ");
                        sb.append(entry + "\n");
                    }
                    Intent intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType("vnd.android.cursor.item/event");
                    intent.putExtra(CalendarContract.Events.TITLE, "Scheduled appointment");
                    intent.putExtra(CalendarContract.Events.ALL_DAY, false);
                    // The event starts at the scheduled time and lasts 15 minutes (15 × 60000 =
                    // 900000 ms).
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, targetCalendar.getTimeInMillis());
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, targetCalendar.getTimeInMillis()+15*60000);
                    intent.putExtra(CalendarContract.Events.DESCRIPTION, sb.toString());

                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(intent,"Create calendar item:"));
                    }
                }
                else {
                    Toast.makeText(this.getBaseContext().getApplicationContext(), "Clock list empty!", Toast.LENGTH_SHORT).show();
                }
                // break leads to the return true after the switch, the same result as the other
                // handled cases.
                break;
            }
            case 16: {
                final ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                Toast tc = null;
                // Uses the same layout as the mail table, including the single-digit hour
                // alignment, but as plain text on the clipboard; tc is set in both branches before
                // show().
                if (Clocks.this.sortedCities != null) {
                    final StringBuilder sb = new StringBuilder();
                    int maxCity = 4;
                    int maxDate = 4;
                    int maxTime = 4;
                    boolean leftAlign = false;
                    for (final ClockView clock : Clocks.this.sortedCities) {
                        if (clock.getCity().length() > maxCity) {
                            maxCity = clock.getCity().length();
                        }
                        if (clock.getDateShort().length() > maxDate) {
                            maxDate = clock.getDateShort().length();
                        }
                        final String time = clock.getTime();
                        if (time.indexOf(":") != 1) {
                            leftAlign = true;
                        }
                        if (time.length() > maxTime) {
                            maxTime = time.length();
                        }
                    }
                    String header = this.padColumn("City", maxCity).replace("&nbsp;", " ");
                    final String dateHeader = this.padColumn("Date", maxDate).replace("&nbsp;", " ") + " ";
                    header = header + " " + dateHeader + this.padColumn("Time", maxTime).replace("&nbsp;", " ") + "\n";
                    sb.append(header);
                    for (final ClockView clock : Clocks.this.sortedCities) {
                        String entry = this.padColumn(clock.getCity(), maxCity).replace("&nbsp;", " ") + " ";
                        entry += this.padColumn(clock.getDateShort(), maxDate).replace("&nbsp;", " ") + " ";
                        entry += this.padColumn(clock.getTime(), maxTime, leftAlign).replace("&nbsp;", " ");
                        sb.append(entry + "\n");
                    }
                    clipboard.setText(sb.toString());
                    tc = Toast.makeText(this.getBaseContext().getApplicationContext(), "Copied time table to clipboard!", Toast.LENGTH_SHORT);
                }
                else {
                    tc = Toast.makeText(this.getBaseContext().getApplicationContext(), "Clock list empty!", Toast.LENGTH_SHORT);
                }
                tc.show();
                return true;
            }
            default: {
                return false;
            }
        }
        // Reached only from case 15.
        return true;
    }

    public boolean onPrepareOptionsMenu(final Menu menu) {
        this.updateMenuVisibility();
        return true;
    }

    public boolean onSearchRequested() {
        this.showSearchDialog();
        return true;
    }

    /**
     * Resumes fast updates and rebuilds the cached zone calendars and date formats, so date, time
     * and 24-hour settings changed while stopped take effect; each clock is also told the 24-hour
     * choice.
     */
    protected void onStart() {
        super.onStart();
        Clocks.this.lastUpdate = System.currentTimeMillis();
        Clocks.this.paused = false;
        Clocks.this.updateDelay = 100L;
        Clocks.this.calendarsByZone.clear();
        final boolean b24 = android.text.format.DateFormat.is24HourFormat(this);
        this.longDateFormat = android.text.format.DateFormat.getLongDateFormat(getApplicationContext());
        this.dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        if (Clocks.this.cities != null) {
            for (final ClockView o : Clocks.this.cities) {
                o.setB24(b24);
            }
        }
        this.updateClocks(Clocks.this.hourBar, Clocks.this.minuteBar, Clocks.this.cities, false);
        // Drops the cached date picker, so the next showDialog(0) builds a fresh one with the
        // current date.
        this.removeDialog(0);
    }

    /**
     * Once stopped, updateClocks leaves the clocks alone and updateDelay goes to 1000 ms until
     * onStart or the next user interaction.
     */
    protected void onStop() {
        super.onStop();
        Clocks.this.paused = true;
        Clocks.this.updateDelay = 1000L;
    }

    /**
     * Any touch or key clears paused and restores the 100 ms delay.
     */
    public void onUserInteraction() {
        super.onUserInteraction();
        Clocks.this.paused = false;
        Clocks.this.updateDelay = 100L;
    }

    /**
     * Set in onCreate to the newest activity and kept after that activity finishes; setupActionBar
     * and the schedule exit invoke getActionBar on it.
     */
    static Clocks instance;

    /**
     * Returns the activity set by the latest onCreate, or null if none has run.
     */
    public static Clocks getInstance() {
        return instance;
    }
}
