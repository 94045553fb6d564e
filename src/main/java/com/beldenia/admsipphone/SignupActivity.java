/*
 * Registration screen that validates the form locally, then creates the account through
 * AccountRestClient.post. Pressing register builds one Validator per field into a ValidatorGroup,
 * whose validate call reports either an error message, shown in an alert, or success. On success,
 * and only with a network available, a progress dialog covers the request. A 201 reply passes the
 * login and password to MyApp.saveConfig and opens LoginActivity, while other replies and failures
 * write text into the error label. Back and the up arrow both lead to HelperActivity rather than
 * the previous screen.
 */
package com.beldenia.admsipphone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;
import java.util.Random;

public class SignupActivity extends SherlockActivity {
	/**
	 * Used only to build a distinct test login when MyApp.DEBUG is set.
	 */
	private static Random generator = new Random();

	EditText loginEdit;
	EditText passwordEdit;
	EditText password2Edit;
	EditText firstNameEdit;
	EditText lastNameEdit;
	EditText emailEdit;
	
	Button registerButton;
	TextView errorMessage;
	
	ProgressDialog progressDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		loginEdit = (EditText) findViewById(R.id.signupLoginEdit);
		passwordEdit = (EditText) findViewById(R.id.signupPasswordEdit);
		password2Edit = (EditText) findViewById(R.id.signupPassword2Edit);
		firstNameEdit = (EditText) findViewById(R.id.firstNameEdit);
		lastNameEdit = (EditText) findViewById(R.id.lastNameEdit);
		emailEdit = (EditText) findViewById(R.id.emailEdit);
		registerButton = (Button) findViewById(R.id.registerButton);
		errorMessage = (TextView) findViewById(R.id.signupErrorMessage);
		
		errorMessage.setText("");
		
		if (MyApp.DEBUG) {
			// nextInt can be negative, giving for example "testuser-42", whose characters
			// LOGIN_PATTERN still allows.
			loginEdit.setText("testuser" + generator.nextInt());
			passwordEdit.setText("1234");
			password2Edit.setText("1234");
		}
		
		registerButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				errorMessage.setText("");
				// A new group is built on each press, so the validators read the current field
				// text.
				ValidatorGroup vg = new ValidatorGroup();

				Validator loginValidator = new Validator(loginEdit.getText().toString(), getString(R.string.login));
				// Checked against LOGIN_PATTERN, and its length against the MyApp limits.
				loginValidator.regExMatch(LOGIN_PATTERN, getString(R.string.login_pattern));
				loginValidator.between(MyApp.LOGIN_LENGTH_MIN, MyApp.LOGIN_LENGTH_MAX);
				loginValidator.canBeNull(false);
				vg.addValidator(loginValidator);
				
				Validator firstNameValidator = new Validator(firstNameEdit.getText().toString(), getString(R.string.firstName));
				firstNameValidator.canBeNull(false);
				firstNameValidator.between(1, 20);
				vg.addValidator(firstNameValidator);
				
				Validator lastNameValidator = new Validator(lastNameEdit.getText().toString(), getString(R.string.lastName));
				lastNameValidator.canBeNull(false);
				lastNameValidator.between(1, 20);
				vg.addValidator(lastNameValidator);

				Validator emailValidator = new Validator(emailEdit.getText().toString(), getString(R.string.email));
				emailValidator.canBeNull(false);
				emailValidator.regExMatch(EMAIL_PATTERN, getString(R.string.invalid_email));
				vg.addValidator(emailValidator);
				
				Validator passwordValidator = new Validator(passwordEdit.getText().toString(), getString(R.string.password));
				passwordValidator.canBeNull(false);
				passwordValidator.between(8, 20);
				// The confirmation field's text goes to hasToMatch instead of getting a validator
				// of its own.
				passwordValidator.hasToMatch(password2Edit.getText().toString(), getString(R.string.passwords_do_not_match));
				vg.addValidator(passwordValidator);

				vg.validate(new OnValidationResult() {
					@Override
					public void onValidationError(String errorMessage) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( SignupActivity.this );
						alertDialogBuilder.setTitle(getString(R.string.input_error))
						.setCancelable(true)
						.setMessage(errorMessage);
						
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}

					@Override
					public void onValidationSuccess() {
						// Network availability is checked only after validation, so input errors
						// still show when offline.
						if (Utils2.isNetworkAvailable(getBaseContext())) {
							progressDialog = ProgressDialog.show(SignupActivity.this, "", "Singing up");
							// Field values are read again here, at the moment of the request.
							AccountRestClient.post(loginEdit.getText().toString(),
									passwordEdit.getText().toString(),
									firstNameEdit.getText().toString(),
									lastNameEdit.getText().toString(),
									emailEdit.getText().toString(),
									new AccountRestClientResultListener() {
								@Override
								public void onGet(List<Account> records) {}

								@Override
								public void onPost(int statusCode, String message) {
									if (progressDialog != null)
										progressDialog.dismiss();
									// Only 201 counts as success; any other status puts the
									// server's message text straight into the error label.
									if (statusCode == 201) {
										MyApp app = (MyApp) getApplication();
										app.saveConfig(loginEdit.getText().toString(), passwordEdit.getText().toString(), false);
										// finish removes this form, so pressing back on the login
										// screen does not return here.
										startActivity(new Intent(SignupActivity.this, LoginActivity.class));
										finish();
									} else {
										errorMessage.setText(message);
									}
								}

								@Override
								public void onFailure(String errorResponse) {
									if (progressDialog != null)
										progressDialog.dismiss();
									// Known server codes map to localized texts; null and unknown
									// codes get the generic registration-failed text, and the raw
									// value is logged in every case.
									if (errorResponse != null) {
										if(errorResponse.equals("user_already_exists")) {
											errorMessage.setText(getString(R.string.user_already_exists));
										} else if(errorResponse.equals("email_already_exists")) {
											errorMessage.setText(getString(R.string.email_already_exists));
										} else if(errorResponse.equals("incorrect_email_format")) {
											errorMessage.setText(getString(R.string.incorrect_email_format));
										} else {
											errorMessage.setText(getString(R.string.registration_failed));
										}
									} else {
										errorMessage.setText(getString(R.string.registration_failed));
									}
									Log.e("SignupActivity", String.valueOf(errorResponse));
								}
							});
						} else {
							Toast.makeText(getBaseContext(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back always opens HelperActivity and closes this screen, instead of returning to
		// whatever lay underneath.
		startActivity(new Intent(this, HelperActivity.class));
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow takes the same route as back; every item is reported as handled.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}
	
	private static final String EMAIL_PATTERN = 
			"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * The whole login must be lowercase letters, digits, _ or -; "user_1" passes, while "User"
	 * fails.
	 */
	private static final String LOGIN_PATTERN = 
			"^[a-z0-9_-]+$";
}
