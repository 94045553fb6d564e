/*
 * Static helpers for the SIP phone: a connectivity check, a check whether SipService is running,
 * and conversion of Arabic-Indic digits to ASCII digits, which SipService.call applies to the dial
 * string.
 */
package com.beldenia.Vokome;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils2
{
    public static final String IMAGE_SAVE_SUCCESS = "image_save_success";
    public static final String IMAGE_SAVE_FAILED = "image_save_failed";
    public static final String PHONE_NUMBER = "phone_number";


    /**
     * This method checks internet connection availability;
     *
     * @param c current Context
     * @see Context
     */
    public static boolean isNetworkAvailable(final Context c)
    {
        // Only the Wi-Fi and mobile network types are checked, and a missing NetworkInfo counts as
        // unavailable.
        final ConnectivityManager conn_manager =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo_wiFi = conn_manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final NetworkInfo networkInfo_mobile = conn_manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean is_wifi_available = networkInfo_wiFi != null && networkInfo_wiFi.isConnected();
        boolean is_mobile_available = networkInfo_mobile != null && networkInfo_mobile.isConnected();

        return is_wifi_available || is_mobile_available;
    }

    /**
     * This method add the ability to check if pjSipService is running or not ;
     *
     * @param c current Context
     * @see ActivityManager
     * @see Context
     * @see ActivityManager.RunningServiceInfo
     */
    public static boolean isPjSipServiceRunning(Context c)
    {
        // Matches the running services against SipService's class name, so it finds this app's
        // service only by that name.
        final String servicename = SipService.class.getName();

        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (servicename.equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    public static String arabicToEnglishDigits(String phoneNumber)
    {
        char[] builder = new char[phoneNumber.length()];
        char c;
        int digit;

        for (int i = 0; i < phoneNumber.length(); i++)
        {
            c = phoneNumber.charAt(i);
            // A digit's index in ARABIC_DIGITS is its value: U+0663 at index 3 becomes '0' + 3,
            // which is '3'.
            digit = ARABIC_DIGITS.indexOf(c);
            // Other characters are copied unchanged, so the output has the same length as the
            // input.
            builder[i] = (digit >= 0) ? (char) ('0' + digit) : c;
        }

        return new String(builder);
    }

    // Arabic-Indic digits zero to nine
    static private String ARABIC_DIGITS =
            "\u0660" +
                    "\u0661" +
                    "\u0662" +
                    "\u0663" +
                    "\u0664" +
                    "\u0665" +
                    "\u0666" +
                    "\u0667" +
                    "\u0668" +
                    "\u0669";
}
