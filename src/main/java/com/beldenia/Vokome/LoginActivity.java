/*
 * Login screen that starts and binds SipService, fills the form from the saved configuration and
 * drives a login in several asynchronous steps. Whether it comes from the button or from auto
 * login once bound, a login first fetches and saves the operator settings for the saved operator
 * code, then fetches the operator logo, then calls login(). login() restarts the service and, when
 * the settings are valid, posts a LOGIN message to the static SafeHandler 100 ms later. The
 * handler calls app.login() and then waits for UPDATE_STATE: a logged-in state opens MainActivity
 * with any phone number passed in, and a failed one shows an error and shuts the service down. One
 * shared progress dialog spans all the steps.
 */
package com.beldenia.Vokome;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.beldenia.admsipphone.GuideActivity;

public class LoginActivity extends SherlockActivity {

	EditText loginEdit;
	EditText passwordEdit;
	EditText operatorCodeEdit;
	Button loginButton;
	TextView errorMessage;
	TextView operatorCodeTextView;

	TextView newUser;
	TextView forgotPassword;
	TextView guideTextView;
	
	CheckBox tunnelCheckBox;
	SipService mService;
    boolean mBound = false;
	/**
	 * Static and shared: onStart builds it only when none exists, and onDestroy clears it so the
	 * next instance builds its own.
	 */
	static SafeHandler handler;

