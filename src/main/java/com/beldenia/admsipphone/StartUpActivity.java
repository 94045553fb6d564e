/*
 * First screen offered to a new user. It reads the "phone_number" extra once in onCreate.
 * Whichever of the two buttons is pressed passes that value on to the next screen and closes this
 * one.
 */
package com.beldenia.admsipphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * First screen for a new user: leads to LoginActivity or SignupActivity, handing on the
 * "phone_number" extra it received.
 */
public class StartUpActivity extends SherlockActivity {

	Button loginButton;
	Button signupButton;
	String tmpPhoneNb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_up);

		// Null when the launching intent has no such extra; the null is forwarded unchanged.
		tmpPhoneNb = getIntent().getStringExtra("phone_number");

		loginButton = (Button) findViewById(R.id.startUpLoginBtn);
		signupButton = (Button) findViewById(R.id.startUpSignupBtn);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(StartUpActivity.this, LoginActivity.class);
				i.putExtra("phone_number", tmpPhoneNb);
				startActivity(i);
				// Finishing here removes this screen from the back stack, so Back from login or
				// signup does not return to it.
				finish();
			}
		});

		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(StartUpActivity.this, SignupActivity.class);
				i.putExtra("phone_number", tmpPhoneNb);
				startActivity(i);
				finish();
			}
		});
	}
}
