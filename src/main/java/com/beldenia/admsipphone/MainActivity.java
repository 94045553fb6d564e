/*
 * Runs the dialer screen of a SIP phone on top of a bound SipService. onCreate binds the service
 * and builds the keypad, the number field and the call buttons; onServiceConnected then stores the
 * service, fills in the number and sends the user to LoginActivity while the service is not logged
 * in. Call-state, balance, rate and timer updates arrive as messages on the static SafeHandler
 * created in onStart, and processState turns each service state into button, keyguard, timer and
 * history changes. Dialling records a history entry, runs UpdateRateTask to look up the rate and
 * then places the call. A proximity-sensor listener covers the screen with a black dialog while a
 * call is ringing or connected.
 */
package com.beldenia.admsipphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.beldenia.admsipphone.db.HistoryRecord;
import com.beldenia.admsipphone.db.SipPhoneDBHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements SensorEventListener so it can receive the proximity readings registered in onCreate
 * and unregistered in onDestroy.
 */
public class MainActivity extends SherlockActivity  implements SensorEventListener {

 public enum AudioOutput { Headphones, Speakers, Bluetooth };
    
 /**
  * Millisecond units used by displayTime to split elapsed call time into hours, minutes and
  * seconds; dayInMillis works out to 86,400,000.
  */
 long secondInMillis = 1000;
 long minuteInMillis = secondInMillis*60;
 long hourInMillis   = minuteInMillis*60;
 long dayInMillis    = hourInMillis*24;

 /**
  * Full-screen black dialog shown while the proximity sensor reads near during a call; null
  * whenever it has been dismissed by disableEnableScreen.
  */
 Dialog overlayDialog;
 
 /**
  * Assigned in onCreateOptionsMenu; of the three audio items, the disabled one marks the route
  * currently selected.
  */
 MenuItem  headphonesMenuItem;
 MenuItem  speakersMenuItem;
 MenuItem  bluetoothMenuItem;
 SensorManager sensorManager;
 Sensor sensor;
 ToneGenerator toneGenerator;
 
 EditText phoneText;
 TextView outputText;
 TextView rate;
 TextView timerText;
 TextView balanceText;
 ImageButton dialButton;
 ImageButton hangupButton;
  
 LinearLayout topLayout;
 
 AudioOutput audioOutput = AudioOutput.Headphones;

 /**
  * Null until onServiceConnected runs, since bindService connects asynchronously; mBound turns
  * true at the same point and false again in onServiceDisconnected.
  */
 SipService mService;
 boolean mBound = false;
 
 /**
  * One listener instance is shared by all twelve keypad buttons and picks the digit from the
  * clicked view's id.
  */
 DigitClickListener digitClickListener = new DigitClickListener();
 
