/*
 * Builds the help screen from the help preference XML, then adds a contact-support category at
 * runtime with one entry per comma-separated support phone line, an email entry and a guide entry.
 * A single click listener dispatches on the entry's key. A phone line finishes this activity and
 * returns the number to the caller as the "line" extra. Email opens a chooser to send a message
 * whose subject includes the saved username, and any other key opens GuideActivity.
 */
package com.beldenia.admsipphone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class HelpActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private static final String CALL_SUPPORT_KEY = "call";
	private static final String EMAIL_SUPPORT_KEY = "email";
	private static final String GUIDE_SUPPORT_KEY = "guide";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		addPreferencesFromResource(R.xml.help);
		setTitle(R.string.help);

		// The XML must define a PreferenceScreen with the key "helpPrefScreen", and the new
		// category is appended after its existing items.
		PreferenceScreen screen = (PreferenceScreen) findPreference("helpPrefScreen");
		PreferenceCategory contactSupportCategory = new PreferenceCategory(this);
		contactSupportCategory.setTitle(R.string.contact_support);
		screen.addPreference(contactSupportCategory);

		// Numbering starts at 1, so with two comma-separated lines the titles are formatted
		// through hot_line with 1 and then 2.
		int index = 1;
		String[] hotLinesArray = MyApp.SUPPORT_CALL_LINES.split(",");
		for (String hotLine : hotLinesArray) {
			Preference pref = new Preference(this);
			// All phone entries share one key, so the click handler tells them apart only by the
			// summary, which holds the number.
			pref.setKey(CALL_SUPPORT_KEY);
			pref.setTitle(String.format(getString(R.string.hot_line), index));
			pref.setSummary(hotLine);
			pref.setDefaultValue(hotLine);
			pref.setOnPreferenceClickListener(this);
			contactSupportCategory.addPreference(pref);
			index++;
		}

		Preference pref = new Preference(this);
		pref.setKey(EMAIL_SUPPORT_KEY);
		pref.setTitle(getString(R.string.email_support));
		pref.setSummary(MyApp.SUPPORT_EMAIL);
		pref.setDefaultValue(MyApp.SUPPORT_EMAIL);
		pref.setOnPreferenceClickListener(this);
		contactSupportCategory.addPreference(pref);

		Preference guide = new Preference(this);
		guide.setKey(GUIDE_SUPPORT_KEY);
		guide.setTitle(getString(R.string.guide));
		guide.setOnPreferenceClickListener(this);
		contactSupportCategory.addPreference(guide);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		if (preference.getKey().equals(CALL_SUPPORT_KEY)) {

			Intent returnIntent = new Intent();
			// The summary carries the selected number back in the result intent, sent with
			// RESULT_OK just before the activity finishes.
			returnIntent.putExtra("line", preference.getSummary());
			setResult(RESULT_OK, returnIntent);
			finish();

		} else if (preference.getKey().equals(EMAIL_SUPPORT_KEY)) {

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The username falls back to an empty string when none is stored, which leaves the
			// subject's placeholder blank.
			String login = settings.getString("username", "");

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			emailIntent.setType("vnd.android.cursor.item/email");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { MyApp.SUPPORT_EMAIL });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					String.format(getString(R.string.support_ticket_from),
							login));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			startActivity(Intent.createChooser(emailIntent, "Send mail using"));

		} else {

			// Every key other than the two checked above lands here, and among the entries built
			// in onCreate that is only the guide entry.
			Intent intent = new Intent(this, GuideActivity.class);
			startActivity(intent);

		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow behaves like the back button, and true is returned for every item,
			// whether it was handled or not.
			super.onBackPressed();
			break;
		}
		return true;
	}
}
