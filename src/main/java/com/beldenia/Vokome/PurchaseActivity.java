/*
 * Shows the account balance and a swipeable pager of in-app credit products, and starts a purchase
 * when a product page is tapped. onCreate binds to SipService; when the binding arrives, the
 * billing manager is taken from the service, and a user who is not yet logged in is sent to the
 * login screen. onStart runs a background task that waits for that binding, loads product details
 * if the inventory is empty, and then builds the pager and its page dots on the UI thread. Balance
 * and rate answers from the REST clients are posted as Messages to one handler, with the message
 * kind in msg.arg1. A finished purchase is consumed, and a successful consume fetches the balance
 * again.
 */
package com.beldenia.Vokome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.beldenia.billing.utils.InAppBillingManager;
import com.beldenia.billing.utils.InAppBillingResult;
import com.beldenia.billing.utils.Purchase;
import com.beldenia.billing.utils.SkuDetails;
import com.beldenia.admsipphone.Account;
import com.beldenia.admsipphone.AccountRestClientResultListener;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PurchaseActivity extends SherlockFragmentActivity {

	private static final String TAG = "InAppBilling-"
			+ PurchaseActivity.class.getSimpleName();

	/**
	 * Next view id given to a product page. Each new adapter resets it to 0, and it is the key
	 * into productsViewMap, so ids and skus line up within one adapter.
	 */
	private int idCount = 0;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	/**
	 * Volatile because AsyncProductsInflater polls it from a background thread. It becomes true
	 * only after mBillingManagerInstance is set.
	 */
	private volatile boolean mBound = false;

	private SipService mService = null;

	private TextView balanceTextView;
	private TextView serialTextView;

	private ViewPager viewPager = null;

	private TextView[] dots;
	private int dotsCount;
	private LinearLayout dotsLayout;

	private ProductsPagerAdapter myViewPagerAdapter = null;

	/**
	 * Created once in onStart and cleared in onDestroy; updateBalance checks it for null before
	 * posting.
	 */
	private SafeHandler handler;
	private Account account = null;
	private Button onlinePaymentBtn;
	private RelativeLayout productsSectionLayout;
	/**
	 * Maps the id given to each product page to that product's sku; the click listener looks the
	 * sku up by the clicked view's id.
	 */
	private HashMap<Integer, String> productsViewMap;

	private InAppBillingManager mBillingManagerInstance = null;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocalService, cast the IBinder and get
			// LocalService instance
			SipService.LocalBinder binder = (SipService.LocalBinder) service;
			mService = binder.getService();
			logDebug("Service Bound");
			mBillingManagerInstance = mService.getInAppBillingManager();
			logDebug("Billing Manager in hand");
			// Set last, so a thread that sees mBound as true also sees the billing manager
			// assigned just above.
			mBound = true;
			// Not logged in yet: go to the login screen
			if (mService.getState() < SipService.ST_LoggedIn) {
				Intent myIntent = new Intent(PurchaseActivity.this,
						LoginActivity.class);
				startActivity(myIntent);
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; mService and mBillingManagerInstance keep their last
			// values.
			mBound = false;
			logError("Service disconnected");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);
		setTitle(getString(R.string.buy_credit));
		MyApp myApp = (MyApp) getApplication();

		// An image stored in the app's private files, under the name MyApp supplies, replaces the
		// action bar icon when the file exists.
		File filePath = getFileStreamPath(myApp.getImageName());
		if (filePath.exists() && filePath.isFile()) {
			getSupportActionBar().setIcon(
					Drawable.createFromPath(filePath.getAbsolutePath()));
		}
		// Bind to LocalService
		productsViewMap = new HashMap<Integer, String>();
		Intent intent = new Intent(PurchaseActivity.this, SipService.class);
		// Binding is asynchronous: mBillingManagerInstance stays null until onServiceConnected
		// runs, which is why the product loader waits on mBound.
		bindService(intent, mConnection, Context.BIND_IMPORTANT);

		initViews();

		// Runs before onStart creates the handler; if the answer arrives first, the account field
		// is still stored but the message is dropped.
		updateBalance();
	}

	/**
	 * The adapter must be built before the dots, because setUiPageViewController reads the
	 * adapter's count.
	 */
	public void updateUI() {
		setViewPagerItemsWithAdapter();
		setUiPageViewController();
	}

	@Override
	protected void onStart() {
		logDebug("@@@@@@@@@@@@@@@@@@@ OnStart();");

		// Created only on the first start and kept on later ones, while the product task below
		// runs on every start.
		if (handler == null) {
			handler = new SafeHandler() {
				@Override
				public void handleMessage(Message msg) {
					if (activity != null) {
						// The message kind travels in arg1; obj carries the payload, which is an
						// Account or a rate string.
						switch (msg.arg1) {
						case MyApp.UPDATE_BALANCE:
							logDebug("Updating balance");
							if (msg.obj != null) {
								// This local shadows the field; updateBalance has already stored
								// the same account in the field.
								Account account = (Account) msg.obj;
								try {
									// The balance string is parsed as a double and formatted with
									// the current locale, e.g. "1234.5" becomes "1,234.5" in an
									// English locale. If parsing fails, the error is only printed
									// and the labels keep their old text.
									Locale locale = getResources()
											.getConfiguration().locale;
									NumberFormat format = DecimalFormat
											.getInstance(locale);
									String balance = format
											.format(Double
													.parseDouble(account.balance));
									balanceTextView.setText(getString(R.string.balance)
											+ ":   " + balance + " "
											+ account.currencyCode);
									serialTextView
											.setText(getString(R.string.serial)
													+ ": " + account.serial);
								} catch (Exception e) {
									e.printStackTrace();
								}

							} else {
								// Without an account, the label shows with no amount.
								balanceTextView.setText(getString(R.string.balance)
										+ ":   ");
							}
							break;
						case MyApp.UPDATE_UI:
							// Rebuilds the pager, then runs into the rate case below.
							updateUI();
							// falls through
						case MyApp.UPDATE_RATE:
							// The rate text gets the account's currency code and a per-minute
							// suffix, e.g. "0.05" with EUR gives "0.05 EUR/min".
							if (msg.obj != null) {
								StringBuilder rate = new StringBuilder(
										(String) msg.obj);
								if (account != null) {
									if (account.currencyCode != null) {
										rate.append(" ");
									}
									rate.append(account.currencyCode);
								}
								rate.append("/min");
							}
						}
					}
				}
			};
			handler.setActivity(this);
		}
		// Runs on every start; the task skips the network load when the inventory already holds
		// products.
		new AsyncProductsInflater().execute();

		super.onStart();
	}

	/**
	 * Removes the dots of any earlier build from their parent, adds one grey bullet per adapter
	 * page, and marks the first bullet green.
	 */
	private void setUiPageViewController() {
		dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
		// myViewPagerAdapter is set only when the inventory has products, so this call must follow
		// a successful setViewPagerItemsWithAdapter.
		dotsCount = myViewPagerAdapter.getCount();
		if (dots != null && dots.length != 0) {
			for (int i = 0; i < dots.length; i++) {
				TextView t = dots[i];
				((ViewManager) t.getParent()).removeView(t);
			}
		}
		dots = new TextView[dotsCount];

		for (int i = 0; i < dotsCount; i++) {
			dots[i] = new TextView(this);
			dots[i].setText(Html.fromHtml("&#8226;"));
			dots[i].setTextSize(30);
			dots[i].setTextColor(getResources().getColor(
					android.R.color.darker_gray));
			dotsLayout.addView(dots[i]);
		}

		// Page 0 is the one the pager was set to, so its dot starts green.
		dots[0].setTextColor(getResources().getColor(R.color.app_green));

	}

	/**
	 * A new adapter is built from the inventory's sku details only when the billing manager is
	 * present and the list is non-empty; otherwise the pager keeps whatever adapter it had.
	 */
	private void setViewPagerItemsWithAdapter() {
		if (mBillingManagerInstance != null) {
			logDebug("mBillingInstance not null");
			if (mBillingManagerInstance.getInventory().getAllSkuDetails() != null) {
				logDebug("details loaded ok...");
				if (mBillingManagerInstance.getInventory().getAllSkuDetails()
						.size() != 0) {
					logDebug("Everything is loaded ...");
					myViewPagerAdapter = new ProductsPagerAdapter(
							mBillingManagerInstance.getInventory()
									.getAllSkuDetails());
					myViewPagerAdapter.notifyDataSetChanged();
					viewPager.setAdapter(myViewPagerAdapter);
					viewPager.setCurrentItem(0);
					viewPager.setOnPageChangeListener(viewPagerPageChangeListener);
					logDebug("count " + myViewPagerAdapter.getCount());
				}
			}
		}

	}

	ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {

			// Keeps exactly one dot green: every dot turns grey, then the selected page's dot
			// turns green.
			for (int i = 0; i < dotsCount; i++) {
				dots[i].setTextColor(getResources().getColor(
						android.R.color.darker_gray));
			}

			dots[position].setTextColor(getResources().getColor(
					R.color.app_green));

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			logDebug("Clicked product view");
			int id = v.getId();
			logDebug("View id: " + id);
			logDebug("ProductId: " + productsViewMap.get(id));
			// The clicked view's id is the idCount value given in instantiateItem, and it is
			// mapped back to a sku here.
			String sku = productsViewMap.get(id);
			logDebug("Sku: " + sku);

			// The result comes back through onActivityResult with RC_REQUEST and ends in
			// mPurchaseFinishedListener.
			mBillingManagerInstance.launchPurchaseFlow(PurchaseActivity.this, sku,
					RC_REQUEST, mPurchaseFinishedListener, "");
		}
	};

	/**
	 * Each page is a single price label for one SkuDetails entry, and creating a page also records
	 * its id-to-sku pair.
	 */
	public class ProductsPagerAdapter extends PagerAdapter {
		private ArrayList<SkuDetails> productsList;
		private LayoutInflater layoutInflater;

		public ProductsPagerAdapter(ArrayList<SkuDetails> productsList) {
			this.productsList = productsList;
			idCount = 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			layoutInflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.view_pager_item, container,
					false);
			TextView tView = (TextView) view.findViewById(R.id.productPage);
			// The inflated label's id is replaced with the running counter, so a page created
			// again after being destroyed gets a fresh id and a new map entry.
			tView.setId(idCount);
			tView.setText(productsList.get(position).getPrice());
			tView.setOnClickListener(clickListener);
			((ViewPager) container).addView(view);
			productsViewMap.put(idCount, productsList.get(position).getSku());
			idCount++;
			return view;
		}

		@Override
		public int getCount() {
			return productsList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Pages are keyed by their own view, which is what instantiateItem returns.
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			View view = (View) object;
			((ViewPager) container).removeView(view);
		}

		public void destroyAllItems(ViewGroup container) {
			if (productsList.size() > 0) {
				for (int i = 0; i < productsList.size(); i++) {
					destroyItem(container, i, productsList.get(i));
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The Up button acts like back, and every item is reported as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			super.onBackPressed();
			break;
		default:
			return true;
		}
		return true;
	}

	private void initViews() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		balanceTextView = (TextView) findViewById(R.id.balanceText);
		serialTextView = (TextView) findViewById(R.id.serialText);
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		productsSectionLayout = (RelativeLayout) findViewById(R.id.productsSectionLayout);

		onlinePaymentBtn = (Button) findViewById(R.id.onlinePaymentBtn);
		onlinePaymentBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String url = MyApp.CUSTOMER_PORTAL_LINK;
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		// The button is hidden but keeps its space when MyApp.ONLINE_PAYMENT_LINK is false.
		if (!MyApp.ONLINE_PAYMENT_LINK) {
			onlinePaymentBtn.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		// The billing manager gets the first claim on results, and only results it does not handle
		// reach the superclass. Before the service is bound, no result is passed on at all.
		if(mBillingManagerInstance != null){
			if (!mBillingManagerInstance.handleActivityResult(requestCode,
					resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled");
			}
		}
	}

	/**
	 * Fetches the account list with the stored credentials, which are empty strings if none are
	 * saved, and posts only the first account to the handler. An empty list or a failure leaves
	 * the display as it is.
	 */
	public void updateBalance() {
		Log.d(TAG, "update balance launched");
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		String username = pref.getString("username", "");
		String password = pref.getString("password", "");
		AccountRestClient.get(username, password,
				new AccountRestClientResultListener() {
					@Override
					public void onGet(List<Account> accounts) {
						if (accounts.size() > 0) {
							Message msg = new Message();
							msg.arg1 = MyApp.UPDATE_BALANCE;
							// The field is updated too, so that the rate case can add the currency
							// code.
							msg.obj = account = accounts.get(0);
							if (handler != null) {
								handler.sendMessage(msg);
							}
						}
					}

					@Override
					public void onPost(int responseCode, String responseMessage) {
					}

					@Override
					public void onFailure(String message) {
					}
				});

	}

	/**
	 * A null or empty code sends no request. Credentials here come from MyApp rather than the
	 * preferences that updateBalance reads.
	 */
	public void getRate(String code) {
		if (code == null || code.length() == 0 || code.equals("")) {
			return;
		}
		MyApp myapp = (MyApp) getApplicationContext();
		String username = myapp.getUserName();
		String password = myapp.getPassword();
		RateRestClient.getRate(username, password, code,
				new RateRestClientResultListener() {

					@Override
					public void onGet(List<Rate> data) {
					}

					@Override
					public void onCallRate(String data) {
						logDebug("#### rate: " + data);
						Message msg = new Message();
						// A reply of the literal text "null" is posted as a null object, which the
						// rate case ignores.
						msg.obj = ("null".equals(data) ? null : data);
						msg.arg1 = MyApp.UPDATE_RATE;
						handler.sendMessage(msg);
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Closes the activity directly, so onDestroy runs and unbinds the service.
		finish();
	}

	@Override
	protected void onDestroy() {
		// Unbind from the service
		handler = null;
		// The handler was cleared just above, so balance answers that arrive after this drop their
		// message.
		unbindService(mConnection);
		super.onDestroy();
	}

	/**
	 * Debug and error lines are logged only when MyApp.DEBUG is set.
	 */
	void logDebug(String msg) {
		if (MyApp.DEBUG) {
			Log.d(TAG, msg);
		}
	}

	void logError(String msg) {
		if (MyApp.DEBUG) {
			Log.e(TAG, "In-app billing error: " + msg);
		}
	}

	/**
	 * A failed purchase is only logged. A successful one is consumed at once, and the consume
	 * outcome decides the toast and the balance refresh.
	 */
	InAppBillingManager.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
		= new InAppBillingManager.OnIabPurchaseFinishedListener() {
		
		@Override
		public void onIabPurchaseFinished(InAppBillingResult  result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mBillingManagerInstance== null)
				return;

			if (result.isFailure()) {
				logError("Failure ...");
			} else {
				logDebug("Purchase successful.");
				// The consume outcome arrives at mConsumeFinishedListener.
				mBillingManagerInstance.consumeAsyncInternal(purchase,mConsumeFinishedListener );
			}
		}
	};
	
	InAppBillingManager.OnConsumeFinishedListener mConsumeFinishedListener = new InAppBillingManager.OnConsumeFinishedListener() {
		
		@Override
		public void onConsumeSuccess(Purchase purchase, InAppBillingResult result) {
			// if we were disposed of in the meantime, quit.
			if (mBillingManagerInstance== null)
				return;
			logDebug("Consume success");
			Toast.makeText(getApplicationContext(),
					getString(R.string.consume_success),
					Toast.LENGTH_LONG).show();
			// Fetches the balance again so the label shows the credit just bought.
			updateBalance();
		}
		
		@Override
		public void onConsumeFailure(InAppBillingResult result) {
			logError(result.toString());
			Toast.makeText(getApplicationContext(),
					getString(R.string.consume_failure),
					Toast.LENGTH_LONG).show();

		}
	};

	/**
	 * Shows a progress cover over the products section and loads product details off the UI
	 * thread. It then removes the cover and builds the pager if any products exist; with none, the
	 * cover stays.
	 */
	class AsyncProductsInflater extends AsyncTask<Void, Void, Void> {
		RelativeLayout progressLayout = null;
		LayoutInflater inflater = (LayoutInflater) PurchaseActivity.this.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		protected void onPreExecute() {
			progressLayout = (RelativeLayout) inflater.inflate(R.layout.progress, null);
			productsSectionLayout.addView(progressLayout);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Wait until the service is bound
			if (mBillingManagerInstance == null) {
				// Spins until onServiceConnected sets mBound, which happens after
				// mBillingManagerInstance is assigned.
				while (!mBound) {
				}
			}

			// Details are loaded only when the inventory is empty. A failure is printed and leaves
			// the inventory empty.
			if (mBillingManagerInstance.getInventory().getAllSkuDetails()
					.size() == 0) {
				try {
					mBillingManagerInstance.getSkuDetails();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return null;
		}

		protected void onPostExecute(Void result) {

			// Checked again because the load in doInBackground may have failed.
			if (mBillingManagerInstance.getInventory().getAllSkuDetails()
					.size() > 0) {
				// remove progressbar cover view
				if (progressLayout != null) {
					((ViewManager)progressLayout.getParent()).removeView(progressLayout);
				}
				updateUI();
			} else {
				logError("no products found");
			}

			super.onPostExecute(result);
		}

	}
}
