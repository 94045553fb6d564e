/*
 * Screen for redeeming a voucher, transferring balance to another number, and looking up a
 * per-minute call rate for a country code. onCreate binds the views and wires one click listener
 * per button. Each listener checks its fields for emptiness, shows a progress dialog, calls a
 * static REST helper with the credentials held by MyApp, and reports the outcome in an alert from
 * showResult. Rate results arrive in a callback and are posted as a Message to the handler built
 * in onStart, which writes them into rateTextView.
 */
package com.beldenia.Vokome;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.beldenia.admsipphone.Account;

import java.io.File;
import java.util.List;

public class VoucherActivity extends SherlockActivity {

	private Account account = null;
	private Button assignBtn;
	private Button transferBtn;
	private Button getRateBtn;
	private EditText vouchernumberEditText;
	private EditText toEditText;
	private EditText amountEditText;
	private EditText rateEditText;
	private TextView rateTextView;
	private SafeHandler handler;
	
	/**
	 * Compared exactly against the failure text the voucher server returns, to choose a localized
	 * alert.
	 */
	public final String VOUCHER_NOT_FOUND = "voucher_not_found";
	public final String INVALID_VOUCHER = "invalid_voucher";
	public final String VOUCHER_ASSIGNED = "voucher_assigned";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voucher);
	    // The Up arrow this enables is handled in onOptionsItemSelected.
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setTitle(this.getString(R.string.top_up_balance));
		
		this.assignBtn = (Button) this.findViewById(R.id.assignBtn);
		this.transferBtn = (Button) this.findViewById(R.id.transferBtn);
		this.getRateBtn = (Button) this.findViewById(R.id.getRateBtn);
		this.vouchernumberEditText = (EditText) this.findViewById(R.id.voucherNumberEditTxt);
		this.toEditText = (EditText) this.findViewById(R.id.transferToEditText);
		this.amountEditText = (EditText) this.findViewById(R.id.transferAmountEditText);
		this.rateTextView = (TextView) this.findViewById(R.id.rateTxt);
		this.rateEditText = (EditText) this.findViewById(R.id.rateEditTxt);

        this.getRateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String countryCode = rateEditText.getText().toString();
				
				if (countryCode.equals("")) {
					// Passing an empty field name makes the error read without a name.
					rateEditText.setError(String.format(MyApp.getMyAppContext().getString(R.string.field_cannot_be_null), ""));
					return;
				}
				
				getRate(countryCode);
			}
		});
        
        // transferActionListener is a field initializer, so it is already set by the time onCreate
        // runs.
        this.transferBtn.setOnClickListener(transferActionListener);
		
        this.assignBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String voucher = vouchernumberEditText.getText().toString();
				
				if ( voucher.equals("") || (voucher == null) ) {
					vouchernumberEditText.setError(String.format(VoucherActivity.this.getString(R.string.field_cannot_be_null), ""));
					return;
				}
				
				// setCancelable(false) stops the back key from closing it; only the REST callbacks
				// dismiss it.
				final ProgressDialog progress = new ProgressDialog(VoucherActivity.this);
		        progress.setMessage(VoucherActivity.this.getString(R.string.loading));
				progress.setCancelable(false);
				progress.show();

				MyApp myApp = (MyApp) VoucherActivity.this.getApplication();
				VoucherRestClient.assignVoucher(myApp.getUserName(), myApp.getPassword(), voucher,
						new VoucherRestClientResultListener() {
					
					@Override
					public void onPost(int statusCode, String responseBody) {
						
						progress.dismiss();
						
						showResult(VoucherActivity.this.getString(R.string.voucher_assigned));
						
					}

					@Override
					public void onFailure(String message) {
						
						progress.dismiss();
						
						// Failure texts other than these two dismiss the dialog and show no alert.
						if (message.equals(VOUCHER_NOT_FOUND)) {
							showResult(VoucherActivity.this.getString(R.string.voucher_not_found));
						} else if (message.equals(INVALID_VOUCHER)) {
							showResult(VoucherActivity.this.getString(R.string.invalid_voucher));
						} 
						
					}
				});
				
			}
		});
        
		// load icon
		MyApp app = (MyApp) this.getApplication();
    	// The action bar icon comes from a file in the app's private storage; if that is missing
    	// or not a regular file, the default icon stays.
    	String imageName = app.getImageName();
    	File file = this.getFileStreamPath(imageName);
    	if ( file.exists() == true && file.isFile() ) {
    		Drawable image = Drawable.createFromPath(file.getAbsolutePath());
            getSupportActionBar().setIcon(image);
    	}
	}
	
	@Override
	protected void onStart() {

		// put a safe handler
		if ( this.handler == null ) {
			this.handler = new SafeHandler() {
				
				@Override
				public void handleMessage(Message msg) {
					
					// The update is skipped while the handler holds no activity reference.
					if (this.activity != null) {

						if (msg.obj != null) {
							
							// Example: obj "0.05" with currencyCode "USD" gives "0.05 USD/min";
							// with no account it gives "0.05/min".
							StringBuilder sb = new StringBuilder( (String) msg.obj );
							
							if (VoucherActivity.this.account != null) {
								if (VoucherActivity.this.account.currencyCode != null) {
									sb.append(" ");
								}
								sb.append(VoucherActivity.this.account.currencyCode);
							}
							
							sb.append("/min");
							
							VoucherActivity.this.rateTextView.setText(sb.toString());
							
						} else {
							// A null obj, which getRate sends for the server's "null" rate, clears
							// the rate text.
							VoucherActivity.this.rateTextView.setText("");
						}
					}
				}
			};
		
			this.handler.setActivity(this);
		}

		super.onStart();
	}
	
	private View.OnClickListener transferActionListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Exceptions thrown while reading the fields or starting the request are printed and
			// the click is otherwise ignored.
			try {
				String to = VoucherActivity.this.toEditText.getText().toString();
				String amount = VoucherActivity.this.amountEditText.getText().toString();

				if (to.equals("")) {
					VoucherActivity.this.toEditText.setError(String.format(VoucherActivity.this.getString(R.string.field_cannot_be_null), ""));
					return;
				}

				if (amount.equals("")) {
					VoucherActivity.this.amountEditText.setError(String.format(VoucherActivity.this.getString(R.string.field_cannot_be_null), ""));
					return;
				}

				final ProgressDialog dialog = new ProgressDialog(VoucherActivity.this);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage(VoucherActivity.this.getString(R.string.loading));
				dialog.setIndeterminate(true);
				// This blocks only touches outside the dialog; unlike the assign dialog, it stays
				// cancelable by the back key.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				MyApp app = (MyApp) VoucherActivity.this.getApplication();
				
				BalanceTransferService.transfer(app.getUserName(), app.getPassword(), to, amount, new RestClientListener() {

					@Override
					public void onSuccess(String message) {
						// If dismiss throws, the user sees the failure message instead of the
						// success message.
						try {
							dialog.dismiss();
							showResult(VoucherActivity.this.getString(R.string.transfer_success));
						
						} catch (Exception ex) {
							ex.printStackTrace();
							showResult(VoucherActivity.this.getString(R.string.transfer_failed));
						}
					}

					@Override
					public void onFailure(String message) {
						// finally makes sure the failure alert appears even when dismiss throws.
						try {
							dialog.dismiss();
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							showResult(VoucherActivity.this.getString(R.string.transfer_failed));
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public void getRate(String countryCode) {
		
		if (countryCode == null || countryCode.length() == 0 || countryCode.equals("")) {
			return;
		}
		
		// Credentials come from the application object, as in the other requests.
		MyApp app = (MyApp) this.getApplicationContext();
		String login = app.getUserName();
		String password = app.getPassword();
		
		RateRestClient.getRate(login, password, countryCode, new RateRestClientResultListener() {

			// The list form of the result is ignored; only onCallRate updates the screen.
			@Override
			public void onGet(List<Rate> rates) {
			}

			@Override
			public void onCallRate(String rate) {

				// The rate goes through the handler built in onStart instead of being written to
				// rateTextView here; arg1 is set, but handleMessage reads only obj.
				Message msg = new Message();
				
				// a "null" rate from the server clears the displayed rate
				msg.obj = ("null".equals(rate) ? null : rate);
				msg.arg1 = MyApp.UPDATE_RATE;
				VoucherActivity.this.handler.sendMessage(msg);
			}
		});
		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        
		// Respond to the action bar's Up/Home button
        case android.R.id.home:
            // Acts like the back key, so Up finishes this screen.
            super.onBackPressed();
            break;
		}

		// Returns true for every item, so every selection counts as handled.
		return true;
	}
	
	/**
	 * Shows a modal alert that only its OK button can close.
	 */
	protected void showResult(final String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.result));
		builder.setMessage(message).setCancelable(false)
				.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

}
