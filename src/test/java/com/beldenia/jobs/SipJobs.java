package com.beldenia.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.beldenia.admsipphone.SipEventListener;
import com.beldenia.admsipphone.linphone.LinphoneUA;
import com.beldenia.start.Device;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * What the call and service job tests of both apps share: the app logged in on a Device against
 * the stand-ins, a second SIP user (the peer, same company) on its own LinphoneUA, and reflective
 * access to the app's own classes, which each app holds in its own package.
 */
public abstract class SipJobs {
    protected Device d;
    protected Application app;
    protected String pkg, user, password, code, company, peerLogin, peerPassword, peerDid;
    protected final List<LinphoneUA> uas = new CopyOnWriteArrayList<LinphoneUA>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        boolean vokome = pkg.endsWith(".Vokome");
        user = vokome ? "carol" : "alice";
        password = vokome ? "carol123" : "alice123";
        code = vokome ? "4242" : null;
        company = vokome ? "OperatorTel" : "ExampleTel";
        peerLogin = vokome ? "dave" : "bobby";
        peerPassword = vokome ? "dave1234" : "bobby123";
        peerDid = vokome ? "445550100202" : "15550100102";
        // the screens' static handlers outlive an earlier test's screens in this sandbox
        for (String c : new String[] { "LoginActivity", "MainActivity", "IncomingCallActivity" })
            set(cls(c), "handler", null);
        d = new Device();
    }

    @After
    public void tearDown() throws Exception {
        for (LinphoneUA ua : uas)
            ua.clearAllConfig();
        if (service() != null)
            call(service(), "shutdown", true);
    }

    /** Launches the app with the stored account and waits for the main screen, logged in. */
    protected Activity login() {
        d.account(user, password, code).launch(null);
        assertTrue(d.screen(), d.until(() -> main() != null && state() == 4, 30000));
        return main();
    }

    protected Class<?> cls(String name) throws ClassNotFoundException {
        return Class.forName(pkg + "." + name);
    }

    protected Service service() {
        try {
            return d.service(cls("SipService").asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected int state() {
        return service() == null ? -1 : (Integer) call(service(), "getState");
    }

    protected Activity main() {
        Activity a = d.current();
        return a != null && a.getClass().getSimpleName().equals("MainActivity") ? a : null;
    }

    protected View view(Activity a, String id) {
        return a.findViewById(a.getResources().getIdentifier(id, "id", pkg));
    }

    protected String text(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    protected String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", pkg));
    }

    /** Dials number on the main screen and waits until the service reaches state (5 or 6). */
    protected void dial(String number, int state) {
        Activity m = main();
        ((TextView) view(m, "phoneText")).setText(number);
        view(m, "dialButton").performClick();
        assertTrue(d.screen(), d.until(() -> state() == state, 15000));
    }

    /** The call history rows, newest first: "direction destination connected(0|1)". */
    protected String history() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("admSipPhone.db").getPath(), null, 0);
        StringBuilder b = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT direction, destination, connect_time > 0 FROM call_history ORDER BY _id DESC", null)) {
            while (c.moveToNext())
                b.append(b.length() > 0 ? ", " : "").append(c.getInt(0) + " " + c.getString(1) + " " + c.getInt(2));
        } finally {
            db.close();
        }
        return b.toString();
    }

    /** The peer: a second SIP user of the same company, registered straight with the app's SIP server. */
    protected class Peer implements SipEventListener {
        public final List<String> events = new CopyOnWriteArrayList<String>();
        public final LinphoneUA ua;
        public String callId;

        Peer() throws Exception {
            String host = (String) get(cls("MyApp"), "SERVER_SIP_HOST");
            ua = new LinphoneUA(app, "G729");
            uas.add(ua);
            ua.addEventListener(this);
            ua.addAccount(peerLogin + "$" + company, peerPassword, host, host, 5060, 300, true);
            assertTrue(d.until(() -> events.contains("registered true"), 10000));
        }

        public void onRegistrationChanged(String a, boolean registered) { events.add("registered " + registered); }
        public void onCalling(String id) { }
        public void onCallConnecting(String id) { }
        public void onCallConfirmed(String id) { events.add("confirmed"); }
        public void onMediaNone(String id) { }
        public void onMediaActive(String id) { }
        public void onMediaError(String id) { }
        public void onCallIncoming(String id) {
            events.add("incoming");
            callId = id;
        }
        public void onCallDisconnected(String id) { events.add("disconnected"); }

        /** Calls the app's user through the SIP server. */
        public void callApp() throws Exception {
            String host = (String) get(cls("MyApp"), "SERVER_SIP_HOST");
            ua.makeCall("sip:" + user + "@" + host + ":5060");
        }

        public boolean await(String event) {
            return d.until(() -> events.contains(event), 10000);
        }
    }

    protected static Object get(Object o, String name) {
        try {
            return field(o, name).get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o instanceof Class ? null : o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new NoSuchFieldException(name);
    }

    /** Calls the public or package method name of o whose parameter count matches. */
    protected static Object call(Object o, String name, Object... args) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                    try {
                        m.setAccessible(true);
                        return m.invoke(o, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
        throw new IllegalArgumentException(name);
    }

    /** Runs a service or screen timer's work now, as its timer thread would (Timers.Timer's notifiable). */
    protected static boolean fire(Object owner, String timerField) {
        Object timer = get(owner, timerField);
        return (Boolean) call(get(timer, "notifiable"), "onTimer", (Object) null);
    }
}
