/*
 * Runs the SIP phone as a sticky foreground service that owns a LinphoneUA, can route SIP through
 * a ClientTunnel on the loopback address, and tracks login and call progress in one integer state.
 * That state drives the notification text and an optional StateChangeListener. initialize wires
 * the UA and starts the watchdog and registration timers. login adds an account and arms a login
 * timeout, and UA callbacks then move the state through connecting, connected and disconnected. A
 * watchdog tears down and re-initializes when the IP address, tunnel setting or login outcome
 * calls for it, and logs in again with the stored credentials unless the state is ST_Null.
 */
package com.beldenia.Vokome;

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

import com.beldenia.Vokome.db.HistoryRecord;
import com.beldenia.Vokome.db.SipPhoneDBHelper;
import com.beldenia.admsipphone.Account;
import com.beldenia.admsipphone.CallInfo;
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

public class SipService extends Service implements SipEventListener
{
    static final String TAG = "SipService";

    public static final int SHUTDOWN_MSG = 0;
    public static final int INITIALIZE_MSG = 1;
    /**
     * Used twice: as the registration timer period (300 * 1000 = 300000 ms) and as the refresh
     * value handed to addAccount.
     */
    public static final int REGISTER_REFRESH = 300;

    /**
     * Volume passed to ToneGenerator for the ringback tone, on its 0 to 100 scale.
     */
    private static final int TONE_RELATIVE_VOLUME = 50;

    public static final int WATCHDOG_TIMEOUT = 7;           // seconds
    /**
     * The watchdog ticks every 7000 ms; a login still below ST_LoggedIn after 17000 ms is marked
     * ST_LoginFailed.
     */
    public static final int REGISTRATION_TIMEOUT = 17;

    // Service States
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

    static Logger log = Logger.getLogger(SipService.class);
    /**
     * Every showNotification call posts under this one id, so the foreground notification is
     * replaced rather than stacked.
     */
    static final Integer NOTIFICATION_ID = 1;

    private final IBinder mBinder = new LocalBinder();
    Account account;
    MyApp app;
    LinphoneUA ua;

    boolean mRegistered = false;
    boolean mInitialized = false;
    /**
     * Written only by mNetworkStateReceiver and read by the watchdog; it starts false until a
     * connectivity broadcast arrives.
     */
    boolean mNetworkUp = false;
    boolean mIsSecure = false;
    /**
     * IP address the service was last initialized on; the watchdog restarts everything when the
     * interface IP differs from it.
     */
    String mCurrentIP = "";
    /**
     * Starts true, is overwritten by login, and is re-read from the app setting on every watchdog
     * tick.
     */
    boolean mIsTunnel = true;

    /**
     * The ST_ values are compared by numeric order, so ST_Connecting through ST_Offered all count
     * as logged in for the >= ST_LoggedIn checks.
     */
    int mState = ST_Null;

    /**
     * Handles are kept so shutdown and login can cancel the matching timer.
     */
    Timers.Timer mWatchdogTimer;
    Timers.Timer mRegistrationTimer;
    Timers.Timer mLoginTimer;

    Date mConnectTime;
    Date mCreateDate = new Date();

    StateChangeListener mStateListener;

    /**
     * Id of the single call the service follows; it is set by the connecting, calling and incoming
     * callbacks and cleared only when the state passes through ST_Disconnected.
     */
    String mCurrentCall;
    /**
     * Credentials are kept so initialize can log in again after a watchdog restart.
     */
    String mLogin;
    String mPassword;
    // this is the normalized called number (digits without '+', '-', ' ', '(', ')')
    String mCalledNumber;
    // this is the original called number , we will show this in history
    String mOriginalCalledNumber;
    Handler mainHandler;
    String rate;
    public SipService()
    {
        super();
        // Seeds the IP that the first watchdog tick compares against.
        mCurrentIP = Utils.getIPAddress(true);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // Watching cellular phone state lets an answered cellular call end the VoIP call.
        registerReceiver(mPhoneReceiver, intentFilter);

        intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(mNetworkStateReceiver, intentFilter);

        mainHandler = new Handler(getBaseContext().getMainLooper());
        // Initialization runs before the notification is built, so the first notification already
        // shows the resulting state.
        this.initialize();

        if (MyApp.IN_APP_PURCHASE_ENABLED)
        {
            inAppBillingManager = new InAppBillingManager(this);
            //must be disposed in the onDestroy method
        }
        showNotification();
        initInAppBilling();
        super.onCreate();
    }

