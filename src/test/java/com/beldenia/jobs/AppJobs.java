package com.beldenia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.beldenia.admsipphone.R;
import com.beldenia.start.AppTestRunner;
import com.beldenia.start.Device;
import com.beldenia.stubs.StandIns;
import com.beldenia.stubs.Store;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The start, sign-up, password reset, logout, main screen, dial pad, contacts, voucher and auto start tests and the
 * rules they rest on, one body for both apps (their code
 * is the same; R ids are equal in both): each test starts the app from its launcher on a Device,
 * against the stand-ins. A concrete subclass per app names its package, company and accounts.
 */
@RunWith(AppTestRunner.class)
public abstract class AppJobs {
    private final String pkg, company, voucher;
    protected final String code, user, pass, user2, pass2;
    protected Device d;
    protected Application app;
    private final Map<Object, Object> saved = new HashMap<Object, Object>();

    protected AppJobs(String pkg, String company, String code, String voucher, String... logins) {
        this.pkg = pkg; this.company = company; this.code = code; this.voucher = voucher;
        user = logins[0]; pass = logins[1]; user2 = logins[2]; pass2 = logins[3];
    }

    /** Leaves a call to number in the app's history. */
    protected abstract void called(String number);

    /** The screen HelperActivity opens for a new user. */
    protected String firstScreen() {
        return "StartUpActivity";
    }

    /** From a new user's first screen to the login screen. */
    protected void toLogin() {
        click(R.id.startUpLoginBtn);
    }

    /** From a new user's first screen to the sign-up screen. */
    protected void toSignUp() {
        click(R.id.startUpSignupBtn);
    }

    /** Taps the login screen's link to the sign-up or the reset screen. */
    protected void link(int id) {
        click(id);
    }

    @Before
    public void setUp() throws Exception {
        // the screens' static handlers outlive an earlier test's screens in this sandbox
        for (String screen : new String[]{"LoginActivity", "MainActivity"}) {
            Field f = cls(screen).getDeclaredField("handler");
            f.setAccessible(true);
            f.set(null, null);
        }
        d = new Device();
        app = RuntimeEnvironment.getApplication();
        for (Store.Account a : StandIns.store().accounts)
            saved.put(a, a.balance);
        for (JSONObject v : StandIns.store().vouchers)
            saved.put(v, v.optBoolean("used"));
    }

    @After
    public void tearDown() throws Exception {
        Service s = d == null ? null : d.service(cls("SipService").asSubclass(Service.class));
        if (s != null)
            s.getClass().getMethod("shutdown", boolean.class).invoke(s, true);
        // the stand-ins' store outlives the test: balances and vouchers go back as they were
        for (Map.Entry<Object, Object> e : saved.entrySet())
            if (e.getKey() instanceof Store.Account)
                ((Store.Account) e.getKey()).balance = (BigDecimal) e.getValue();
            else
                ((JSONObject) e.getKey()).put("used", e.getValue());
    }

    /** Stored credentials open the login screen; once it was shown, the new user's first screen. */
    @Test
    public void startSendsStoredCredentialsToLoginThenToFirstScreen() {
        prefs().edit().putBoolean("autoLogin", false).commit();
        d.account(user, pass, code);
        assertEquals("LoginActivity", d.launch(null).getClass().getSimpleName());
        assertEquals(user, text(R.id.loginEdit));
        assertEquals(firstScreen(), d.launch(null).getClass().getSimpleName());
    }

    /** Auto-login: stored credentials log in by themselves with the tel: number, its + kept; a registered user starts on the main screen. */
    @Test
    public void registeredUserStartsOnMainScreen() {
        assertEquals("LoginActivity", d.account(user, pass, code).launch("+33612345678").getClass().getSimpleName());
        await("main screen with the number", () -> on("MainActivity") && text(R.id.phoneText).equals("+33612345678"));
        assertEquals("MainActivity", d.launch(null).getClass().getSimpleName());
    }