	ProgressDialog progressDialog;
	/**
	 * Comes from the starter's "phone_number" extra and is null when that extra is absent; it is
	 * forwarded unchanged to MainActivity.
	 */
	String tmpPhoneNb = "";

	

    
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, 
                IBinder service) {
            // We've bound to SipService, cast the IBinder and get the SipService instance
            SipService.LocalBinder binder = (SipService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            
                        
            MyApp app = (MyApp)getApplication();
            // Auto login runs only after binding, and only when both a user name and a password
            // are saved; otherwise the user must press the button.
            if (app.getAutoLogin() && 
            		!app.getUserName().equals("") && 
            		!app.getPassword().equals("")){
            		getSettings();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Start sip service
		startService(new Intent(this, SipService.class));
		
		Intent intent = new Intent(this, SipService.class);
        // Bind to SipService
		bindService(intent, mConnection, Context.BIND_IMPORTANT);
		
		
		setContentView(R.layout.login);

		
		// setup interface
		
		loginEdit = (EditText)findViewById(R.id.loginEdit); 
		passwordEdit = (EditText)findViewById(R.id.passwordEdit);
		operatorCodeEdit = (EditText)findViewById(R.id.operatorCodeEdit);
		
		loginButton = (Button)findViewById(R.id.loginButton);
		tunnelCheckBox = (CheckBox)findViewById(R.id.loginTunnelCheckBox);
		
		newUser = (TextView)findViewById(R.id.newUserTxt);
		operatorCodeTextView = (TextView) findViewById(R.id.operatorCodeTextView);
		
		
		tmpPhoneNb = getIntent().getStringExtra("phone_number");
		
		Linkify.addLinks(newUser, Linkify.ALL);
		newUser.setPaintFlags(newUser.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		newUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWithSettings(SignupActivity.class);
			}
		});
		
		forgotPassword = (TextView)findViewById(R.id.forgotPassowrdTxt);
		Linkify.addLinks(forgotPassword, Linkify.ALL);
		forgotPassword.setPaintFlags(forgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWithSettings(ResetPasswordActivity.class);
			}
		});
		
		
		// The guide link is wired only when help is enabled; otherwise guideTextView stays null.
		if (MyApp.HELP_ENABLED){
			guideTextView = (TextView)findViewById(R.id.guideTxt);
			Linkify.addLinks(guideTextView, Linkify.ALL);
			guideTextView.setPaintFlags(guideTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			guideTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(LoginActivity.this, GuideActivity.class);
					startActivity(myIntent);
				}
			});
			
		}
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MyApp app = (MyApp)getApplication();
				
				String loginStr = loginEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				
				// Only the login and password are checked for emptiness; the operator code is
				// saved as typed.
				if (loginStr.equals("")){
					loginEdit.setError(String.format(getString(R.string.field_cannot_be_null),""));					
				}else if (password.length() == 0){
					passwordEdit.setError(String.format(getString(R.string.field_cannot_be_null),""));					
				} else {		
					
					// The form is saved first because getSettings() reads the operator code back
					// from the app configuration, not from the field.
					app.saveConfig(loginStr, password, operatorCodeEdit.getText().toString(), tunnelCheckBox.isChecked());
					
					getSettings();
				}
			
			}
		
			
		});
		
		errorMessage = (TextView)findViewById(R.id.errorMessage);
		
		
		// The form starts from the last saved configuration, so auto login and a button press
		// begin from the same values.
		MyApp app = (MyApp)getApplication();
		String userName = app.getUserName();
		String password = app.getPassword();
		boolean tunnel = app.getTunnel();
		
		String operatorCode = app.getOperatorCode();
		
		loginEdit.setText(userName);
		passwordEdit.setText(password);
		operatorCodeEdit.setText(operatorCode);
		tunnelCheckBox.setChecked(tunnel);	
		loginButton.setFocusable(true);
		errorMessage.setText("");

		
	}
	
	@Override
	protected void onDestroy() {
		handler = null;
		unbindService(mConnection);
		super.onDestroy();
	}
	
	
	@Override
	protected void onStart() {

		super.onStart();
		errorMessage.setText("");
		
		// When a handler already exists, it is kept as it is, and this activity is not attached to
		// it.
		if (handler == null){
			
	        handler = new SafeHandler(){
	        	@Override
	            public void handleMessage(Message msg) {
	                if (activity == null) return;
	                switch (msg.arg1) {
	                
	                    // account state changed
	                    case MyApp.UPDATE_STATE:
	                    	Integer state = (Integer)msg.obj;
	                    	// States are ordered numbers, so any state at or above ST_LoggedIn
	                    	// counts as logged in.
	                    	if (state >= SipService.ST_LoggedIn){
	                    		   if (progressDialog != null) progressDialog.dismiss();
	                    		   Intent myIntent = new Intent(LoginActivity.this, MainActivity.class);
	                    		   myIntent.putExtra("phone_number", tmpPhoneNb);
	                    		   startActivity(myIntent);
	                    		   LoginActivity.this.finish();
	                    		   
	                    	} else if (state == SipService.ST_LoginFailed){
	                    		// Error, account disconnected
	                    		if (progressDialog != null) progressDialog.dismiss();
	        					errorMessage.setText(getString(R.string.login_failed));
	        					// Disconnect events to prevent re-login
	        					mService.mState = SipService.ST_Null;

	        					mService.shutdown(true);
	                    	    
	                    	}
	                	break;
	                
	                    // settings checked, log in
	                    case MyApp.LOGIN:
	                    	// LOGIN is posted by login() 100 ms after the service was restarted
	                    	// with the fetched settings.
	                    	MyApp app = (MyApp)getApplication();
	                    	  
	            			// When offline, only a toast is shown. A progress dialog still showing
	            			// (from getSettings) is closed, and no login is attempted.
	            			if (!Utils2.isNetworkAvailable(app)){
	            				if (progressDialog != null && progressDialog.isShowing())
	            					progressDialog.dismiss();
	            				Toast.makeText(app, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
	            			} else {		
			            		
			            		// Reuses the dialog left open by getSettings() when it is still
			            		// showing, so the user sees one dialog across all the steps.
			            		if (progressDialog != null && progressDialog.isShowing()){
			            			progressDialog.setMessage(getString(R.string.logging_in));
			            		} else {
			            			progressDialog = ProgressDialog.show(LoginActivity.this, "",
			    								getString(R.string.logging_in));
			            		}
			            		
			            		// A false result ends the attempt here; on true, the screen waits
			            		// for an UPDATE_STATE message to move on or to report a failure.
			            		boolean bLogin = app.login();
			            		
			            		// TODO: Fix to be more informative about error
			            		if (!bLogin){
	
			    					errorMessage.setText(getString(R.string.login_failed));
			        				progressDialog.dismiss();
	
			            		} 

	            		}
	            		
	                    	break;
	                }
	            }
	        	
	        };

		
        handler.setActivity(this);
		} 
		
	}
	
	/**
	 * Reached from getSettings() after the logo step, whether or not the logo loaded.
	 */
	private void login(){
		
		mService.restartService(true);	
		// the fetched settings may enable in-app purchases, which onCreate found cleared
		mService.restartInAppBilling();
		if (MyApp.isValidSettings())
		{
		// Check for settings (assume valid settings) if valid - login
			Message msg = new Message();
	        msg.arg1 = MyApp.LOGIN;
	        // The handler is null if the activity was destroyed while the fetches ran; the login
	        // is then dropped.
	        if (handler != null)
	        	handler.sendMessageDelayed(msg, 100);
		}
				
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public void onBackPressed() {
		// Disable default back button
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Yes stops the service, then kills the whole process after a 500 ms delay posted on the
		// static handler.
		builder.setMessage(getString(R.string.exit_question))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.dismiss();
								Toast.makeText(LoginActivity.this, getString(R.string.exiting), Toast.LENGTH_LONG).show();
								// finish app
								 if (mBound  && mService != null){
							            // The service is stopped only when bound, but the process
							            // kill below is posted either way.
							            mService.stopSelf();
							        }
								
								LoginActivity.handler.postDelayed(new Runnable(){
									 public void run() {
									     Process.killProcess(Process.myPid());

									 }
									}, 500);
								
									}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});
		final AlertDialog alert = builder.create();

		alert.show();

	}
    
    /**
     * Login path: uses the saved operator code, not the field, and chains the logo fetch and then
     * login() after the settings are saved.
     */
    void getSettings(){
    	
		final MyApp app = (MyApp)getApplication();
		
		getSettings(app.getOperatorCode(), new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null)
					progressDialog.setMessage(getString(R.string.downloading_logo));
				
				// Both outcomes of the logo download go on to login(); a failed logo only changes
				// the dialog message.
				OperatorSettingsFetcher.fetchLogo(app.getImageName(), LoginActivity.this,  new RestClientListener(){
					
					@Override
					public void onSuccess(String message) {
						
						login();
					}
					@Override
					public void onFailure(String message) {
						if (progressDialog != null)
							progressDialog.setMessage(getString(R.string.invalid_logo));
						login();
					}
				});
			}
		});
    }

    /**
     * Fetches the operator settings for the code typed, saves them with the code and loads them,
     * then opens screen, which sends to the operator's API. An empty code is flagged.
     */
    void openWithSettings(final Class<?> screen) {
    	// Unlike the login path, this reads the code straight from the field and writes it to
    	// preferences only after the settings were accepted.
    	final String operatorCode = operatorCodeEdit.getText().toString();
    	if (operatorCode.equals("")) {
    		operatorCodeEdit.setError(String.format(getString(R.string.field_cannot_be_null), ""));
    		return;
    	}
    	getSettings(operatorCode, new Runnable() {
			@Override
			public void run() {
				// The dialog was opened by getSettings() before the fetch started, so it is set by
				// the time this runs.
				progressDialog.dismiss();
				OperatorSettings.load(LoginActivity.this);
				PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit()
						.putString(MyApp.OPERATOR_CODE, operatorCode).commit();
				startActivity(new Intent(LoginActivity.this, screen));
			}
		});
    }

    /**
     * Fetches the operator settings for operatorCode and saves them, then runs next; an unknown
     * code is refused.
     */
    void getSettings(String operatorCode, final Runnable next){

		// Assigned before the fetch starts, so every callback and the next runnable can update or
		// dismiss it.
		progressDialog = ProgressDialog.show(LoginActivity.this, "",
				getString(R.string.operator_checking));

		OperatorSettingsFetcher.fetchSettings(operatorCode, new RestClientListener() {
			@Override
			public void onSuccess(String jsonResponse) {
				
				 try{
	                 Log.i("JAVA", jsonResponse);
					// When save returns false, next is not run and the chain stops with an error
					// toast.
					if (OperatorSettings.save(LoginActivity.this, jsonResponse)){
						next.run();
					} else {
						progressDialog.dismiss();
						Toast.makeText(LoginActivity.this, getString(R.string.operator_code_error), Toast.LENGTH_LONG).show();																								
					}
				 }catch (Exception e) {
	                 // Any exception from saving or from next ends up here and stops the chain
	                 // with the same error toast.
	                 if (progressDialog.isShowing())
	                	 progressDialog.dismiss();
	                 
	                 e.printStackTrace();
	                 Toast.makeText(LoginActivity.this, getResources().getString(R.string.operator_code_error), Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void onFailure(String message) {
				
					Log.e("JAVA", message);
	                 if (progressDialog.isShowing())
	                   progressDialog.dismiss();

				
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.operator_code_error), Toast.LENGTH_LONG).show();

			}
       	
        });
    }
}
