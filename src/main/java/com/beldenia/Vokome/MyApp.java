/*
 * Application object that binds to SipService when the process starts, keeps the bound service in
 * mService and registers itself as that service's state listener. State changes arrive in onState,
 * which opens the incoming-call screen for an offered call and then forwards the state to each of
 * the main, login and incoming-call screens that has a live static handler. The public static
 * fields hold server and port settings that OperatorSettings resets and reloads. The instance
 * methods read and write credentials and options in the default shared preferences. call and login
 * go through mService, so they depend on the binding having connected.
 */
package com.beldenia.Vokome;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import com.beldenia.admsipphone.ConfigureLog4J;

import java.util.ArrayList;

public class MyApp extends Application implements StateChangeListener {

    public static final boolean SHOW_SERIAL = true;
    // Settings bellow is FALL BACK. It will overwritten by Settings receiving from server
    public static String COMPANY = "";
    public static String API_ADDRESS = "";
    public static final String OPERATOR_API_ADDRESS = "http://ops.example/api/v1/operator";
    public static final boolean OPERATOR_VARIANT = true;
    /**
     * Together with COMPANY, this is what isValidSettings requires to be non-empty. onCreate's
     * OperatorSettings.clear sets both to empty strings, so settings count as invalid until
     * OperatorSettings.load reads saved values.
     */
    public static String SERVER_SIP_HOST = "";
    /**
     * The port fields start at the same defaults that OperatorSettings.load falls back to.
     * OperatorSettings.clear in onCreate sets them to 0, so they hold 0 until load runs.
     */
    public static Integer LOCAL_TUNNEL_PORT = 5066;
    public static String SERVER_TUNNEL_HOST = "";
    public static Integer SERVER_TUNNEL_PORT = 5243;
    public static Integer SERVER_SIP_PORT = 5060;
    public static Integer LOCAL_SIP_PORT = 5065;
    public final static String RINGTONE = "ringtone";
    public final static String AUTO_LOGIN = "autoLogin";
    public static Integer RTP_PORT_START = 30000;
    public static Integer RTP_PORT_END = 35000;
    public static Boolean SHOW_TIMER = true;
    public static boolean IN_APP_PURCHASE_ENABLED = false;
    public static final int HTTP_TIMEOUT = 10 * 1000; // milliseconds
    /**
     * OperatorSettings.load replaces this with the stored value, falling back to 30000 when
     * nothing is stored.
     */
    public static Integer LOGIN_TIMEOUT = 30 * 1000; // seconds * milliseconds
    // Purchase SKUs
    public static ArrayList<String> skuList = null;
    public static final int LOGIN_LENGTH_MIN = 4;
    public static final int LOGIN_LENGTH_MAX = 15;
    public static final int PASSWORD_LENGTH_MIN = 6;
    public static final int PASSWORD_LENGTH_MAX = 15;
    public static final int LOGIN = 3;
    public static final int LOGIN_CANCEL = 4;
    public static final int PICK_CONTACT = 1001;
    public static final int PICK_HISTORY_NUMBER = 0;
    public static final int SET_CONNECT_TIME = 101;
    /**
     * Put in arg1 of every message broadcastState sends, with the service state boxed in obj.
     */
    public static final int UPDATE_STATE = 0;
    public static final int UPDATE_RATE = 8;
    public static final int UPDATE_BALANCE = 1;
    public static final int UPDATE_UI = 9;
    public static final int HOT_LINE_CALL = 29;
    public static final int COMMIT_HISTORY = 201;
    public static final boolean DEBUG_PURCHASE_TOEKN = false;
    public static final Boolean DEBUG = false;
    /**
     * Set first thing in onCreate. getMyAppContext returns null before that, and
     * getDebugPurchaseToken would fail on it.
     */
    static Context context;
    public static Boolean ONLINE_PAYMENT_LINK = false;
    public static Boolean HELP_ENABLED = false;
    public static String SUPPORT_EMAIL = "";
    public static String SUPPORT_CALL_LINES = "";
    public static String CUSTOMER_PORTAL_LINK = "";
    /**
     * Assigned in onServiceConnected and null until the binding connects.
     */
    SipService mService;
    public final static String USERNAME = "username";
    public final static String PASSWORD = "password";
    public final static String OPERATOR_CODE = "operatorCode";
    public final static String TUNNEL = "tunnel";
    public final static String AUTO_START = "autoStart";
    public final static String CODECS = "G729";
    public static final int EXIT_APP = 2;
    public static final String LAST_LOGIN_TIME = "last_login_time";
    public static final int DTMF_DURATION = 300;
    /**
     * Initialised from SERVER_SIP_HOST when the object is constructed, so it keeps that string and
     * does not follow later assignments to the static field.
     */
    String proxy = SERVER_SIP_HOST;
    public static final int ANSWER_CALL = 6;
    public static final int HANGUP_CALL = 7;
    public static final int TIMER_DISPLAY_TICK = 5;
    /**
     * True from onServiceConnected until onServiceDisconnected.
     */
    boolean mBound = false;
    boolean loginShown = false;