    void initInAppBilling()
    {
        if (MyApp.IN_APP_PURCHASE_ENABLED)
        {
            // Setup completes asynchronously; the listener runs later and rechecks the manager
            // because it may have been disposed in between.
            inAppBillingManager.startSetup(new InAppBillingManager.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(InAppBillingResult result)
                {
                    Log.d(TAG, "InAppBillingService Setup finished.");

                    if (!result.isSuccess())
                    {
                        // Oh noes, there was a problem.
                        Log.i(TAG, "failed...");
                    }
                    else
                    {
                        // Have we been disposed of in the meantime? If so, quit.
                        if (inAppBillingManager == null)
                        {
                            return;
                        }

                        // IAB is fully set up. Now, let's get the purchases of the logged in user.
                        Log.d(TAG, "Setup successful. Querying inventory.");
                        MyApp myApp = ((MyApp) getApplicationContext());
                        // Purchases are queried only when the application holds a non-empty user
                        // name.
                        if (!myApp.getUserName().equals(""))
                        {
                            inAppBillingManager.getPurchases();
                        }
                    }

                }
            });

        }
    }

    @Override
    public void onDestroy()
    {
        if (inAppBillingManager != null)
        {
            inAppBillingManager.dispose();
        }
        // shutdown(false) keeps the UA object, then the receivers are removed and the tone
        // generator released before the notification is dropped.
        this.shutdown(false);
        unregisterReceiver(mPhoneReceiver);
        unregisterReceiver(mNetworkStateReceiver);
        if (mRingbackPlayer != null)
        {
            mRingbackPlayer.release();
        }
        stopForeground(true);
        super.onDestroy();
    }

    private void showNotification()
    {
        PendingIntent contentIntent;
        // Only ST_Null opens the login screen; every other state, including ST_LoginFailed, opens
        // the main screen.
        if (mState >= ST_LoginFailed)
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        else
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, LoginActivity.class), 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).
                setContentTitle(getText(R.string.app_name)).
                setLargeIcon(getBitmap(R.drawable.ic_launcher));

        mBuilder.setContentText(getStateStr());
        mBuilder.setContentIntent(contentIntent);

        startForeground(NOTIFICATION_ID, mBuilder.getNotification());
    }

    /* This method is used to convert
    * icons to bitmaps.
    */
    private Bitmap getBitmap(int resId)
    {

        // The drawable is drawn at the platform's large notification icon size onto a fresh ARGB
        // bitmap.
        int mLargeIconWidth = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
        int mLargeIconHeight = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
        Drawable icon = getResources().getDrawable(resId);
        Bitmap bitmap = Bitmap.createBitmap(mLargeIconWidth,
                mLargeIconHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, mLargeIconWidth, mLargeIconHeight);
        icon.draw(canvas);
        return bitmap;
    }

    public void setStateListener(StateChangeListener listener)
    {
        mStateListener = listener;
    }

    public class LocalBinder extends Binder
    {
        /**
         * Binding hands in-process clients the service instance itself.
         */
        SipService getService()
        {
            return SipService.this;
        }
    }

    public boolean initialize()
    {
        // The UA is created once and survives shutdown(false); only shutdown(true) drops it so the
        // next call rebuilds it.
        if (ua == null)
        {
            try {
                app = (MyApp) getApplication();
                ua = new LinphoneUA(getBaseContext(), "G729");
                ua.setRingId(app.getRingtone());
                ua.setUserAgent("Test", "0.1");

            } catch (Exception e) {
                // On failure ua stays null, nothing starts and the next call tries to create it
                // again.
                log.fatal(e.getMessage(), e);
                return false;
            }
        }

        // A second call while initialized does nothing and reports success.
        if (mInitialized)
        {
            return true; // means already initialized
        }

        OperatorSettings.load(this);
        ua.addEventListener(this);
        startWatchdogTimer();

        mInitialized = true;

        if (mIsTunnel)
        {
            String myIp = Utils.getIPAddress(true);
            String localHost = "127.0.0.1";

            // The tunnel listens for SIP on the loopback address at LOCAL_SIP_PORT, which is where
            // getProxy points the UA when tunneling.
            ClientTunnel.getInstance().start(localHost, MyApp.LOCAL_SIP_PORT, myIp, MyApp.LOCAL_TUNNEL_PORT, MyApp.SERVER_TUNNEL_HOST, MyApp.SERVER_TUNNEL_PORT, localHost, MyApp.RTP_PORT_START, MyApp.RTP_PORT_END);
        }

        startRegistrationTimer();

        mInitialized = true;
        // mInitialized is already true here, so login goes ahead. ST_Null, after a fresh start or
        // logout, means no session to restore, so no login happens.
        if (mState > ST_Null)
            login(mLogin, mPassword, mIsTunnel);
        return mInitialized;
    }

    public void shutdown(boolean withUA)
    {
        if (ua != null)
        {
            // Removing the listener first stops UA callbacks from changing state during teardown.
            ua.removeEventListener(this);
        }

        stopRegistrationTimer();
        stopWatchdogTimer();

        stopLoginTimer();
        // The tunnel is stopped whatever the mode, so the watchdog's tunnel check sees it down
        // until initialize starts it again.
        ClientTunnel.getInstance().stop();
        if (withUA && ua != null)
        {
            ua.clearAllConfig();
            ua = null;
        }
        mInitialized = false;
        // The listener is not told about this change, because mInitialized is already false when
        // updateState runs.
        if (mState != ST_Null)
        {
            updateState(ST_LoggedOut);
        }

    }

    private void startWatchdogTimer()
    {
        mWatchdogTimer = Timers.getInstance().
                startTimer(new TimerNotifiable()
                {
                    @Override
                    public boolean onTimer(Object data)
                    {
                        String ip;
                        MyApp app = (MyApp) getApplication();

                        // Re-reading the setting each tick means toggling the tunnel causes a
                        // mismatch and a restart within one watchdog period.
                        mIsTunnel = app.getTunnel();
                        ip = Utils.getIPAddress(true);

                        log.trace(String.format("State (%s) current IP (%s) - interface IP (%s)", mState, mCurrentIP, ip));
                        if (!mNetworkUp)
                        {
                            // Blanking the IP guarantees a mismatch, and so a restart, on the
                            // first tick after the network returns.
                            mCurrentIP = "";
                            // no network, mark as logged out
                            if (mState >= ST_LoggedIn)
                            {
                                updateState(ST_LoggedOut);
                            }
                        }
                        else
                        {
                            boolean tunnelUp = (ClientTunnel.getInstance().getStatus() == ClientTunnel.Status.Started);

                            // shutdown and re-initialize if our IP address changed, the tunnel state doesn't match the setting or login failed
                            if (!mCurrentIP.equals(ip) ||
                                    (mIsTunnel && !tunnelUp) ||
                                    (!mIsTunnel && tunnelUp) ||
                                    mState == ST_LoginFailed)
                            {
                                // shutdown cancels this very timer and initialize starts a new
                                // one. mCurrentIP is updated only on success, so a failed
                                // initialize is retried on the next tick.
                                shutdown(false);
                                if (initialize())
                                        mCurrentIP = ip;
                            }
                        }

                        return false;
                    }

                }, WATCHDOG_TIMEOUT * 1000, false, null, null);
    }

    private void stopWatchdogTimer()
    {
        if (mWatchdogTimer != null)
            Timers.getInstance().stopTimer(mWatchdogTimer);
    }

    //  register to proxy every 5 mins
    private void startRegistrationTimer()
    {
        mRegistrationTimer =  Timers.getInstance().
                startTimer(new TimerNotifiable()
                {
                    @Override
                    public boolean onTimer(Object data)
                    {
                        // Registration is refreshed only while logged in or in a call.
                        if (mState >= ST_LoggedIn)
                            ua.refreshRegisters();


                        return false;
                    }

                }, REGISTER_REFRESH * 1000, false, null, null);

    }

    private void stopRegistrationTimer()
    {
        Timers.getInstance().stopTimer(mRegistrationTimer);
    }

    private void startLoginTimer()
    {
        // Fires once after REGISTRATION_TIMEOUT; login cancels any previous one first, so only one
        // deadline is pending.
        mLoginTimer = Timers.getInstance().
                startTimer(new TimerNotifiable()
                {
                    @Override
                    public boolean onTimer(Object data)
                    {
                        // login timed out, move to the login failed state
                        if (mState < ST_LoggedIn)
                            updateState(ST_LoginFailed);

                        return true;
                    }

                }, REGISTRATION_TIMEOUT * 1000, true, null);
    }

    private void stopLoginTimer()
    {
        Timers.getInstance().stopTimer(mLoginTimer);
    }

    public boolean login(String pLogin, String pPassword, boolean tunnel)
    {
        // Credentials and mode are saved even when not initialized, so a later initialize can use
        // them.
        mLogin = pLogin;
        mPassword = pPassword;
        mIsTunnel = tunnel;
        if (!mInitialized)
        {
            return false;
        }
        else
        {
            // A repeat call while logging in or later returns true without adding another account;
            // ST_LoggedOut and ST_LoginFailed sit below ST_LoggingIn and retry.
            if (mState >= ST_LoggingIn)
                return true;
        }

        Log.d(TAG, String.format("login (%s)", pLogin));

        addAccount();
        updateState(ST_LoggingIn);
        stopLoginTimer();
        startLoginTimer();

        return true;

    }

    private void deleteConfig()
    {
        // Deletes each entry in the app's files directory; File.delete fails on non-empty
        // subdirectories, so those stay.
        String path = getBaseContext().getFilesDir().getPath();

        File dir = new File(path);
        if (!dir.isDirectory())
        {
            return;
        }

        String[] children = dir.list();
        for (int i = 0; i < children.length; i++)
        {
            new File(dir, children[i]).delete();
        }
    }

    public void logout()
    {
        // Setting ST_Null before clearing the config stops initialize and the watchdog from
        // logging back in.
        if (mInitialized)
        {
            hangupAll();
            updateState(ST_Null);
            ua.clearAllConfig();
        }
    }

    private boolean addAccount()
    {
        // The target is the loopback tunnel endpoint or the SIP server, chosen by getProxy from
        // mIsTunnel.
        MyNetAddress proxy = getProxy();

        ua.addAccount(mLogin, mPassword, proxy.host, proxy.host, proxy.port, REGISTER_REFRESH, !mIsTunnel);
        return true;
    }

    @Override
    public void onRegistrationChanged(String acctId, boolean regStatus)
    {
        Log.d(TAG, String.format("Registration changed : registered (%b)", regStatus));
        mRegistered = regStatus;

        // Only ST_LoggingIn advances to ST_LoggedIn; losing registration leaves the state as it
        // is.
        if (regStatus)
        {
            if (mState == ST_LoggingIn)
                updateState(ST_LoggedIn);
        }
    }

    @Override
    public void onMediaActive(String call_id)
    {
    }

    @Override
    public void onMediaError(String call_id)
    {
        // Unlike onCallDisconnected, media errors end the call state whatever the call id.
        updateState(ST_Disconnected);
    }

    @Override
    public void onMediaNone(String call_id)
    {
        updateState(ST_Disconnected);
    }

    @Override
    public void onCallConfirmed(String call_id)
    {
        updateState(ST_Connected);
    }

    @Override
    public void onCallDisconnected(String call_id) {

        // Disconnects for calls other than the followed one are ignored.
        if (mCurrentCall != null && call_id.equals(mCurrentCall))
        {
            updateState(ST_Disconnected);
        }
    }

    @Override
    public void onCallConnecting(String call_id)
    {
        mCurrentCall = call_id;
        updateState(ST_Connecting);
    }

    @Override
    public void onCallIncoming(String call_id)
    {
        // The ringtone is re-read on each incoming call so a changed setting applies at once.
        ua.setRingId(app.getRingtone());
        // While a call is followed, the new call leads to terminateCall and mCurrentCall stays
        // unchanged.
        if (mCurrentCall != null)
        {
            //already in call
            ua.terminateCall();
        }
        else
        {
            mCurrentCall = call_id;
            updateState(ST_Offered);
        }
    }

    @Override
    public void onCalling(String call_id)
    {
        mCurrentCall = call_id;
        updateState(ST_Connecting);
    }

    private void updateState(int state)
    {
        mState = state;
        // The listener hears changes only while initialized.
        if (mStateListener != null && mInitialized)
            mStateListener.onState(mState);

        switch (mState)
        {
            case ST_Disconnected:
                mCurrentCall = null;
                stopRingBackTone(); // Stop any possibility of ringback tone playing
                // The recursion means the listener sees ST_Disconnected and then ST_LoggedIn, and
                // the notification is rebuilt twice.
                updateState(ST_LoggedIn);
                break;

            // Falls through to default with no effect; the connect time is kept for
            // getConnectTime.
            case ST_Connected:
                mConnectTime = new Date();
                stopRingBackTone(); // Stop any possibility of ringback tone playing

            default:
                break;
        }

        this.showNotification();
    }

    public int getState()
    {
        return mState;
    }

    public void stopRingBackTone()
    {
        if (mRingbackPlayer != null)
        {
            // Start and stop lock the same generator object.
            synchronized (mRingbackPlayer)
            {
                mRingbackPlayer.stopTone();
            }
        }
    }

    public void hangup(int code)
    {
        ua.terminateCall();
    }

    public void hangupAll()
    {
        ua.hangupAll();
    }

    public void answer()
    {
        if (mCurrentCall != null)
            ua.acceptCall(mCurrentCall);
    }

    public void sendDTMF(String dtmf)
    {
        // DTMF goes to the network only during a followed call; playDTMF below plays locally with
        // no such check.
        if (mCurrentCall != null)
        {
            for (char c : dtmf.toCharArray())
                ua.sendDtmf(c);
        }
    }

    public void stopDTMF()
    {
        ua.stopDtmf();
    }

    public void playDTMF(String dtmf)
    {
        for (char c : dtmf.toCharArray())
            ua.playDtmf(c);
    }

    public void playDTMF(String dtmf, int duration)
    {
        for (char c : dtmf.toCharArray())
        {
            ua.playDtmf(c, duration);
        }
    }

    public CallInfo getCallInfo()
    {
        // Returns null when no call is followed.
        return mCurrentCall == null ? null : ua.getCallInfo(mCurrentCall);
    }

    private MyNetAddress getProxy()
    {
        MyNetAddress proxy = new MyNetAddress();

        // When tunneling, the UA talks SIP to the local tunnel endpoint; otherwise it goes
        // straight to the server.
        if (mIsTunnel)
        {
            proxy.host = "127.0.0.1";
            proxy.port = MyApp.LOCAL_SIP_PORT;
        }
        else
        {
            proxy.host = MyApp.SERVER_SIP_HOST;
            proxy.port = MyApp.SERVER_SIP_PORT;

        }
        return proxy;
    }

    public void call(String toCall)
    {
        // Example: "+1 (555) 010-9999" becomes "001 (555) 010-9999" after the prefix swap, then
        // "0015550109999" once spaces, dashes, parentheses and any other plus signs are stripped.
        mOriginalCalledNumber = toCall;

        // swap any 011 or + for 00
        toCall = toCall.replaceAll("^(\\+|011)", "00");

        // skip all - ( ) + and space characters
        toCall = toCall.replaceAll("[\\s\\-\\(\\)\\+]", "");

        // A number made only of stripped characters places no call and leaves mCalledNumber at its
        // previous value.
        if (toCall.length() == 0)
            return;

        // mCalledNumber keeps any Arabic-Indic digits; the conversion to ASCII digits affects only
        // the dial string.
        mCalledNumber = toCall;

        MyNetAddress proxy = getProxy();

        toCall = Utils2.arabicToEnglishDigits(mCalledNumber);
        String dialStr = "sip:" + toCall + "@" + proxy.host + ":" + proxy.port;

        ua.makeCall(dialStr);
    }

    public String getStateStr()
    {
        String st = "";

        // ST_LoginFailed has no case and yields an empty string.
        switch (mState)
        {
            case ST_Disconnecting:
                st = getString(R.string.disconnecting);
                break;

            case ST_Disconnected:
                st = getString(R.string.disconnected);
                break;

            case ST_Connected:
                st = getString(R.string.connected);
                break;

            case ST_Connecting:
                st = getString(R.string.connecting);
                break;

            case ST_LoggedOut:
                st = getString(R.string.logged_out);
                break;

            case ST_LoggingIn:
                st = getString(R.string.logging_in);
                break;

            case ST_LoggedIn:
                st = getString(R.string.logged_in);
                break;

            case ST_Null:
                st = getString(R.string.st_null);
                break;

            case ST_Offered:
                st = getString(R.string.offered);
                break;

            default:
                break;
        }
        return st;
    }

    public String getCalledNumber()
    {
        return mCalledNumber;
    }

    public String getOriginalCalledNumber()
    {
        return mOriginalCalledNumber;
    }

    /**
     * Examples: "sip:1234@host" and "1234@host" both give "1234", and null gives an empty string.
     */
    public String parseCaller(String caller)
    {
        if (caller != null)
        {
            if (caller.contains("sip:"))
            {
                int idx = caller.indexOf("sip:");
                caller = caller.substring(idx + 4);
            }
            int idx = caller.indexOf("@");

            if (idx > -1)
                caller = caller.substring(0, idx);
        }

        return caller == null ? "" : caller;
    }

    public boolean isConnected()
    {
        return (mState == ST_Connected);
    }

    public Date getCreateDate()
    {
        return mCreateDate;
    }

    public Date getConnectTime()
    {
        return mConnectTime;
    }

    // auto receiver for ACTION_PHONE_STATE_CHANGED
    private final BroadcastReceiver mPhoneReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the off-hook state acts: an answered or placed cellular call ends the current
            // VoIP call.
            String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING))
            {
                // do nothing
            }
            else if (phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            {
                // stop any call
                hangup(603);
            }
            else if (phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE))
            {
                // do nothing
            }
        }
    };
    // tracks whether any network connectivity is available
    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // A missing extra counts as connected.
            mNetworkUp = !noConnectivity;
        }
    };
    public void startRingBackTone()
    {
        // The generator is created lazily; if creation throws, it stays null, no tone plays, and
        // the next call tries again.
        if (mRingbackPlayer == null)
        {
            try
            {
                mRingbackPlayer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME);
            }
            catch (RuntimeException e)
            {
                Log.w(TAG, "Exception caught while creating local tone generator: " + e);
                mRingbackPlayer = null;
            }
        }
        if (mRingbackPlayer != null)
        {
            synchronized (mRingbackPlayer)
            {
                mRingbackPlayer.startTone(ToneGenerator.TONE_SUP_RINGTONE);
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------
    InAppBillingManager inAppBillingManager = null;
    /**
     * The tone generator is released only in onDestroy.
     */
    InAppBillingManager.QueryInventoryFinishedListener mInventoryLoaderListener = null;
    ToneGenerator mRingbackPlayer;
    HistoryRecord mHistoryRecord = null;
    /**
     * The history methods are synchronized on the service, so they do not run at the same time.
     */
    public synchronized void setHistoryRecord(HistoryRecord historyRecord)
    {
        mHistoryRecord = historyRecord;
    }

    public synchronized void setConnectTime()
    {
        // Zero means not yet connected, so only the first call stamps the time.
        if(mHistoryRecord.getConnectTime() == 0)
            mHistoryRecord.setConnectTime(System.currentTimeMillis());
    }

    public synchronized void commitHistoryRecord()
    {
        if (mHistoryRecord != null)
        {
            Log.d("JAVA", "not null");
            // The end time is stamped at commit, and the record is saved only if it reports itself
            // saveable.
            this.mHistoryRecord.setEndTime(System.currentTimeMillis());
            if (mHistoryRecord.canSaveRecord())
            {
                Log.d("JAVA", "can save");
                addCallToHistory(mHistoryRecord);
            }
        }
    }

    public synchronized void addCallToHistory(HistoryRecord historyRecord)
    {
        Log.d("JAVA", "adding to call history");
        (new SipPhoneDBHelper(this)).insertHistoryRecord(historyRecord);
        // The record is reset after insertion so the same object can be reused for the next call.
        historyRecord.reset();
    }

    public synchronized void addCallToHistory(String number, HistoryRecord.CallDirection direction,
                                              long setupTime)
    {
        // Builds a one-off record with the given setup time and ends it now.
        HistoryRecord h = HistoryRecord.createRecord(direction, number);
        h.setSetupTime(setupTime);
        h.setEndTime(System.currentTimeMillis());
        addCallToHistory(h);
    }

    //shutdown and start the service again
    public void restartService(boolean withUA)
    {
        // With withUA true, a new UA is created; otherwise the existing one is rewired.
        this.shutdown(withUA);
        this.initialize();
    }

    public InAppBillingManager getInAppBillingManager()
    {
        return inAppBillingManager;
    }

    public void restartInAppBilling()
    {
        if (!MyApp.IN_APP_PURCHASE_ENABLED)
        {
            return;
        }
        // With no manager yet (the settings came after onCreate), one is created and set up.
        if (this.inAppBillingManager == null)
        {
            inAppBillingManager = new InAppBillingManager(this);
            initInAppBilling();
            return;
        }
        // Disposal is asynchronous; the replacement manager is built and set up only once the old
        // service reports disposed.
        this.inAppBillingManager.dispose(new InAppBillingManager.IabServiceDisposedListener()
        {
            @Override
            public void onIabServiceDisposed()
            {
                inAppBillingManager = new InAppBillingManager(SipService.this);
                initInAppBilling();
            }
        });

    }

    public void setSpeaker(boolean speakerOn)
    {
        if (speakerOn) // switch speaker
        {
            ua.routeAudioToSpeaker();
        }
        else
        {
            ua.routeAudioToReceiver();
        }
    }

    public boolean onKeyVolumeAdjust(int keyCode)
    {
        // Returns true whatever the key, even when neither volume key matched.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            ua.adjustVolume(AudioManager.ADJUST_RAISE);
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            ua.adjustVolume(AudioManager.ADJUST_LOWER);
        }
        return true;
    }

    public boolean isOnNet()
    {
        // True only when rate equals "0"; a null rate gives false.
        return rate != null && rate.equals("0");
    }
}