 /**
  * Menu and Back always go to the default handling; any other key is first offered to the
  * service's volume handling and is consumed when that returns true.
  */
 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) {

    /* Menu and Back keys always get the default handling */
    if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK)
    {
        return super.onKeyDown(keyCode, event);
    }
                
    // Before the service is bound mService is null, so every key falls through to the default
    // handling.
    if (mService!=null && mService.onKeyVolumeAdjust(keyCode))
    {
        return true;
    }
       
    return super.onKeyDown(keyCode, event);
  
 }
 
 /**
  * Inserts text at the cursor of the number field. With "123" and the cursor at 1, inserting "9"
  * builds "1" + "9" + "23" = "1923" and moves the cursor to 2. Index 0 prepends, -1 (no selection)
  * appends, and any exception is only logged.
  */
 protected void concatTextToPhoneNumber(String concat) {
  
  int index = phoneText.getSelectionStart();
  Log.d("JAVA",""+index);
  
  try {
   switch (index) {
   case 0:
    phoneText.setText(concat+phoneText.getText());
    break;
    
   case -1:
    phoneText.setText(phoneText.getText()+concat);
    break;
    
   default:
    String oldNumber = phoneText.getText().toString();
    
    String firstPart = oldNumber.substring(0, index);
    String secondPart = oldNumber.substring(index);
    
    String newNumber = firstPart.concat(concat).concat(secondPart);
    
    phoneText.setText(newNumber);
    break;
   }
   
   // Puts the cursor just after the inserted character, so consecutive keypad presses keep typing
   // in order.
   phoneText.setSelection(index+1);
  } catch (Exception e) {
   Log.e(MainActivity.class.getName(), e.getMessage(), e); 
  }
 }
 
 

 /**
  * Builds the dialer UI and starts the service binding; the dial and hang-up buttons stay disabled
  * until processState sees a logged-in or calling state.
  */
 @Override
 protected void onCreate(Bundle icicle) {
  super.onCreate(icicle);

  setContentView(R.layout.main);
  
  setTitle(MyApp.COMPANY);
  
  Intent svc = new Intent(this, SipService.class);
  // Without BIND_AUTO_CREATE the binding only connects once SipService is running, and it is
  // released in onDestroy.
  this.bindService(svc, mConnection,  Context.BIND_IMPORTANT);
  
  try {
   // If ToneGenerator construction fails, the error is ignored and toneGenerator stays null. Digit
   // presses while not connected use this generator, and play no tone without it.
   toneGenerator= new ToneGenerator(AudioManager.STREAM_MUSIC , 50);
  } catch (Exception e) {
   
  }
 
  // get layout
  topLayout = (LinearLayout)findViewById(R.id.main_linear_layout);
  
  sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
  sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
  // The proximity listener is registered for the life of the activity; onDestroy unregisters it.
  sensorManager.registerListener(this, sensor,SensorManager.SENSOR_DELAY_NORMAL  );
 
  
  dialButton = (ImageButton )findViewById(R.id.dialButton);
  // Disabled here; processState enables it when the service reports ST_LoggedIn.
  dialButton.setEnabled(false);
  
  hangupButton = (ImageButton )findViewById(R.id.hangupButton);
  hangupButton.setEnabled(false);
  
  outputText = (TextView) findViewById(R.id.outputText);
  
  // Placeholder text until processState writes the service's state string once the service is
  // bound.
  outputText.setText(this.getString(R.string.initializing));
  
  rate = (TextView) findViewById(R.id.rate);
  rate.setText("");
  
  phoneText = (EditText) findViewById(R.id.phoneText);
  phoneText.setText("");
  
  timerText = (TextView) findViewById(R.id.timerText);
  timerText.setText("");
  
  // Long-pressing the number field opens the paste menu built in onCreateContextMenu.
  registerForContextMenu(phoneText);
  
  phoneText.setOnClickListener(new View.OnClickListener() {
    
   public void onClick(View v) {
    
    phoneText.setCursorVisible(true);
   }
  });
  
  balanceText = (TextView )findViewById(R.id.balanceText);
  balanceText.setText("");

  ImageButton delButton = (ImageButton) findViewById(R.id.delButton);
  delButton.setOnClickListener(new View.OnClickListener() {
     
   public void onClick(View v) {
    // Deletes one character. With the cursor at 0 there is nothing before it, so the last
    // character is cut instead ("123" becomes "12"); otherwise a synthetic DEL key removes the
    // character before the cursor. An empty field is left alone.
    String phoneNumberInText = phoneText.getText().toString();
    if(phoneNumberInText.length() >= 1)
    {
     try {
     
      int index = phoneText.getSelectionStart();
      Log.d("JAVA", ""+index);
       
      if(index == 0){
       phoneText.setText(phoneNumberInText.substring(0, phoneNumberInText.length()- 1));
      }else{
       // Only a key-down event is sent, and the EditText deletes on key-down.
       KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

       phoneText.dispatchKeyEvent(event);
      }
     } catch (Exception e) {
      Log.e(MainActivity.class.getName(), e.getMessage(), e); 
     }
     
    } 
   }
  });
   
  // A long press on delete clears the whole number.
  delButton.setOnLongClickListener(new View.OnLongClickListener() {
   
   public boolean onLongClick(View v) {
    phoneText.setText("");
    return true;
   }
  });
  
  /* Binding Hangup button*/
  hangupButton.setOnClickListener(new View.OnClickListener() {
   public void onClick(View v)
   {
    // Clearing the service's rate makes the next balance update show an empty rate.
    mService.hangup(0);
    mService.rate=null;
    rate.setText("");
   }
  });
 
  /* Binding Dial button */
  dialButton.setOnClickListener(new View.OnClickListener() {
   public void onClick(View v)
   {
       
    // With an empty field the press only recalls the last history destination into the field, so a
    // second press dials it. Otherwise an outgoing history record is handed to the service, which
    // commits it when processState sees ST_Disconnected, and UpdateRateTask places the call.
    final String destination = phoneText.getText().toString();
    
    if(destination.length() == 0){
     // Empty number: recall the last dialled destination
     SipPhoneDBHelper dbh = new SipPhoneDBHelper(MainActivity.this);
     HistoryRecord rec = dbh.getLastInserted();
        
     if(rec != null){
         phoneText.setText(rec.getDestination());
     }
        
    }else{

     HistoryRecord r = HistoryRecord.createRecord(HistoryRecord.CallDirection.OUTGOING_TYPE, destination);
     mService.setHistoryRecord(r);
        
     new UpdateRateTask().execute();

    }
    
  }   
  });
  
  
  // Returning false lets the default long-press handling run, which shows the paste context menu.
  phoneText.setOnLongClickListener(new View.OnLongClickListener() {
   
   public boolean onLongClick(View v) {
    
    
    return false;
   }
  });
  

  // The list is filled in keypad order 1-9, *, 0, # so that index i pairs with numbers[i] and
  // alphabets[i]; the loop expects both resource arrays to hold at least twelve entries.
  ArrayList<Button> buttons = new ArrayList<Button>();
  
  Button button0 = (Button) findViewById(R.id.button0);
  Button button1 = (Button) findViewById(R.id.button1);
  Button button2 = (Button) findViewById(R.id.button2);
  Button button3 = (Button) findViewById(R.id.button3);
  Button button4 = (Button) findViewById(R.id.button4);
  Button button5 = (Button) findViewById(R.id.button5);
  Button button6 = (Button) findViewById(R.id.button6);
  Button button7 = (Button) findViewById(R.id.button7);
  Button button8 = (Button) findViewById(R.id.button8);
  Button button9 = (Button) findViewById(R.id.button9);
  Button buttonstar = (Button) findViewById(R.id.buttonstar);
  Button buttonpound = (Button) findViewById(R.id.buttonpound);
  
  buttons.add(button1);
  buttons.add(button2);
  buttons.add(button3);
  buttons.add(button4);
  buttons.add(button5);
  buttons.add(button6);
  buttons.add(button7);
  buttons.add(button8);
  buttons.add(button9);
  buttons.add(buttonstar);
  buttons.add(button0);
  buttons.add(buttonpound);
  
  String[] numbers = this.getResources().getStringArray(R.array.numbers);
  String[] alphabets  = this.getResources().getStringArray(R.array.alphabets);
  
  for (int i = 0; i < 12; i++) {
   Button button = buttons.get(i);
   
   this.styleButton(button,numbers[i], alphabets[i]);
   
   button.setOnClickListener(digitClickListener);
  }
 }

 /**
  * setIntent must come first because handleCallIntent reads getIntent().
  */
 @Override
 protected void onNewIntent(Intent intent) {
  
  setIntent(intent);
  handleCallIntent();
  
  super.onNewIntent(intent);
 }
 
 /**
  * Called from onServiceConnected and onNewIntent; a non-empty "phone_number" extra overwrites the
  * number field, including the number just restored from the service.
  */
 void handleCallIntent(){
  Intent intent = getIntent();
  if(intent != null){

   // Whitespace is removed before URL-decoding, so "%2B44 20" becomes "+4420"; a raw '+' stays
   // '+'. This reads getIntent(), which onNewIntent sets to the new intent first.
   if (intent.getStringExtra("phone_number") != null && !intent.getStringExtra("phone_number").equals("")) {
    try {
     phoneText.setText( 
       URLDecoder.decode (intent.getStringExtra("phone_number").replaceAll("\\s+", "").replace("+", "%2B"),"UTF-8"));
    } catch (UnsupportedEncodingException e) {
     e.printStackTrace();
    }
   }
   
  }
 }

 
 public void onBackPressed()
 {
  super.onBackPressed();
 }

 /**
  * Reads the stored credentials and asks RateRestClient for the rate of the typed destination. The
  * listener posts the result as an UPDATE_RATE message, so the handler applies it to the UI. It
  * runs from UpdateRateTask.doInBackground.
  */
 public void getRate(){
  
  SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
       
  final String username = sharedPrefs.getString("username", "");
  final String password = sharedPrefs.getString("password", "");
  final String destination = phoneText.getText().toString();
  
  RateRestClient.getRate(username,password,destination, new RateRestClientResultListener() {
   
   public void onGet(List<Rate> rates) {
    
   }
   
   public void onCallRate(String callRate) {
    
    Log.i("JAVA","Rate: "+callRate);
    
    Message msg = new Message();
                
    // The literal string "null" means no rate, and the handler's UPDATE_RATE case ignores messages
    // whose obj is null.
    if(!"null".equals(callRate)){
     msg.obj = callRate;
    }else{
     msg.obj = null;
    }
    msg.arg1 = UPDATE_RATE;
    
    handler.sendMessage(msg);
   }
  });
 }
 
 
 /**
  * doInBackground runs getRate off the UI thread, and onPostExecute then places the call on the UI
  * thread once getRate has returned.
  */
 public class UpdateRateTask extends AsyncTask<Void, Void, Void>{
  
  @Override
  protected void onPreExecute() {
   
   super.onPreExecute();
   
  }

  @Override
  protected void onPostExecute(Void result) {
   super.onPostExecute(result);
   
   final String destination = phoneText.getText().toString();
   
   if(destination.length() != 0){
    // Spaces and hyphens are stripped before calling, so "020-555 1234" dials "0205551234", while
    // the toast shows the text as typed.
    mService.call(destination.replace(" ", "").replace("-", ""));
    Toast.makeText( MainActivity.this, getString(R.string.calling)+" : "+phoneText.getText().toString(),  Toast.LENGTH_LONG).show();
   }
   
   
  }
  

  @Override
  protected Void doInBackground(Void... params) {
   getRate();
   
   return null;
  }
  
 }
 
 /**
  * Enables Paste by API level: before Honeycomb it checks the old android.text ClipboardManager
  * for text; from Honeycomb on it needs a primary clip whose description has the plain-text MIME
  * type.
  */
 @Override
 @SuppressLint("NewApi")
 public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {

  super.onCreateContextMenu(menu, v, menuInfo);  
  
  MenuInflater mi = this.getMenuInflater();
     mi.inflate(R.menu.paste_context_menu, menu);
     
     if( Build.VERSION.SDK_INT <  Build.VERSION_CODES.HONEYCOMB){
      ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
      android.view.MenuItem mPasteItem = menu.findItem(R.id.paste);

      if (clipboard.hasText()) {
       mPasteItem.setEnabled(true);
      } else {
       mPasteItem.setEnabled(false);
      }
     }else{

         android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

         android.view.MenuItem mPasteItem = menu.findItem(R.id.paste);

         // Paste is only enabled when the clipboard holds plain text.
         if (!(clipboard.hasPrimaryClip())) {

             mPasteItem.setEnabled(false);
         } else if (!(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {

             mPasteItem.setEnabled(false);
         } else {

                     mPasteItem.setEnabled(true);
         }
     }

  
 }
 
 /**
  * Paste replaces the whole number field rather than inserting at the cursor, and on newer APIs
  * only the first clip item is used. The item is still passed to super afterwards.
  */
 @SuppressLint("NewApi")
 @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
   switch (item.getItemId()){
   case R.id.paste:
    if( Build.VERSION.SDK_INT <  Build.VERSION_CODES.HONEYCOMB){
     ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
     if (clipboard.hasText()) {
      phoneText.setText(clipboard.getText());
     }
    }else{
     android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

     // Only plain text from the clipboard is pasted.
     if (!(clipboard.hasPrimaryClip())) {

     } else if (!(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {

     } else {

      // Gets the clipboard as text.
      ClipData.Item pasteItem = clipboard.getPrimaryClip().getItemAt(0);

      // getText can return null for a non-text item, in which case nothing is pasted.
      CharSequence pasteData = pasteItem.getText();

      if (pasteData == null) {
       
       
      } else {
       
       phoneText.setText( pasteData);
      }

     }
    }


    break;
   default:
    break;
   }
   return super.onContextItemSelected(item);
  }
 
 
 
 /**
  * Creates the static handler only once, so later starts reuse it, and ties it to this activity.
  * Then it refreshes the UI from the service when it is already bound, and it always requests a
  * new balance.
  */
 @Override
 protected void onStart() {
   
  super.onStart();
  if(handler == null)
  {
   handler = new SafeHandler() {
    public void handleMessage(Message msg)
    {
     // Messages are dropped when no activity has been attached to the handler.
     if(activity == null)
     {
      return;
     }
     
     MainActivity act = (MainActivity) activity.get();
     Account acc;
     
     switch(msg.arg1)
     {
      case MyApp.UPDATE_STATE: // call state changed
       final Integer state = (Integer)  msg.obj;
       act.processState(state);
       break;
                        
      // Formats balance and rate with the device locale: "1234.5" shows as "1,234.5" under
      // Locale.US. An unparsable rate gives an empty rate text, and a null account clears the
      // balance.
      case MyApp.UPDATE_BALANCE: // account balance received
       acc = (Account)msg.obj;
       if(acc != null)
       {
        try {
         
         Locale locale = getResources().getConfiguration().locale;
         NumberFormat pf =  DecimalFormat.getInstance(locale);        

         String balToS =  pf.format(  Double.parseDouble(acc.balance));

         String rateToS = "";

         if( mService.rate != null){

          try {
           rateToS = pf.format(  Double.parseDouble(mService.rate));
           rateToS = rateToS + "/min";
          } catch (NumberFormatException e) {
           e.printStackTrace();
           rateToS = "";
          }       
         }

         act.balanceText.setText(balToS+" "+acc.currencyCode);
         act.rate.setText(rateToS);
        } catch (Exception e) {
         e.printStackTrace();
        }
       }
       else
       {
        act.balanceText.setText("");
       }
       break;
       
      // Self-rescheduling one-second tick: each message redraws the timer and queues the next one
      // only while the service stays ST_Connected, so the tick stops by itself after the call.
      // processState sends the first message.
      case UPDATE_TIMER:
       
       if (mBound && handler!=null) {
        displayTime();
         
        // keep ticking while the call is connected
        if (mService.getState()==SipService.ST_Connected  ) {
         
         Message m = new Message();
         m.arg1 = UPDATE_TIMER;
         handler.sendMessageDelayed(m, 1000);
        }
        
       }
       break;
       
      // Shows the rate, stores it on the service for balance display, and starts the ringback tone
      // if the call is still connecting on-net. processState makes the same check when it enters
      // ST_Connecting.
      case  UPDATE_RATE:
       
       if( msg.obj !=null ){
        rate.setText( (String)msg.obj +"/min");
        mService.rate = (String)msg.obj;
        
        Log.i("JAVA",  "AT UPDATE_RATE STATE");
        
        if (mService.getState()==SipService.ST_Connecting  && mService.isOnNet()) {
         mService.startRingBackTone();
        }
       }

       break;
                        
      default:
       break;
     }
    };
   };
   // Attaches this activity instance, which handleMessage reads back through activity.get().
   handler.setActivity(this);
  }
    
  // On the first start the binding has not connected yet, so onServiceConnected does the first
  // processState call instead.
  if(mBound) /* Is service exists ? */
  {
   processState(mService.getState());
  }

  updateBalance();
 }
 
 /**
  * An offered call shows the screen over the lock screen when the activity comes back to the
  * front.
  */
 @Override
 protected void onResume() {
  
    if(mBound)
    {
     if(mService.getState() == SipService.ST_Offered)
     {
      unlockKeyguard();
     }
    }
          
  super.onResume();
 }
 
 /**
  * Clears the three window flags set by unlockKeyguard; processState calls it when a call ends.
  */
 protected void undoUnlockKeyguard(){
   Window window = this.getWindow();
      window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
 }
 
 /**
  * Lets the window show over the lock screen, dismiss the keyguard and turn the screen on; used
  * for ringing, connected and offered calls.
  */
 protected void unlockKeyguard(){
  Window window = this.getWindow();
     window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
     window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
     window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
   }
 
 
 /**
  * Nulling the static handler first makes updateBalance and processState skip their messages,
  * since both check it for null. The service is then unbound, the sensor listener is removed and
  * the tone generator is released.
  */
 protected void onDestroy()
 {
   handler = null;
         
  unbindService(mConnection);
  sensorManager.unregisterListener(this);
  if (toneGenerator != null)
   toneGenerator.release();
         
  super.onDestroy();
         
 };
    
 protected void onPause()
 {
  super.onPause();
 }
  
 /**
  * On connect, the number field first gets the service's original called number, then any intent
  * number overrides it, and the UI syncs to the service state. When the service is not yet logged
  * in, LoginActivity is started and this activity finishes.
  */
 private ServiceConnection mConnection = new ServiceConnection() {

  public void onServiceConnected(ComponentName className, 
    IBinder service) {
   // Bound to SipService: cast the IBinder and get the service instance
   SipService.LocalBinder binder = (SipService.LocalBinder) service;
   mService = binder.getService();
   mBound = true;
   
   phoneText.setText(mService.getOriginalCalledNumber());

    handleCallIntent();
    
   processState(mService.getState());
   
   // Not registered yet: go to the login screen
   if(mService.getState() < SipService.ST_LoggedIn)
   {
    Intent myIntent = new Intent(MainActivity.this, LoginActivity.class);
    MainActivity.this.startActivity(myIntent);
    
    finish();
   }

   processState(mService.getState());
  }

  // Android calls this only when the service's connection is lost unexpectedly, not on
  // unbindService.
  public void onServiceDisconnected(ComponentName className) {
   mBound = false;
  }
 };
  
 /* Creating a menu */
 @Override
 public boolean onCreateOptionsMenu(Menu menu)
 {
   
  // Each action-bar item carries its own click listener, so onOptionsItemSelected has nothing to
  // handle.
  MenuItem item = menu.add(getString(R.string.contacts));
  item.setIcon(R.drawable.contacts).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
   public boolean onMenuItemClick(MenuItem item) {
    // Request code passed with the contact picker; onActivityResult routes results by comparing
    // requestCode with MyApp constants.
    final int PICK_CONTACT=1001;
    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    MainActivity.this.startActivityForResult(intent, PICK_CONTACT);
    return true;
   }
  });
  
  item = menu.add(getString(R.string.history));
  item.setIcon(R.drawable.history).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
   public boolean onMenuItemClick(MenuItem item) {
    final int HISTORY=0;
    Intent i = new Intent( MainActivity.this, HistoryActivity.class);
    MainActivity.this.startActivityForResult(i, HISTORY);
    
    return true;
   }
  });
  
  SubMenu subMenu = menu.addSubMenu(this.getResources().getString(R.string.sound));    
    
  // Starts disabled because headphones are the default route, matching audioOutput.
  headphonesMenuItem = subMenu.add(this.getResources().getString(R.string.headphones));
  headphonesMenuItem.setIcon(R.drawable.headphones);
  headphonesMenuItem.setEnabled(false);
    
  headphonesMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
   public boolean onMenuItemClick(MenuItem item) {
     
    mService.setSpeaker(false);  
    
    bluetoothMenuItem.setEnabled(true);
    speakersMenuItem.setEnabled(true);
    headphonesMenuItem.setEnabled(false);
     
    return true;
   }
  });
   
  speakersMenuItem = subMenu.add(this.getResources().getString(R.string.spearkers));
  speakersMenuItem.setIcon(R.drawable.speaker_on);

  speakersMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
   public boolean onMenuItemClick(MenuItem item) {
     
    enableSpeaker();
     
    return true;
   }
  });
  
  bluetoothMenuItem = subMenu.add(this.getResources().getString(R.string.bluetooth));
  bluetoothMenuItem.setIcon(R.drawable.bluetooth);
  
  bluetoothMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
   public boolean onMenuItemClick(MenuItem item) {

    bluetoothMenuItem.setEnabled(false);
    speakersMenuItem.setEnabled(true);
    headphonesMenuItem.setEnabled(true);
    
    return true;
   }
  });
  
  MenuItem subMenuItem = subMenu.getItem();
  subMenuItem.setIcon(R.drawable.speaker_off);
  subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    


  // The purchase, help and debug items are added only when the matching MyApp flags are set.
  if(MyApp.IN_APP_PURCHASE_ENABLED){
  
   item = menu.add(getString(R.string.purchase));
   item.setIcon(R.drawable.ic_purchase).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
   item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
    public boolean onMenuItemClick(MenuItem item) {
     Intent i = new Intent(MainActivity.this, PurchaseActivity.class); 
     MainActivity.this.startActivity(i);
     return true;
    }
   });
  }
  
  item = menu.add(getString(R.string.voucher));
  item.setIcon(R.drawable.ic_voucher).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
   public boolean onMenuItemClick(MenuItem item) {
    Intent i = new Intent( MainActivity.this, VoucherActivity.class);
    MainActivity.this.startActivity(i);
    return true;
   }
  });
  
  item = menu.add(getString(R.string.menu_rates));
  item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
  item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
   public boolean onMenuItemClick(MenuItem item) {
    MainActivity.this.startActivity(new Intent(MainActivity.this, RateActivity.class));
    return true;
   }
  });
  
  item = menu.add(getString(R.string.settings));  
  item.setIcon(R.drawable.settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
  item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
   public boolean onMenuItemClick(MenuItem item) {
    Intent i = new Intent( MainActivity.this, Preferences.class);
    MainActivity.this.startActivity(i);
    
    return true;
   }
  });
  
  
  if(MyApp.HELP_ENABLED){
    item = menu.add(getString(R.string.help));
    item.setIcon(R.drawable.ic_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
     public boolean onMenuItemClick(MenuItem item) {
      
      final int HELP=29;
         Intent i = new Intent( MainActivity.this, HelpActivity.class);
         MainActivity.this.startActivityForResult(i, HELP);
         
      return true;
     }
    });
    
  }
  
  if(MyApp.DEBUG){
   item = menu.add("Debug");
   item.setIcon(R.drawable.app_window_shell_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    
   item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
    public boolean onMenuItemClick(MenuItem item) {
     Intent i = new Intent( MainActivity.this, DebugActivity.class);
     MainActivity.this.startActivity(i);
            
     return true;
    }
   });
   
  }
   
  // After confirmation the service is stopped if it is bound, and the process is killed 500 ms
  // later through the handler, which lets the queued dialog and toast work run first.
  item = menu.add(getResources().getString(R.string.logout));  
  item.setIcon(R.drawable.exit).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
  item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
   public boolean onMenuItemClick(MenuItem item) {

    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
    builder.setMessage(getString(R.string.logout_question))
    .setCancelable(false)
    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
     public void onClick(DialogInterface dialog, int id) {
      
      dialog.dismiss();
      
      Toast.makeText(MainActivity.this, getString(R.string.exiting), Toast.LENGTH_LONG).show();
      
      if(mBound)
      {
       if(mService != null)
       {      
        mService.stopSelf();
       }
      } 
      
      /* Kill this application too */
      handler.postDelayed(new Runnable() {
       
       public void run() {
        android.os.Process.killProcess( android.os.Process.myPid() );
       }
      }, 500);

     }
    })
    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
     public void onClick(DialogInterface dialog, int id) {
      dialog.cancel();
     }
    });
    
    AlertDialog alert = builder.create();
    alert.show();
    
    return true;
   }
  });
  return true;
 }

 /**
  * Clicks are already handled by the listeners attached in onCreateOptionsMenu.
  */
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  
  return false;
 }
 
 
 /**
  * Fills the number field from a sub-activity result. A picked contact's URI ends in a Phone row
  * _ID, and the number is taken from DATA1 only when exactly one row matches. History and hot-line
  * results carry the number in an extra.
  */
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  
  switch (requestCode) {
   case MyApp.PICK_CONTACT:
    if (resultCode == RESULT_OK) {
     
     Uri contactData = data.getData();
                        
     String id = contactData.getLastPathSegment();

     Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone._ID + "=?", new String[]{ id }, null);

     int phoneIdx = phones.getColumnIndex(Phone.DATA1);

     if (phones.getCount() == 1 && phones.moveToFirst()) {
      phoneText.setText( phones.getString(phoneIdx));
     }
                        
     if (phones != null) {
      phones.close();
     }
    }
    
    break;
    
   case MyApp.PICK_HISTORY_NUMBER:
    
    if (resultCode == Activity.RESULT_OK) {
     String value = data.getStringExtra("selected.history.number");
        
     phoneText.setText(value);
    }
    
    break;
   
   case MyApp.HOT_LINE_CALL:
    
    if (resultCode == Activity.RESULT_OK) {
     String value = data.getStringExtra("line");
        
     phoneText.setText(value);
    }
    
    break;

   default:
    break;
  }
  
 }
 
 /**
  * Lets other components post messages to the dialer; it returns null before the first onStart and
  * after onDestroy.
  */
 public static SafeHandler getHandler() {
  return handler;
 }
 
 /**
  * Maps a service state onto the UI. Any state below ST_LoggedIn disables both call buttons;
  * Connecting and Connected enable hang-up and show over the lock screen; Connected records the
  * connect time and starts the timer tick; Disconnected commits history, returns audio to
  * headphones, refreshes the balance and clears the number; LoggedIn enables dialling.
  */
 private void processState(int state) {
  
  Log.d("JAVA","*************************** called "+ state);
  
  // Not registered: nothing can be dialled
  if(state < SipService.ST_LoggedIn)
  {
   dialButton.setEnabled(false);
   hangupButton.setEnabled(false);
  }
  
  switch(state)
  {
   case SipService.ST_Connecting: // ringing
    
    if(mService.isOnNet()){
     mService.startRingBackTone();
    }
    
    dialButton.setEnabled(false);
    hangupButton.setEnabled(true);
    
    unlockKeyguard();

    break;
    
   case SipService.ST_Connected: // call connected
    
    mService.setConnectTime();
    Message m = new Message();
    m.arg1 = UPDATE_TIMER;
    // The handler is null after onDestroy, and the timer tick is then skipped.
    if( handler !=null)
     handler.sendMessage(m);

    dialButton.setEnabled(false);
    hangupButton.setEnabled(true);
    
    unlockKeyguard();

    break;
    
   case SipService.ST_Disconnected: // call ended
    
    mService.commitHistoryRecord();
    
    enableHeadphones();
    updateBalance();
    
    undoUnlockKeyguard();

    phoneText.setText("");
    
    break;
    
   case SipService.ST_Offered:

    unlockKeyguard();
    
    break;
    
   case SipService.ST_LoggedIn: // registered and idle
    
    dialButton.setEnabled(true);
    hangupButton.setEnabled(false);
    
    updateBalance();
    
    break;

   default:
    break;
  }
  
  // The status text is written only when the service is bound, since getStateStr comes from it.
  if(outputText != null)
  {
   if(mBound)
   {
    outputText.setText( mService.getStateStr());
   }
  }
  
  
 }

 /**
  * Only the first returned account is used: it is posted as UPDATE_BALANCE and its DID number is
  * stored in MyApp. An empty list, a post result and a failure all leave the UI unchanged.
  */
 public void updateBalance(){
  SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
  String username = sharedPrefs.getString("username", "");
  String password = sharedPrefs.getString("password", "");
 
  AccountRestClient.get(username, password, new AccountRestClientResultListener() {
   
   
   public void onGet(List<Account> accounts) {
    
    if(accounts.size()>0){
    Message msg = new Message();
    msg.arg1 = MyApp.UPDATE_BALANCE;
    msg.obj = accounts.get(0);
    
    if( handler !=null)
    handler.sendMessage(msg);
    
    MyApp app=(MyApp)MainActivity.this.getApplication();
    app.putDidNumber(accounts.get(0).didNumber);
    }
   }

   public void onPost(int result, String error) {
    
   }

   public void onFailure(String error) {
    
   }
  });
 }

 public void onAccuracyChanged(Sensor sensor, int accuracy) {
  
 }


 /**
  * A reading of exactly 0 counts as near and covers the screen; any other value removes the cover.
  */
 public void onSensorChanged(SensorEvent event) {

  if (event.values[0] == 0) {
   disableEnableScreen(false);
  } else {
   disableEnableScreen(true);
  }

 }
 
 /**
  * true dismisses the cover dialog; false shows one only during a connecting or connected call and
  * only when none is showing, so repeated near readings don't stack dialogs.
  */
 private void disableEnableScreen(boolean enable) {
  if (enable) {
   if (overlayDialog != null) {
    overlayDialog.dismiss();
    overlayDialog = null;
   }
  } else {
   
        
   if (mService != null) {
    
    int state_call = mService.getState();

    // Cover the screen while the phone is at the ear during a call, unless it is covered
    if ((state_call == SipService.ST_Connected || state_call == SipService.ST_Connecting) && (overlayDialog == null || !overlayDialog.isShowing())) {
     try {
      overlayDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      // Cancelable, so the Back key can also remove the cover.
      overlayDialog.setCancelable(true);
      overlayDialog.show();
     } catch (Exception e) {
      
     }
    }
   }
  }
 }
 
 /**
  * Shows elapsed call time when MyApp.SHOW_TIMER is set. For 3,725,000 ms: hours = 1 (3,600,000),
  * leaving 125,000; minutes = 2 (120,000), leaving 5,000; seconds = 5, which shows as "01:02:05".
  * The modulo by a day makes 25 hours show as 01.
  */
 private void displayTime() {
  if (!MyApp.SHOW_TIMER) {
   return;
  }
  
  if (mBound) {
   int state = mService.getState();
   
   if ( state == SipService.ST_Connected) {
    
    Date d = mService.getConnectTime();

    if (d!=null) {
     Date now = new Date();

     long hours = 0, hoursInMillis=0;
     long minutes = 0, minutesInMillis=0;
     long seconds = 0, secondsInMillis=0;
     
     long dif = now.getTime() - mService.getConnectTime().getTime(); // [ms]

     dif = dif % dayInMillis;

     hours = dif / hourInMillis;
     
     hoursInMillis = hours*hourInMillis;
     
     dif = dif - hoursInMillis;
     
     minutes = dif / minuteInMillis;
     
     minutesInMillis = minutes*minuteInMillis;
     
     seconds = (dif-minutesInMillis)/ secondInMillis;
     
     String s = String.format("%02d:%02d:%02d",hours, minutes, seconds);
     
     timerText.setText(s);
    }
   } else
    timerText.setText("00:00:00");
    
  }
 }
 
 /**
  * Each case inserts its character into the number field in every call state, then either sends
  * the digit to the call or plays a local tone.
  */
 class DigitClickListener implements View.OnClickListener {
   
  public void onClick(View v) {

   switch (v.getId()) {
   case R.id.button1:
    concatTextToPhoneNumber("1");
    
    // While connected, the digit is played locally and also sent as DTMF. Otherwise only a local
    // 300 ms tone plays, when the tone generator could be created.
    if (mService.isConnected()){
     
     mService.playDTMF("1",MyApp.DTMF_DURATION);
     mService.sendDTMF("1");
    }else if (toneGenerator != null)
    {
     toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, MyApp.DTMF_DURATION);
    }
    
    break;
   case R.id.button2:
    concatTextToPhoneNumber("2");
    
    if (mService.isConnected()){
     mService.playDTMF("2",MyApp.DTMF_DURATION);
     mService.sendDTMF("2");
    }else if (toneGenerator != null)
    {
     toneGenerator.startTone(ToneGenerator.TONE_DTMF_2, MyApp.DTMF_DURATION);
    }
    
    break;
   case R.id.button3:
    concatTextToPhoneNumber("3");
    
    if (mService.isConnected()){
     mService.playDTMF("3",MyApp.DTMF_DURATION);
     mService.sendDTMF("3");
    }else if (toneGenerator != null)
    {
     toneGenerator.startTone(ToneGenerator.TONE_DTMF_3, MyApp.DTMF_DURATION);
    }
    
    break;
   case R.id.button4:
    concatTextToPhoneNumber("4");
    
    if (mService.isConnected()){
     mService.playDTMF("4",MyApp.DTMF_DURATION);
     mService.sendDTMF("4");
    }else if (toneGenerator != null)
    {
     toneGenerator.startTone(ToneGenerator.TONE_DTMF_4, MyApp.DTMF_DURATION);
    }
    
    break;
   case R.id.button5:
    concatTextToPhoneNumber("5");
    
    if (mService.isConnected()){
     mService.playDTMF("5",MyApp.DTMF_DURATION);
     mService.sendDTMF("5");
    }else if (toneGenerator != null)
    {
     toneGenerator.startTone(ToneGenerator.TONE_DTMF_5, MyApp.DTMF_DURATION);
    }
    break;
   case R.id.button6:
    concatTextToPhoneNumber("6");
    
    if (mService.isConnected()){
     mService.playDTMF("6",MyApp.DTMF_DURATION);
     mService.sendDTMF("6");
    }else if (toneGenerator != null)
    {
     toneGenerator.startTone(ToneGenerator.TONE_DTMF_6, MyApp.DTMF_DURATION);
    }
    break;
   case R.id.button7:
    concatTextToPhoneNumber("7");
    
    if (mService.isConnected()){
     mService.playDTMF("7",MyApp.DTMF_DURATION);
     mService.sendDTMF("7");
    }else if (toneGenerator != null)
    {
     toneGenerator.startTone(ToneGenerator.TONE_DTMF_7, MyApp.DTMF_DURATION);
    }
    
    break;
   case R.id.button8:
    concatTextToPhoneNumber("8");
    
    if (mService.isConnected()){
     mService.playDTMF("8",MyApp.DTMF_DURATION);
     mService.sendDTMF("8");
    }else if (toneGenerator != null)
    {
     toneGenerator.startTone(ToneGenerator.TONE_DTMF_8, MyApp.DTMF_DURATION);
    }
    
    break;
   case R.id.button9:
    concatTextToPhoneNumber("9");
    
    if (mService.isConnected()){
     mService.playDTMF("9",MyApp.DTMF_DURATION);
     mService.sendDTMF("9");
    }else if (toneGenerator != null)
    {
     toneGenerator.startTone(ToneGenerator.TONE_DTMF_9, MyApp.DTMF_DURATION);
    }
    
    break;
   case R.id.buttonstar:
    concatTextToPhoneNumber("*");
    
    if (mService.isConnected()){
     mService.playDTMF("*",MyApp.DTMF_DURATION);
     mService.sendDTMF("*");
    }else if (toneGenerator != null)
    {
     toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, MyApp.DTMF_DURATION);
    }
    
    break;
   case R.id.button0:
    concatTextToPhoneNumber("0");
    
    if (mService.isConnected()){
     mService.playDTMF("0",MyApp.DTMF_DURATION);
     mService.sendDTMF("0");
    }else if (toneGenerator != null)
    {
     toneGenerator.startTone(ToneGenerator.TONE_DTMF_0, MyApp.DTMF_DURATION);
    }
    
    break;
   case R.id.buttonpound:
    concatTextToPhoneNumber("#");
    
    if (mService.isConnected()){
     mService.playDTMF("#",MyApp.DTMF_DURATION);
     mService.sendDTMF("#");
    }else if (toneGenerator != null)
    {
     toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, MyApp.DTMF_DURATION);
    }
 break;

   default:
    break;
   }
   
   
  }
  
 }
 
 /**
  * For number "2" and alpha "ABC" the text is "2\nABC": the digit [0,1) is scaled by 1.4 and
  * [1,5), the newline plus the letters, by 0.8.
  */
 public void styleButton(Button view,String number,String alpha) {
        
        int numberLen=number.length();
        int alphaLen=alpha.length();
   
        // Large digit on the first line, smaller letters below it
        Spannable spanText = new SpannableString( number+"\n"+alpha);
        
        spanText.setSpan(new RelativeSizeSpan(1.4f), 0,  numberLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new RelativeSizeSpan(0.8f), numberLen,  numberLen+alphaLen+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        view.setText( spanText);   
   
 }
 
 /**
  * Static, so every MainActivity instance shares it: created in onStart, read through getHandler,
  * and set to null in onDestroy.
  */
 static SafeHandler handler;
 /**
  * arg1 codes handled in the same switch as MyApp.UPDATE_STATE and MyApp.UPDATE_BALANCE, so all
  * four must stay distinct for the switch to compile.
  */
 private static final int UPDATE_TIMER = 5;
 private static final int UPDATE_RATE = 8;
 
 /**
  * Routes audio to the speaker and disables only the speaker item, marking it as the current
  * route.
  */
 private void enableSpeaker(){
  
  mService.setSpeaker(true);  
  
  bluetoothMenuItem.setEnabled(true);
  speakersMenuItem.setEnabled(false);
  headphonesMenuItem.setEnabled(true);
 }
 
 /**
  * Routes audio away from the speaker and disables only the headphones item; processState calls it
  * when a call ends.
  */
 private void enableHeadphones(){
     
     mService.setSpeaker(false);  
     
     bluetoothMenuItem.setEnabled(true);
     speakersMenuItem.setEnabled(true);
     headphonesMenuItem.setEnabled(false);
    }
 
}
