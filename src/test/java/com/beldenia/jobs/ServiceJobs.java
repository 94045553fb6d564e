package com.beldenia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.beldenia.stubs.StandIns;
import com.beldenia.stubs.Store;
import com.beldenia.voiptunnel.ClientTunnel;
import com.beldenia.voiptunnel.Utils;

import javax.sip.ListeningPoint;

import org.junit.Test;

/** The service's notification and how it keeps the user registered, in either app. */
public abstract class ServiceJobs extends SipJobs {

    /**
     * Returns the store's current binding for the user; callers compare it by identity, so a fresh
     * object marks a new registration.
     */
    private Store.Binding binding() {
        return StandIns.store().binding(user);
    }

    private String notification() {
        return shadowOf(shadowOf(service()).getLastForegroundNotification()).getContentText().toString();
    }

    /** Opens what the notification's tap opens; returns that screen's name. */
    private String tap() throws Exception {
        // Sends the notification's PendingIntent as a tap would; the step lets the opened screen
        // come up before its name is read.
        shadowOf(service()).getLastForegroundNotification().contentIntent.send();
        d.step();
        return d.current().getClass().getSimpleName();
    }

    /** The notification's text follows the state; a tap opens the main screen, once logged out the login screen. */
    @Test
    public void notificationFollowsTheState() throws Exception {
        login();
        assertEquals(string("logged_in"), notification());
        dial("0015550100", 5);
        assertEquals(string("connecting"), notification());
        assertTrue(d.until(() -> state() == 6, 10000));
        assertEquals(string("connected"), notification());
        assertEquals("MainActivity", tap());
        view(d.current(), "hangupButton").performClick();
        assertTrue(d.until(() -> state() == 4, 10000));
        // Logs out directly on the service, so the notification and the tap after it reflect the
        // logged-out state.
        call(service(), "logout");
        assertTrue(d.until(() -> state() == 0, 5000));
        assertEquals(string("st_null"), notification());
        assertEquals("LoginActivity", tap());
    }

    /** The watchdog logs in again when the address changes, the tunnel setting changes (on, then off) or a login failed. */
    @Test
    public void watchdogLogsInAgain() throws Exception {
        login();
        Service s = service();
        // The port the ua listens on without the tunnel; the later checks tell direct
        // registrations from tunnelled ones by comparing against it.
        int direct = ((ListeningPoint) get(get(s, "ua"), "listeningPoint")).getPort();
        Store.Binding first = binding();
        // The watchdog runs every 7000 ms.
        assertEquals(7000L, get(get(s, "mWatchdogTimer"), "duration"));
        set(s, "mCurrentIP", "192.0.2.1");
        fire(s, "mWatchdogTimer");
        assertEquals(Utils.getIPAddress(true), get(s, "mCurrentIP"));
        assertTrue(d.until(() -> state() == 4 && binding() != first, 10000));
        assertEquals(direct, binding().source.getPort());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tunnel", true).commit();
        fire(s, "mWatchdogTimer");
        assertEquals(ClientTunnel.Status.Started, ClientTunnel.getInstance().getStatus());
        // With the tunnel on, the registration arrives from a port other than the direct one;
        // turning it off brings the direct port back.
        assertTrue(d.screen(), d.until(() -> state() == 4 && binding().source.getPort() != direct, 10000));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tunnel", false).commit();
        fire(s, "mWatchdogTimer");
        assertTrue(ClientTunnel.getInstance().getStatus() != ClientTunnel.Status.Started);
        assertTrue(d.screen(), d.until(() -> state() == 4 && binding().source.getPort() == direct, 10000));

        Store.Account me = StandIns.store().account(user, company);
        String password = me.password;
        try {
            // With the store's password changed, logging in fails: the state stays at 3, and the
            // 17000 ms login timer, fired by hand, takes it to 1.
            me.password = "changed";
            set(s, "mCurrentIP", "192.0.2.1");
            fire(s, "mWatchdogTimer");
            d.until(() -> false, 1000);
            assertEquals(3, state());
            assertEquals(17000L, get(get(s, "mLoginTimer"), "duration"));
            fire(s, "mLoginTimer");
            assertEquals(1, state());
        } finally {
            me.password = password;
        }
        // Once the password is restored, a further watchdog run logs in again and reaches state 4.
        fire(s, "mWatchdogTimer");
        assertTrue(d.screen(), d.until(() -> state() == 4, 10000));
    }

    /** The registration is refreshed; losing the network logs out (no refresh then), its return logs in again. */
    @Test
    public void registrationRefreshedAndNetworkLossLogsOut() {
        Activity m = login();
        Service s = service();
        Store.Binding b = binding();
        // The registration is refreshed every 300000 ms; firing it by hand makes a new binding
        // arrive.
        assertEquals(300000L, get(get(s, "mRegistrationTimer"), "duration"));
        fire(s, "mRegistrationTimer");
        assertTrue(d.until(() -> binding() != b, 5000));

        // A sticky broadcast without connectivity; the next watchdog run moves the state to 2 and
        // the screen shows logged_out.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        d.step();
        fire(s, "mWatchdogTimer");
        assertEquals(2, state());
        d.step();
        assertEquals(string("logged_out"), text(m, "outputText"));
        Store.Binding out = binding();
        // A refresh while the network is gone sends nothing: the binding is still the same object
        // 500 ms later.
        fire(s, "mRegistrationTimer");
        d.until(() -> false, 500);
        assertSame(out, binding());

        // Losing the network empties the stored address, so any real address seen later counts as
        // a change.
        assertEquals("", get(s, "mCurrentIP"));
        if (Utils.getIPAddress(true).isEmpty())
            return; // no address but loopback (a private network namespace): nothing changes when the network returns
        // Sent without the no-connectivity extra, so the network counts as back and the watchdog
        // registers again.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        d.step();
        fire(s, "mWatchdogTimer");
        assertTrue(d.until(() -> state() == 4 && binding() != out, 10000));
    }

    private void phone(String state) {
        // The 300 ms wait gives the service's receiver time to act on the phone state.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        d.until(() -> false, 300);
    }

    /** A regular phone call going off-hook hangs up the SIP call; its ringing does not; the service's end stops listening. */
    @Test
    public void regularCallOffHookHangsUp() {
        login();
        dial("0015550100", 6);
        // Ringing leaves the SIP call connected; only going off-hook hangs it up, and that call is
        // still recorded.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(6, state());
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(d.until(() -> state() == 4, 5000));
        assertEquals("10 0015550100 1", history());
        service().onDestroy(); // as the system ends it
        // After onDestroy, no receiver remains for either the phone-state or the connectivity
        // action.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }
}
