/*
 * Runs the main dialer screen: it binds to SipService, mirrors the service's call state in the
 * dial, hangup and status views, and sends user actions (digits, dial, hangup, audio route, menu
 * navigation) back to the service. State changes, balance and rate results and the in-call timer
 * reach the UI as Messages on the static SafeHandler, which dispatches on msg.arg1. The handler is
 * created in onStart and set to null in onDestroy. Dialing takes two steps: the dial button stores
 * a HistoryRecord in the service, then UpdateRateTask requests the rate and places the call in
 * onPostExecute. A proximity sensor covers the screen with a black dialog while a call is
 * connecting or connected.
 */
package com.beldenia.Vokome;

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
import android.graphics.drawable.Drawable;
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
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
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
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.beldenia.Vokome.db.HistoryRecord;
import com.beldenia.Vokome.db.SipPhoneDBHelper;
import com.beldenia.admsipphone.Account;
import com.beldenia.admsipphone.AccountRestClientResultListener;
import com.beldenia.admsipphone.DebugActivity;
import com.beldenia.admsipphone.HelpActivity;
import com.beldenia.admsipphone.Preferences;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 
 * This class is main Android Activity class for our application. It contains
 * more or less all the features of the application and hence all of the source
 * of this class is dedicated to displaying the UI and responding to UI events.
 * 
 */