    /** Auto start: the phone's start starts nothing while the setting is off; once on, the app starts and logs in. */
    @Test
    public void phoneStartStartsTheAppOnlyWithAutoStart() {
        d.account(user, pass, code);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        d.until(() -> false, 500);
        assertNull(d.screen(), d.current());
        prefs().edit().putBoolean("autoStart", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("main screen", () -> on("MainActivity"));
    }

    /** Back returns through HelperActivity; the server's errors, and an unreachable server, are shown; a new account is created. */
    @Test
    public void signUpCreatesAccountAndShowsServerErrors() throws Exception {
        d.launch(null);
        toSignUp();
        d.current().onBackPressed();
        d.step();
        assertTrue(d.screen(), on(firstScreen()));
        toSignUp();
        signUp(user, "Nadia", "Newman", "nadi@mail.example", "secret12", "secret12");
        await("user exists", () -> text(R.id.signupErrorMessage).equals(app.getString(R.string.user_already_exists)));
        signUp("nadi", "Nadia", "Newman", account(user).email, "secret12", "secret12");
        await("email exists", () -> text(R.id.signupErrorMessage).equals(app.getString(R.string.email_already_exists)));
        Field api = cls("MyApp").getField("API_ADDRESS");
        String address = (String) api.get(null);
        api.set(null, "http://unreachable.invalid"); // a name no server answers
        try {
            signUp("nadi", "Nadia", "Newman", "nadi@mail.example", "secret12", "secret12");
            await("registration failed", () -> text(R.id.signupErrorMessage).equals(app.getString(R.string.registration_failed)));
        } finally {
            api.set(null, address);
        }
        // short names pass, the login at its lower bound too
        signUp("nadi", "Li", "Wu", "nadi@mail.example", "secret12", "secret12");
        await("login screen", () -> on("LoginActivity"));
        assertEquals("nadi@mail.example", account("nadi").email);
        assertEquals("secret12", account("nadi").password);
        assertEquals("nadi", prefs().getString("username", ""));
    }

    /** Validator and ValidatorGroup on the sign-up form: each rule once; only the first failing field is reported; nothing is sent. */
    @Test
    public void signUpFormChecksEachRule() {
        d.launch(null);
        toSignUp();
        String[][] cases = {
                {"nad", "Nad", "Newman", "nadia@mail.example", "secret12", "secret12", between(R.string.login, 4, 15)},
                {"Nadia", "Nadia", "Newman", "nadia@mail.example", "secret12", "secret12", app.getString(R.string.login_pattern)},
                {"nadia", "", "Newman", "nadia@mail.example", "secret12", "secret12", between(R.string.firstName, 1, 20)},
                {"nadia", "Nadia", "Newmanewmanewmanewman", "nadia@mail.example", "secret12", "secret12", between(R.string.lastName, 1, 20)},
                {"nadia", "Nadia", "Newman", "nadia@mail", "secret12", "secret12", app.getString(R.string.invalid_email)},
                {"nadia", "Nadia", "Newman", "nadia@mail.example", "secret1", "secret1", between(R.string.password, 8, 20)},
                {"nadia", "Nadia", "Newman", "nadia@mail.example", "secret12", "Secret12", app.getString(R.string.passwords_do_not_match)}};
        for (String[] c : cases) {
            signUp(c);
            AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(c[0], a != null && a.isShowing());
            assertEquals(c[6], String.valueOf(shadowOf(a).getMessage()));
            a.dismiss();
        }
        d.until(() -> false, 500);
        assertNull(account("nadia"));
    }

    /** An unknown email is reported; a known one gets the reset mail; back to the login screen. */
    @Test
    public void resetPasswordMailsKnownEmail() {
        d.launch(null);
        toLogin();
        link(R.id.forgotPassowrdTxt);
        assertTrue(d.screen(), on("ResetPasswordActivity"));
        type(R.id.emailEditTxt, "nobody@mail.example");
        click(R.id.sendBtn);
        await("not found", () -> text(R.id.messageTxt).equals(app.getString(R.string.email_not_found)));
        String email = account(user).email;
        type(R.id.emailEditTxt, email);
        click(R.id.sendBtn);
        await("sent", () -> text(R.id.messageTxt).equals(app.getString(R.string.email_sent)));
        assertTrue(StandIns.store().resetMails.contains(email));
        click(R.id.backToLoginTxt);
        assertTrue(d.screen(), on("LoginActivity"));
    }

    /** The main screen's logout asks, then stops the service and ends the process. */
    @Test
    public void logoutAsksThenStopsServiceAndEndsProcess() throws Exception {
        loggedIn(user, pass);
        menu(app.getString(R.string.logout));
        confirmExit(R.string.logout_question);
    }

    /** Back on the login screen asks, then stops the service and ends the process. */
    @Test
    public void loginScreenBackAsksThenEndsProcess() throws Exception {
        d.launch(null);
        toLogin();
        d.current().onBackPressed();
        d.step();
        confirmExit(R.string.exit_question);
    }

    /** The state text, the balance with its currency, the DID number stored. */
    @Test
    public void mainScreenShowsStateAndBalanceAndStoresDid() {
        loggedIn(user, pass);
        Store.Account a = account(user);
        String balance = NumberFormat.getInstance().format(a.balance) + " " + a.currency;
        await(balance, () -> text(R.id.balanceText).equals(balance));
        assertEquals(a.did.isEmpty() ? app.getString(R.string.did_not_available) : a.did, prefs().getString("did_number", null));
    }

    /** Digits with local tones, delete, long-press clear, paste, and an empty dial recalls the last number. */
    @Test
    public void dialPadEditsTheNumberAndRecallsTheLastOne() throws Exception {
        called("5550177");
        loggedIn(user, pass);
        click(R.id.button1);
        click(R.id.button2);
        click(R.id.button3);
        assertEquals("123", text(R.id.phoneText));
        List<Integer> tones = new ArrayList<Integer>();
        for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones())
            tones.add(t.type());
        assertEquals(Arrays.asList(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3), tones);
        click(R.id.delButton);
        assertEquals("12", text(R.id.phoneText));
        d.current().findViewById(R.id.delButton).performLongClick();
        assertEquals("", text(R.id.phoneText));

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("n", "+44 20 7946 0000"));
        ContextMenu m = (ContextMenu) menuBuilder("ContextMenuBuilder");
        d.current().onCreateContextMenu(m, d.current().findViewById(R.id.phoneText), null);
        assertTrue(m.findItem(R.id.paste).isEnabled());
        d.current().onContextItemSelected(m.findItem(R.id.paste));
        assertEquals("+44 20 7946 0000", text(R.id.phoneText));

