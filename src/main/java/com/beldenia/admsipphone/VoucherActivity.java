/*
 * Screen with three actions that each call a remote service with the stored login: look up a call
 * rate, assign a voucher, and transfer balance to another account. Each action first checks that
 * its input field is not empty and marks the field with an error if it is. The voucher and
 * transfer actions show a non-cancelable progress dialog, dismiss it in the service callback, and
 * report the outcome in an alert through showResult. A rate result is posted as a Message to a
 * handler created in onStart, which writes the formatted rate into rateTextView.
 */
package com.beldenia.admsipphone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

public class VoucherActivity extends SherlockActivity 
{
	private Button assignBtn;
	private Button transferBtn;
	
	private EditText vouchernumberEditText;
	private EditText toEditText;
	private EditText amountEditText;
	private Button getRateBtn;
    /**
     * When set, its currency code is inserted into the rate text between the rate and "/min".
     */
    private Account account = null;
	private TextView rateTextView;
	private EditText rateEditText;
    private SafeHandler handler;
    /**
     * These constants are compared with the "message" text that VoucherRestClient passes to
     * onFailure.
     */
    public final String VOUCHER_NOT_FOUND = "voucher_not_found";
    public final String INVALID_VOUCHER = "invalid_voucher";
    public final String VOUCHER_ASSIGNED = "voucher_assigned";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(getString(R.string.top_up_balance));       

		assignBtn = (Button)this.findViewById(R.id.assignBtn);
		transferBtn = (Button)this.findViewById(R.id.transferBtn);
		getRateBtn = (Button)this.findViewById(R.id.getRateBtn);
		
		vouchernumberEditText = (EditText)this.findViewById(R.id.voucherNumberEditTxt);
		toEditText = (EditText)this.findViewById(R.id.transferToEditText);
		amountEditText = (EditText)this.findViewById(R.id.transferAmountEditText);
		rateTextView = (TextView)this.findViewById(R.id.rateTxt);
		rateEditText = (EditText)this.findViewById(R.id.rateEditTxt);

		
		getRateBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
		        String vRate = rateEditText.getText().toString();
		        // An empty rate field gets an error mark on the field itself, and no request is
		        // made.
		        if (vRate.equals(""))
		        {
		        	String errorMessage = String.format(MyApp.getMyAppContext().getString(R.string.field_cannot_be_null), "");
		        	rateEditText.setError(errorMessage);
		        }
		        else
		        {
		        	getRate(vRate);
		        }		
			}
		});
		
		transferBtn.setOnClickListener(transferActionListener);
		assignBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String voucher = vouchernumberEditText.getText().toString();
				// Only a non-empty voucher number starts a request. Otherwise the field gets a
				// cannot-be-null error.
				if (voucher != null && !voucher.equals(""))
				{
					final ProgressDialog dialog = new ProgressDialog(VoucherActivity.this);
					dialog.setMessage(getString(R.string.loading));
					// Not cancelable, so the user cannot close it; only one of the callbacks below
					// closes it.
					dialog.setCancelable(false);
				    dialog.show();
					MyApp application = (MyApp) getApplication();
					VoucherRestClient.assignVoucher(application.getUserName(), application.getPassword(), voucher, new VoucherRestClientResultListener() {
						
						@Override
						public void onPost(int code, String message) {
							// The server's message is not shown; any successful post reports the
							// fixed voucher-assigned text.
							dialog.dismiss();
					    	showResult(getString(R.string.voucher_assigned));
						}
						
						@Override
						public void onFailure(String message) {
							dialog.dismiss();
							// Only the two known failure messages produce an alert. For any other
							// message the dialog is just dismissed.
							if (message.equals(VOUCHER_NOT_FOUND))
							{
								showResult(getString(R.string.voucher_not_found));
							}
							else if (message.equals(INVALID_VOUCHER))
							{
								showResult(getString(R.string.invalid_voucher));
							}
						}
					});
                }
                else
                {
                    String errorMessage = String.format(getString(R.string.field_cannot_be_null), "");
                    vouchernumberEditText.setError(errorMessage);
                }
			}
		});
		
	}

    @Override
    protected void onStart() {
        // Created once and kept across later onStart calls, so rate callbacks always reach the
        // same handler.
        if (handler == null) {
            handler = new SafeHandler() {
                @Override
                public void handleMessage(Message msg) {
                    if (activity != null) {
                        if (msg.obj != null) {
                            // For example, with msg.obj "0.05" and no account, the text becomes
                            // "0.05/min". A null obj clears the text.
                            StringBuilder sb = new StringBuilder((String) msg.obj);
                            if (account != null) {
                                if (account.currencyCode != null) {
                                    sb.append(" ");
                                }
                                sb.append(account.currencyCode);
                            }
                            sb.append("/min");
                            rateTextView.setText(sb.toString());
                        }  else {
                            rateTextView.setText("");
                        }
                    }
                }
            };
            handler.setActivity(this);
        }
        super.onStart();
    }

    public void getRate(String npaNXX)
	{
		// Returns without a request when the prefix is null or empty.
		if (npaNXX != null && npaNXX.length() != 0 && !npaNXX.equals("")) {
            MyApp application = (MyApp) getApplicationContext();
            String userName = application.getUserName();
            String password = application.getPassword();

            RateRestClient.getRate(userName, password, npaNXX,
                    new RateRestClientResultListener() {
                        @Override
                        public void onCallRate(String callRate) {
                            Message msg = new Message();
                            // The literal string "null" from the service becomes a null obj, which
                            // makes the handler clear the rate text.
                            msg.obj = "null".equals(callRate) ? null : callRate;
                            msg.arg1 = MyApp.UPDATE_RATE;
                            // The text view is not touched here; the update goes through the
                            // handler.
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onGet(List<Rate> list) {
                        }
                    }
            );
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home (up) button acts like Back. Every item is reported as handled by
                // returning true.
                super.onBackPressed();
                break;
        }

        return true;
    }


    private View.OnClickListener transferActionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            try {
                String to = toEditText.getText().toString();
                String amount = amountEditText.getText().toString();
                // Checks the fields in order, so only the first empty one, the recipient before
                // the amount, gets an error mark.
                if (to.equals("")) {
                    String errorMessage = String.format(getString(R.string.field_cannot_be_null), "");
                    toEditText.setError(errorMessage);
                } else if (amount.equals("")) {
                    String errorMessage = String.format(getString(R.string.field_cannot_be_null), "");
                    amountEditText.setError(errorMessage);
                } else {
                    final ProgressDialog dialog = new ProgressDialog(VoucherActivity.this);
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog.setMessage(getString(R.string.loading));
                    dialog.setIndeterminate(true);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    MyApp application = (MyApp) getApplication();
                    BalanceTransferService.transfer(
                            application.getUserName(),
                            application.getPassword(),
                            to,
                            amount,
                            new RestClientListener() {

                                @Override
                                public void onSuccess(String response) {
                                    try {
                                        dialog.dismiss();
                                        showResult(getString(R.string.transfer_success));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showResult(getString(R.string.transfer_failed));
                                    }
                                }

                                @Override
                                public void onFailure(String response) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        showResult(getString(R.string.transfer_failed));
                                    }
                                }
                            }

                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            }
    };


    protected void showResult(String response)
    {
        // Shows a modal alert that only its OK button closes, since cancelable is false.
        AlertDialog.Builder builder = new AlertDialog.Builder(VoucherActivity.this);
        builder.setTitle(getString(R.string.result));
        builder.setMessage(response).setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
