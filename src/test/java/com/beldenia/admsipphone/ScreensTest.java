/*
 * Drives the app's screens through a `Device`, one test per screen, each starting from the
 * launcher. `main()` logs the test account in and waits for `MainActivity`. `menu()` then opens a
 * screen the way a menu tap would, so `main()` must come first, because `menu()` casts the current
 * activity to `MainActivity`. `setUp` clears the static handlers and makes a fresh `Device` for
 * each test. `tearDown` stops any running `SipService` and undoes the time zone change that the
 * history test makes.
 */
package com.beldenia.admsipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.beldenia.admsipphone.db.HistoryRecord;
import com.beldenia.admsipphone.db.SipPhoneDBHelper;
import com.beldenia.start.AppTestRunner;
import com.beldenia.start.Device;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The admsipphone screens (first screen, history, rates, help, settings, debug), each reached from the app's start. */
@RunWith(AppTestRunner.class)
public class ScreensTest {
    /**
     * A fresh `Device` per test, so no screen or service state is shared between tests.
     */
    private Device d;

    @Before
    public void setUp() {
        LoginActivity.handler = null; // the static handlers outlive an earlier test's screens
        MainActivity.handler = null;
        d = new Device();
    }

    @After
    public void tearDown() {
        // The service may not exist, for instance when a test never logs in, so the null check
        // lets such tests end cleanly.
        SipService s = d.service(SipService.class);
        if (s != null)
            s.shutdown(true);
        // `historyShowsDurationAndDate` switches the default time zone to UTC, and this reset
        // stops that change from reaching later tests.
        TimeZone.setDefault(null); // back to the JVM's own
    }

    /** Logs alice in from the launcher and waits for the main screen. */
    private void main() {
        // `launch(null)` starts from the launcher with no number, and `d.account` supplies the
        // credentials used to log in.
        d.account("alice", "alice123", null).launch(null);
        // `d.until` polls the condition for up to 20000 ms. On a timeout, the `d.screen()` message
        // shows what was on screen instead.
        assertTrue(d.screen(), d.until(() -> d.current() instanceof MainActivity, 20000));
    }

    /** Picks the main screen's menu item with that title, as a tap on it would. */
    private void menu(String title) {
        // A fresh `MenuBuilder` is filled by the activity's own `onCreateOptionsMenu`, so the
        // titles match what the user would see. Every item with that title is invoked; if none
        // matches, nothing happens and the caller's later cast fails.
        MenuBuilder m = new MenuBuilder(d.current());
        ((MainActivity) d.current()).onCreateOptionsMenu(m);
        for (int i = 0; i < m.size(); i++)
            if (m.getItem(i).getTitle().toString().equals(title))
                ((MenuItemImpl) m.getItem(i)).invoke();
        // Runs the pending work so that the screen the item opens is current before the caller
        // casts it.
        d.step();
    }

    private void click(int id) {
        // Throws if the current screen has no view with that id.
        d.current().findViewById(id).performClick();
        d.step();
    }

    @Test
    public void newUserChoosesSignupOrLoginAndKeepsTheNumber() {
        // Launching with a number returns the first screen shown, which must be `StartUpActivity`.
        assertTrue(d.launch("5551234") instanceof StartUpActivity);
        click(R.id.startUpSignupBtn);
        assertTrue(d.current() instanceof SignupActivity);
        // The number given at launch reaches the signup screen as its `phone_number` extra.
        assertEquals("5551234", d.current().getIntent().getStringExtra("phone_number"));
        d.current().onBackPressed();
        d.step();
        click(R.id.startUpLoginBtn);
        assertTrue(d.current() instanceof LoginActivity);
        // The login screen, reached after going back, gets an empty `phone_number` extra instead
        // of the launch number.
        assertEquals("", d.current().getIntent().getStringExtra("phone_number"));
    }

    @Test
    public void settingsAreWhatTheAppReads() {
        main();
        menu("Settings");
        Preferences p = (Preferences) d.current();
        MyApp app = (MyApp) p.getApplication();
        // Checks the defaults before anything is changed: auto login is on and auto start is off.
        assertTrue(((CheckBoxPreference) p.findPreference("autoLogin")).isChecked());
        assertFalse(((CheckBoxPreference) p.findPreference("autoStart")).isChecked());
        ListPreference ringtone = (ListPreference) p.findPreference("ringtone");
        ListPreference ignore = (ListPreference) p.findPreference("ignore_call_after");
        // Setting the stored values directly checks two things. The value-to-label mapping must
        // give "3" → "Game" and "4" → "40 seconds". The app's getters must then read the same
        // keys, giving `R.raw.game` and 40.
        ringtone.setValue("3");
        ignore.setValue("4");
        assertEquals("Game", ringtone.getEntry());
        assertEquals("40 seconds", ignore.getEntry());
        ((CheckBoxPreference) p.findPreference("autoStart")).setChecked(true);
        assertEquals(R.raw.game, app.getRingtone());
        assertEquals(40, app.getIgnoreCallAfter());
        assertTrue(app.getAutoStart());
    }

