/*
 * Application object that binds to SipService, passes each of the service's call-state changes on
 * to any activity handlers that exist, and reads and writes the default SharedPreferences for
 * credentials, the tunnel flag, ringtone and related settings. Binding in onCreate is
 * asynchronous. mService stays null until onServiceConnected runs, and that callback also
 * registers this object as the service's state listener, so call and login only work after it. The
 * public static fields hold host, port and feature settings. OperatorSettings.load and clear
 * overwrite them, and login, isValidSettings and the proxy field read them. The static context set
 * in onCreate backs getMyAppContext and getDebugPurchaseToken.
 */
package com.beldenia.admsipphone;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class MyApp extends Application implements StateChangeListener {
    /**
     * Codes placed in Message.arg1 for the activity handlers; broadcastState sends UPDATE_STATE
     * with the state number in Message.obj.
     */
    public static final int UPDATE_STATE = 0;
    public static final int UPDATE_BALANCE = 1;
    public static final int EXIT_APP = 2;
    public static final int LOGIN = 3;
    public static final int LOGIN_CANCEL = 4;
    public static final int TIMER_DISPLAY_TICK = 5;
    public static final int ANSWER_CALL = 6;
    public static final int HANGUP_CALL = 7;
    public static final int UPDATE_RATE = 8;
    public static final int UPDATE_UI = 9;
    public static final int COMMIT_HISTORY = 201;
    public static final int SET_CONNECT_TIME = 101;
    public static final int PICK_HISTORY_NUMBER = 0;
    public static final int PICK_CONTACT=1001;
    public static final int DTMF_DURATION = 300;
    public static final int LOGIN_LENGTH_MAX = 15;
    public static final int LOGIN_LENGTH_MIN = 4;
    public static final int PASSWORD_LENGTH_MIN = 6;
    public static final int PASSWORD_LENGTH_MAX = 15;
    public static final int HTTP_TIMEOUT=10000;

    public static final int HOT_LINE_CALL = 29;
    public static final Boolean DEBUG = true;

    public static final boolean SHOW_SERIAL = true;
    /**
     * Keys into the default SharedPreferences, used by saveConfig, login and the getters below.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String LAST_LOGIN_TIME = "last_login_time";
    public static final String OPERATOR_CODE = "operatorCode";
    public static final String AUTO_START = "autoStart";
    public static final String AUTO_LOGIN = "autoLogin";
    public static final String RINGTONE = "ringtone";
    public static final String CODECS = "G729";
    public static final String TUNNEL = "tunnel";

    public static final String OPERATOR_API_ADDRESS="http://ops.operator.example/api/v1/operator";
    public static final boolean OPERATOR_VARIANT = false;
    /**
     * These are non-final so that OperatorSettings.load and clear can replace them at run time.
     * OperatorSettings.load falls back to the same port, RTP range and login timeout numbers given
     * here when a key is absent.
     */
    public static String COMPANY = "ExampleTel";
    public static String API_ADDRESS = "http://api.voip.example/api/v1";
    public static String SERVER_SIP_HOST ="sip.voip.example";
    public static Integer LOCAL_TUNNEL_PORT = 5066;
    public static String SERVER_TUNNEL_HOST="sip.voip.example";
    public static Integer SERVER_TUNNEL_PORT=5243;
    public static Integer SERVER_SIP_PORT=5060;
    public static Integer LOCAL_SIP_PORT=5065;
    public static Integer RTP_PORT_START=30000;
    public static Integer RTP_PORT_END=35000;
    public static Boolean SHOW_TIMER=true;
    public static boolean IN_APP_PURCHASE_ENABLED=true;
    public static Integer LOGIN_TIMEOUT=30000;
    public static Boolean ONLINE_PAYMENT_LINK= true;
    public static Boolean HELP_ENABLED = true;
    public static String SUPPORT_EMAIL="support@helpdesk.example";
    public static String SUPPORT_CALL_LINES="0015550100001,0015550100002";
    public static String CUSTOMER_PORTAL_LINK="http://portal.customer.example";

    public static final boolean DEBUG_PURCHASE_TOEKN = false;
    /**
     * Set in onCreate and null until then, so getMyAppContext returns null and
     * getDebugPurchaseToken throws NullPointerException if either is used earlier.
     */
    static Context context;
    public static ArrayList<String> skuList = null;


    /**
     * Null until onServiceConnected runs; call and login dereference it without a check.
     */
    SipService mService;
    /**
     * Copied once when the object is built, so later changes to SERVER_SIP_HOST made by
     * OperatorSettings do not reach this field.
     */
    String proxy = SERVER_SIP_HOST;
    boolean mBound = false;
    boolean loginShown = false;



    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to SipService, cast the IBinder and get the SipService instance
            SipService.LocalBinder binder = (SipService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Registering here means onState only starts receiving service states once the binding
            // exists.
            mService.setStateListener(MyApp.this);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    public void onCreate() {
        context = getApplicationContext();
        ConfigureLog4J.configure();

        Intent intent = new Intent(this, SipService.class);
        // Without BIND_AUTO_CREATE this binding does not create SipService; onServiceConnected
        // fires only once the service is running by other means.
        bindService(intent, mConnection, BIND_IMPORTANT);

        super.onCreate();
    }

    @Override
    public void onTerminate() {
        unbindService(mConnection);
        super.onTerminate();
    }

    public static Context getMyAppContext(){
        return context;
    }

    public void call(String destination) {
        mService.call(destination);
    }

    public void saveConfig(String username, String password, boolean tunnel) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(USERNAME, username);
        editor.putString(PASSWORD, password);
        editor.putBoolean(TUNNEL, tunnel);
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    /**
     * Same as the three-argument form, but it also stores the operator code that getHostAddress
     * reads back.
     */
    public void saveConfig(String username, String password,String operatorCode, boolean tunnel) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(USERNAME, username);
        editor.putString(PASSWORD, password);
        editor.putString(OPERATOR_CODE,operatorCode);
        editor.putBoolean(TUNNEL, tunnel);
        editor.commit();
    }

    /**
     * Unset keys default to auto start off and, in getAutoLogin, auto login on.
     */
    public boolean getAutoStart() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getBoolean(AUTO_START, false);
    }
    public boolean getAutoLogin() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getBoolean(AUTO_LOGIN, true);
    }

    public String getUserName() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getString(USERNAME, "");
    }

    public String getPassword() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getString(PASSWORD, "");
    }

    public String getOperatorCode() {
        // Always throws IllegalStateException, as getImageName below does too.
        throw new IllegalStateException("Operator code is not avaliable for normal app variants");
    }

    public String getImageName() {
        throw new IllegalStateException("Image name are only accessible for Operator Variants");
    }



    /**
     * Returns the value stored under the operator code key, or an empty string when none was
     * saved.
     */
    public String getHostAddress() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getString(OPERATOR_CODE, "");
    }


    public boolean getTunnel() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getBoolean(TUNNEL, false);
    }

    //return true for login request has sent
    public boolean login() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String username = sharedPrefs.getString(USERNAME, "");
        String password = sharedPrefs.getString(PASSWORD, "");
        boolean tunnel = sharedPrefs.getBoolean(TUNNEL, false);
        // If either credential is empty, no request goes to the service and false is returned.
        if (username.length() == 0 || password.length() == 0) {
            return false;
        }
        // The company is appended after a dollar sign: user "1001" with COMPANY "co" becomes
        // "1001$co", and after OperatorSettings.clear it becomes "1001$".
        username = String.format("%s$%s", username, COMPANY);
        // Returns SipService.login's result unchanged.
        return mService.login(username, password, tunnel);
    }


    /**
     * False when COMPANY or SERVER_SIP_HOST is null or empty, as after OperatorSettings.clear or
     * after a load with nothing stored.
     */
    public static boolean isValidSettings(){
        return !(COMPANY == null || COMPANY.length() == 0
                || SERVER_SIP_HOST == null || SERVER_SIP_HOST.length() == 0);
    }

    public int getRingtone() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference holds the choice as a string: "2" gives music, "3" gives game, and "1" or
        // any other value gives the ring sound.
        String index = sharedPrefs.getString(RINGTONE, "1");
        int id = R.raw.ring;
        if (index.equals("1")) {
            id = R.raw.ring;
        } else if (index.equals("2")) {
            id = R.raw.music;
        } else if (index.equals("3")) {
            id = R.raw.game;
        }
        return id;

    }

    public int getIgnoreCallAfter() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An index n from "1" to "5" maps to n times 10, so "3" gives 30; any other value keeps
        // the default 10.
        String index = sharedPrefs.getString("ignore_call_after", "1");
        int ignoreCallAfter = 10;
        if (index.equals("1")) {
            ignoreCallAfter = 10;
        } else if (index.equals("2")) {
            ignoreCallAfter = 20;
        } else if (index.equals("3")) {
            ignoreCallAfter = 30;
        } else if (index.equals("4")) {
            ignoreCallAfter = 40;
        } else if (index.equals("5")) {
            ignoreCallAfter = 50;
        }
        return ignoreCallAfter;
    }
    public void putDidNumber(String didNumber) {
        // An empty number is stored as the localized unavailable text; a null argument throws
        // NullPointerException here.
        if (didNumber.equals("")) {
            didNumber = getString(R.string.did_not_available);
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("did_number", didNumber);
        editor.commit();
    }

    public String getDidNumber() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getString("did_number", getString(R.string.did_not_available));
    }

    private void broadcastState(int callState) {
        // Each handler gets its own Message, because a Message already queued to one handler
        // cannot be sent again.
        Message msgMain = new Message();
        msgMain.arg1 = UPDATE_STATE;
        msgMain.obj = callState;
        // A null handler means that activity has no live handler, so it is skipped.
        if (MainActivity.handler != null)
            MainActivity.handler.sendMessage(msgMain);

        Message msgLogin = new Message();
        msgLogin.arg1 = UPDATE_STATE;
        msgLogin.obj = callState;
        if (LoginActivity.handler != null) {
            // The last login time is refreshed for every state whenever the login screen has a
            // handler, not only after a successful login.
            updateLastLoginTime();
            LoginActivity.handler.sendMessage(msgLogin);
        }

        Message msgIncoming = new Message();
        msgIncoming.arg1 = UPDATE_STATE;
        msgIncoming.obj = callState;
        if (IncomingCallActivity.handler != null)
            IncomingCallActivity.handler.sendMessage(msgIncoming);
    }

    @Override
    public void onState(int callState) {
        switch (callState) {
            case SipService.ST_Offered:
                Intent intent = new Intent(this, IncomingCallActivity.class);
                // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                startActivity(intent);

                break;
        }
        // Runs for every state, including ST_Offered after the incoming screen has been requested;
        // if that screen's handler does not exist yet, it misses this message.
        broadcastState(callState);
    }


    public static String getDebugPurchaseToken(){
        // Builds "inapp:<package name>:android.test.purchased" from the static context.
        return "inapp:"+ context.getPackageName()+":android.test.purchased";
    }


    public boolean didLastLoginElapsedOneHour() {
        long currentTime = System.currentTimeMillis();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaulting to the current time makes diff 0 when no login time is stored, so the result
        // is then false.
        long lastLoginTime = sharedPrefs.getLong(LAST_LOGIN_TIME, currentTime);

        long diff = currentTime - lastLoginTime;

        // 3600000 ms is one hour; a clock set back gives a negative diff and false.
        return diff >= 3600000;
    }

    public void updateLastLoginTime() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(LAST_LOGIN_TIME, System.currentTimeMillis());
        editor.commit();

    }

}
