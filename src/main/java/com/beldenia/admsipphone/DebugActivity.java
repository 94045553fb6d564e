/*
 * Shows diagnostic state from SipService. onCreate binds to the service, and once the binding
 * completes, the service's state string and creation date are written into two text views. onStart
 * refreshes those views only when a binding already exists, and the button opens
 * SimpleInterfaceActivity. The binding made in onCreate is released in onDestroy.
 */
package com.beldenia.admsipphone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DebugActivity extends Activity {
	SipService mService;
	TextView debugTextView1, debugTextView2, debugTextView3;
	Button simpleInterfaceBtn;

	boolean mBound = false;

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);

		// bind to the service
		Intent intent = new Intent(this, SipService.class);
		// Without BIND_AUTO_CREATE, the connection is made only while SipService is running
		// through some other start, and until then the views stay empty.
		bindService(intent, mConnection, BIND_IMPORTANT);

		debugTextView1 = (TextView) findViewById(R.id.debugTextView1);
		debugTextView2 = (TextView) findViewById(R.id.debugTextView2);
		debugTextView3 = (TextView) findViewById(R.id.debugTextView3);
		simpleInterfaceBtn = (Button) findViewById(R.id.goToSimpleInterface);

		simpleInterfaceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Perform action on clicks
				Intent myIntent = new Intent(DebugActivity.this,SimpleInterfaceActivity.class);
				DebugActivity.this.startActivity(myIntent);

			}
		});
	}

	@Override
	protected void onStart() {
		// On the first start the binding has usually not completed yet, so in that case the views
		// are filled by onServiceConnected instead.
		if (mBound) {
			debugTextView1.setText(mService.getStateStr());
			debugTextView3.setText(mService.getCreateDate().toString());
		}

		super.onStart();
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Bound to SipService, cast the IBinder and get the
			// SipService instance
			SipService.LocalBinder binder = (SipService.LocalBinder) service;
			// The cast to LocalBinder works only because the service runs in the same process and
			// returns that binder type.
			mService = binder.getService();
			mBound = true;

			// Show the current service state

			debugTextView1.setText(mService.getStateStr());
			debugTextView3.setText(mService.getCreateDate().toString());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here, so mService keeps its last reference.
			mBound = false;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.debug, menu);
		return true;
	}

}
