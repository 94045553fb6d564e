package com.beldenia.admsipphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Once the phone has started (BOOT_COMPLETED), starts the app as its launcher does when the auto
 * start setting is on; stored credentials then log in as at a launch.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (((MyApp) context.getApplicationContext()).getAutoStart()) {
			Intent i = new Intent(context, HelperActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}
}
