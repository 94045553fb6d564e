/*
 * Moves operator configuration between a JSON string from the server, the default shared
 * preferences and MyApp's static settings fields. save parses the JSON and writes each value under
 * the key constants declared here. load copies the stored values into MyApp, using built-in
 * defaults for absent keys. clear resets those MyApp fields without touching preferences.
 * MyApp.onCreate calls clear, so the static fields stay empty or zero until load runs.
 */
package com.beldenia.Vokome;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

public class OperatorSettings {

    private static final String TAG = OperatorSettings.class.getSimpleName();

    /**
     * These are key names in the default shared preferences, not values; the MyApp fields with
     * matching names hold the values.
     */
    public static String SERVER_SIP_HOST  = "server_sip_host";
    public static String SERVER_TUNNEL_HOST = "server_tunnel_host";
    public static String SERVER_SIP_PORT = "server_sip_port";
    public static String SERVER_TUNNEL_PORT = "server_tunnel_port";
    public static String LOCAL_SIP_PORT = "local_sip_port";
    public static String LOCAL_TUNNEL_PORT = "local_tunnel_port";
    public static String RTP_PORT_START = "rtp_port_start";
    public static String RTP_PORT_END = "rtp_port_end";
    public static String IN_APP_PURCHASE_ENABLED = "in_app_purchase_enabled";
    public static String SHOW_TIMER = "show_timer";
    public static String LOGIN_TIMEOUT = "login_timeout";
    public static String COMPANY = "company";
    public static String API_ADDRESS = "api_address";
    public static String IMAGE_NAME = "image_name";


    /**
     * Contains only plain assignments to MyApp's static fields, which cannot throw, so it returns
     * true. These zeros differ from the defaults load uses.
     */
    public static boolean clear() {
        boolean result = false;

        try {
            MyApp.API_ADDRESS = "";
            MyApp.SERVER_SIP_HOST = "";
            MyApp.SERVER_TUNNEL_HOST  = "";
            MyApp.COMPANY  = "";
            MyApp.IN_APP_PURCHASE_ENABLED = false;
            MyApp.RTP_PORT_START = 0;
            MyApp.RTP_PORT_END = 0;
            MyApp.LOGIN_TIMEOUT = 0;
            MyApp.LOCAL_TUNNEL_PORT = 0;
            MyApp.SERVER_SIP_PORT = 0;
            MyApp.LOCAL_SIP_PORT = 0;
            MyApp.SERVER_TUNNEL_PORT = 0;

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean save(Context context, String json) {
        boolean result;

        try {
            // Parsing comes first, so malformed JSON throws before the editor is created, and the
            // method returns false with the stored settings unchanged.
            JSONObject data = new JSONObject(json);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Clear previous options
            editor.remove(API_ADDRESS);
            // Each removed key is written again below in the same editor, so after commit every
            // key holds the value taken from this JSON.
            editor.remove(SERVER_SIP_HOST);
            editor.remove(SERVER_TUNNEL_HOST);
            editor.remove(COMPANY);
            editor.remove(IN_APP_PURCHASE_ENABLED);
            editor.remove(RTP_PORT_START);
            editor.remove(RTP_PORT_END);
            editor.remove(LOGIN_TIMEOUT);
            editor.remove(LOCAL_TUNNEL_PORT);
            editor.remove(SERVER_SIP_PORT);
            editor.remove(LOCAL_SIP_PORT);
            editor.remove(SERVER_TUNNEL_PORT);
            editor.remove(IMAGE_NAME);

            // The opt getters do not throw for a missing field: strings become empty, numbers 0
            // and the flag false. Because the key is still written, load later reads 0 instead of
            // its own default. For example, JSON without serverSipPort makes MyApp.SERVER_SIP_PORT
            // 0, not 5060.
            editor.putString(API_ADDRESS, data.optString("apiAddress"));
            editor.putString(SERVER_SIP_HOST, data.optString("serverSipHost"));
            editor.putString(SERVER_TUNNEL_HOST, data.optString("serverTunnelHost"));
            editor.putString(COMPANY, data.optString("company"));
            editor.putBoolean(IN_APP_PURCHASE_ENABLED, data.optBoolean("inAppPurchase"));
            editor.putInt(RTP_PORT_START, data.optInt("rtpPortStart"));
            editor.putInt(RTP_PORT_END, data.optInt("rtpPortEnd"));
            // Stores 30 whatever the JSON contains; load's 30000 default applies only when this
            // key was never saved.
            editor.putInt(LOGIN_TIMEOUT, 30);
            editor.putInt(LOCAL_TUNNEL_PORT, data.optInt("localTunnelPort"));
            editor.putInt(SERVER_SIP_PORT, data.optInt("serverSipPort"));
            editor.putInt( LOCAL_SIP_PORT, data.optInt("localSipPort"));
            editor.putInt( SERVER_TUNNEL_PORT, data.optInt("serverTunnelPort"));
            editor.putString( IMAGE_NAME, data.optString("imageName"));
            // commit writes synchronously before the method returns. The method's result reflects
            // only whether parsing and editing threw.
            editor.commit();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Reads every key into MyApp, with defaults equal to MyApp's initial field values when a key
     * is absent. The image name stays in preferences and is read through MyApp.getImageName.
     */
    public static boolean load(Context context) {
        boolean result = false;
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            MyApp.API_ADDRESS = sharedPreferences.getString(API_ADDRESS, "");
            MyApp.SERVER_SIP_HOST = sharedPreferences.getString(SERVER_SIP_HOST, "");
            MyApp.SERVER_TUNNEL_HOST = sharedPreferences.getString(SERVER_TUNNEL_HOST, "");
            MyApp.COMPANY = sharedPreferences.getString(COMPANY, "");
            MyApp.IN_APP_PURCHASE_ENABLED = sharedPreferences.getBoolean(IN_APP_PURCHASE_ENABLED, false);
            MyApp.RTP_PORT_START = sharedPreferences.getInt(RTP_PORT_START, 30000);
            MyApp.RTP_PORT_END = sharedPreferences.getInt(RTP_PORT_END, 35000);
            MyApp.LOGIN_TIMEOUT = sharedPreferences.getInt(LOGIN_TIMEOUT, 30000);
            MyApp.LOCAL_TUNNEL_PORT = sharedPreferences.getInt(LOCAL_TUNNEL_PORT, 5066);
            MyApp.SERVER_SIP_PORT = sharedPreferences.getInt(SERVER_SIP_PORT, 5060);
            MyApp.LOCAL_SIP_PORT = sharedPreferences.getInt(LOCAL_SIP_PORT, 5065);
            MyApp.SERVER_TUNNEL_PORT = sharedPreferences.getInt(SERVER_TUNNEL_PORT, 5243);

            // DEBUG is a constant false, so these lines run only if that constant is changed.
            if (MyApp.DEBUG) {
                Log.i(TAG, "API Address: " + MyApp.API_ADDRESS);
                Log.i(TAG, "InAppPurchase: " + String.valueOf(MyApp.IN_APP_PURCHASE_ENABLED));
                Log.i(TAG, "Company: " + MyApp.COMPANY);
            }

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
