/*
 * Screen that shows the guide layout under the guide title string; it keeps no state and has no
 * behaviour of its own.
 */
package com.beldenia.admsipphone;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows the usage guide's text.
 */
public class GuideActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		setTitle(R.string.guide);
	}
}
