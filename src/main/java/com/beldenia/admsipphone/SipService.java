/*
 * Runs a SIP phone as a sticky foreground Android service around a LinphoneUA instance, an
 * optional local tunnel client and an integer login and call state. onCreate registers phone and
 * connectivity receivers and calls initialize, which creates the UA, starts the watchdog and
 * registration timers and starts the tunnel; it then posts the notification. UA callbacks, timers
 * and call-control methods change state only through updateState, which informs the listener and
 * refreshes the notification. The watchdog calls shutdown and then initialize when the IP, tunnel
 * status or login result requires it, and initialize logs in again with the stored credentials.
 * Call history records and in-app billing are also kept here.
 */
package com.beldenia.admsipphone;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.beldenia.admsipphone.db.HistoryRecord;
import com.beldenia.admsipphone.db.SipPhoneDBHelper;
import com.beldenia.admsipphone.linphone.LinphoneUA;
import com.beldenia.billing.utils.InAppBillingManager;
import com.beldenia.billing.utils.InAppBillingResult;
import com.beldenia.voiptunnel.ClientTunnel;
import com.beldenia.voiptunnel.TimerNotifiable;
import com.beldenia.voiptunnel.Timers;
import com.beldenia.voiptunnel.Utils;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

// This class holds the SIP user agent and keeps its state

public class SipService extends Service implements SipEventListener {
	static final String TAG = "SipService";
	static Logger log = Logger.getLogger(SipService.class);

	/**
	 * One ID, so each showNotification call replaces the same foreground notification.
	 */
	final static Integer NOTIFICATION_ID = 1;
	private final IBinder mBinder = new LocalBinder();

	// SIP Constants
	public static final int SHUTDOWN_MSG = 0;
	public static final int INITIALIZE_MSG = 1;
	/**
	 * Registration period in seconds: passed to the UA by addAccount and, times 1000, used as the
	 * 300000 ms registration timer.
	 */
	public static final int REGISTER_REFRESH = 300;

	StateChangeListener mStateListener;

	/**
	 * Seconds (17000 ms) after login before a login that has not completed is marked
	 * ST_LoginFailed.
	 */
	final public static int REGISTRATION_TIMEOUT = 17;
	/**
	 * Watchdog period in seconds, passed to the timer as 7000 ms.
	 */
	final public static int WATCHDOG_TIMEOUT = 7;
	boolean mRegistered = false;
	boolean mInitialized = false;
	/**
	 * Written only by the connectivity receiver and false until it fires; the watchdog treats
	 * false as having no network.
	 */
	boolean mNetworkUp = false;
	boolean mIsSecure = false;
	/**
	 * IP the current session was set up on; the watchdog restarts everything when the interface IP
	 * differs from it.
	 */
	String mCurrentIP = "";
	Handler mainHandler;
	/**
	 * Overwritten from the app setting on every watchdog tick and by login.
	 */
	boolean mIsTunnel = true;
	/**
	 * State codes are ordered: checks such as mState >= ST_LoggedIn treat all call states (5 to 9)
	 * as logged in, and only ST_Null lies below ST_LoginFailed.
	 */
	public static final int ST_Null = 0;
	public static final int ST_LoginFailed = 1;
	public static final int ST_LoggedOut = 2;
	public static final int ST_LoggingIn = 3;
	public static final int ST_LoggedIn = 4;
	public static final int ST_Connecting = 5;
	public static final int ST_Connected = 6;
	public static final int ST_Disconnecting = 7;
	public static final int ST_Disconnected = 8;
	public static final int ST_Offered = 9;
	int mState = ST_Null;
	Date mCreateDate;
	String mLogin;
	String mPassword;
	/**
	 * Linphone id of the single tracked call; null means idle, and a second incoming call is
	 * refused while it is set.
	 */
	String mCurrentCall;
	String mCalledNumber;
	String mOriginalCalledNumber;
	Date mConnectTime;
	ToneGenerator mRingbackPlayer;
	private static final int TONE_RELATIVE_VOLUME = 50;
	Timers.Timer mRegistrationTimer;
	Timers.Timer mWatchdogTimer;
	Timers.Timer mLoginTimer;

	// ===================== LINPHONE Specific ===================
	LinphoneUA ua;
	MyApp app;
	Account account;
	String rate;

