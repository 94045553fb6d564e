package com.beldenia.admsipphone;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Settings screen. The keys in res/xml/preferences.xml are the ones both apps' MyApp read:
 * ringtone, ignore_call_after, autoLogin and autoStart.
 */
public class Preferences extends SherlockPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		setTitle(R.string.settings);
	}
}
