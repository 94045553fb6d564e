/*
 * Screen that asks for an email and requests a password-reset mail. The address is checked locally
 * first, and then ResetPasswordRestClient.sendEmail runs behind a blocking progress dialog. The
 * server's message code is mapped to a green success text or a red error text in messageTextView.
 * The back-to-login link stays hidden until the server answers "ok"; tapping it or the home arrow
 * finishes the activity.
 */
package com.beldenia.Vokome;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.regex.Pattern;

public class ResetPasswordActivity extends SherlockActivity{

    /**
     * Message codes that the server returns in its JSON "message" field; the callbacks below
     * compare them with equals.
     */
    public static String OK = "ok";
    public static String ACCOUNT_NOT_FOUND = "account_not_found";
    public static String COMPANY_NOT_FOUND = "company_not_found";
    public static String INCORRECT_EMAIL_FORMAT = "incorrect_email_format";
    public static String MISSING_EMAIL_PARAMETER = "missing_email_parameter";
    public static String MISSING_COMPANY_PARAMETER = "missing_company_parameter";
    public static String FAILED_TO_SEND_EMAIL = "failed_to_send_email";

    private Button sendBtn;
    private TextView messageTextView;
    private TextView backToLoginTextView;
    private EditText emailEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sendBtn = (Button) findViewById(R.id.sendBtn);
        messageTextView = (TextView) findViewById(R.id.messageTxt);
        emailEditText = (EditText) findViewById(R.id.emailEditTxt);
        backToLoginTextView = (TextView) findViewById(R.id.backToLoginTxt);
        // The link is underlined by adding UNDERLINE_TEXT_FLAG to the existing paint flags, so the
        // flags already set are kept.
        Linkify.addLinks(backToLoginTextView, Linkify.ALL);
        backToLoginTextView.setPaintFlags(backToLoginTextView.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
        backToLoginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        messageTextView.setText("");
        // The link is INVISIBLE rather than GONE, so it keeps its place in the layout until the
        // send succeeds.
        backToLoginTextView.setVisibility(View.INVISIBLE);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Any earlier result text is cleared before each attempt, so a failure message
                // does not linger next to a new one.
                messageTextView.setText("");
                hideKeyboard();
                String email = emailEditText.getText().toString();
                // An empty field gets the "cannot be null" error and is never sent; a non-empty
                // one must also pass isValidEmail.
                if(email.equals("") || email == null) {
                    emailEditText.setError(String.format(getString(R.string.field_cannot_be_null), ""));
                } else {
                    if(!isValidEmail(email)) {
                        emailEditText.setError(String.format(getString(R.string.incorrect_email_format), ""));
                    } else {

                        final ProgressDialog dialog = new ProgressDialog(ResetPasswordActivity.this);
                        dialog.setMessage(getString(R.string.loading));
                        // Not cancelable, so the user cannot go on until one of the callbacks
                        // dismisses the dialog.
                        dialog.setCancelable(false);
                        dialog.show();

                        ResetPasswordRestClient.sendEmail(email, new ResetPasswordRestClientListener() {
                            @Override
                            public void onPost(int statusCode, String message) {
                                dialog.dismiss();
                                // A reply whose message is not "ok" only dismisses the dialog and
                                // leaves messageTextView empty.
                                if(message.equals(OK)) {
                                    messageTextView.setTextColor(getResources().getColor(R.color.text_correct));
                                    messageTextView.setText(getString(R.string.email_sent));
                                    backToLoginTextView.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onFailure(String message) {
                                dialog.dismiss();
                                messageTextView.setTextColor(getResources().getColor(R.color.text_error));
                                // ACCOUNT_NOT_FOUND, FAILED_TO_SEND_EMAIL, COMPANY_NOT_FOUND and
                                // INCORRECT_EMAIL_FORMAT get their own texts. Any other code,
                                // including the empty string the client sends for errors without a
                                // JSON body, falls to the generic failed-to-send text.
                                if(message.equals(ACCOUNT_NOT_FOUND)) {
                                    messageTextView.setText(getString(R.string.email_not_found));
                                } else if(message.equals(FAILED_TO_SEND_EMAIL)) {
                                    messageTextView.setText(getString(R.string.failed_to_send_mail));
                                } else if(message.equals(COMPANY_NOT_FOUND)) {
                                    messageTextView.setText(getString(R.string.company_not_found));
                                } else if(message.equals(INCORRECT_EMAIL_FORMAT)) {
                                    messageTextView.setText(getString(R.string.incorrect_email_format));
                                } else {
                                    messageTextView.setText(getString(R.string.failed_to_send_mail));
                                }
                            }
                        });
                    }
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so the menu event is consumed even when the item is not
        // home.
        return true;
    }

    private boolean isValidEmail(CharSequence target) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(target).matches();
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        // When nothing has focus, a new View is used so that getWindowToken is never called on
        // null.
        if (view == null) {
            view = new View(this);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