    @Test
    public void helpShowsTheGuide() {
        main();
        menu("Help");
        HelpActivity h = (HelpActivity) d.current();
        // Calls the click handler directly instead of tapping the preference row.
        h.onPreferenceClick(h.findPreference("guide"));
        d.step();
        assertTrue(d.current() instanceof GuideActivity);
        assertTrue(d.screen().contains("Log in with your username"));
    }

    @Test
    public void debugSimpleInterfaceCallsAndHangsUp() {
        main();
        menu("Debug");
        // The simple interface is reached only from the debug screen.
        click(R.id.goToSimpleInterface);
        ((EditText) d.current().findViewById(R.id.simpleNumberEdit)).setText("15550100199");
        click(R.id.simpleCallBtn);
        SipService s = d.service(SipService.class);
        // Waits up to 10 s for the call to connect; on a timeout the message is the service's
        // state string.
        assertTrue(s.getStateStr(), d.until(() -> s.getState() == SipService.ST_Connected, 10000));
        assertEquals("15550100199", s.getCalledNumber());
        click(R.id.simpleHangupBtn);
        SipPhoneDBHelper db = new SipPhoneDBHelper(d.current());
        assertTrue(s.getStateStr(), d.until(() -> db.getLastInserted() != null, 10000)); // ended and recorded
        assertEquals("15550100199", db.getLastInserted().getDestination());
    }

    @Test
    public void historyShowsDurationAndDate() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        long setup = 1709647629000L; // 2024-03-05 14:07:09 UTC
        main();
        // Worked example of the duration: the end time minus the second time is 3730000 - 5000 =
        // 3725000 ms, or 3725 s, which is 1 h 2 min 5 s and is shown as "01:02:05". The date shown
        // is the first time.
        new SipPhoneDBHelper(d.current()).insertHistoryRecord(new HistoryRecord(
                HistoryRecord.CallDirection.OUTGOING_TYPE, "15550100199", setup, setup + 5000, setup + 3730000));
        // The missed call has zero for both later times and an earlier first time.
        new SipPhoneDBHelper(d.current()).insertHistoryRecord(new HistoryRecord(
                HistoryRecord.CallDirection.MISSED_TYPE, "15550100198", setup - 60000, 0L, 0L));
        menu("History");
        ListView list = ((HistoryActivity) d.current()).getListView();
        // Builds row 0 straight from the adapter, without layout. Row 0 must be the outgoing call,
        // whose values are checked next.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("01:02:05", ((TextView) row.findViewById(R.id.history_duration)).getText().toString());
        assertEquals("2024-03-05 14:07:09", ((TextView) row.findViewById(R.id.history_date)).getText().toString());
        // the missed call drawn into that row, as the list recycles it, shows no duration
        row = list.getAdapter().getView(1, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.history_duration)).getText().toString());
    }

    @Test
    public void mainScreenOpensTheRates() {
        main();
        menu("Rates");
        RateActivity r = (RateActivity) d.current();
        // pages of 10, each asked for once: all 15 rates, each once
        assertTrue(d.screen(), d.until(() -> {
            // Each poll scrolls to the last row. This is what makes the screen ask for the next
            // page until 15 rates are loaded.
            r.mListView.setSelection(r.adapter.getCount() - 1); // scrolls to the list's end
            return r.adapter.getCount() >= 15;
        }, 15000));
        // at the list's end, once a page comes back empty, nothing more is asked for
        int[] changes = {0};
        // Counts every data change from here on. Any later page fetch that added or reset rows
        // would raise the count.
        r.adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                changes[0]++;
            }
        });
        // The condition is never true, so this just lets 500 ms pass for any stray fetch to
        // arrive.
        d.until(() -> false, 500);
        assertEquals(0, changes[0]);
        // Fifteen distinct descriptions among 15 rows show that no page was added twice.
        assertEquals(15, r.adapter.data.stream().map(rate -> rate.description).distinct().count());
        assertEquals(15, r.adapter.getCount());

        // a search empties the list at once, then lists what it finds
        r.onCreateOptionsMenu(new MenuBuilder(r));
        // Submitting with `true` must clear the list at once, before any result arrives. The list
        // then fills with the 4 matches.
        r.mSearchView.setQuery("united", true);
        assertEquals(0, r.mListView.getCount());
        assertTrue(d.until(() -> r.adapter.getCount() == 4, 15000));
    }
}
