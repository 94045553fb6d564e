package com.beldenia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beldenia.stubs.ContactsStandIn;
import com.beldenia.stubs.StandIns;
import com.beldenia.stubs.billing.StoreBillingService;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android system's part, no more, for Robolectric's application: stand-ins, a connected network
 * (sticky CONNECTIVITY_ACTION), a proximity sensor, contacts, the store's billing; it creates started
 * services, runs the activities the app starts and finishes, hands results back, runs the main looper.
 */
public final class Device {
    private static final long STEP_MS = 50;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContactsStandIn contacts;
    private final Deque<Screen> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final Set<ServiceConnection> served = new HashSet<>();
    private Screen outside;
    private int startId;

    private static final class Screen {
        final ActivityController<? extends Activity> ctl; final Activity caller; final Intent intent; final int request;
        boolean stopped;

        Screen(ActivityController<? extends Activity> ctl, Activity caller, Intent intent, int request) {
            this.ctl = ctl; this.caller = caller; this.intent = intent; this.request = request;
        }
    }

    /** Starts the stand-ins and sets up the device around the app. */
    public Device() {
        StandIns.start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent net = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        net.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo());
        app.sendStickyBroadcast(net);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsStandIn.AUTHORITY);
        billing(new StoreBillingService());
    }

    /** Binds store as the store's billing service (the constructor binds one that answers unpaid). */
    public Device billing(StoreBillingService store) {
        StoreBillingService.register(app, store);
        return this;
    }

    /** Stores an account's credentials as the app keeps them, before launch(); operatorCode may be null. */
    public Device account(String login, String password, String operatorCode) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", login)
                .putString("password", password).putString("operatorCode", operatorCode).commit();
        return this;
    }

    /** Launches the app's launcher activity (for a tel: Uri if number is not null); returns the top. */
    public Activity launch(String number) {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (number != null)
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number)).setComponent(i.getComponent());
        start(i, null, -1);
        serve();
        return current();
    }

    /** Runs a short while: serves services and activities, sleeps, runs the main looper's due work. */
    public void step() {
        serve();
        LockSupport.parkNanos(STEP_MS * 1000000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        serve();
    }

    /** Steps until cond holds (true) or millis pass (false). */
    public boolean until(BooleanSupplier cond, long millis) {
        long end = Clock.systemUTC().millis() + millis; // the real clock (Robolectric fakes System's)
        while (!cond.getAsBoolean()) {
            if (Clock.systemUTC().millis() > end)
                return false;
            step();
        }
        return true;
    }

    /** The activity on top, or null. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().ctl.get();
    }

    /** The app's service of that class once the system has created it, else null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<?> sc = services.get(cls.getName());
        return sc == null ? null : cls.cast(sc.get());
    }

    /** The contacts provider, to add the contacts a picker would offer. */
    public ContactsStandIn contacts() {
        return contacts;
    }

    /** The last intent the app sent to another app (e.g. a contact pick), not yet answered, or null. */
    public Intent outside() {
        return outside == null ? null : outside.intent;
    }

    /** Answers outside() as the other app would (a result if it was asked for one), then steps. */
    public void answer(int resultCode, Intent data) {
        Screen o = outside;
        outside = null;
        if (o.request >= 0 && o.caller != null)
            shadowOf(o.caller).receiveResult(o.intent, resultCode, data);
        step();
    }

    /** The top activity's name and visible texts (buttons in <>, fields in []), and a showing dialog's. */
    public String screen() {
        Activity a = current();
        if (a == null)
            return "(no activity)";
        StringBuilder b = new StringBuilder(a.getClass().getSimpleName() + ":");
        texts(a.getWindow().getDecorView(), b);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            b.append(" | dialog:");
            texts(d.getWindow().getDecorView(), b);
        }
        return b.toString();
    }

    /** The view under v that shows exactly text, for a test to tap; null if none. */
    public static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void texts(View v, StringBuilder b) {
        if (!v.isShown())
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString().replaceAll("\\s+", " ").trim();
            if (t.getTransformationMethod() instanceof PasswordTransformationMethod)
                s = s.replaceAll(".", "*");
            if (v instanceof EditText)
                b.append(" [").append(s).append(']');
            else if (s.length() > 0)
                b.append(v instanceof Button ? " <" + s + ">" : " \"" + s + "\"");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), b);
    }

    /** Creates started services (binder to waiting binds), runs started activities, ends finished ones. */
    private void serve() {
        do
            shadowOf(Looper.getMainLooper()).idle();
        while (services() | activities());
    }

    private boolean mine(ComponentName c) {
        return c != null && c.getPackageName().equals(app.getPackageName());
    }

    private boolean services() {
        boolean any = false;
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            ComponentName c = i.getComponent();
            if (!mine(c))
                continue;
            any = true;
            ServiceController<?> sc = services.get(c.getClassName());
            if (sc == null) {
                List<ServiceConnection> waiting = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
                waiting.removeAll(served);
                sc = Robolectric.buildService(load(c, Service.class), i).create();
                services.put(c.getClassName(), sc);
                Intent bind = new Intent().setComponent(c);
                IBinder binder = sc.get().onBind(bind);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, c, binder);
                served.addAll(shadowOf(app).getBoundServiceConnections());
                for (ServiceConnection s : waiting)
                    s.onServiceConnected(c, binder);
            }
            sc.startCommand(0, ++startId);
        }
        return any;
    }

    private boolean activities() {
        boolean any = false;
        ShadowActivity.IntentForResult s;
        while ((s = shadowOf(app).peekNextStartedActivityForResult()) != null) {
            any = true;
            if (StoreBillingService.PURCHASE_SCREEN.equals(s.intent.getAction()))
                StoreBillingService.answerPurchaseScreen(current());
            else
                start(shadowOf(app).getNextStartedActivityForResult().intent, current(), s.requestCode);
        }
        shadowOf(app).clearNextStartedActivities();
        for (Iterator<Screen> it = stack.iterator(); it.hasNext(); ) {
            Screen e = it.next();
            Activity a = e.ctl.get();
            if (!a.isFinishing())
                continue;
            any = true;
            it.remove();
            if (!e.stopped)
                e.ctl.pause().stop();
            e.ctl.destroy();
            if (e.request >= 0 && e.caller != null)
                shadowOf(e.caller).receiveResult(e.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        Screen top = stack.peek();
        if (top != null && top.stopped) {
            top.stopped = false;
            top.ctl.restart().resume();
            any = true;
        }
        return any;
    }

    private void start(Intent i, Activity caller, int request) {
        ComponentName c = i.getComponent();
        if (!mine(c)) {
            outside = new Screen(null, caller, i, request);
            return;
        }
        Screen top = stack.peek();
        if (top != null && !top.stopped) {
            top.ctl.pause().stop();
            top.stopped = true;
        }
        stack.push(new Screen(Robolectric.buildActivity(load(c, Activity.class), i).setup(), caller, i, request));
    }

    private <T> Class<? extends T> load(ComponentName c, Class<T> type) {
        return ReflectionHelpers.loadClass(app.getClassLoader(), c.getClassName()).asSubclass(type);
    }
}
