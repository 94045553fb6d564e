package com.beldenia.admsipphone;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils2 {

	public static final String IMAGE_SAVE_SUCCESS = "image_save_success";
	public static final String IMAGE_SAVE_FAILED = "image_save_failed";
	public static final String PHONE_NUMBER = "phone_number";

	/**
	 * Check if network is connected
	 * @param context
	 * @return true if connected, false otherwise
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only Wi-Fi and mobile data count; other network types report unavailable.
		NetworkInfo activeNetworkInfoWiFi = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo activeNetworkInfoMobileData = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isConnectedWiFi = activeNetworkInfoWiFi != null
				&& activeNetworkInfoWiFi.isConnected();
		boolean isConnectedMobileData = activeNetworkInfoMobileData != null
				&& activeNetworkInfoMobileData.isConnected();
		return isConnectedWiFi || isConnectedMobileData;
	}

	/**
	 * We use this function when we need to check if the pjsip service is still
	 * running or not, so we don't start a new service or do something that will
	 * lead to crashing.
	 * 
	 * @param context
	 * @return if pjsip service running return true, otherwise return false.
	 */
	public static boolean isPjSipServiceRunning(Context context) {
		// get ActivityManager class
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// the running service reports its fully qualified class name
		String servicename = SipService.class.getName();

		// Loop through the running services,to see if our service is running or
		// not
		for (ActivityManager.RunningServiceInfo running : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Running services report fully qualified class names, so this matches SipService in
			// this app only.
			if (servicename.equals(running.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
			    
	/**
	 * A character's index in this string is its digit value.
	 */
	private static String ARABIC_DIGITS =  "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669"; 

	public static String arabicToEnglishDigits(String input)    
	{
		char[] enchar = new char[input.length()];

		for (int i = 0; i < input.length(); i++)
		{
			char atpos = input.charAt(i);
			int p = ARABIC_DIGITS.indexOf(atpos);
			if (p >= 0)
			{
				// The character at index 7 becomes '7'; characters not in ARABIC_DIGITS pass
				// through unchanged, and the length stays the same.
				atpos = (char)('0' + p);
			}
			enchar[i] = atpos;
		}
		return new String(enchar);      
	}
}