        type(R.id.phoneText, "");
        click(R.id.dialButton);
        assertEquals("5550177", text(R.id.phoneText));
    }

    /** The picked contact's number fills the dial field. */
    @Test
    public void pickedContactFillsDialField() throws Exception {
        loggedIn(user, pass);
        menu(app.getString(R.string.contacts));
        assertEquals(Intent.ACTION_PICK, d.outside().getAction());
        d.contacts().add("Yann", "+33 1 23 45 67 89");
        Uri zoe = d.contacts().add("Zoe", "+49 30 1234567");
        d.answer(Activity.RESULT_OK, new Intent().setData(zoe));
        assertEquals("+49 30 1234567", text(R.id.phoneText));
    }

    /** A voucher is assigned, balance transferred, a rate looked up. */
    @Test
    public void voucherScreenAssignsTransfersAndLooksUpRate() throws Exception {
        voucherScreen();
        Store.Account me = account(user2), to = account(user);
        BigDecimal mine = me.balance, theirs = to.balance;
        type(R.id.voucherNumberEditTxt, voucher);
        click(R.id.assignBtn);
        result(R.string.voucher_assigned);
        assertEquals(0, mine.add(new BigDecimal("5")).compareTo(me.balance));
        type(R.id.transferToEditText, user);
        type(R.id.transferAmountEditText, "1.50");
        click(R.id.transferBtn);
        result(R.string.transfer_success);
        assertEquals(0, mine.add(new BigDecimal("3.50")).compareTo(me.balance));
        assertEquals(0, theirs.add(new BigDecimal("1.50")).compareTo(to.balance));
        type(R.id.rateEditTxt, "447700900123");
        click(R.id.getRateBtn);
        await("rate", () -> text(R.id.rateTxt).equals("0.0900/min"));
    }

    /** An unknown voucher and a transfer past the balance are refused; no balance moves. */
    @Test
    public void voucherScreenRefusesUnknownVoucherAndTransferPastBalance() throws Exception {
        voucherScreen();
        BigDecimal mine = account(user2).balance, theirs = account(user).balance;
        type(R.id.voucherNumberEditTxt, "1231231231");
        click(R.id.assignBtn);
        result(R.string.voucher_not_found);
        type(R.id.transferToEditText, user);
        type(R.id.transferAmountEditText, mine.add(BigDecimal.ONE).toPlainString());
        click(R.id.transferBtn);
        result(R.string.transfer_failed);
        assertEquals(mine, account(user2).balance);
        assertEquals(theirs, account(user).balance);
    }

    // ---- helpers

    protected Class<?> cls(String name) throws ClassNotFoundException {
        return Class.forName(pkg + "." + name);
    }

    protected boolean on(String screen) {
        Activity a = d.current();
        return a != null && a.getClass().getSimpleName().equals(screen);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected Store.Account account(String login) {
        return StandIns.store().account(login, company);
    }

    protected View v(int id) {
        return d.current().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    protected void type(int id, String s) {
        ((TextView) v(id)).setText(s);
    }

    protected void click(int id) {
        v(id).performClick();
        d.step();
    }

    protected void await(String what, BooleanSupplier cond) {
        assertTrue(what + " -- " + d.screen(), d.until(cond, 60000));
    }

    protected void loggedIn(String login, String password) {
        d.account(login, password, code).launch(null);
        await("logged in", () -> on("MainActivity") && text(R.id.outputText).equals(app.getString(R.string.logged_in)));
    }

    /** Selects the item of that title in the top screen's options menu, as a tap on it does. */
    protected void menu(String title) throws Exception {
        Menu m = menuBuilder("MenuBuilder");
        d.current().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                item.getClass().getMethod("invoke").invoke(item);
                d.step();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private Menu menuBuilder(String name) throws Exception {
        return (Menu) Class.forName("com.android.internal.view.menu." + name).getConstructor(Context.class).newInstance(d.current());
    }

    private String between(int field, int min, int max) {
        return String.format(app.getString(R.string.field_length_between), app.getString(field), min, max);
    }

    private void signUp(String... f) {
        int[] ids = {R.id.signupLoginEdit, R.id.firstNameEdit, R.id.lastNameEdit, R.id.emailEdit, R.id.signupPasswordEdit, R.id.signupPassword2Edit};
        for (int i = 0; i < ids.length; i++)
            type(ids[i], f[i]);
        click(R.id.registerButton);
    }

    private void confirmExit(int question) throws Exception {
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(question), String.valueOf(shadowOf(a).getMessage()));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.step();
        assertTrue(shadowOf(d.service(cls("SipService").asSubclass(Service.class))).isStoppedBySelf());
        await("process ended", () -> ShadowProcess.wasKilled(Process.myPid()));
    }

    private void voucherScreen() throws Exception {
        loggedIn(user2, pass2);
        menu(app.getString(R.string.voucher));
        assertTrue(d.screen(), on("VoucherActivity"));
    }

    /** Waits for the result dialog with that message and presses OK. */
    private void result(int message) {
        String want = app.getString(message);
        await(want, () -> {
            AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
            return a != null && a.isShowing() && want.equals(String.valueOf(shadowOf(a).getMessage()));
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.step();
    }
}