	// initialize local variables
	public SipService() {
		mCreateDate = new Date();
		// Starting point for the watchdog's IP comparison.
		mCurrentIP = Utils.getIPAddress(true);
	}

	// return binder if a client binds to the service
	public IBinder onBind(Intent intent) {
		// In-process clients cast this to LocalBinder to reach the service itself.
		return mBinder;
	}

	// handle intent
	public int onStartCommand(Intent intent, int flags, int startId) {
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	// This method will be called by the system when the service is first
	// created.
	public void onCreate() {

		// Listen for phone state and connectivity changes
		IntentFilter callFilter = new IntentFilter(
				TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		callFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		registerReceiver(mPhoneReceiver, callFilter);
		IntentFilter netFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		netFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		registerReceiver(mNetworkStateReceiver, netFilter);
		// Handler on the main looper
		mainHandler = new Handler(getBaseContext().getMainLooper());

		// The manager must exist before initInAppBilling below, which only starts setup on it.
		if (MyApp.IN_APP_PURCHASE_ENABLED)
			inAppBillingManager = new InAppBillingManager(this);

		// Initialize and start variables and settings
		initialize();

		// Runs after initialize so the first notification text shows the state, and
		// startForeground keeps the service in the foreground.
		showNotification();
		// Initialize InAppBilling Library

		initInAppBilling();

		super.onCreate();
	}

	/**
	 * Setup is asynchronous; on failure it only logs, and on success purchases are queried only
	 * when the app's stored user name is non-empty.
	 */
	void initInAppBilling() {
		if (MyApp.IN_APP_PURCHASE_ENABLED)
			inAppBillingManager
					.startSetup(new InAppBillingManager.OnIabSetupFinishedListener() {

						@Override
						public void onIabSetupFinished(InAppBillingResult result) {
							Log.d(TAG,
									"InAppBillingService Setup finished.");
							if (!result.isSuccess()) {
								// Oh noes, there was a problem.
								Log.i(TAG,
										"failed...");
								return;
							} else if (inAppBillingManager != null) {
								Log.d(TAG,
										"Setup successful. Querying inventory.");
								String username = ((MyApp) getApplicationContext())
										.getUserName();
								if (!username.equals("")) {
									inAppBillingManager.getPurchases();
								}

							}
						}
					});
	}

	@Override
	public void onDestroy() {
		if (inAppBillingManager != null)
			inAppBillingManager.dispose();
		// Stops the timers and the tunnel and detaches the UA listener before the receivers are
		// removed.
		shutdown(false);
		unregisterReceiver(mPhoneReceiver);
		unregisterReceiver(mNetworkStateReceiver);
		if (mRingbackPlayer != null)
			mRingbackPlayer.release();
		stopForeground(true);
		super.onDestroy();
	}

	private void showNotification() {

		// Creates an explicit intent for an Activity in your app
		PendingIntent resultPendingIntent = null;
		// Only ST_Null lies below ST_LoginFailed, so tapping opens LoginActivity only before any
		// login or after logout; every other state opens MainActivity.
		if (mState >= ST_LoginFailed) {
			Intent resultIntent = new Intent(this, MainActivity.class);
			resultPendingIntent = PendingIntent.getActivity(this, 0,
					resultIntent, 0);
		} else {
			Intent resultIntent = new Intent(this, LoginActivity.class);
			resultPendingIntent = PendingIntent.getActivity(this, 0,
					resultIntent, 0);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getText(R.string.app_name))
				.setLargeIcon(getBitmap(R.drawable.ic_launcher));
		mBuilder.setContentText(getStateStr());
		mBuilder.setContentIntent(resultPendingIntent);
		startForeground(NOTIFICATION_ID, mBuilder.getNotification());

	}

	/**
	 * Draws the drawable into a new ARGB bitmap sized to the platform's large notification icon
	 * dimensions.
	 */
	private Bitmap getBitmap(int res) {
		// get the required with & height of notification's Bitmap large icon
		int mLargeIconWidth = (int) SipService.this.getResources()
				.getDimension(android.R.dimen.notification_large_icon_width);
		int mLargeIconHeight = (int) SipService.this.getResources()
				.getDimension(android.R.dimen.notification_large_icon_height);

		// Draw a drawable into notification's Bitmap large icon
		Drawable shape = SipService.this.getResources().getDrawable(res);
		Bitmap icon = Bitmap.createBitmap(mLargeIconWidth, mLargeIconHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		shape.setBounds(0, 0, mLargeIconWidth, mLargeIconHeight);
		shape.draw(canvas);
		return icon;
	}

	public void setStateListener(StateChangeListener listener) {
		mStateListener = listener;
	}

	// Initialize the UA, timers and tunnel
	public boolean initialize() {

		// The UA is created once and survives shutdown(false); only shutdown(true) nulls it so
		// that this block builds a fresh one. If creation throws, the method returns false before
		// any timer or the tunnel starts.
		if (ua == null) {
			try {
				app = (MyApp) getApplication();

				// Initialize LinPhone UA
				ua = new LinphoneUA(getBaseContext(), "G729");
				ua.setRingId(app.getRingtone());
				ua.setUserAgent("Test", "0.1");

			} catch (Exception e) {
				log.fatal(e.getMessage(), e);
				// without a UA nothing starts; the next call tries again
				return false;
			}

		}

		// A repeated call while initialized does nothing more, so the listener and timers are not
		// added twice.
		if (mInitialized) {
			return true;
		}

		// Start LinPhone UA Event Listeners

		ua.addEventListener(this);

		mInitialized = true;

		// Order: watchdog first, then the tunnel, then the registration timer.
		startWatchdogTimer();

		// Start TUN Client
		if (mIsTunnel == true) {
			String device = "127.0.0.1";
			String lip = Utils.getIPAddress(true);
			ClientTunnel.getInstance().start(device, MyApp.LOCAL_SIP_PORT, lip,
					MyApp.LOCAL_TUNNEL_PORT, MyApp.SERVER_TUNNEL_HOST,
					MyApp.SERVER_TUNNEL_PORT, device, MyApp.RTP_PORT_START,
					MyApp.RTP_PORT_END);
		}

		startRegistrationTimer();

		mInitialized = true;

		// After a watchdog restart, shutdown has left the state at ST_LoggedOut (above ST_Null),
		// so login runs again with the saved credentials; after logout (ST_Null) it does not.
		if (mState > ST_Null)
			login(this.mLogin, this.mPassword, mIsTunnel);

		return mInitialized;

	}

	// Stop timers and tunnel; optionally drop the UA to force
	// re-initialization
	public void shutdown(boolean fullReset) {

		// Detaching first keeps UA callbacks from changing the state while the timers and the
		// tunnel are torn down.
		if (ua != null)
			ua.removeEventListener(this);

		// Stop registration timers
		stopRegistrationTimer();

		// Stop Watchdog timer
		stopWatchdogTimer();

		// Stop Login Timer
		stopLoginTimer();

		// Stop TUN Client
		ClientTunnel.getInstance().stop();

		// A full reset clears the UA configuration and drops the instance so that initialize
		// builds a new one; restartService(true) takes this path.
		if (fullReset == true && ua != null) {
			ua.clearAllConfig();
			// drop the UA so that it is created again on the next initialize
			ua = null;
		}

		// mInitialized is cleared before the state change, so updateState below refreshes the
		// notification without calling the listener.
		mInitialized = false;

		// Set state to logged out
		if (this.mState != SipService.ST_Null)
			updateState(SipService.ST_LoggedOut);

	}

	// Watchdog timer: restarts the service when the IP or the tunnel state
	// changes, or after a failed login
	private void startWatchdogTimer() {

		// Each tick reloads the tunnel preference and checks the network, the IP and the tunnel
		// status.
		mWatchdogTimer = Timers.getInstance().startTimer(new TimerNotifiable() {
			public boolean onTimer(Object data) {
				MyApp app = (MyApp) getApplication();
				mIsTunnel = app.getTunnel();
				String ip = Utils.getIPAddress(true);
				log.trace(String.format(
						"State (%s) current IP (%s) - interface IP (%s)",
						mState, mCurrentIP, ip));
				// With no network the stored IP is cleared, so once the network returns the IPs
				// differ and the else branch restarts the session; a logged-in or in-call state
				// drops to ST_LoggedOut.
				if (mNetworkUp == false) {
					mCurrentIP = "";
					if (mState >= ST_LoggedIn)
						updateState(ST_LoggedOut);
				} else {
					boolean tunnelUp = ClientTunnel.getInstance().getStatus() == ClientTunnel.Status.Started;
					// Example: the tunnel is enabled but ClientTunnel is not Started, or it is
					// disabled while Started, or a login timed out into ST_LoginFailed. Each case
					// leads to shutdown(false) and initialize(), and mCurrentIP advances only when
					// initialize reports success.
					if (!(mCurrentIP.equals(ip))
							|| (mIsTunnel == true && tunnelUp == false)
							|| (mIsTunnel == false && tunnelUp == true)
							|| mState == ST_LoginFailed) {

						// shutdown stops this very timer, and initialize starts a replacement.
						shutdown(false);
						if (initialize() == true)
							mCurrentIP = ip;

					}
				}
				return false;
			}
		}, WATCHDOG_TIMEOUT * 1000, false, null, null);

	}

	private void stopWatchdogTimer() {
		if (mWatchdogTimer != null)
			Timers.getInstance().stopTimer(mWatchdogTimer);
	}

	// Periodically refresh the registration while logged in
	private void startRegistrationTimer() {
		mRegistrationTimer = Timers.getInstance().startTimer(
				new TimerNotifiable() {
					public boolean onTimer(Object data) {
						// Refreshes only when logged in or in a call; before that, registration
						// comes from addAccount during login.
						if (mState >= ST_LoggedIn) {
							ua.refreshRegisters();

							return false;
						}
						return false;
					}
				}, (REGISTER_REFRESH * 1000), false, null, null);
	}

	private void stopRegistrationTimer() {
		Timers.getInstance().stopTimer(mRegistrationTimer);
	}

	private void startLoginTimer() {
		mLoginTimer = Timers.getInstance().startTimer(new TimerNotifiable() {
			public boolean onTimer(Object data) {
				// 17 s after login, any state short of ST_LoggedIn becomes ST_LoginFailed, which
				// the watchdog answers with a restart and a new login.
				if (mState < ST_LoggedIn)
					updateState(ST_LoginFailed);
				return true;
			}
		}, REGISTRATION_TIMEOUT * 1000L, true, null);
	}

	private void stopLoginTimer() {
		Timers.getInstance().stopTimer(mLoginTimer);
	}

	// Login: stores the credentials and the tunnel flag, then registers the
	// SIP account
	public boolean login(String pLogin, String pPassword, boolean pTunnel) {
		// Credentials and the tunnel flag are stored even when not initialized, so initialize can
		// reuse them later.
		mLogin = pLogin;
		mPassword = pPassword;
		mIsTunnel = pTunnel;

		if (!mInitialized)
			return false;

		// Already logging in, logged in or in a call: nothing is registered again and true is
		// returned.
		if (mState >= ST_LoggingIn)
			return true;

		Log.d(TAG, String.format("login (%s)", pLogin));

		// build SIP Account
		addAccount();
		// Update Internal State.

		updateState(ST_LoggingIn);

		// add a timer to protect our sip app from wrong username/password
		stopLoginTimer();
		// The old timer is stopped first so that only one login timeout is pending.
		startLoginTimer();

		return true;
	}

	private void deleteConfig() {

		String path = getBaseContext().getFilesDir().getPath();
		File f = new File(path);
		if (f.isDirectory()) {
			String[] children = f.list();
			for (int i = 0; i < children.length; i++) {
				new File(f, children[i]).delete();
			}
		}

	}

	/**
	 * Setting ST_Null keeps initialize from logging in again; the timers and the tunnel keep
	 * running.
	 */
	public void logout() {
		if (mInitialized) {
			hangupAll();
			updateState(ST_Null);
			ua.clearAllConfig();

		}
	}

	/* ----------------------- LinPhone Methods ------------------------- */
	private boolean addAccount() {
		// getProxy picks the local tunnel endpoint or the server SIP address according to
		// mIsTunnel; the host is passed twice and the last argument is the negated tunnel flag.
		MyNetAddress address = getProxy();

		ua.addAccount(mLogin, mPassword, address.host, address.host,
				address.port, REGISTER_REFRESH, !mIsTunnel);

		return true;

	}

	@Override
	public void onRegistrationChanged(String acctId, boolean isRegistered) {
		// this will be called when registration gets ok or failed
		// you can save the 'active' state if there is only one account
		Log.d(TAG, String.format("Registration changed : registered (%b)",
				isRegistered));
		mRegistered = isRegistered;

		// Update SIP State

		if (isRegistered == true && mState == ST_LoggingIn) {
			// Only a pending login moves to ST_LoggedIn; losing registration leaves the state
			// unchanged.
			updateState(ST_LoggedIn);
		}
	}

	@Override
	public void onMediaActive(String call_id) {

	}

	@Override
	public void onMediaError(String call_id) {
		// A media error ends the call the same way a disconnect does.
		updateState(ST_Disconnected);
	}

	@Override
	public void onMediaNone(String call_id) {
		updateState(ST_Disconnected);
	}

	@Override
	public void onCallConfirmed(String call_id) {
		updateState(SipService.ST_Connected);
	}

	@Override
	public void onCallDisconnected(String call_id) {
		// Verify if we are disconnected (i.e. change Internal state), i.e. what
		// we need to do

		if (mCurrentCall != null && call_id.equals(mCurrentCall)) {
			// Events for other calls, such as a refused second incoming call, are ignored.
			updateState(SipService.ST_Disconnected);

		}

	}

	@Override
	public void onCallConnecting(String call_id) {
		// update the status to be connecting for the caller
		mCurrentCall = call_id;
		updateState(SipService.ST_Connecting);
	}

	@Override
	public void onCallIncoming(String call_id) {
		// Incoming Call, set internal state to offered and notify the listener

		ua.setRingId(app.getRingtone());

		// check if there is already a call ongoing
		if (mCurrentCall != null) {
			// terminate the incoming call.
			ua.terminateCall();
		} else {
			// With no current call the offer becomes the tracked call; otherwise the branch above
			// ends it and the state stays as it is.
			mCurrentCall = call_id;
			updateState(SipService.ST_Offered);
		}

	}

	@Override
	public void onCalling(String call_id) {
		mCurrentCall = call_id;
		updateState(ST_Connecting);
	}

	/**
	 * update the state of call
	 * 
	 * 
	 */
	private void updateState(int state) {
		// The listener sees state changes only while initialized, but the notification is
		// refreshed in every case.
		mState = state;
		if (mStateListener != null && mInitialized)
			mStateListener.onState(mState);

		switch (mState) {

		case ST_LoggedIn:
			break;
		case ST_Connected:
			// Timestamp read by getConnectTime, taken when the call is confirmed.
			mConnectTime = new Date();
			stopRingBackTone();
			break;
		// ST_Disconnected is transient: the call id is cleared, then a recursive call moves to
		// ST_LoggedIn. The listener therefore receives 8 and then 4, and the notification ends up
		// showing logged in.
		case ST_Disconnected:
			mCurrentCall = null;
			stopRingBackTone();
			updateState(ST_LoggedIn);
			break;
		default:
			break;

		}

		showNotification();
	}

	/**
	 * Returns the current internal state
	 */
	public int getState() {
		return mState;
	}

	public void stopRingBackTone() {

		if (mRingbackPlayer != null) {
			// Synchronized on the player so that start and stop calls from different threads are
			// serialized.
			synchronized (mRingbackPlayer) {
				mRingbackPlayer.stopTone();

			}
		}
	}

	public void hangup(int code) {
		ua.terminateCall();
	}

	public void hangupAll() {
		ua.hangupAll();

	}

	public void answer() {
		if (mCurrentCall != null) {
			ua.acceptCall(mCurrentCall);
		}
	}

	public void sendDTMF(String dtmf) {
		// send the dtmf string to callee if appropriate

		if (mCurrentCall != null) {

			// DTMF is sent only while a call is tracked, with one UA call per character.
			for (char c : dtmf.toCharArray()) {
				ua.sendDtmf(c);
			}
		}
	}

	public void stopDTMF() {
		ua.stopDtmf();
	}

	public void playDTMF(String dtmf) {
		// Plays locally, one character at a time, with no check for a current call.
		for (char c : dtmf.toCharArray()) {
			ua.playDtmf(c);
		}
	}

	public void playDTMF(String dtmf, int duration) {
		for (char c : dtmf.toCharArray()) {
			ua.playDtmf(c, duration);
		}
	}

	public class LocalBinder extends Binder {
		/**
		 * In-process binding hands back the service instance for direct method calls.
		 */
		SipService getService() {
			return SipService.this;
		}
	}

	public CallInfo getCallInfo() {
		if (mCurrentCall == null) {
			return null;
		} else
			return ua.getCallInfo(mCurrentCall);
	}

	private MyNetAddress getProxy() {

		MyNetAddress result = new MyNetAddress();

		if (mIsTunnel == true) {
			result.host = "127.0.0.1";

			result.port = MyApp.LOCAL_SIP_PORT;
		} else {
			result.host = MyApp.SERVER_SIP_HOST;

			result.port = MyApp.SERVER_SIP_PORT;
		}

		return result;
	}

	public void call(String pDestination) {
		// Example: "+1 (555) 123-4567" becomes "001 (555) 123-4567" when the leading "+" is
		// rewritten, then "0015551234567" once spaces, dashes, parentheses and pluses are removed.
		// A leading "011" is also rewritten to "00", and mOriginalCalledNumber keeps the raw
		// input.
		String dest = pDestination.replaceAll("^(\\+|011)", "00");
		// format the calling number
		mOriginalCalledNumber = pDestination;
		String destination = dest.replaceAll("[\\s\\-\\(\\)\\+]", "");
		// A destination made only of separators dials nothing and leaves mCalledNumber unchanged.
		if (destination.length() == 0)
			return;

		mCalledNumber = destination;
		MyNetAddress address = getProxy();

		String tCalledNumber = Utils2.arabicToEnglishDigits(mCalledNumber);

		String dialStr = "sip:" + tCalledNumber + "@" + address.host + ":"
				+ address.port;
		ua.makeCall(dialStr);

	}

	/**
	 * We use this function to build a currentState string for main
	 * activity's UI status update
	 */
	public String getStateStr() {
		String result = "";
		// ST_LoginFailed has no case and yields the empty string.
		switch (mState) {
		case ST_Disconnected:
			result = getString(R.string.disconnected);
			break;
		case ST_Connecting:
			result = getString(R.string.connecting);
			break;
		case ST_Connected:
			result = getString(R.string.connected);
			break;
		case ST_Disconnecting:
			result = getString(R.string.disconnecting);
			break;
		case ST_Offered:
			result = getString(R.string.offered);
			break;
		case ST_LoggedIn:
			result = getString(R.string.logged_in);
			break;
		case ST_LoggingIn:
			result = getString(R.string.logging_in);
			break;
		case ST_LoggedOut:
			result = getString(R.string.logged_out);
			break;
		case ST_Null:
			result = getString(R.string.st_null);
			break;

		}
		return result;
	}

	public String getCalledNumber() {
		return mCalledNumber;
	}

	public String getOriginalCalledNumber() {
		return mOriginalCalledNumber;
	}

	// from: "sip:12345678@host"
	// to: "12345678"
	public String parseCaller(String raw) {
		// Example: "sip:12345678@host" becomes "12345678@host" and then "12345678"; "<sip:100@h>"
		// becomes "100@h>" and then "100". Input without "sip:" or "@" is returned unchanged, and
		// null becomes "".
		String number = raw;

		if (number != null) {// extract the number from sip:xxxx@yyyy
			// part their is sip:
			if (number.contains("sip:")) {
				int i = number.indexOf("sip:");
				number = number.substring(i + 4);
			}

			// part their is @yyyy
			int j = number.indexOf("@");
			if (j > -1)
				number = number.substring(0, j);
		}

		return number == null ? "" : number;
	}

	public boolean isConnected() {
		return mState == ST_Connected;
	}

	public Date getCreateDate() {
		return mCreateDate;
	}

	public Date getConnectTime() {
		return mConnectTime;
	}

	// -------for ringback tone-------//
	public void startRingBackTone() {
		// The tone generator is created once on first use; if the platform refuses it, the tone is
		// skipped and creation is tried again next time.
		if (mRingbackPlayer == null) {
			try {
				mRingbackPlayer = new ToneGenerator(
						AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME);
			} catch (RuntimeException e) {
				Log.w(TAG,
						"Exception caught while creating local tone generator: "
								+ e);
				mRingbackPlayer = null;
			}
		}

		if (mRingbackPlayer != null)
			synchronized (mRingbackPlayer) {
				mRingbackPlayer.startTone(ToneGenerator.TONE_SUP_RINGTONE);
			}

	}

	private final BroadcastReceiver mPhoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Hang up the SIP call when a regular call goes off-hook
			String extraState = intent
					.getStringExtra(TelephonyManager.EXTRA_STATE);

			// Only off-hook acts: a cellular call being answered or placed ends the SIP call
			// through hangup, while ringing and idle are ignored.
			if (extraState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

			} else if (extraState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				hangup(603);

			} else if (extraState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			}

		}
	};

	private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			// A missing extra counts as connected.
			mNetworkUp = !noConnectivity;
		}
	};

	HistoryRecord mHistoryRecord = null;

	public synchronized void setHistoryRecord(HistoryRecord historyRecord) {
		this.mHistoryRecord = historyRecord;
	}

	public synchronized void setConnectTime() {
		// Written only the first time, while the value is still 0; a record must already be set
		// through setHistoryRecord.
		if (mHistoryRecord.getConnectTime() == 0) {
			mHistoryRecord.setConnectTime(System.currentTimeMillis());
		}
	}

	public synchronized void commitHistoryRecord() {
		if (mHistoryRecord != null) {
			Log.d("JAVA", "not null");

			mHistoryRecord.setEndTime(System.currentTimeMillis());

			// The record is stored only when canSaveRecord allows it, and addCallToHistory then
			// resets it for reuse.
			if (mHistoryRecord.canSaveRecord()) {
				Log.d("JAVA", "can save");
				addCallToHistory(mHistoryRecord);
			}

		}
	}

	/* Call History Functions */
	// this function adds a call record into the database.
	public synchronized void addCallToHistory(HistoryRecord historyRecord) {
		Log.d("JAVA", "adding to call history");
		SipPhoneDBHelper dbHelper = new SipPhoneDBHelper(this);
		dbHelper.insertHistoryRecord(historyRecord);

		// Reset after the insert so the same object can be filled for the next call.
		historyRecord.reset();
	}

	public synchronized void addCallToHistory(String number,
			HistoryRecord.CallDirection callDirection, long setupTimeMillis) {
		// Builds a record with only setup and end times, the end being the current time.
		HistoryRecord newCall = HistoryRecord.createRecord(callDirection,
				number);
		newCall.setSetupTime(setupTimeMillis);
		long endTimeMillis = System.currentTimeMillis();
		newCall.setEndTime(endTimeMillis);
		addCallToHistory(newCall);
	}

	public void restartService(boolean modifyAccount) {
		// true performs a full reset, rebuilding the UA and its configuration before initialize
		// logs in again.
		shutdown(modifyAccount);
		initialize();
	}

	/* InAppBilling */
	InAppBillingManager inAppBillingManager;
	InAppBillingManager.QueryInventoryFinishedListener mInventoryLoaderListener;

	public InAppBillingManager getInAppBillingManager() {
		return inAppBillingManager;
	}

	/**
	 * Disposal is asynchronous; the new manager is created and set up only in its callback.
	 */
	public void restartInAppBilling() {
		if (MyApp.IN_APP_PURCHASE_ENABLED)
			inAppBillingManager
					.dispose(new InAppBillingManager.IabServiceDisposedListener() {
						@Override
						public void onIabServiceDisposed() {
							inAppBillingManager = new InAppBillingManager(
									SipService.this);
							initInAppBilling();
						}
					});
	}

	public void setSpeaker(boolean speakerOn) {
		if (speakerOn == true) {
			ua.routeAudioToSpeaker();
		} else {
			ua.routeAudioToReceiver();
		}
	}

	public boolean onKeyVolumeAdjust(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			ua.adjustVolume(AudioManager.ADJUST_RAISE);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			ua.adjustVolume(AudioManager.ADJUST_LOWER);
			return true;


		default:
			break;
		}

		// Reports the key as handled for every key code, including ones that change no volume.
		return true;
	}

	public boolean isOnNet() {

		// True only when rate is exactly "0"; null or any other value gives false.
		if (rate != null && rate.equals("0")) {
			return true;
		}
		return false;
	}

}
