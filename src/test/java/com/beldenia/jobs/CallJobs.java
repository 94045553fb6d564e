package com.beldenia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem.OnMenuItemClickListener;

import com.actionbarsherlock.view.MenuItem;

import com.beldenia.stubs.StandIns;
import com.beldenia.stubs.Store;

import java.math.BigDecimal;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToneGenerator;

/** Outgoing and incoming calls, DTMF, the sound menu and the proximity sensor, in either app. */
public abstract class CallJobs extends SipJobs {

    /**
     * Searches every tone the shadow ToneGenerator has recorded so far, not just the latest one,
     * so it turns true once the supervisory ringtone has played at any point and stays true for
     * the rest of the test.
     */
    private boolean ringback() {
        return ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == ToneGenerator.TONE_SUP_RINGTONE);
    }

    /** An on-net call: rate "0", ringback, connected with the timer running, hang up, history, balance. */
    @Test
    public void outgoingCall() throws Exception {
        Activity m = login();
        Peer peer = new Peer();
        Store.Account me = StandIns.store().account(user, company);
        BigDecimal balance = me.balance;
        try {
            dial(peerDid, 5);
            assertTrue(peer.await("incoming"));
            assertTrue(d.screen(), d.until(() -> text(m, "rate").equals("0/min") && ringback(), 10000));
            assertEquals(string("connecting"), text(m, "outputText"));
            // The balance changes only after dialling, so the 7.25 shown after hanging up proves
            // the app read the balance again after the call, not at login.
            me.balance = new BigDecimal("7.25");
            peer.ua.acceptCall(peer.callId);
            assertTrue(d.screen(), d.until(() -> state() == 6, 10000));
            assertEquals(string("connected"), text(m, "outputText"));
            assertTrue(d.screen(), d.until(() -> text(m, "timerText").equals("00:00:01"), 5000));
            view(m, "hangupButton").performClick();
            assertTrue(peer.await("disconnected"));
            assertTrue(d.screen(), d.until(() -> state() == 4 && text(m, "balanceText").equals("7.25 " + me.currency), 10000));
            // The newest record is the first of the comma-separated entries; outgoing records here
            // read "10 <number> 1", while incoming ones below begin with 0 and end in 0 when the
            // call is turned away.
            assertEquals("10 " + peerDid + " 1", history().split(", ")[0]);
        } finally {
            // Restored even when an assertion fails, because the store object is used by later
            // tests.
            me.balance = balance;
        }
    }

    /** Outgoing call rules: an off-net number's price is shown, no ringback plays, "011" dials as "00", the record keeps the number as typed. */
    @Test
    public void offNetCallPricedWithoutRingback() {
        Activity m = login();
        dial("01133155501", 6);
        // Accepts both "0.02/min" and "0.0200/min", so either formatting of the price passes.
        assertTrue(d.screen(), d.until(() -> text(m, "rate").matches("0\\.02(00)?/min"), 5000));
        // The typed "011" prefix is replaced by "00": 01133155501 is sent as 0033155501, while the
        // history record below keeps 01133155501.
        assertEquals("0033155501", call(service(), "getCalledNumber"));
        assertFalse(ringback());
        view(m, "hangupButton").performClick();
        assertTrue(d.until(() -> state() == 4, 10000));
        // The rate field is cleared once the call ends.
        assertEquals("", text(m, "rate"));
        assertEquals("10 01133155501 1", history());
    }

    /** Digits pressed during a call reach the far end as SIP INFO; while connecting they only sound here. */
    @Test
    public void dtmfReachesTheFarEnd() {
        Activity m = login();
        // The dtmf list lives in the shared store, so it is emptied first, and the exact-list
        // check below sees only this call's digits.
        StandIns.store().dtmf.clear();
        dial("0015550100", 5);
        // Pressed before state 6 is reached, while the call is still connecting; the final list
        // shows this digit never reaches the far end.
        view(m, "button1").performClick();
        assertTrue(d.until(() -> state() == 6, 10000));
        view(m, "button5").performClick();
        view(m, "buttonpound").performClick();
        assertTrue(d.until(() -> StandIns.store().dtmf.size() >= 2, 5000));
        // The extra 300 ms gives any stray INFO time to arrive, so "[5, #]" proves nothing but the
        // two in-call digits was sent.
        d.until(() -> false, 300);
        assertEquals("[5, #]", StandIns.store().dtmf.toString());
    }

    private Activity offered(Peer peer) throws Exception {
        // Clears earlier events so peer.await cannot match an event left over from a previous
        // offer in the same test.
        peer.events.clear();
        peer.callApp();
        // The offer counts as ready only when the incoming screen is on top, reports mBound as
        // true, and the state is 9.
        assertTrue(d.screen(), d.until(() -> d.current().getClass().getSimpleName().equals("IncomingCallActivity")
                && (Boolean) get(d.current(), "mBound") && state() == 9, 10000));
        return d.current();
    }

    private void ended(Peer peer) {
        assertTrue(peer.await("disconnected"));
        // Waits for the main screen to be back and the state to return to 4, which every
        // turned-away or finished incoming call must reach.
        assertTrue(d.screen(), d.until(() -> main() != null && state() == 4, 10000));
    }

    /** The caller is shown, the answer connects, the record is written when the far end hangs up. */
    @Test
    public void incomingCall() throws Exception {
        login();
        Peer peer = new Peer();
        Activity in = offered(peer);
        // The caller is shown as login$company, and the history stores the same text.
        String caller = peerLogin + "$" + company;
        assertEquals(caller, text(in, "incomingCallInfo"));
        view(in, "answerButton").performClick();
        assertTrue(peer.await("confirmed"));
        assertTrue(d.screen(), d.until(() -> main() != null && state() == 6, 10000));
        peer.ua.terminateCall();
        ended(peer);
        assertEquals("0 " + caller + " 1", history());
    }

    /** Reject, back and the "ignore call after" timer (setting 3: 30 s) each turn the call away; each is recorded. */
    @Test
    public void incomingCallRejected() throws Exception {
        login();
        Peer peer = new Peer();
        view(offered(peer), "rejectButton").performClick();
        ended(peer);
        // Back on the incoming screen turns the call away just as the reject button does.
        offered(peer).onBackPressed();
        ended(peer);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ignore_call_after", "3").commit();
        Object timer = get(offered(peer), "callTimer");
        // Setting "3" gives a 30000 ms timer, per the assertion.
        assertEquals(30000L, get(timer, "duration"));
        // Shortening the countdown to 1 ms lets the timer end the call without the test waiting 30
        // seconds.
        call(timer, "setDuration", 1L); // its countdown, shortened
        ended(peer);
        // Three turned-away records, one each for reject, back and the timer, all ending in 0.
        String r = "0 " + peerLogin + "$" + company + " 0";
        assertEquals(r + ", " + r + ", " + r, history());
    }

    /** A call coming in during a call is turned away; the call goes on. */
    @Test
    public void secondCallTurnedAwayDuringACall() throws Exception {
        login();
        Peer peer = new Peer();
        dial("0015550100", 6);
        peer.callApp();
        assertTrue(peer.await("disconnected"));
        d.until(() -> false, 300);
        // After 300 ms the first call is still in state 6, so turning away the second did not
        // touch it.
        assertEquals(6, state());
        assertTrue(d.screen(), main() != null);
    }

    private void click(Activity m, String item) {
        ((OnMenuItemClickListener) get(m, item)).onMenuItemClick(null);
    }

    /**
     * Builds the names of the enabled sound items with their "MenuItem" suffix removed, e.g.
     * "speakers bluetooth" while the earpiece route (headphones) is in use and its own item is
     * disabled.
     */
    private String enabled(Activity m) {
        String s = "";
        for (String i : new String[] { "headphonesMenuItem", "speakersMenuItem", "bluetoothMenuItem" })
            s += ((MenuItem) get(m, i)).isEnabled() ? i.replace("MenuItem", " ") : "";
        return s.trim();
    }

    /** The sound menu routes the call to the speaker or the earpiece, volume keys change the call volume; the call's end goes back to the earpiece. */
    @Test
    public void soundMenu() {
        Activity m = login();
        dial("0015550100", 6);
        // The AudioManager is read from the service's ua field, so the test checks the same
        // instance the app routes with.
        AudioManager au = (AudioManager) get(get(service(), "ua"), "audioManager");
        assertEquals("speakers bluetooth", enabled(m));
        click(m, "speakersMenuItem");
        assertTrue(au.isSpeakerphoneOn());
        assertEquals("headphones bluetooth", enabled(m));
        click(m, "headphonesMenuItem");
        assertFalse(au.isSpeakerphoneOn());
        click(m, "bluetoothMenuItem");
        assertEquals("headphones speakers", enabled(m));
        // The volume starts at 3: one volume-up gives 4, and two volume-downs give 2; the handled
        // key events return true.
        au.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        assertTrue(m.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(4, au.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertTrue(m.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(m.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(2, au.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // The speaker is switched on just before the hang-up, so the checks after it show that the
        // call's end sets the route back to the earpiece and resets the menu.
        click(m, "speakersMenuItem");
        view(m, "hangupButton").performClick();
        assertTrue(d.until(() -> state() == 4, 10000));
        assertFalse(au.isSpeakerphoneOn());
        assertEquals("speakers bluetooth", enabled(m));
    }

    /** The proximity sensor covers the screen during a call only, once, and uncovers it; the screen's end stops listening. */
    @Test
    public void proximitySensor() {
        Activity m = login();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Sends a one-value proximity reading to every registered listener; 0 counts as near, 5 as
        // far.
        Consumer<Float> near = v -> shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[] { v }).build());
        near.accept(0f);
        // Before any call, a near reading creates no overlay.
        assertNull(get(m, "overlayDialog"));
        dial("0015550100", 5);
        near.accept(0f);
        Dialog o = (Dialog) get(m, "overlayDialog");
        assertTrue(o.isShowing());
        near.accept(0f);
        // A second near reading while covered keeps the same dialog rather than opening another.
        assertSame(o, get(m, "overlayDialog"));
        near.accept(5f);
        assertTrue(shadowOf(o).hasBeenDismissed());
        assertNull(get(m, "overlayDialog"));
        m.finish();
        d.step();
        // The activity itself is the sensor listener; after finish() it is no longer registered.
        assertFalse(shadowOf(sm).hasListener((SensorEventListener) m));
    }
}
