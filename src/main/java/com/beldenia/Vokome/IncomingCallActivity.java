/*
 * Incoming-call screen that binds to SipService, shows the caller and lets the user answer or
 * reject. Once bound, it reads the current CallInfo, shows the parsed caller and gives the service
 * a new incoming history record. The static SafeHandler, reachable through getHandler, receives
 * UPDATE_STATE messages and closes the screen once the call is connected or disconnected,
 * committing the history record on disconnect. A timer started in onStart posts HANGUP_CALL
 * through the same handler to reject a call left unanswered; onStop cancels it.
 */
package com.beldenia.Vokome;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.beldenia.Vokome.db.HistoryRecord;
import com.beldenia.admsipphone.CallInfo;
import com.beldenia.voiptunnel.TimerNotifiable;
import com.beldenia.voiptunnel.Timers;

public class IncomingCallActivity extends Activity implements TimerNotifiable {
	
	
	SipService mService;
    boolean mBound = false;
    /**
     * Static so other classes can post call-state changes through getHandler(); it is replaced in
     * each onCreate and set to null in onDestroy.
     */
    static SafeHandler handler;
    TextView incomingCallInfo;
    ImageButton answerButton;
    ImageButton rejectButton;
    HistoryRecord historyRecord = null;
    Timers.Timer callTimer;
    
    public static SafeHandler getHandler() {
		return handler;
	}
    
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, 
                IBinder service) {
            // We've bound to SipService, cast the IBinder and get the SipService instance
            SipService.LocalBinder binder = (SipService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            
     // Set info field
     		CallInfo ci = mService.getCallInfo();
     		// With no current call info, the caller field stays empty and no history record is
     		// created.
     		if (ci != null){
     			String caller = mService.parseCaller(ci.remoteContact);
     			incomingCallInfo.setText(caller);
     			// The record takes its number from the text view just set, so it holds the parsed
     			// caller rather than the raw remote contact.
     			HistoryRecord historyRecord = HistoryRecord.createRecord(HistoryRecord.CallDirection.INCOMING_TYPE,
     					incomingCallInfo.getText().toString());
     			
     			mService.setHistoryRecord(historyRecord);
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
		
		Intent intent = new Intent(this, SipService.class);
        // Bind to SipService
		bindService(intent, mConnection, Context.BIND_IMPORTANT);
        setContentView(R.layout.activity_incoming_call);
        
        incomingCallInfo = (TextView)findViewById(R.id.incomingCallInfo);
        
        answerButton = (ImageButton)findViewById(R.id.answerButton);
        answerButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
            	if (mBound){
            		// Both buttons are disabled before the request, so a second tap cannot answer
            		// or hang up twice; onResume enables them again.
            		enableButtons(false);
            		mService.answer();
            		
                }
            }
        });
                
        rejectButton = (ImageButton)findViewById(R.id.rejectButton);
        rejectButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
            	if (mBound){
            		enableButtons(false);
            		// The same code 603 is used for every refusal on this screen: the reject
            		// button, the back key and the ignore timer.
            		mService.hangup(603);
            	}
            }
        });
 
        
        handler = new SafeHandler(){
        	@Override
            public void handleMessage(Message msg) {
                if (activity == null) return;
                switch (msg.arg1) {
                    // call state changed
                    case MyApp.UPDATE_STATE:
                    	// Only the connected and disconnected states act; any other state leaves
                    	// the screen open.
                    	Integer state = (Integer)msg.obj;
                    	// change UI
                    	if ((state == SipService.ST_Disconnected) || (state == SipService.ST_Connected)) {
	                    	switch (state){

	                    	case SipService.ST_Disconnected:
               				 	// The call ended while this screen was up, so the service stores
               				 	// the history record it was given on binding.
               				 	mService.commitHistoryRecord();
	                    	break;
		                    		
	                    	// Answered: the service is told to mark the connect time, which the
	                    	// history list later subtracts from the end time to show a duration.
	                    	case SipService.ST_Connected:
	                    		
	                    		if (historyRecord == null){
	                    			historyRecord = new HistoryRecord();
	                    		}

	                    		// Mark connection/active time
	                    		mService.setConnectTime();
	                    		
	                    		break;
	                    	} 
	              			// Finish activity now
	    					finish();
                    	}
                    	
                    	break;
                    	
                    // ignore-call timer expired
                    case MyApp.HANGUP_CALL:
                    	// Sent by onTimer when the ignore period runs out; nothing happens if the
                    	// service is not bound.
                    	if (mBound) mService.hangup(603);
                    	break;
                }
            }		        	
        };
        
        
        handler.setActivity(this);
        
	}

	@Override
	public void onBackPressed() {
		// Reject the call when the user goes back
		if (mBound) mService.hangup(603);
		super.onBackPressed();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
    	MyApp app = (MyApp)getApplication();
		
		// The setting is multiplied by 1000 to get milliseconds, so a value of 30 gives a 30000 ms
		// timer; a new timer starts on each onStart.
		callTimer = Timers.getInstance().startTimer(this, 1000 * app.getIgnoreCallAfter(), true, null);

		
	}

	@Override
	protected void onResume() {

		enableButtons(true);
		// Turn on screen
		Window w = getWindow();
		// These flags wake the screen and show the call over the lock screen, so a call on a
		// locked phone can be answered.
		w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

       	super.onResume();
	}

	// When leaving activity, stop the ignore-call timer
	@Override
	protected void onStop() {

		// Once the screen is no longer visible, the timer can no longer reject the call.
		Timers.getInstance().stopTimer(callTimer);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// After this, other classes get null from getHandler().
		handler = null;
		unbindService(mConnection);
		super.onDestroy();
	}
	
	   @Override
	   public boolean onTimer(Object data){
		
			// The timer hands the hangup to the handler instead of calling the service directly,
			// so it runs on the thread that created the handler.
			Message msg = new Message();
            msg.arg1 = MyApp.HANGUP_CALL;
            handler.sendMessage(msg);
            
            return true;
	    }
	
	private void enableButtons(boolean bEnable){
		answerButton.setEnabled(bEnable);
		rejectButton.setEnabled(bEnable);
		
	}

}