public class MainActivity extends SherlockActivity implements
		SensorEventListener {
	/**
	 * Shared by every instance and returned by getHandler; onStart creates it only while it is
	 * null, and onDestroy resets it to null, so code that posts to it may find it missing.
	 */
	static SafeHandler handler;

	EditText phoneText;
	TextView balanceText;
	TextView timerText;
	TextView outputText;
	TextView rate;

	ImageButton dialButton;
	ImageButton hangupButton;

	Dialog overlayDialog;

	SensorManager sm;
	Sensor sensor;

	LinearLayout topLayout;

	// sounds
	ToneGenerator toneGenerator;

	/**
	 * Time units in milliseconds (1000, 60000, 3600000 and 86400000) that displayTime uses to
	 * split elapsed call time into hours, minutes and seconds.
	 */
	long secondInMillis = 1000;
	long minuteInMillis = secondInMillis * 60;
	long hourInMillis = minuteInMillis * 60;
	long dayInMillis = hourInMillis * 24;

	MenuItem headphonesMenuItem;
	MenuItem speakersMenuItem;
	MenuItem bluetoothMenuItem;

	// default audio output
	AudioOutput audioOutput = AudioOutput.Headphones;

	/**
	 * Holds null until onServiceConnected runs, because binding completes asynchronously after
	 * onCreate; onKeyDown and disableEnableScreen check it for null before use.
	 */
	SipService mService;
	/**
	 * True from onServiceConnected until onServiceDisconnected; onStart, onResume, displayTime,
	 * the timer tick and the status-text update in processState test it before they read mService.
	 */
	boolean mBound = false;

	/**
	 * Click listener shared by all the dial pad digit buttons.
	 */
	DigitClickListener digitClickListener = new DigitClickListener();

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocalService, cast the IBinder and get
			// LocalService instance
			SipService.LocalBinder binder = (SipService.LocalBinder) service;
			// Runs on the main thread once the bind succeeds. The order matters: the service's
			// original called number is shown first, then handleCallIntent may overwrite it with
			// an intent's phone_number extra, then the views are synced to the service state.
			mService = binder.getService();
			mBound = true;

			phoneText.setText(mService.getOriginalCalledNumber());
			handleCallIntent();

			processState(mService.getState());

			// If service isn't ready, then go to the login screen
			if (mService.getState() < SipService.ST_LoggedIn) {
				// A state below ST_LoggedIn means there is no usable session, so the user is sent
				// to LoginActivity and this screen finishes.
				Intent myIntent = new Intent(MainActivity.this,
						LoginActivity.class);
				startActivity(myIntent);
				finish();
			}

			processState(mService.getState());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; mService keeps its last reference.
			mBound = false;
		}
	};

	/**
	 * Lets the service adjust the volume for any key other than back and menu.
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu keep their default handling so navigation and the options menu still work.
		// Every other key goes to the service first, and if the service reports that it used the
		// key to adjust volume, the event is consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyDown(keyCode, event);
		}

		if (mService != null && mService.onKeyVolumeAdjust(keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Concatenate character to the dialer text area.
	 * 
	 * @param str
	 *            - String to concatenate with the dialer text.
	 */
	protected void concatTextToPhoneNumber(String str) {

		// getSelectionStart gives -1 when the field has no selection, so the text is appended; 0
		// prepends; any other index splits the text at the cursor. Example: text "1234", cursor 2,
		// str "9" gives "12" + "9" + "34" = "12934".
		int cursorPosition = phoneText.getSelectionStart();
		Log.d("JAVA", cursorPosition + "");
		try {

			switch (cursorPosition) {
			case -1:
				phoneText.setText(phoneText.getText() + str);
				break;
			case 0:
				phoneText.setText(str + phoneText.getText());
				break;
			default:
				String text = phoneText.getText().toString();
				String beginning, end;
				beginning = text.substring(0, cursorPosition);
				end = text.substring(cursorPosition);
				phoneText.setText(beginning.concat(str).concat(end));
				break;
			}
			// Moves the cursor one place past the insertion point. Every dial pad caller passes a
			// single character, so the cursor lands just after it.
			phoneText.setSelection(cursorPosition + 1);
		} catch (Exception ex) {

			// Any exception from the split or the selection is logged and swallowed, so a key
			// press never crashes the screen.
			Log.e(MainActivity.class.getName(), ex.getMessage(), ex);
		}
	}

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		setTitle(MyApp.COMPANY);

		// bindService only starts the connection; mService stays null until onServiceConnected.
		Intent intent = new Intent(this, SipService.class);

		// Binds to service
		bindService(intent, mConnection, Context.BIND_IMPORTANT);

		try {
			// Local key tones play on the music stream at volume 50 when no call is connected. If
			// construction fails, the field stays null and digit presses play no local tone.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
		} catch (Exception e) {
		}

		topLayout = (LinearLayout) findViewById(R.id.main_linear_layout);

		// *********** Proximity Sensor initialisations **********
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// The listener stays registered until onDestroy unregisters it; onSensorChanged drives the
		// screen cover.
		sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

		// *********************************************************

		// initialise dialButton
		dialButton = (ImageButton) findViewById(R.id.dialButton);
		// Both call buttons start disabled; processState enables them for ST_LoggedIn and for the
		// call states.
		dialButton.setEnabled(false);

		// initialise hangupButton
		hangupButton = (ImageButton) findViewById(R.id.hangupButton);
		hangupButton.setEnabled(false);

		// initialise outputText
		outputText = (TextView) findViewById(R.id.outputText);
		// Placeholder until processState replaces it with the service's state string once the
		// service is bound.
		outputText.setText(getString(R.string.initializing));

		// initialise rate area
		rate = (TextView) findViewById(R.id.rate);
		rate.setText("");

		// initialise phonetext
		phoneText = (EditText) findViewById(R.id.phoneText);
		phoneText.setText("");

		// initialise timerText
		timerText = (TextView) findViewById(R.id.timerText);
		timerText.setText("");

		// register for context menu
		registerForContextMenu(phoneText);

		// register for click
		phoneText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap shows the cursor so the user can see where dial pad digits will be
				// inserted.
				phoneText.setCursorVisible(true);
			}
		});

		// initalize balanceText
		balanceText = (TextView) findViewById(R.id.balanceText);
		balanceText.setText("");

		// initialise delButton
		final ImageButton delButton = (ImageButton) findViewById(R.id.delButton);
		delButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field is left alone, which also keeps the substring below from running
				// on an empty string.
				String str = phoneText.getText().toString();

				// if phoneText length is less than one, don't take any action
				if (str.length() < 1)
					return;

				try {
					int cursorPosition = phoneText.getSelectionStart();
					Log.d("JAVA", cursorPosition + "");

					// With the cursor at 0, a DEL key event would delete nothing, so the last
					// character is cut instead, e.g. "12345" becomes "1234". Otherwise a synthetic
					// DEL key event removes the character before the cursor, as the soft keyboard
					// would.
					if (cursorPosition == 0) {
						phoneText.setText(str.substring(0, str.length() - 1));
					} else {
						phoneText.dispatchKeyEvent(new KeyEvent(
								KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
					}

				} catch (Exception ex) {
					Log.e(MainActivity.class.getName(), ex.getMessage(), ex);
				}
			}
		});

		// register for long click
		delButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// make phoneText empty on long press of delButton
				phoneText.setText("");
				// Returning true consumes the long press, so no click, and so no single-character
				// delete, follows the clear.
				return true;
			}
		});

		// initialize hangupButton
		hangupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Handle clicks for hangupButton
				mService.hangup(0);
				// Clears the cached rate in the service as well as the label, so the next
				// UPDATE_BALANCE message, which reads mService.rate, shows no rate until a new one
				// arrives.
				mService.rate = null;
				rate.setText("");
			}
		});

		// initialize dialButton
		dialButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Handle clicks for dialButton
				String number = phoneText.getText().toString();

				// An empty field makes this a redial: it fills in the destination of the most
				// recent history record but does not call; a second press dials it.
				if (number.length() == 0) {
					SipPhoneDBHelper sipPhoneDBHelper = new SipPhoneDBHelper(
							MainActivity.this);
					// fill in the last dialed number
					HistoryRecord lastRecord = sipPhoneDBHelper.getLastInserted();
					if (lastRecord != null) {
						phoneText.setText(lastRecord.getDestination());
					}
				} else {

					// A non-empty number is stored as an outgoing history record in the service,
					// which processState commits at ST_Disconnected. UpdateRateTask then requests
					// the rate and places the call.
					final HistoryRecord record = HistoryRecord.createRecord(
							HistoryRecord.CallDirection.OUTGOING_TYPE, number);
					mService.setHistoryRecord(record);
					new UpdateRateTask().execute();
				}
			}
		});

		// register for long click
		phoneText.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				
				// Returning false leaves the long press unconsumed, so the context menu registered
				// for this field can still open.
				return false;
			}
		});

		// Capacity 12 matches the dial pad keys collected below.
		ArrayList<Button> buttonList = new ArrayList<Button>(12);
		Button b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, bStar, bPound;
		b0 = (Button) findViewById(R.id.button0);
		b1 = (Button) findViewById(R.id.button1);
		b2 = (Button) findViewById(R.id.button2);
		b3 = (Button) findViewById(R.id.button3);
		b4 = (Button) findViewById(R.id.button4);
		b5 = (Button) findViewById(R.id.button5);
		b6 = (Button) findViewById(R.id.button6);
		b7 = (Button) findViewById(R.id.button7);
		b8 = (Button) findViewById(R.id.button8);
		b9 = (Button) findViewById(R.id.button9);
		bStar = (Button) findViewById(R.id.buttonstar);
		bPound = (Button) findViewById(R.id.buttonpound);

		// order matches the numbers and alphabets arrays
		buttonList.add(b1);
		buttonList.add(b2);
		buttonList.add(b3);
		buttonList.add(b4);
		buttonList.add(b5);
		buttonList.add(b6);
		buttonList.add(b7);
		buttonList.add(b8);
		buttonList.add(b9);
		buttonList.add(bStar);
		buttonList.add(b0);
		buttonList.add(bPound);

		// Each resource array needs at least 12 entries, in the same keypad order as buttonList: 1
		// to 9, then star, 0 and pound.
		String[] numbers = getResources().getStringArray(R.array.numbers);
		String[] alphabets = getResources().getStringArray(R.array.alphabets);

		Button button;
		// Every key shares one DigitClickListener, which tells the keys apart by view id.
		for (int i = 0; i < 12; i++) {
			button = buttonList.get(i);
			styleButton(button, numbers[i], alphabets[i]);
			button.setOnClickListener(digitClickListener);
		}
		
		//configure icon
		File file = getFileStreamPath( ((MyApp)getApplication()).getImageName() );
		// If an icon file exists in the app's private file storage under the name MyApp provides,
		// it replaces the action bar icon; otherwise the default icon stays.
		if( file.exists() && file.isFile() ){
			getSupportActionBar().setIcon( Drawable.createFromPath( file.getAbsolutePath() ) );	
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent must run first because handleCallIntent reads getIntent(), which would
		// otherwise still return the intent the activity was started with.
		setIntent(intent);
		handleCallIntent();
		super.onNewIntent(intent);
	}

	/**
	 * Copies a non-empty phone_number extra from the current intent into the dial field, replacing
	 * its text; called from onServiceConnected and onNewIntent.
	 */
	void handleCallIntent() {
		Intent i = getIntent();
		if (i != null && i.getStringExtra("phone_number") != null
				&& !i.getStringExtra("phone_number").equals("")) {
			try {
				// Whitespace is stripped before URL-decoding, so "%2B961 1" becomes "+9611"; a
				// literal '+' is kept as '+'.
				phoneText.setText(URLDecoder.decode(
						i.getStringExtra("phone_number").replaceAll("\\s+", "").replace("+", "%2B"), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so this branch is not expected to run.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Retrieve current call rate from remote server and post it to the
	 * handler.
	 */
	public void getRate() {
		// Uses the stored username and password, or empty strings when none are saved, together
		// with the text currently in the dial field, to ask RateRestClient for the rate of that
		// destination.
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		final String login = sharedPrefs.getString("username", "");
		final String password = sharedPrefs.getString("password", "");

		final String destination =  phoneText.getText().toString();
		
		RateRestClient.getRate(login, password, destination,
				new RateRestClientResultListener() {

					@Override
					public void onGet(List<Rate> rates) {
						
					}

					@Override
					public void onCallRate(String rate) {
						Log.i("JAVA", "Rate: " + rate);
						Message msg = new Message();
						// A literal "null" string from the server becomes a real null, which the
						// UPDATE_RATE case treats as no rate and skips.
						msg.obj = "null".equals(rate) ? null : rate;
						// rate update
						msg.arg1 = MyApp.UPDATE_RATE;
						// Sending through the handler moves the result onto the main thread before
						// any view or the service's cached rate is touched.
						MainActivity.handler.sendMessage(msg);
					}
				});
	}

	/**
	 * Called when context menu is created. We need context menu when user
	 * presses long click on TextView field. We are showing menu with single
	 * menu element with id <code>R.id.paste</code>
	 * 
	 * @param menu
	 *            - Menu reference.
	 * @param v
	 *            - a view where context menu has been called.
	 * @param menuInfo
	 *            - menu info.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		getMenuInflater().inflate(R.menu.paste_context_menu, menu);
		// Honeycomb added android.content.ClipboardManager with typed clips; older releases only
		// have the text-only android.text version, so each branch uses the API its release
		// provides.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			android.view.MenuItem mPasteItem = menu.findItem(R.id.paste);
			// If the clipboard contains an item, enables the Paste option on
			// the context menu.
			if (clipboard.hasText()) {
				mPasteItem.setEnabled(true);
			} else {
				// If the clipboard is empty, disables the menu's Paste option.
				mPasteItem.setEnabled(false);
			}
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			android.view.MenuItem mPasteItem = menu.findItem(R.id.paste);

			// If the clipboard contains an item, enables the Paste option on
			// the context menu.
			if (clipboard.hasPrimaryClip()
					&& clipboard.getPrimaryClipDescription().hasMimeType(
							ClipDescription.MIMETYPE_TEXT_PLAIN)) {
				// Paste is enabled only for a plain-text primary clip, the same test
				// onContextItemSelected applies before it reads the clip.
				mPasteItem.setEnabled(true);
			} else {
				// If the clipboard is empty, disables the menu's Paste option.
				mPasteItem.setEnabled(false);
			}
		}
	}

	/**
	 * Called when menu is selected. We need context menu when user presses long
	 * click on TextView field. We are showing menu with single menu element
	 * with id <code>R.id.paste</code>
	 * 
	 * @param menuItem
	 *            - the menu item which is selected.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {

		switch (menuItem.getItemId()) {
		case R.id.paste:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard.hasText()) {
					phoneText.setText(clipboard.getText());
				}
				break;
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard.hasPrimaryClip()
						&& clipboard.getPrimaryClipDescription().hasMimeType(
								ClipDescription.MIMETYPE_TEXT_PLAIN)) {
					// Only the first clip item is pasted. A null from getText leaves the field
					// unchanged.
					ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

					CharSequence pasteData = item.getText();
					if (pasteData != null) {
						phoneText.setText(pasteData);
					}
				} else {
					break;
				}
			}

		default:
			break;
		}
		// After the switch, every path returns the superclass result, including a paste that was
		// handled.
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Called when the Activity become visible.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		// The handler is built once and kept while the static field is non-null. It reaches this
		// activity's views through activity.get(), using the reference set by setActivity.
		if (handler == null) {
			handler = new SafeHandler() {

				@Override
				public void handleMessage(Message msg) {
					if (activity != null) {

						MainActivity instance = (MainActivity) activity.get();

						switch (msg.arg1) {
						// state changed
						case MyApp.UPDATE_STATE: {
							// UPDATE_STATE carries the new SipService state as a boxed Integer in
							// msg.obj.
							Integer state = (Integer) msg.obj;
							instance.processState(state);
							break;
						}
						// balance update
						case MyApp.UPDATE_BALANCE: {
							if (msg.obj != null) {
								Account account = (Account) msg.obj;

								try {
									// Balance and rate use the device locale's number format, e.g.
									// 1234.5 shows as "1,234.5" in an English locale and "1.234,5"
									// in a German one.
									Locale current = getResources()
											.getConfiguration().locale;
									NumberFormat formatter = DecimalFormat
											.getInstance(current);

									String balance = formatter
											.format(Double
													.parseDouble(account.balance));

									String rateStr ="";
									// mService.rate is the raw string cached by UPDATE_RATE. A
									// value that does not parse as a number gives an empty rate
									// label, and the balance is still shown.
									if(mService.rate != null)
									{	
										try{
											rateStr = formatter.format(
													Double.parseDouble(mService.rate));
										 rateStr += "/min";
										}
										catch(NumberFormatException e ){
											e.printStackTrace();
											rateStr = "";
										}
									}
									
									instance.balanceText.setText(balance + " "
											+ account.currencyCode);
									
									instance.rate.setText(rateStr);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// A message with no account blanks the balance label.
								instance.balanceText.setText("");
							}
							break;
						}

						// timer tick, repeated every second while connected
						case MyApp.TIMER_DISPLAY_TICK: {
							// Each tick schedules the next one 1000 ms later while the service
							// stays ST_Connected, so the chain that processState starts stops by
							// itself once the call leaves that state. With no binding or no
							// handler, the tick does nothing and schedules nothing.
							if (mBound && handler != null) {
								displayTime();
								if (mService.getState() == SipService.ST_Connected) {
									Message m = new Message();
									m.arg1 = MyApp.TIMER_DISPLAY_TICK;
									handler.sendMessageDelayed(m, 1000);
								}
							}
							break;
						}
						// rate update
						case MyApp.UPDATE_RATE: {
							if (msg.obj != null) {
								
								// Shows the raw server string plus "/min", not the
								// locale-formatted value that UPDATE_BALANCE shows.
								rate.setText( ((String)msg.obj) + "/min");
								mService.rate = (String)msg.obj;
								Log.i("JAVA", "AT UPDATE_RATE STATE");
								// The rate can arrive after the service has already entered
								// ST_Connecting, so ringback may start here as well as in
								// processState.
								if( mService.getState() == SipService.ST_Connecting && mService.isOnNet()){
									mService.startRingBackTone();
								}
												
							}
							break;
						}
						}
					}
				}
			};
			// Links the new handler to this activity; handleMessage checks this reference before
			// it touches any view.
			handler.setActivity(this);
		}

		// Brings the views in line with the service when the activity becomes visible and the
		// binding already exists.
		if (mBound) {
			processState(mService.getState());
		}

		// Runs on every start, so the balance label refreshes each time the screen comes back.
		updateBalance();
	}

	@Override
	protected void onResume() {

		// In ST_Offered the lock screen flags are set before the activity resumes, so the screen
		// can show over the keyguard.
		if (mBound) {
			if (mService.getState() == SipService.ST_Offered) {
				unlockKeyguard();
			}
		}
		super.onResume();
	}

	/**
	 * Clear the flags set by unlockKeyguard.
	 */
	protected void undoUnlockKeyguard() {
		Window w = getWindow();
		w.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		w.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		w.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	/**
	 * Unlock keyguard (unlock screen if locked).
	 */
	protected void unlockKeyguard() {
		// The three window flags let this window show above the lock screen, dismiss a non-secure
		// keyguard and turn the display on. They stay set until undoUnlockKeyguard clears them,
		// which processState does at ST_Disconnected.
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	/**
	 * Called when activity is destroyed. This is our chance to do last cleanups
	 * and unregister what we have registered. We are unbinding our service from
	 * our activity.
	 */
	@Override
	protected void onDestroy() {
		// Setting the static handler to null first ends the timer tick chain, whose case checks
		// this field. It also makes later balance results skip their message.
		handler = null;
		unbindService(mConnection);
		sm.unregisterListener(this);
		if (toneGenerator != null) {
			toneGenerator.release();
		}

		super.onDestroy();
	}

	/**
	 * Called when activity goes to background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Called to initialise optionsmenu. The menu items are added in code.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
			// Every item is created in code and carries its own click listener, so
			// onOptionsItemSelected does no dispatching.
			com.actionbarsherlock.view.MenuItem menuItem = menu.add(getString(R.string.contacts));
			menuItem.setIcon(R.drawable.contacts).setShowAsAction(
					com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

			menuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {

					// Picks a row from the contacts phone-number table; onActivityResult reads the
					// result under PICK_CONTACT.
					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
					MainActivity.this.startActivityForResult(intent, MyApp.PICK_CONTACT);
					return true;
				}
			});

			menuItem = menu.add(getString(R.string.history));
			menuItem.setIcon(R.drawable.history).setShowAsAction(
					com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

			menuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {

					Intent anotherintent = new Intent(MainActivity.this,
							HistoryActivity.class);
					// HistoryActivity returns the chosen number in the "selected.history.number"
					// extra, which onActivityResult copies into the dial field.
					MainActivity.this.startActivityForResult(anotherintent, MyApp.PICK_HISTORY_NUMBER);
					return true;
				}
			});			

			SubMenu sub = menu.addSubMenu(getResources().getString(R.string.sound));

			headphonesMenuItem = sub.add(getResources().getString(
					R.string.headphones));
			headphonesMenuItem.setIcon(R.drawable.headphones);
			// Headphones start disabled because they are the current route. Each audio handler
			// disables the chosen item and enables the other two.
			headphonesMenuItem.setEnabled(false);

			headphonesMenuItem
					.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
							// setSpeaker(false) moves audio off the speaker; enableHeadphones does
							// the same, and processState calls it at the end of each call.
							mService.setSpeaker(false);
							bluetoothMenuItem.setEnabled(true);
							speakersMenuItem.setEnabled(true);
							headphonesMenuItem.setEnabled(false);
							return true;
						}
					});

			speakersMenuItem = sub.add(getResources().getString(
					R.string.spearkers));
			speakersMenuItem.setIcon(R.drawable.speaker_on);

			speakersMenuItem
					.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(
								com.actionbarsherlock.view.MenuItem item) {
							enableSpeaker();
							return true;
						}
					});

			bluetoothMenuItem = sub.add(getResources().getString(
					R.string.bluetooth));
			bluetoothMenuItem.setIcon(R.drawable.bluetooth);

			bluetoothMenuItem
					.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
							bluetoothMenuItem.setEnabled(false);
							speakersMenuItem.setEnabled(true);
							headphonesMenuItem.setEnabled(true);
							return true;
						}
					});

			// The submenu's own entry is shown in the action bar with its text and a speaker_off
			// icon.
			com.actionbarsherlock.view.MenuItem subMenuItem = sub.getItem();
			subMenuItem.setIcon(R.drawable.speaker_off);
			subMenuItem
					.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT
							| com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
						
			// The MyApp flags decide whether the purchase, help and debug entries are added at
			// all.
			if(MyApp.IN_APP_PURCHASE_ENABLED){
				menuItem = menu.add(getString(R.string.purchase));
				menuItem.setIcon(R.drawable.ic_purchase).setShowAsAction(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

				menuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(
							com.actionbarsherlock.view.MenuItem item) {
						
						Intent anotherIntent = new Intent(MainActivity.this, PurchaseActivity.class);
						startActivity(anotherIntent);
					
						return true;
					}
				});	
			}			
						
			menuItem = menu.add(getString(R.string.voucher));
			menuItem.setIcon(R.drawable.ic_voucher).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);		

			menuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(
						com.actionbarsherlock.view.MenuItem item) {
					
					Intent anotherIntent = new Intent(MainActivity.this, VoucherActivity.class);
					startActivity(anotherIntent);
				
					return true;
				}
			});			

			menuItem = menu.add(getString(R.string.menu_rates));
			menuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);
			menuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
					startActivity(new Intent(MainActivity.this, RateActivity.class));
					return true;
				}
			});
			
											
			menuItem = menu.add(getString(R.string.settings));
			menuItem.setIcon(R.drawable.settings).setShowAsAction(
					com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);

			menuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {

					Intent intent = new Intent(MainActivity.this,
							Preferences.class);
					startActivity(intent);
					return true;
				}
			});
			
			if(MyApp.HELP_ENABLED){	
				menuItem = menu.add(getString(R.string.help));
				menuItem.setIcon(R.drawable.ic_help).setShowAsAction(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
	
				menuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
	
					@Override
					public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
	
						Intent i = new Intent(MainActivity.this, HelpActivity.class);
						// Help is started for a result; a RESULT_OK reply carries a "line" extra
						// that onActivityResult puts in the dial field.
						startActivityForResult(i, MyApp.HOT_LINE_CALL);
						return true;
					}
				});
			}

			
			if( MyApp.DEBUG ){
				menuItem = menu.add("Debug");
				menuItem.setIcon(R.drawable.app_window_shell_icon).setShowAsAction(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);

				menuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(
							com.actionbarsherlock.view.MenuItem item) {
						Intent anotherIntent = new Intent(MainActivity.this, DebugActivity.class);
						startActivity(anotherIntent);
						return true;
					}
				});
			}
			
			
			menuItem = menu.add(getResources().getString(R.string.logout));
			menuItem.setIcon(R.drawable.exit).setShowAsAction(
					com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);

			menuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {

					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.logout_question))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
											Toast.makeText(MainActivity.this,
													getString(R.string.exiting),
													Toast.LENGTH_LONG).show();

											// The service is stopped only if it is bound. The
											// process is then killed 500 ms later through the
											// handler, giving the toast time to be queued.
											if (mBound && mService != null) {
												mService.stopSelf();
											}

											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													android.os.Process
															.killProcess(android.os.Process
																	.myPid());
												}
											}, 500);
										}

									})
							.setNegativeButton(
									getString(R.string.no),
									new DialogInterface.OnClickListener() {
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case MyApp.PICK_HISTORY_NUMBER:
			if (resultCode == Activity.RESULT_OK) {
				String dialNumber = data.getStringExtra("selected.history.number");
				phoneText.setText(dialNumber);
			}
			break;
		case MyApp.HOT_LINE_CALL:
			if (resultCode == Activity.RESULT_OK) {
				String dialNumber = data.getStringExtra("line");
				phoneText.setText(dialNumber);
			}
			break;
		case MyApp.PICK_CONTACT:
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				// The picked URI ends in the phone row's _ID. That row is queried again to read
				// its NUMBER column, and the number is used only when exactly one row matches.
				String id = contactData.getLastPathSegment();
				Cursor numberCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null, ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[]{id}, null);
				
				int phoneIdx = numberCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				if (numberCur.getCount() == 1 && numberCur.moveToFirst()) {
					phoneText.setText(numberCur.getString(phoneIdx));
				}
				
				if (numberCur != null) {
				    numberCur.close();
				}
				
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Returns false for every item; the menu items' own listeners handle the clicks.
		return false;
	}

	/**
	 * This is a static method to obtain handler.
	 * @return - handler
	 */
	public static SafeHandler getHandler() {
		return handler;
	}

	/**
	 * This method is used to process different states of SipService. Basically
	 * it decides what icons should be shown and enables and disables different
	 * menu items depending upon the state of SipService.
	 * 
	 * @param state
	 *            - state of SipService.
	 */
	private void processState(int state) {

		Log.d("JAVA",
				"*************************** called "
						+ state);
		// Any state below ST_LoggedIn disables both buttons before the switch. States with no case
		// below only get the status text update at the end.
		if (state < SipService.ST_LoggedIn) {
			dialButton.setEnabled(false);
			hangupButton.setEnabled(false);
		}

		switch (state) {
		// ready to dial
		case SipService.ST_LoggedIn: {
			dialButton.setEnabled(true);
			hangupButton.setEnabled(false);
			updateBalance();
			break;
		}
		// call being set up
		case SipService.ST_Connecting: {
			// isOnNet decides whether ringback is played locally; the UPDATE_RATE case makes the
			// same check for a rate that arrives late.
			if( mService.isOnNet() ){
				mService.startRingBackTone();
			}
			dialButton.setEnabled(false);
			hangupButton.setEnabled(true);
			unlockKeyguard();
			break;
		}
		// connected
		case SipService.ST_Connected: {
			// Records the connect time on each ST_Connected pass and sends the first
			// TIMER_DISPLAY_TICK at once; displayTime measures the elapsed time from this record.
			mService.setConnectTime();
			Message m = new Message();
			m.arg1 = MyApp.TIMER_DISPLAY_TICK;

			if (handler != null) {
				handler.sendMessage(m);
			}
			dialButton.setEnabled(false);
			hangupButton.setEnabled(true);
			unlockKeyguard();
			break;
		}
		// call ended
		case SipService.ST_Disconnected: {
			// Commits the record that the dial button stored, turns the speaker off (which also
			// resets the sound menu), refreshes the balance, clears the lock screen flags and
			// empties the field.
			mService.commitHistoryRecord();

			enableHeadphones();
			updateBalance();
			undoUnlockKeyguard();
			phoneText.setText("");
			break;
		}
		case SipService.ST_Offered: {
			unlockKeyguard();
			break;
		}

		}

		// Shows the service's own description of its state; it is skipped until the binding
		// exists.
		if (outputText != null && mBound) {
			outputText.setText(mService.getStateStr());
		}
	}

	public void updateBalance() {

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final String username = sharedPrefs.getString("username", "");
		final String password = sharedPrefs.getString("password", "");

		// Fetches the accounts for the stored credentials. Only the first account is used, both
		// for the balance message and for the DID number stored in MyApp. An empty list, post
		// results and failures change nothing here.
		AccountRestClient.get(username, password,
				new AccountRestClientResultListener() {

					@Override
					public void onGet(List<Account> accounts) {
						if (accounts.size() > 0) {
							Message msg = new Message();
							// balance update
							msg.arg1 = MyApp.UPDATE_BALANCE;
							msg.obj = accounts.get(0);
							if (MainActivity.handler != null) {
								MainActivity.handler.sendMessage(msg);
							}
							// The DID number is stored even when the handler is gone and no
							// balance message could be sent.
							MyApp app = ((MyApp) getApplication());
							app.putDidNumber(accounts.get(0).didNumber);
						}
					}

					@Override
					public void onPost(int result, String error) {
						
					}

					@Override
					public void onFailure(String error) {
						
					}
				});
	}

	// Sensor listener methods
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A proximity sensor reports distance in centimetres in values[0]. 0 counts as near and
		// covers the screen; any other value removes the cover.
		if (event.values[0] == 0) {
			disableEnableScreen(false);
		} else {
			disableEnableScreen(true);
		}
	}

	/**
	 * Cover or uncover the screen with a black fullscreen dialog.
	 * @param enable - If true, remove the cover, else show it.
	 */
	private void disableEnableScreen(boolean enable) {

		if (enable) {
			// remove Dialog if any
			if (overlayDialog != null) {
				overlayDialog.dismiss();
				overlayDialog = null;
			}
		} else {
			if (mService != null) {
				int state = mService.getState();

				// only when in call this also dims the screen, unless it is dimmed
				if ((state == SipService.ST_Connected
						|| state == SipService.ST_Connecting) && (overlayDialog == null || !overlayDialog.isShowing())) {

					try {
						// A fullscreen dialog with the black no-title theme hides the whole
						// screen. It is cancelable, so the back key also removes it.
						overlayDialog = new Dialog(this,
								android.R.style.Theme_Black_NoTitleBar_Fullscreen);

						overlayDialog.setCancelable(true);

						overlayDialog.show();

					} catch (Exception e) {
					}
				}
			}
		}
	}

	// Normal methods
	private void displayTime() {
		// Nothing is drawn when MyApp.SHOW_TIMER is off or the service is unbound. Outside
		// ST_Connected the timer reads zero.
		if (MyApp.SHOW_TIMER && mBound) {
			if (mService.getState() == SipService.ST_Connected) {
				if (mService.getConnectTime() == null) {
					return;
				}

				Date currentTime = new Date();
				long diffTime = currentTime.getTime()
						- mService.getConnectTime().getTime();

				// The elapsed time is taken modulo one day and then split into units. For example,
				// 3,725,000 ms gives h = 1, a remainder of 125,000, m = 2, a remainder of 5,000
				// and s = 5, shown as "01:02:05". Calls longer than 24 hours wrap back to 00.
				diffTime = diffTime % dayInMillis;
				long h = diffTime / hourInMillis;
				diffTime = diffTime % hourInMillis;
				long m = diffTime / minuteInMillis;
				diffTime = diffTime % minuteInMillis;
				long s = diffTime / secondInMillis;

				String timerStr = String.format("%02d:%02d:%02d", h, m, s);
				timerText.setText(timerStr);
			} else {
				timerText.setText("00:00:00");
			}
		}
	}

	/**
	 * Style a dial pad button.
	 * @param view - View of button.
	 * @param number - Number which is displayed on the button.
	 * @param alpha - Accompanying alphabet.
	 */
	public void styleButton(Button view, String number, String alpha) {
		// The digit is drawn at 1.4 times normal size, followed by a newline and the letters at
		// 0.8 times. Example: number "2" and alpha "ABC" give "2\nABC", with the first span over
		// [0,1) and the second over [1,5), which covers the newline and the letters.
		int n = number.length();
		int m = alpha.length();

		Spannable span = new SpannableString(number + "\n" + alpha);
		span.setSpan(new RelativeSizeSpan(1.4f), 0, n,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new RelativeSizeSpan(0.8f), n, n + m + 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(span);
	}

	/**
	 * Activate speakers.
	 */
	private void enableSpeaker() {
		// Turns the speaker on and leaves the Speakers item disabled, the other two enabled.
		mService.setSpeaker(true);

		bluetoothMenuItem.setEnabled(true);
		speakersMenuItem.setEnabled(false);
		headphonesMenuItem.setEnabled(true);
	}

	/**
	 * Activate headphones.
	 */
	private void enableHeadphones() {

		// Called from the sound menu and from processState at ST_Disconnected; it uses the three
		// menu item fields that onCreateOptionsMenu assigns.
		mService.setSpeaker(false);

		bluetoothMenuItem.setEnabled(true);
		speakersMenuItem.setEnabled(true);
		headphonesMenuItem.setEnabled(false);
	}

	/**
	 * Update rate.
	 */
	public class UpdateRateTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// getRate runs on a worker thread. onPostExecute does not check for a rate; the rate
			// reaches the UI only through the UPDATE_RATE message.
			getRate();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The field is read again on the main thread, so the number dialed is whatever the
			// field holds when the task finishes.
			final String destination = phoneText.getText().toString();

			if (destination.length() == 0) {
				return;
			}

			// make the call
			String value = destination.replace(" ", "").replace("-", "");

			// Spaces and hyphens were removed first, so "01-234 567" is dialed as "01234567"; '+',
			// '*' and '#' are kept.
			mService.call(value);
			Toast.makeText(
					MainActivity.this,
					getString(R.string.calling) + " : "
							+ phoneText.getText().toString(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Class to handle click events on call digit buttons
	 */
	class DigitClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			// Each case repeats the same three steps with its own character and ToneGenerator DTMF
			// constant; TONE_DTMF_S is the star tone and TONE_DTMF_P the pound tone.
			switch (view.getId()) {
			case R.id.button1: {
				concatTextToPhoneNumber("1");
				// While connected, the digit is played locally and also sent as DTMF. Otherwise
				// only a local 300 ms tone is played, when the tone generator could be created.
				// The digit is added to the number field in both cases.
				if (mService.isConnected()) {
					mService.playDTMF("1", MyApp.DTMF_DURATION);
					mService.sendDTMF("1");
				} else if (toneGenerator != null) {
					toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, MyApp.DTMF_DURATION);
				}
				break;
			}

			case R.id.button2: {
				concatTextToPhoneNumber("2");
				if (mService.isConnected()) {
					mService.playDTMF("2", MyApp.DTMF_DURATION);
					mService.sendDTMF("2");
				} else if (toneGenerator != null) {
					toneGenerator.startTone(ToneGenerator.TONE_DTMF_2, MyApp.DTMF_DURATION);
				}
				break;
			}

			case R.id.button3: {
				concatTextToPhoneNumber("3");
				if (mService.isConnected()) {
					mService.playDTMF("3", MyApp.DTMF_DURATION);
					mService.sendDTMF("3");
				} else if (toneGenerator != null) {
					toneGenerator.startTone(ToneGenerator.TONE_DTMF_3, MyApp.DTMF_DURATION);
				}
				break;
			}

			case R.id.button4: {
				concatTextToPhoneNumber("4");
				if (mService.isConnected()) {
					mService.playDTMF("4", MyApp.DTMF_DURATION);
					mService.sendDTMF("4");
				} else if (toneGenerator != null) {
					toneGenerator.startTone(ToneGenerator.TONE_DTMF_4, MyApp.DTMF_DURATION);
				}
				break;
			}

			case R.id.button5: {
				concatTextToPhoneNumber("5");
				if (mService.isConnected()) {
					mService.playDTMF("5", MyApp.DTMF_DURATION);
					mService.sendDTMF("5");
				} else if (toneGenerator != null) {
					toneGenerator.startTone(ToneGenerator.TONE_DTMF_5, MyApp.DTMF_DURATION);

				}
				break;
			}

			case R.id.button6: {
				concatTextToPhoneNumber("6");
				if (mService.isConnected()) {
					mService.playDTMF("6", MyApp.DTMF_DURATION);
					mService.sendDTMF("6");
				} else if (toneGenerator != null) {
					toneGenerator.startTone(ToneGenerator.TONE_DTMF_6, MyApp.DTMF_DURATION);
				}
				break;
			}

			case R.id.button7: {
				concatTextToPhoneNumber("7");
				if (mService.isConnected()) {
					mService.playDTMF("7", MyApp.DTMF_DURATION);
					mService.sendDTMF("7");
				} else if (toneGenerator != null) {
					toneGenerator.startTone(ToneGenerator.TONE_DTMF_7, MyApp.DTMF_DURATION);
				}
				break;
			}

			case R.id.button8: {
				concatTextToPhoneNumber("8");
				if (mService.isConnected()) {
					mService.playDTMF("8", MyApp.DTMF_DURATION);
					mService.sendDTMF("8");
				} else if (toneGenerator != null) {
					toneGenerator.startTone(ToneGenerator.TONE_DTMF_8, MyApp.DTMF_DURATION);
				}
				break;
			}

			case R.id.button9: {
				concatTextToPhoneNumber("9");
				if (mService.isConnected()) {
					mService.playDTMF("9", MyApp.DTMF_DURATION);
					mService.sendDTMF("9");
				} else if (toneGenerator != null) {
					toneGenerator.startTone(ToneGenerator.TONE_DTMF_9, MyApp.DTMF_DURATION);
				}
				break;
			}

			case R.id.buttonstar: {
				concatTextToPhoneNumber("*");
				if (mService.isConnected()) {
					mService.playDTMF("*", MyApp.DTMF_DURATION);
					mService.sendDTMF("*");
				} else if (toneGenerator != null) {
					toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, MyApp.DTMF_DURATION);
				}
				break;
			}

			case R.id.button0: {
				concatTextToPhoneNumber("0");
				if (mService.isConnected()) {
					mService.playDTMF("0", MyApp.DTMF_DURATION);
					mService.sendDTMF("0");
				} else if (toneGenerator != null) {
					toneGenerator.startTone(ToneGenerator.TONE_DTMF_0, MyApp.DTMF_DURATION);
				}
				break;
			}

			case R.id.buttonpound: {
				concatTextToPhoneNumber("#");
				if (mService.isConnected()) {
					mService.playDTMF("#", MyApp.DTMF_DURATION);
					mService.sendDTMF("#");
				} else if (toneGenerator != null) {
					toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, MyApp.DTMF_DURATION);
				}
				break;
			}

			}
		}
	}

	/**
	 * Names the three routes offered in the sound submenu.
	 */
	public enum AudioOutput {
		Headphones, Speakers, Bluetooth
	};
}
