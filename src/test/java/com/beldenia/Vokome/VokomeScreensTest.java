package com.beldenia.Vokome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.beldenia.Vokome.db.HistoryRecord;
import com.beldenia.Vokome.db.SipPhoneDBHelper;
import com.beldenia.admsipphone.Preferences;
import com.beldenia.start.AppTestRunner;
import com.beldenia.start.Device;
import com.beldenia.stubs.StandIns;
import com.beldenia.stubs.Store;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Vokome app's history, rates, purchase, settings and operator logo, each reached from its main screen (carol, operator code 4242). */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VokomeScreensTest {
    /**
     * Rebuilt in setUp, so no activity stack, started services or unanswered outside intent carry
     * over from an earlier test.
     */
    private Device d;
    private MyApp app;

    @Before
    public void setUp() {
        LoginActivity.handler = null; // the static handlers outlive an earlier test's screens
        MainActivity.handler = null;
        d = new Device();
        app = (MyApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // service() returns null when SipService was never created, for instance when a test fails
        // before its login, so the check keeps tearDown from throwing over the real failure.
        SipService s = d.service(SipService.class);
        if (s != null)
            s.shutdown(true);
        // Setting null restores the JVM's own default zone, undoing the UTC that the history test
        // sets so its formatted date is fixed.
        TimeZone.setDefault(null);
    }

    /** The stored credentials log in by themselves: the app's first login with the operator code, whose settings it fetches. */
    private MainActivity main() {
        // account() writes the preferences before launch(), so the login screen finds credentials
        // and logs in by itself.
        d.account("carol", "carol123", "4242").launch(null);
        // Waiting for the logged_in text as well as MainActivity starts the test only once the
        // main screen reports the login, not merely when it appears; the limit is 30 s of real
        // time.
        assertTrue(d.screen(), d.until(() -> d.current() instanceof MainActivity
                && app.getString(R.string.logged_in).equals(((MainActivity) d.current()).outputText.getText().toString()), 30000));
        return (MainActivity) d.current();
    }

    /** Picks the top screen's menu item with that title, as a tap on it would. */
    private void menu(String title) {
        // A fresh MenuBuilder filled by onCreateOptionsMenu stands in for the action bar's menu.
        // invoke() runs every item with that title, and the step() after it lets Device start the
        // activity the item asked for.
        MenuBuilder m = new MenuBuilder(d.current());
        ((MainActivity) d.current()).onCreateOptionsMenu(m);
        for (int i = 0; i < m.size(); i++)
            if (m.getItem(i).getTitle().toString().equals(title))
                ((MenuItemImpl) m.getItem(i)).invoke();
        d.step();
    }

    /**
     * The adapter builds a new row (convertView null), so the check reads what the adapter
     * renders, not what the ListView has laid out.
     */
    private View row(ListView list, int pos, int id) {
        return list.getAdapter().getView(pos, null, list).findViewById(id);
    }

    @Test
    public void historyShowsCallsReturnsANumberAndClears() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        long t = 1709647629000L; // 2024-03-05 14:07:09 UTC
        MainActivity main = main();
        SipPhoneDBHelper db = new SipPhoneDBHelper(app);
        db.insertHistoryRecord(new HistoryRecord(HistoryRecord.CallDirection.MISSED_TYPE, "5550101", t - 60000, 0L, 0L));
        db.insertHistoryRecord(new HistoryRecord(HistoryRecord.CallDirection.OUTGOING_TYPE, "5550102", t, t + 5000, t + 3730000));
        menu(app.getString(R.string.history));
        HistoryActivity h = (HistoryActivity) d.current();
        ListView list = h.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Worked number: the outgoing call's last two times differ by 3730000 − 5000 = 3725000 ms,
        // which is 1 h 2 min 5 s; it is row 0 because its time t is later than the missed call's t
        // − 60000.
        assertEquals("01:02:05", ((TextView) row(list, 0, R.id.history_duration)).getText().toString());
        assertEquals("2024-03-05 14:07:09", ((TextView) row(list, 0, R.id.history_date)).getText().toString());
        assertEquals(app.getResources().getDrawable(R.drawable.ic_call_outgoing_holo_dark).getConstantState(),
                ((ImageView) row(list, 0, R.id.history_direction)).getDrawable().getConstantState());
        assertEquals(app.getResources().getDrawable(R.drawable.ic_call_missed_holo_dark).getConstantState(),
                ((ImageView) row(list, 1, R.id.history_direction)).getDrawable().getConstantState());
        // The missed call, whose last two times are zero, shows no duration.
        assertEquals("", ((TextView) row(list, 1, R.id.history_duration)).getText().toString());
        // Handing row 0's view back as convertView checks that a recycled row does not keep the
        // outgoing call's duration.
        View recycled = list.getAdapter().getView(0, null, list);
        assertEquals("", ((TextView) list.getAdapter().getView(1, recycled, list).findViewById(R.id.history_duration)).getText().toString());

        // Tapping the missed call's row must close history and put its number into the main
        // screen's dial field; Device pops the finished activity and hands its result back during
        // step().
        list.performItemClick(null, 1, 1);
        d.step();
        assertTrue(d.screen(), d.current() == main);
        assertEquals("5550101", main.phoneText.getText().toString());

        menu(app.getString(R.string.history));
        h = (HistoryActivity) d.current();
        MenuBuilder m = new MenuBuilder(h);
        h.onCreateOptionsMenu(m);
        // Clearing asks first; only the positive button clears, and the list empties later, hence
        // the wait.
        h.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(R.id.clear_history));
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.question_clear_history), String.valueOf(shadowOf(a).getMessage()));
        a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView cleared = h.getListView();
        assertTrue(d.until(() -> cleared.getAdapter().getCount() == 0, 10000));
        assertTrue(db.getAllHistory().isEmpty());
    }

    @Test
    public void ratesAreListedPageByPageAndSearched() {
        main();
        menu(app.getString(R.string.menu_rates));
        RateActivity r = (RateActivity) d.current();
        // pages of 10: the list's end in view fetches the next page, until all 15 rates are in
        assertTrue(d.until(() -> {
            r.mListView.setSelection(r.adapter.getCount() - 1); // scrolls to the list's end
            return names(r).size() == 15;
        }, 15000));
        // at the list's end, once a page comes back empty, nothing more is asked for
        int[] changes = {0};
        // The observer counts data changes over half a second of steps; zero means no further page
        // was applied.
        r.adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                changes[0]++;
            }
        });
        d.until(() -> false, 500);
        assertEquals(0, changes[0]);
        assertEquals(15, r.adapter.getCount());
        assertEquals("United States", ((TextView) row(r.mListView, 0, R.id.description)).getText().toString());
        assertEquals("0.0100", ((TextView) row(r.mListView, 0, R.id.price)).getText().toString());

        // The menu has to be created for mSearchView to exist; setQuery with submit true runs the
        // search.
        r.onCreateOptionsMenu(new MenuBuilder(r));
        r.mSearchView.setQuery("united", true);
        assertEquals(0, r.mListView.getCount()); // the list is told at once that it was emptied
        // Only four of the rates match "united".
        assertTrue(d.until(() -> names(r).size() == 4, 15000));
        d.until(() -> false, 500);
        for (String n : names(r))
            assertTrue(n, n.startsWith("United "));
    }

    /** The rates listed, each once (a page asked for twice while the list's end stays in view is listed twice). */
    private static Set<String> names(RateActivity r) {
        // A set of descriptions rather than getCount() tolerates pages that are listed twice.
        Set<String> s = new HashSet<String>();
        for (int i = 0; i < r.adapter.getCount(); i++)
            s.add(((Rate) r.adapter.getItem(i)).description);
        return s;
    }

    @Test
    public void purchaseListsProductsAndAnUnpaidPurchaseCreditsNothing() {
        main();
        // The balance is read before the click and compared after it; the billing service bound by
        // Device's constructor answers unpaid, so nothing is credited.
        Store.Account carol = StandIns.store().account("carol", "OperatorTel");
        BigDecimal before = carol.balance;
        for (int opening = 1; opening <= 2; opening++) { // the prices show each time the screen opens
            if (opening == 2) {
                // The second opening goes back to the main screen and through the menu again,
                // checking that the prices load on each opening.
                d.current().onBackPressed();
                assertTrue(d.screen(), d.until(() -> d.current() instanceof MainActivity, 5000));
            }
            menu(app.getString(R.string.purchase));
            assertTrue(d.screen(), d.current() instanceof PurchaseActivity);
            assertTrue(opening + ": " + d.screen(), d.until(() -> d.screen().contains("$4.99") && d.screen().contains(carol.serial), 15000));
        }
        Activity p = d.current();
        assertTrue(d.screen(), d.screen().contains(app.getString(R.string.balance) + ": 20 EUR"));
        assertEquals(3, ((ViewPager) p.findViewById(R.id.viewPager)).getAdapter().getCount());
        Device.find(p.getWindow().getDecorView(), "$4.99").performClick();
        d.until(() -> false, 500);
        assertEquals(before, carol.balance);
        // the operator variant has no online payment link: its button stays hidden
        assertEquals(View.INVISIBLE, p.findViewById(R.id.onlinePaymentBtn).getVisibility());
        assertEquals(logo(), icon(p));
    }

    @Test
    public void settingsAreWhatTheAppReads() {
        main();
        menu(app.getString(R.string.settings));
        Preferences p = (Preferences) d.current();
        // autoLogin starts checked, as the stored login left it.
        assertTrue(((CheckBoxPreference) p.findPreference("autoLogin")).isChecked());
        ((ListPreference) p.findPreference("ringtone")).setValue("2");
        ((ListPreference) p.findPreference("ignore_call_after")).setValue("5");
        ((CheckBoxPreference) p.findPreference("autoLogin")).setChecked(false);
        ((CheckBoxPreference) p.findPreference("autoStart")).setChecked(true);
        // Values set on the preference objects are read back at once through MyApp's getters:
        // ringtone "2" gives R.raw.music, and ignore_call_after "5" reads as 50.
        assertEquals(R.raw.music, app.getRingtone());
        assertEquals(50, app.getIgnoreCallAfter());
        assertFalse(app.getAutoLogin());
        assertTrue(app.getAutoStart());
    }

    /** The voucher screen shows the operator's logo; the settings load into MyApp and clear from it. */
    @Test
    public void operatorSettingsLoadClearAndLogoOnVoucherScreen() {
        main();
        menu(app.getString(R.string.voucher));
        assertTrue(d.screen(), d.current() instanceof VoucherActivity);
        assertEquals(logo(), icon(d.current()));

        // clear() empties MyApp's static settings (not valid, empty API address, purchase off);
        // load() refills them from what the login stored and returns true.
        OperatorSettings.clear();
        assertFalse(MyApp.isValidSettings());
        assertEquals("", MyApp.API_ADDRESS);
        assertFalse(MyApp.IN_APP_PURCHASE_ENABLED);
        assertTrue(OperatorSettings.load(app));
        assertEquals("OperatorTel", MyApp.COMPANY);
        assertEquals("http://api.operatortel.example/api/v1", MyApp.API_ADDRESS);
        assertEquals("sip.operatortel.example", MyApp.SERVER_TUNNEL_HOST);
        assertEquals(Integer.valueOf(5243), MyApp.SERVER_TUNNEL_PORT);
        assertTrue(MyApp.IN_APP_PURCHASE_ENABLED);
        assertEquals("operatortel.png", app.getImageName());
    }

    /** The stand-in's logo is one disc of a colour taken from the image name. */
    private static int logo() {
        return 0xFF000000 | ("operatortel.png".hashCode() & 0xFFFFFF);
    }

    /**
     * The home icon must be a BitmapDrawable or the cast fails; one pixel at (24, 24) is compared
     * with logo().
     */
    private static int icon(Activity a) {
        ImageView home = (ImageView) a.getWindow().getDecorView().findViewById(android.R.id.home);
        return ((BitmapDrawable) home.getDrawable()).getBitmap().getPixel(24, 24);
    }
}
