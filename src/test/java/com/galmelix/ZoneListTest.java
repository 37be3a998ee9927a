/*
 * Drives the ZoneList activity under Robolectric with intents carrying a clock slot and optional
 * "Search" and "Zone" extras, and reads its rows as adapter maps keyed "name", "line2" and "id". A
 * search runs off the main thread, so open, select and search all end in settle, which alternates
 * looper time and real sleeps until the list is set and no progress dialog is showing. The menu
 * helper keeps one RoboMenu per activity in fields and prepares it again before every read. The
 * last two tests start from the Clocks activity and carry its intent and result both ways,
 * checking the full add and change-zone round trips.
 */
package com.galmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/** The zone picker's jobs, run through ZoneList as the main screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class ZoneListTest {

    /**
     * The slot is always set; Search and Zone are added only when non-null, so hasExtra can tell
     * them apart.
     */
    static Intent intent(int clock, String search, String zone) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoneList.class).putExtra("Clock", clock);
        if (search != null) {
            intent.putExtra("Search", search);
        }
        if (zone != null) {
            intent.putExtra("Zone", zone);
        }
        return intent;
    }

    /** Runs the main looper until the search thread has shown its results. */
    static void settle(ZoneList zones) throws InterruptedException {
        // Up to 2000 rounds of 20 ms looper time plus a 10 ms real sleep, about 20 s of real
        // waiting, before the AssertionError. The sleep gives the search thread real time to post
        // its results.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Dialog progress = ShadowDialog.getLatestDialog();
            // Any other latest dialog, such as an add dialog opened by a single hit, also counts
            // as finished.
            if (zones.getListAdapter() != null && !(progress instanceof ProgressDialog && progress.isShowing())) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the search did not finish");
    }

    static ZoneList open(Intent intent) throws InterruptedException {
        ZoneList zones = Robolectric.buildActivity(ZoneList.class, intent).setup().get();
        settle(zones);
        return zones;
    }

    static List<String> rows(ZoneList zones, String key) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = zones.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a map; a key that is missing yields null in the list.
            rows.add((String) ((Map<?, ?>) adapter.getItem(i)).get(key));
        }
        return rows;
    }

    /**
     * The menu and the activity it was created for, so that a new activity in the same test gets a
     * menu of its own.
     */
    Menu menu;
    ZoneList menuOwner;

    /** The activity's own menu, created once and prepared each time it is shown. */
    Menu menu(ZoneList zones) {
        // A reference comparison: a reopened activity is a new object and so gets a fresh menu.
        if (menuOwner != zones) {
            menu = new RoboMenu(zones);
            zones.onCreateOptionsMenu(menu);
            menuOwner = zones;
        }
        // Preparing before each read refreshes which items are visible or enabled in the current
        // state.
        zones.onPrepareOptionsMenu(menu);
        return menu;
    }

    void select(ZoneList zones, int id) throws InterruptedException {
        zones.onOptionsItemSelected(menu(zones).findItem(id));
        settle(zones);
    }

    List<Integer> visibleSorts(ZoneList zones) {
        Menu menu = menu(zones);
        List<Integer> visible = new ArrayList<Integer>();
        // Checks the three sort items and returns the visible ones in id order.
        for (int id : new int[] { Menu.FIRST, Menu.FIRST + 1, Menu.FIRST + 4 }) {
            if (menu.findItem(id).isVisible()) {
                visible.add(id);
            }
        }
        return visible;
    }

    /** Types text into the search or filter dialog and presses its first button. */
    static void search(ZoneList zones, String text) throws InterruptedException {
        // The same request opens the search dialog or, once results are shown, the filter dialog.
        zones.onSearchRequested();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(zones);
    }

    static AlertDialog pick(ZoneList zones, String name) {
        // Fails with the name as message if no row has that name, then clicks the row and returns
        // the add dialog it opens.
        int position = rows(zones, "name").indexOf(name);
        assertTrue(name, position >= 0);
        shadowOf(zones.getListView()).performItemClick(position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the OK button posts, such as storing the slot and finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void defaultListShowsEveryZoneInOffsetOrderAndMarksTheClocksZone() throws Exception {
        // Slot 2 with current zone Berlin: that row is marked " <<<" and scrolled to the top of
        // the view.
        ZoneList zones = open(intent(2, null, "Europe/Berlin"));
        List<String> names = rows(zones, "name");
        assertEquals(40, names.size());
        assertTrue(names.contains("Berlin <<<"));
        assertEquals(names.indexOf("Berlin <<<"), zones.getListView().getFirstVisiblePosition());
        int previous = Integer.MIN_VALUE;
        for (int i = 0; i < names.size(); i++) {
            Map<?, ?> row = (Map<?, ?>) zones.getListAdapter().getItem(i);
            // Offsets are taken at the current instant, so the list must be in ascending offset
            // order under today's daylight saving rules.
            int offset = TimeZone.getTimeZone((String) row.get("id")).getOffset(System.currentTimeMillis());
            assertTrue(previous <= offset);
            previous = offset;
        }
        // The second line shows the id with its offset, including non-whole-hour offsets such as
        // +5:45.
        assertTrue(rows(zones, "line2").contains("Asia/Kathmandu (GMT+5:45)"));
        assertTrue(rows(zones, "line2").contains("America/Caracas (GMT-4:00)"));
        assertEquals("Midway", names.get(0));
    }

    @Test
    public void sortsByNameZoneAndOnlyAfterACitySearchBySize() throws Exception {
        ZoneList zones = open(intent(2, null, null));
        // With the full offset-ordered list, only the first sort item is offered.
        assertEquals(Arrays.asList(Menu.FIRST), visibleSorts(zones));
        select(zones, Menu.FIRST);
        List<String> names = rows(zones, "name");
        List<String> sorted = new ArrayList<String>(names);
        sorted.sort(null);
        assertEquals(sorted, names);
        assertEquals(Arrays.asList(Menu.FIRST + 1), visibleSorts(zones));
        select(zones, Menu.FIRST + 4);
        assertEquals("Midway", rows(zones, "name").get(0));

        // Any city search starts out in SIZE order.
        zones = open(intent(2, "on", null));
        assertEquals(ZoneList.SortOrder.SIZE, zones.sortOrder);
        assertEquals(Arrays.asList(Menu.FIRST + 1), visibleSorts(zones));
        List<String> bySize = rows(zones, "name");
        select(zones, Menu.FIRST);
        assertEquals(Arrays.asList(Menu.FIRST + 4), visibleSorts(zones));
        select(zones, Menu.FIRST + 4);
        assertEquals(bySize, rows(zones, "name"));
        select(zones, Menu.FIRST + 1);
        assertEquals("Pacific/Honolulu", ((Map<?, ?>) zones.getListAdapter().getItem(0)).get("id"));
    }

    @Test
    public void citySearchListsZonesThenCitiesBySize() throws Exception {
        // Built without settle, so that the progress dialog can still be fetched before the
        // results arrive.
        ZoneList zones = Robolectric.buildActivity(ZoneList.class, intent(2, "london", null)).setup().get();
        // the search thread may already be done, so the dialog is only known to have been shown
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Search city", shadowOf(progress).getTitle().toString());
        settle(zones);
        assertFalse(progress.isShowing());
        assertEquals("Search finished: 3 hits.", ((ShadowProgressDialog) shadowOf(progress)).getMessage().toString());
        // The matching zone comes first, then the cities in descending order of population.
        assertEquals(Arrays.asList("Europe/London", "London", "London"), rows(zones, "name"));
        List<String> lines = rows(zones, "line2");
        // The hour is allowed as +0 or +1 (and −4 or −5 for Toronto) because of daylight saving
        // time.
        assertTrue(lines.get(0), lines.get(0).matches("\\(time zone\\) \\(GMT\\+[01]:00\\)"));
        assertTrue(lines.get(1), lines.get(1).matches("United Kingdom, ~8\\.9 million inh\\.\nEurope/London \\(GMT\\+[01]:00\\)"));
        assertTrue(lines.get(2), lines.get(2).matches("Canada, ~346 thousand inh\\.\nAmerica/Toronto \\(GMT-[45]:00\\)"));
    }

    @Test
    public void aSingleHitOnAnAlternateNameOpensTheAddDialogWithItsLatinNames() throws Exception {
        // "münchen" yields a single hit, which opens the add dialog on its own; slot 3 is filled.
        ZoneList zones = open(intent(3, "münchen", null));
        assertEquals(Arrays.asList("München"), rows(zones, "name"));
        assertTrue(rows(zones, "line2").get(0).startsWith("Munich, city in Germany, ~1.2 million inh.\nEurope/Berlin (GMT+"));
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(add.isShowing());
        Spinner names = (Spinner) shadowOf(add).getView();
        List<Object> choices = new ArrayList<Object>();
        for (int i = 0; i < names.getCount(); i++) {
            choices.add(names.getItemAtPosition(i));
        }
        // The spinner lists the name that was found first, then its other names.
        assertEquals(Arrays.asList("München", "Munich", "Muenchen", "Monaco di Baviera", "Múnich"), choices);
        // Choosing position 1 stores "Munich" as slot 3's name.
        names.setSelection(1);
        ok(add);
        assertEquals("Munich", zones.getSharedPreferences("Settings", 0).getString("3 Name", ""));
        assertEquals("Europe/Berlin", zones.getSharedPreferences("Settings", 0).getString("3 Zone", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(zones).getResultCode());
        assertTrue(zones.isFinishing());
    }

    @Test
    public void noHitToastsAndShowsTheFullList() throws Exception {
        ZoneList zones = open(intent(2, "xyzzy", null));
        // When nothing matches, the full default list of 40 appears, with no filters and only the
        // first sort item offered.
        assertEquals("No hits: showing all time zones", ShadowToast.getTextOfLatestToast());
        assertEquals(40, zones.getListAdapter().getCount());
        assertTrue(zones.filters.isEmpty());
        assertEquals(Arrays.asList(Menu.FIRST), visibleSorts(zones));
    }

    @Test
    public void filterNarrowsTheResultsAndEmptyInputDoesNothing() throws Exception {
        ZoneList zones = open(intent(2, "new", null));
        assertTrue(rows(zones, "name").contains("America/North_Dakota/New_Salem"));
        MenuItem searchItem = menu(zones).findItem(Menu.FIRST + 2);
        assertEquals("Filter", searchItem.getTitle().toString());
        // Filter text is split into lower-case words without the trailing space, so "York " adds
        // "york" beside "new".
        search(zones, "York ");
        assertEquals(Arrays.asList("America/New_York", "New York City"), rows(zones, "name"));
        // Empty input leaves the filters and the two rows as they were.
        search(zones, "");
        assertEquals(Arrays.asList("new", "york"), new ArrayList<String>(zones.filters));
        assertEquals(2, zones.getListAdapter().getCount());
        search(zones, "city");
        assertEquals(Arrays.asList("New York City"), rows(zones, "name"));
    }

    @Test
    public void showDefaultListAndAllTimeZones() throws Exception {
        ZoneList zones = open(intent(2, "new", null));
        // The default-list item is enabled while filtered results are shown, and disabled once the
        // default list is showing.
        assertTrue(menu(zones).findItem(Menu.FIRST + 3).isEnabled());
        select(zones, Menu.FIRST + 3);
        assertTrue(zones.filters.isEmpty());
        assertEquals(40, zones.getListAdapter().getCount());
        assertFalse(menu(zones).findItem(Menu.FIRST + 3).isEnabled());
        select(zones, Menu.FIRST + 5);
        // The all-zones item lists every id that TimeZone offers.
        assertEquals(TimeZone.getAvailableIDs().length, zones.getListAdapter().getCount());
        assertTrue(rows(zones, "name").contains("America/Argentina/Buenos_Aires"));
        assertFalse(menu(zones).findItem(Menu.FIRST + 5).isEnabled());
        assertEquals(Arrays.asList(Menu.FIRST), visibleSorts(zones));
    }

    @Test
    public void addDialogStoresTheClockAndTheMainScreenShowsIt() throws Exception {
        ClocksTest.store("Tokyo", "Asia/Tokyo");
        Clocks clocks = Robolectric.buildActivity(Clocks.class).setup().get();
        clocks.onOptionsItemSelected(clocks.addItem);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog searchDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button opens the zone list for slot 2, one after Tokyo.
        searchDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent forZones = shadowOf(clocks).getNextStartedActivityForResult().intent;
        ZoneList zones = open(forZones);

        AlertDialog add = pick(zones, "America/Argentina/Buenos_Aires");
        EditText name = (EditText) shadowOf(add).getView();
        // The suggested name is the id with underscores turned into spaces.
        assertEquals("America/Argentina/Buenos Aires", name.getText().toString());
        // Cancel leaves the activity open and slot 2 unwritten.
        add.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(zones.isFinishing());
        assertNull(zones.getSharedPreferences("Settings", 0).getString("2 Name", null));

        add = pick(zones, "America/Argentina/Buenos_Aires");
        ((EditText) shadowOf(add).getView()).setText("Buenos Aires");
        ok(add);
        assertTrue(zones.isFinishing());
        // Passes ZoneList's own result code back to the main screen; a freshly built Clocks then
        // shows the new slot.
        shadowOf(clocks).receiveResult(forZones, shadowOf(zones).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList("Tokyo", "Buenos Aires"), ClocksTest.cities(Robolectric.buildActivity(Clocks.class).setup().get()));
    }

    @Test
    public void changedTimeZoneShowsOnTheClockAndHomeCloses() throws Exception {
        ClocksTest.store("Tokyo", "Asia/Tokyo", "Berlin", "Europe/Berlin");
        // A separate ClocksTest instance gives access to its start helper and the controller it
        // fills.
        ClocksTest test = new ClocksTest();
        Clocks clocks = test.start();
        ClocksTest.longPress(clocks.cities.get(1), 2);
        Intent forZones = shadowOf(clocks).getNextStartedActivity();
        // Sends the main screen to the background while the zone list is in front, as happens on a
        // real device.
        test.controller.pause().stop();
        ZoneList zones = open(forZones);
        AlertDialog add = pick(zones, "Berlin <<<");
        // The add dialog is prefilled with the clock's current name, not the marked row's text.
        assertEquals("Berlin", ((EditText) shadowOf(add).getView()).getText().toString());
        add.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Confirming Kathmandu replaces slot 2's zone; the restart lets the main screen reload it.
        ok(pick(zones, "Kathmandu"));
        test.controller.restart().start().resume();
        ClocksTest.idle();
        assertEquals(Arrays.asList("Tokyo", "Kathmandu"), ClocksTest.cities(clocks));
        ClocksTest.assertShowsTime(clocks.cities.get(1), "Asia/Kathmandu", 0);

        zones = open(forZones);
        // The home (up) item finishes the zone list.
        shadowOf(zones).clickMenuItem(android.R.id.home);
        assertTrue(zones.isFinishing());
    }
}
