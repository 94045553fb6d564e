/*
 * Binds to SipService when created and unbinds when destroyed. The call button stores an outgoing
 * history record on the service and then dials the typed number. The hang-up button asks the
 * service to end the call. Both buttons do nothing until the connection callback has set mBound.
 */
package com.beldenia.admsipphone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.beldenia.admsipphone.db.HistoryRecord;

/**
 * Debug screen: a plain number field with call and hang-up through SipService.
 */
public class SimpleInterfaceActivity extends Activity {
	SipService mService;
	EditText numberEdit;
	Button callBtn, hangupBtn;

	/**
	 * Set and cleared only by the connection callbacks; every use of mService checks it first.
	 */
	boolean mBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_interface);

		// bind to the service
		Intent intent = new Intent(this, SipService.class);
		// Binding is asynchronous, so mService stays null until onServiceConnected runs.
		bindService(intent, mConnection, BIND_IMPORTANT);

		numberEdit = (EditText) findViewById(R.id.simpleNumberEdit);
		callBtn = (Button) findViewById(R.id.simpleCallBtn);
		hangupBtn = (Button) findViewById(R.id.simpleHangupBtn);

		callBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBound) {
					// The main screen's state handling stamps this record, as for its own calls.
					String destination = numberEdit.getText().toString();
					mService.setHistoryRecord(HistoryRecord.createRecord(HistoryRecord.CallDirection.OUTGOING_TYPE, destination));
					// The field's text goes through unchanged, including an empty string.
					mService.call(destination);
				}
			}
		});

		hangupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBound)
					mService.hangup(0);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bind in onCreate.
		unbindService(mConnection);
		super.onDestroy();
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast holds only because SipService runs in this process and returns its
			// LocalBinder.
			SipService.LocalBinder binder = (SipService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// mService keeps its old reference here, but clearing mBound stops both buttons from
			// using it.
			mBound = false;
		}
	};
}