	@Override
	public void onCreate(){
		// Stored before anything else so the static accessors can reach the context during the
		// rest of start-up.
		MyApp.context = getApplicationContext();
        ConfigureLog4J.configure();
        // Resets the static server settings to empty strings and zero ports; they keep those
        // values until OperatorSettings.load fills them.
        OperatorSettings.clear();
		Intent intent = new Intent(this, SipService.class);
		// Passing BIND_IMPORTANT without BIND_AUTO_CREATE means this bind does not create
		// SipService by itself. mConnection connects once the service is running.
		bindService(intent, mConnection, Context.BIND_IMPORTANT);
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		// Releases the binding made in onCreate.
		unbindService(mConnection);
		super.onTerminate();
	}

	public static Context getMyAppContext(){
		return MyApp.context;
	}

	public void call(String number){
		// Delegates to the bound service, which requires onServiceConnected to have run.
		mService.call(number);
	}

    /**
     * Both overloads write with commit(), so the values are on disk when they return. This
     * overload leaves any stored operator code as it was.
     */
    public void saveConfig(String name, String pwd, boolean tunnel) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(USERNAME, name);
		ed.putString(PASSWORD, pwd);
		ed.putBoolean(TUNNEL, tunnel);
		ed.commit();
	}

    public void saveConfig(String name, String pwd, String operatorCode, boolean tunnel) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(USERNAME, name);
        ed.putString(PASSWORD, pwd);
        ed.putString(OPERATOR_CODE, operatorCode);
        ed.putBoolean(TUNNEL, tunnel);
        ed.commit();
    }

    public boolean getAutoStart() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
		return sp.getBoolean(AUTO_START, false);
	}

	/**
	 * Defaults to true when never set, while getAutoStart and getTunnel default to false.
	 */
	public boolean getAutoLogin() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
		return sp.getBoolean(AUTO_LOGIN, true);
	}

    public String getUserName() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
		return sp.getString(USERNAME, "");
	}

    public String getPassword() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
		return sp.getString(PASSWORD, "");
	}

    public String getOperatorCode() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
        return sp.getString(OPERATOR_CODE, "");
    }

    public String getImageName() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
        return sp.getString(OperatorSettings.IMAGE_NAME, "");
    }

    public String getHostAddress() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
        return sp.getString(OPERATOR_CODE, "");
    }

    public boolean getTunnel() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);		
		return sp.getBoolean(TUNNEL, false);
	}	
	
	/**
	 * Reads the saved credentials and returns false without calling the service if either one is
	 * empty. Otherwise the result is whatever the service's login returns.
	 */
	public boolean login(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
		String username = sp.getString(USERNAME, "");
		String password = sp.getString(PASSWORD, "");
		boolean tunnel = sp.getBoolean(TUNNEL, false);
		
		if(username.length() != 0 && password.length() != 0) {
			// Appends the company after a dollar sign. For example, user 1001 with COMPANY demo
			// becomes 1001$demo, and with an empty COMPANY it becomes 1001$.
			username = String.format("%s$%s", username, COMPANY);

			return mService.login(username, password, tunnel);
		}
		
		return false;
	}

    public static boolean isValidSettings() {
        return (COMPANY  != null && COMPANY.length() != 0)
              && (SERVER_SIP_HOST != null && SERVER_SIP_HOST.length() != 0);
    }

    /**
     * Maps the stored option string to a raw resource: 1 gives ring, 2 gives music and 3 gives
     * game. A missing key reads as 1, and any other value also falls back to ring.
     */
    public int getRingtone() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
		String option = sp.getString(RINGTONE, "1");
		int ringtone = R.raw.ring;
		
		if(option.equals("1")) {
			ringtone = R.raw.ring;
		} else if(option.equals("2")) {
			ringtone = R.raw.music;
		} else if(option.equals("3")) {
			ringtone = R.raw.game;
		}		
		
		return ringtone;
	}

    /**
     * Maps options 1 to 5 onto 10, 20, 30, 40 or 50. A missing key reads as 1, and any other value
     * yields 10.
     */
    public int getIgnoreCallAfter() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
        String option = sp.getString("ignore_call_after", "1");
        int ignoreCallAfter = 10;

        if(option.equals("1")) {
            ignoreCallAfter = 10;
        } else if(option.equals("2")) {
            ignoreCallAfter = 20;
        } else if(option.equals("3")) {
            ignoreCallAfter = 30;
        } else if(option.equals("4")) {
            ignoreCallAfter = 40;
        } else if(option.equals("5")) {
            ignoreCallAfter = 50;
        }

        return ignoreCallAfter;
    }

    /**
     * did_number must not be null, because equals is called on it. An empty value is stored as the
     * localized not-available text, which is also what getDidNumber returns when nothing is
     * stored.
     */
    public void putDidNumber(String did_number) {
        String number = did_number;

        if(did_number.equals("")) {
            number = this.getString(R.string.did_not_available);
        }
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
		SharedPreferences.Editor ed = sp.edit();

		ed.putString("did_number", number);
		ed.commit();
	}

    public String getDidNumber() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);

		return sp.getString("did_number", this.getString(R.string.did_not_available));
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast holds only for the local binder that SipService returns within this
			// process.
			SipService.LocalBinder binder = (SipService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		    // From here on, onState receives the service's state changes.
		    MyApp.this.mService.setStateListener(MyApp.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; mService keeps its reference.
			mBound = false;
		}
	};

    private void broadcastState(int state) {
        // A separate Message is built for each receiver, because a Message already queued on one
        // handler cannot be sent again.
        Message msgMain = new Message();
        msgMain.arg1 = UPDATE_STATE;
        msgMain.obj = state;

        if (MainActivity.handler != null) {
            MainActivity.handler.sendMessage(msgMain);
        }

        Message msgLogin = new Message();
        msgLogin.arg1 = UPDATE_STATE;
        msgLogin.obj = state;

        if(LoginActivity.handler != null) {
            // The last-login time is refreshed on every state change while the login screen's
            // handler exists, not only after a successful login.
            updateLastLoginTime();
            LoginActivity.handler.sendMessage(msgLogin);
        }

        Message msgIncoming = new Message();
        msgIncoming.arg1 = UPDATE_STATE;
        msgIncoming.obj = state;

        if (IncomingCallActivity.handler != null) {
            IncomingCallActivity.handler.sendMessage(msgIncoming);
        }
    }

    @Override
    public void onState(int state) {

        // Only ST_Offered triggers extra work; every state, including this one, is broadcast
        // afterwards.
        switch (state) {
            case SipService.ST_Offered:
                // on incoming, run incoming call activity
                Intent intent = new Intent(MyApp.this, IncomingCallActivity.class);
                // NEW_TASK is needed to start an activity from the application rather than from an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(intent);
                break;
        }
        // broadcasting state
        broadcastState(state);
    }

    public static String getDebugPurchaseToken() {
        String packageName = MyApp.context.getPackageName();
        // Yields inapp:<package name>:android.test.purchased and needs the context set in
        // onCreate.
        return "inapp:" + packageName + ":android.test.purchased";
    }

    public boolean didLastLoginElapsedOneHour() {
        long currentTime =  System.currentTimeMillis();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
        // When no login time is stored, the default equals the current time, so the elapsed time
        // is 0 and the method returns false.
        long lastLoginTime = sp.getLong(LAST_LOGIN_TIME, currentTime);
        long elapsedTime = currentTime - lastLoginTime;
        // This is 1000 * 60 * 60 = 3,600,000 milliseconds. A login stored 59 minutes ago gives
        // false, and one stored 61 minutes ago gives true.
        long secondsInOneHour = (1000 * 60) * 60;
        return (elapsedTime >= secondsInOneHour);
    }

    public void updateLastLoginTime() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong(LAST_LOGIN_TIME, System.currentTimeMillis());
        ed.commit();
    }
}
