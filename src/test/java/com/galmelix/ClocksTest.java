/*
 * Drives the Clocks activity under Robolectric and checks its rows, title, bars, menu items,
 * dialogs and started intents. The static helpers share the "Settings" preferences and the main
 * looper: store seeds numbered clock slots before start builds the activity, and start keeps the
 * controller so that later steps can recreate or reach the current instance. Almost every action
 * is followed by idle, which advances the paused main looper by 300 ms so that posted ticks,
 * dialogs and list updates run before anything is asserted. The dialog helpers idle first, take
 * the latest shown dialog and click its buttons or list items.
 */
package com.galmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, run through the Clocks activity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class ClocksTest {
    /**
     * Expected title in normal mode while the hour bar is at zero; a nonzero offset adds " (+Nh)",
     * for example " (+5h)".
     */
    static final String APP = "World Clock";
    /**
     * Set by each start call, so after a second start, a configuration change or a delivered
     * result, controller.get() returns the instance now in use.
     */
    ActivityController<Clocks> controller;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // The same preferences file that ZoneListTest reads; mode 0 is private to the app.
        return app().getSharedPreferences("Settings", 0);
    }

    /**
     * Takes name and zone pairs and writes them to slots numbered from 1; a trailing odd element
     * is dropped because length / 2 rounds down. For example, ("Tokyo", "Asia/Tokyo", "London",
     * "Europe/London") writes "1 Name"=Tokyo, "1 Zone"=Asia/Tokyo, "2 Name"=London and "2
     * Zone"=Europe/London. Keys already present are not cleared.
     */
    static void store(String... namesAndZones) {
        SharedPreferences.Editor e = prefs().edit();
        for (int i = 0; i < namesAndZones.length / 2; i++) {
            e.putString((i + 1) + " Name", namesAndZones[2 * i]).putString((i + 1) + " Zone", namesAndZones[2 * i + 1]);
        }
        // commit writes synchronously, so an activity built right after this reads the new slots.
        e.commit();
    }

    static void idle() {
        // Runs every task posted to the paused main looper that falls due within the next 300 ms
        // of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    Clocks start() {
        // setup takes the activity through create, start and resume; the following idle lets its
        // first tick fill the rows.
        controller = Robolectric.buildActivity(Clocks.class).setup();
        idle();
        return controller.get();
    }

    static List<String> cities(Clocks clocks) {
        List<String> names = new ArrayList<String>();
        // The order of cities is the display order, which the ordering tests compare against.
        for (ClockView clock : clocks.cities) {
            names.add(clock.getCity());
        }
        return names;
    }

    /** The row shows the time (and date) of now plus offset in the zone; the minute may just have turned. */
    static void assertShowsTime(ClockView clock, String zone, long offset) {
        DateFormat time = android.text.format.DateFormat.getTimeFormat(app());
        DateFormat date = android.text.format.DateFormat.getDateFormat(app());
        time.setTimeZone(TimeZone.getTimeZone(zone));
        date.setTimeZone(TimeZone.getTimeZone(zone));
        // The time formats come from the app's locale, each set to the clock's zone. The offset is
        // in milliseconds, so 2 * 3600000 expects a clock two hours ahead.
        Date now = new Date(System.currentTimeMillis() + offset);
        // A time one minute earlier is also accepted, in case the minute turned between the
        // activity's tick and this check.
        Date before = new Date(now.getTime() - 60000);
        assertEquals(zone, clock.getTimeZone());
        // The time must be followed by a space, so a prefix such as 1:0 cannot match 1:05.
        assertTrue(clock.getTime(), clock.getTime().startsWith(time.format(now) + " ")
                || clock.getTime().startsWith(time.format(before) + " "));
        assertTrue(clock.getDate(), clock.getDate().endsWith(date.format(now)) || clock.getDate().endsWith(date.format(before)));
    }

    static Dialog latestDialog() {
        // Idling first lets a dialog whose showing was posted appear before it is fetched.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the date picker through the schedule item and confirms the given date. */
    static void schedule(Clocks clocks, int year, int month, int day) {
        clocks.onOptionsItemSelected(clocks.scheduleItem);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // Months are zero-based as in DatePicker, so a month of 4 is May.
        picker.updateDate(year, month, day);
        // Confirming the picker is what switches the activity into schedule mode.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The item index depends on the menu: with several clocks the items are Delete, Rename, Change
     * time zone and Change colour (0 to 3), while a lone clock has no Delete.
     */
    static void longPress(ClockView clock, int item) {
        assertTrue(clock.performLongClick());
        AlertDialog options = (AlertDialog) latestDialog();
        shadowOf(options).clickOnItem(item);
        idle();
    }

    @Test
    public void startShowsTheDefaultClockAndTicks() {
        Clocks clocks = start();
        assertEquals(APP, clocks.getTitle().toString());
        // With no stored slots, the activity shows one default clock, Berlin, on the
        // Europe/Amsterdam zone.
        assertEquals(Arrays.asList("Berlin"), cities(clocks));
        assertEquals(1, clocks.clockList.getCount());
        assertShowsTime(clocks.cities.get(0), "Europe/Amsterdam", 0);
        // the tick, not the bar's listener, brings the rows to the bar's position
        clocks.hourBar.setOnSeekBarChangeListener(null);
        clocks.hourBar.setProgress(2);
        // Idling lets the tick run; with the listener removed, only the tick can move the row two
        // hours ahead.
        idle();
        assertShowsTime(clocks.cities.get(0), "Europe/Amsterdam", 2 * 3600000L);
    }

    @Test
    public void hourBarShowsEveryClockAheadAndTitlesTheOffset() {
        store("Tokyo", "Asia/Tokyo", "New York", "America/New_York");
        Clocks clocks = start();
        // With its listener in place, the bar updates the title and every row at once, without
        // idling.
        clocks.hourBar.setProgress(5);
        assertEquals(APP + " (+5h)", clocks.getTitle().toString());
        for (ClockView clock : clocks.cities) {
            assertShowsTime(clock, clock.getTimeZone(), 5 * 3600000L);
        }
        clocks.hourBar.setProgress(0);
        assertEquals(APP, clocks.getTitle().toString());
        assertShowsTime(clocks.cities.get(1), "America/New_York", 0);
    }

    @Test
    public void scheduleModeShowsTheChosenMomentAndLeavesByBackHomeOrItem() {
        // A UTC default makes this test's Calendar values and the activity's agree, whatever zone
        // the host machine uses.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        store("Tokyo", "Asia/Tokyo", "London", "Europe/London");
        Clocks clocks = start();
        // With the bar at 23 hours, the picker must open on the day of now plus 23 h, which may
        // already be tomorrow.
        clocks.hourBar.setProgress(23);
        clocks.onOptionsItemSelected(clocks.scheduleItem);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.HOUR, 23);
        assertEquals(ahead.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
        picker.updateDate(2031, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(clocks.scheduleMode);
        assertEquals(View.VISIBLE, clocks.minuteBar.getVisibility());
        // In schedule mode the hour bar gives the hour of the chosen day and each minute-bar step
        // is 5 minutes: 14 and 6 give 14:30 UTC.
        clocks.hourBar.setProgress(14);
        clocks.minuteBar.setProgress(6);
        Calendar target = Calendar.getInstance();
        target.set(2031, 4, 20, 14, 30, 0);
        for (ClockView clock : clocks.cities) {
            DateFormat time = android.text.format.DateFormat.getTimeFormat(app());
            time.setTimeZone(TimeZone.getTimeZone(clock.getTimeZone()));
            assertTrue(clock.getTime(), clock.getTime().startsWith(time.format(target.getTime())));
        }
        // The date field starts with a weekday (May 20, 2031 is a Tuesday), so the Tokyo row is
        // matched by its end and the London row by its whole start.
        assertTrue(clocks.cities.get(0).getDate(), clocks.cities.get(0).getDate().endsWith("5/20/31"));
        assertTrue(clocks.cities.get(1).getDate(), clocks.cities.get(1).getDate().startsWith("Tue 5/20/31"));
        String title = clocks.getTitle().toString();
        // The title shows the chosen moment and the distance from now in days, hours and minutes.
        assertTrue(title, title.matches("May 20, 2031, 2:30 PM \\(in \\d+ days \\d+ h \\d+ m\\)"));
        assertTrue(clocks.copyItem.isVisible() && clocks.copyMailItem.isVisible() && clocks.copyCalendarItem.isVisible());
        assertFalse(clocks.addItem.isVisible() || clocks.infoItem.isVisible());

        // Back leaves schedule mode instead of finishing, and the hour bar returns to the 23 it
        // had before schedule mode, not the 14 set within it.
        clocks.onBackPressed();
        assertNormalMode(clocks, 23);
        assertFalse(clocks.isFinishing());

        schedule(clocks, 2031, 4, 20);
        clocks.hourBar.setProgress(23);
        clocks.minuteBar.setProgress(6);
        // The home (up) item also leaves schedule mode.
        shadowOf(clocks).clickMenuItem(android.R.id.home);
        assertNormalMode(clocks, 23);

        schedule(clocks, 2020, 0, 1);
        // A moment in the past is titled "(before …" rather than "(in …".
        assertTrue(clocks.getTitle().toString(), clocks.getTitle().toString().contains("(before "));
        // Selecting the schedule item again while in schedule mode leaves it.
        clocks.onOptionsItemSelected(clocks.scheduleItem);
        assertNormalMode(clocks, 23);
    }

    /**
     * Only meaningful for a nonzero hourBar, since the title at zero carries no " (+0h)" suffix.
     */
    void assertNormalMode(Clocks clocks, int hourBar) {
        idle();
        assertFalse(clocks.scheduleMode);
        assertEquals(View.GONE, clocks.minuteBar.getVisibility());
        assertEquals(hourBar, clocks.hourBar.getProgress());
        assertEquals(APP + " (+" + hourBar + "h)", clocks.getTitle().toString());
        assertTrue(clocks.addItem.isVisible() && clocks.infoItem.isVisible());
        assertFalse(clocks.copyItem.isVisible() || clocks.copyMailItem.isVisible() || clocks.copyCalendarItem.isVisible());
    }

    @Test
    public void cancelInTheDatePickerStaysInNormalMode() {
        Clocks clocks = start();
        clocks.onOptionsItemSelected(clocks.scheduleItem);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // Cancel must close the picker without entering schedule mode.
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(picker.isShowing());
        assertFalse(clocks.scheduleMode);
        assertEquals(View.GONE, clocks.minuteBar.getVisibility());
        assertEquals(APP, clocks.getTitle().toString());
    }

    /**
     * Sets up Tokyo and Kathmandu scheduled for 9:00 UTC on May 20, 2031, which the copy tests
     * share.
     */
    Clocks scheduled() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        store("Tokyo", "Asia/Tokyo", "Kathmandu", "Asia/Kathmandu");
        Clocks clocks = start();
        schedule(clocks, 2031, 4, 20);
        clocks.hourBar.setProgress(9);
        clocks.minuteBar.setProgress(0);
        return clocks;
    }

    /**
     * Each column is padded to its widest entry plus one space: "Kathmandu" (9) gives 10 for City,
     * "Tue 5/20/31" (11) gives 12 for Date and "6:00 PM" (7) gives 8 for Time. 9:00 UTC is 6:00 PM
     * in Tokyo (+9:00) and 2:45 PM in Kathmandu (+5:45).
     */
    static final String TABLE = "City      Date        Time    \n"
            + "Tokyo     Tue 5/20/31 6:00 PM \n"
            + "Kathmandu Tue 5/20/31 2:45 PM \n";

    static Intent chooserTarget(Clocks clocks) {
        // The real intent travels inside a chooser, in the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(clocks).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Robolectric has no apps: installs one that handles the filter. */
    static void install(IntentFilter filter) throws Exception {
        // The component name is derived from the filter's first action, so each action gets its
        // own fake activity.
        ComponentName handler = new ComponentName("org.example", "org.example." + filter.getAction(0));
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(handler);
        // Implicit activity starts only resolve to filters that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void copyAsMailSendsTheTableToAMailApp() throws Exception {
        Clocks clocks = scheduled();
        clocks.onOptionsItemSelected(clocks.copyMailItem);
        // Before any mail handler exists, choosing the item starts nothing.
        assertNull(shadowOf(clocks).getNextStartedActivity());

        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        install(filter);
        clocks.onOptionsItemSelected(clocks.copyMailItem);
        Intent sent = chooserTarget(clocks);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:", sent.getData().toString());
        // Non-breaking spaces are turned into plain ones so that only the layout is compared, and
        // startsWith allows more text after the table.
        String text = sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replace('\u00a0', ' ');
        assertTrue(text, text.startsWith(TABLE));
    }

    @Test
    public void copyToCalendarCreatesAQuarterHourEvent() throws Exception {
        Clocks clocks = scheduled();
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSERT);
        filter.addDataType("vnd.android.cursor.item/event");
        install(filter);
        clocks.onOptionsItemSelected(clocks.copyCalendarItem);
        Intent event = chooserTarget(clocks);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        Calendar target = Calendar.getInstance();
        target.set(2031, 4, 20, 9, 0, 0);
        // getInstance keeps the current milliseconds, which must be cleared to match a begin time
        // on the whole minute.
        target.set(Calendar.MILLISECOND, 0);
        long begin = event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        assertEquals(target.getTimeInMillis(), begin);
        // The event lasts 15 minutes from the chosen moment.
        assertEquals(begin + 15 * 60000, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals(TABLE, event.getStringExtra(CalendarContract.Events.DESCRIPTION));
    }

    @Test
    public void copyToClipboardPutsThePlainTableThere() {
        Clocks clocks = scheduled();
        clocks.onOptionsItemSelected(clocks.copyItem);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(TABLE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast confirms the copy right away, without idling.
        assertEquals("Copied time table to clipboard!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reverseFlipsTheOffsetOrderAndStoresIt() {
        store("London", "Europe/London", "Tokyo", "Asia/Tokyo", "New York", "America/New_York");
        Clocks clocks = start();
        // Default order is by offset from east to west: Tokyo (+9), London, New York.
        assertEquals(Arrays.asList("Tokyo", "London", "New York"), cities(clocks));
        // Reversing both flips the rows and rewrites the slots, so New York moves into slot 1 and
        // Tokyo into slot 3.
        clocks.onOptionsItemSelected(clocks.reverseItem);
        assertEquals(Arrays.asList("New York", "London", "Tokyo"), cities(clocks));
        assertEquals("New York", prefs().getString("1 Name", ""));
        assertEquals("Asia/Tokyo", prefs().getString("3 Zone", ""));
        // A fresh activity reads the stored order; start replaces the controller, so the next line
        // fetches that new instance.
        assertEquals(Arrays.asList("New York", "London", "Tokyo"), cities(start()));
        clocks = controller.get();
        clocks.onOptionsItemSelected(clocks.reverseItem);
        assertEquals(Arrays.asList("Tokyo", "London", "New York"), cities(clocks));
    }

    @Test
    public void equalOffsetsAreOrderedByName() {
        // Berlin and Paris share an offset, so the tie is broken by name.
        store("Paris", "Europe/Paris", "Berlin", "Europe/Berlin", "Tokyo", "Asia/Tokyo");
        assertEquals(Arrays.asList("Tokyo", "Berlin", "Paris"), cities(start()));
    }

    @Test
    public void aboutShowsNameAndCopyrightAndOkCloses() {
        Clocks clocks = start();
        clocks.onOptionsItemSelected(clocks.infoItem);
        AlertDialog about = (AlertDialog) latestDialog();
        assertEquals(APP, shadowOf(about).getTitle().toString());
        assertTrue(shadowOf(about).getMessage().toString().contains("Copyright"));
        // The about dialog's OK is its neutral button.
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(about.isShowing());
    }

    static Intent zoneListIntent(Clocks clocks) {
        idle();
        // Only the next started activity is taken, so each call consumes one start.
        Intent started = shadowOf(clocks).getNextStartedActivity();
        assertEquals(ZoneList.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void addClockOpensTheZoneListAndShowsTheNewClock() {
        Clocks clocks = start();
        clocks.onOptionsItemSelected(clocks.addItem);
        AlertDialog search = (AlertDialog) latestDialog();
        ((EditText) shadowOf(search).getView()).setText("New York");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new clock gets slot 2, one after the single default clock, and the typed search
        // arrives lower-cased.
        Intent intent = zoneListIntent(clocks);
        assertEquals(2, intent.getIntExtra("Clock", 0));
        assertEquals("new york", intent.getStringExtra("Search"));

        // a typed key in this key mode makes the framework call startSearch with the text
        assertEquals(Activity.DEFAULT_KEYS_SEARCH_LOCAL, shadowOf(clocks).getDefaultKeymode());
        // The activity answers startSearch by reopening the search dialog prefilled with the given
        // text.
        clocks.startSearch("p", false, null, false);
        search = (AlertDialog) latestDialog();
        assertTrue(search.isShowing());
        assertEquals("p", ((EditText) shadowOf(search).getView()).getText().toString());
        // Cancel still opens the zone list for slot 2, only without a Search extra.
        search.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        intent = zoneListIntent(clocks);
        assertEquals(2, intent.getIntExtra("Clock", 0));
        assertFalse(intent.hasExtra("Search"));

        clocks.onSearchRequested();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        intent = zoneListIntent(clocks);
        assertEquals("$zones", intent.getStringExtra("Search"));

        // The slots that ZoneList would have written are stored by hand before RESULT_OK is
        // delivered; after the idle, the rows reflect these stored slots.
        store("Berlin", "Europe/Amsterdam", "New York", "America/New_York");
        shadowOf(clocks).receiveResult(intent, Activity.RESULT_OK, null);
        idle();
        clocks = controller.get();
        assertEquals(Arrays.asList("Berlin", "New York"), cities(clocks));
        assertShowsTime(clocks.cities.get(1), "America/New_York", 0);
    }

    @Test
    public void longPressOffersRenameZoneAndColourForTheOnlyClock() {
        Clocks clocks = start();
        ClockView clock = clocks.cities.get(0);
        assertTrue(clock.performLongClick());
        AlertDialog options = (AlertDialog) latestDialog();
        // The options title is the city with its zone in parentheses on a second line.
        assertEquals("Berlin\n(Europe/Amsterdam)", shadowOf(options).getTitle().toString());
        ListView items = options.getListView();
        assertEquals(3, items.getCount());
        assertEquals("Rename", items.getItemAtPosition(0).toString());
        shadowOf(options).clickOnItem(0);
        AlertDialog rename = (AlertDialog) latestDialog();
        assertEquals("Rename clock", shadowOf(rename).getTitle().toString());
        // Opening the rename dialog alone does not add or remove a name slot.
        assertEquals(1, prefs().getAll().keySet().stream().filter(k -> k.endsWith(" Name")).count());
    }

    @Test
    public void deleteRemovesTheClockAndClosesTheGap() {
        store("Tokyo", "Asia/Tokyo", "Berlin", "Europe/Berlin", "New York", "America/New_York");
        Clocks clocks = start();
        ClockView berlin = clocks.cities.get(1);
        assertTrue(berlin.performLongClick());
        AlertDialog options = (AlertDialog) latestDialog();
        assertEquals(Arrays.asList("Delete", "Rename", "Change time zone", "Change colour"), Arrays.asList(
                options.getListView().getItemAtPosition(0).toString(), options.getListView().getItemAtPosition(1).toString(),
                options.getListView().getItemAtPosition(2).toString(), options.getListView().getItemAtPosition(3).toString()));
        // Item 0 is Delete here because there are three clocks.
        shadowOf(options).clickOnItem(0);
        assertEquals("Removed clock for Berlin", ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals(Arrays.asList("Tokyo", "New York"), cities(clocks));
        // New York moves from slot 3 down to slot 2. Slot 3's name is left as an empty string,
        // since the "x" default would otherwise come back.
        assertEquals("America/New_York", prefs().getString("2 Zone", ""));
        assertEquals("", prefs().getString("3 Name", "x"));
        assertEquals(2, clocks.clockList.getCount());
    }

    @Test
    public void renameStoresAndShowsTheNameAndCancelKeepsIt() {
        store("Tokyo", "Asia/Tokyo", "Berlin", "Europe/Berlin");
        Clocks clocks = start();
        // Item 1 is Rename when there are two clocks.
        longPress(clocks.cities.get(1), 1);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) shadowOf(rename).getView();
        assertEquals("Berlin", name.getText().toString());
        name.setText("Home");
        rename.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel keeps the old name, even with new text typed into the field.
        assertEquals(Arrays.asList("Tokyo", "Berlin"), cities(clocks));

        longPress(clocks.cities.get(1), 1);
        rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("Home");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Tokyo", "Home"), cities(clocks));
        assertEquals("Home", prefs().getString("2 Name", ""));
    }

    @Test
    public void changeTimeZoneOpensTheZoneListForThisClock() {
        store("Tokyo", "Asia/Tokyo", "Berlin", "Europe/Berlin");
        Clocks clocks = start();
        longPress(clocks.cities.get(1), 2);
        Intent intent = zoneListIntent(clocks);
        assertEquals(2, intent.getIntExtra("Clock", 0));
        // The intent carries both the clock's slot and its current zone, so that ZoneList can mark
        // that zone.
        assertEquals("Europe/Berlin", intent.getStringExtra("Zone"));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now, with no meta keys.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Native graphics mode gives real pixels, so the drawn bitmap can be sampled with getPixel.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void colourWheelPreviewsOnTheRingAndConfirmsInTheCentre() {
        store("Tokyo", "Asia/Tokyo", "Berlin", "Europe/Berlin");
        Clocks clocks = start();
        ClockView berlin = clocks.cities.get(1);
        longPress(berlin, 3);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        View wheel = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // (min(320, 470) - 160) / 2 gives 80, so the centre is at (80, 80) and the ring reaches x
        // = 160.
        float center = (Math.min(320, 470) - 160) / 2f;
        // the view holds the whole ring, so its right side can be touched
        idle();
        // The size must cover twice the centre offset (160 by 160), or touches on the ring's right
        // side would miss the view.
        assertTrue(wheel.getWidth() + "x" + wheel.getHeight(), wheel.getWidth() >= 2 * center && wheel.getHeight() >= 2 * center);
        // Expected colour of the ring directly to the right of the centre.
        int red = Color.HSVToColor(new float[] { 0, 0.9f, 0.8f });
        // pressed in the centre but released outside it: nothing is chosen
        touch(wheel, MotionEvent.ACTION_DOWN, center, center);
        touch(wheel, MotionEvent.ACTION_MOVE, center + 60, center);
        touch(wheel, MotionEvent.ACTION_UP, center + 60, center);
        assertTrue(picker.isShowing());
        // the ring to the right of the centre is the first colour, red
        touch(wheel, MotionEvent.ACTION_DOWN, 2 * center - 20, center);
        touch(wheel, MotionEvent.ACTION_UP, 2 * center - 20, center);
        assertTrue(picker.isShowing());
        // A tap on the ring only previews the colour: slot 2's stored colour stays absent or
        // unchanged.
        assertEquals(0xFF444444, prefs().getInt("2 Color", 0xFF444444));
        // the selector dot, drawn after the OK label, still marks the clock's colour half way to
        // the ring (radius center - 8); that colour is no swatch, so the dot sits a full turn round
        Bitmap drawn = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
        wheel.draw(new Canvas(drawn));
        // With a centre of 80, the dot's point is (80 + (80 - 8) / 2, 80), which is (116, 80).
        assertEquals(Integer.toHexString(berlin.getColor()), Integer.toHexString(drawn.getPixel((int) (center + (center - 8) / 2), (int) center)));
        // A full press and release inside the centre confirms the previewed red and closes the
        // picker.
        touch(wheel, MotionEvent.ACTION_DOWN, center, center);
        touch(wheel, MotionEvent.ACTION_UP, center, center);
        idle();
        assertFalse(picker.isShowing());
        assertEquals(red, prefs().getInt("2 Color", 0));
        assertEquals(red, berlin.getColor());
        assertNotNull(berlin.getBackground());
    }

    @Test
    public void dropMovesTheClockAndTheOrderSurvivesARestart() {
        store("Tokyo", "Asia/Tokyo", "Berlin", "Europe/Berlin", "New York", "America/New_York");
        Clocks clocks = start();
        // Drags the third row to the top.
        clocks.clockList.moveItem(2, 0);
        idle();
        assertEquals(Arrays.asList("New York", "Tokyo", "Berlin"), cities(clocks));
        assertEquals("New York", prefs().getString("1 Name", ""));
        // A manual move stores SortEnabled as false, so the next start keeps the dragged order
        // instead of sorting by offset.
        assertFalse(prefs().getBoolean("SortEnabled", true));
        assertEquals(Arrays.asList("New York", "Tokyo", "Berlin"), cities(start()));
    }

    @Test
    public void backClosesFromNormalModeAndRotationKeepsTheClocks() {
        store("Tokyo", "Asia/Tokyo", "Berlin", "Europe/Berlin");
        Clocks clocks = start();
        // Copies the current configuration and changes only its orientation; the change can
        // recreate the activity, hence the fresh controller.get().
        Configuration landscape = new Configuration(clocks.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        idle();
        clocks = controller.get();
        assertEquals(Arrays.asList("Tokyo", "Berlin"), cities(clocks));
        assertShowsTime(clocks.cities.get(1), "Europe/Berlin", 0);
        // In normal mode, back finishes the activity.
        clocks.onBackPressed();
        assertTrue(clocks.isFinishing());
    }
}
