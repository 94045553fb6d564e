package com.beldenia.admsipphone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

public class HelperActivity extends Activity {
	SipService mService;
	boolean mBound = false;
	private String tmpPhoneNb = "";

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to SipService, cast the IBinder and get the SipService instance
			SipService.LocalBinder binder = (SipService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
          
            handleCallIntent();
			
			if (mService.getState() >= SipService.ST_LoggedIn) {
				Intent intent = new Intent(HelperActivity.this, MainActivity.class);
				intent.putExtra("phone_number", tmpPhoneNb);
				startActivity(intent);
				finish();
			}
			// if the service is already registered go to the MainActivity
			// if username or password is empty, or the login was already shown,
			// go to the start-up activity, otherwise to the login activity
			else {
				MyApp app = (MyApp) getApplication();
				String username = app.getUserName();
				String password = app.getPassword();

				if (username.equals("") || password.equals("")
						|| app.loginShown == true) {
					Intent i = new Intent(HelperActivity.this,
							StartUpActivity.class);
					i.putExtra("phone_number", tmpPhoneNb);
					startActivity(i);
					finish();
				} else {
					Intent i = new Intent(HelperActivity.this,
							LoginActivity.class);
					i.putExtra("phone_number", tmpPhoneNb);
					startActivity(i);
					finish();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(0, 0);

		startService(new Intent(this, SipService.class));
		// bind to the service
		Intent intent = new Intent(this, SipService.class);
		bindService(intent, mConnection, BIND_IMPORTANT);
		
		super.onCreate(savedInstanceState);

	}

	@Override
	public void finish() {
		overridePendingTransition(0, 0);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}

	void handleCallIntent(){
		Intent i = getIntent();
        
        if(i == null) return;
        
        Uri data = i.getData();
  
        if(data == null) return;
        
        String telNb = data.toString();
 
        if (telNb.indexOf("tel:") != -1) {
            tmpPhoneNb = telNb.substring(4);
        } else {
        	tmpPhoneNb = "";
        }        
	}
}
