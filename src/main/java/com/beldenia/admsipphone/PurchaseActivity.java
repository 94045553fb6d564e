/*
 * Lets a logged-in user buy call credit through in-app billing, and shows the account's balance
 * and serial. onCreate binds to SipService and starts a REST fetch of the account. Once the
 * service is bound, the activity stores the service's InAppBillingManager, or sends the user to
 * LoginActivity if the user is not logged in yet. onStart runs AsyncProductsInflater, which waits
 * in the background for that binding, loads SKU details when the inventory has none, and then
 * builds a ViewPager with one page per product and a row of dots. Tapping a page starts the
 * purchase flow for its SKU, and a finished purchase is consumed before the balance is fetched
 * again. Background results reach the views as Messages sent through SafeHandler and chosen by
 * arg1.
 */
package com.beldenia.admsipphone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PurchaseActivity extends SherlockFragmentActivity {
	
	private static final String TAG = "InAppBilling-PurchaseActivity";
	
	/**
	 * Next view id handed to a product page. Each new ProductsPagerAdapter resets it to 0, and it
	 * is the key into productsViewMap.
	 */
	private int idCount = 0;
	
	/**
	 * Created once in onStart and cleared in onDestroy. updateBalance checks it for null before
	 * posting a result.
	 */
	private SafeHandler handler;
	/**
	 * Written on the main thread by the binding callback and read in a loop by
	 * AsyncProductsInflater's background thread, so it must be volatile for the loop to see the
	 * change.
	 */
	private volatile boolean mBound = false;
	private SipService mService = null;
	private ViewPager viewPager = null;
	private LinearLayout dotsLayout;
	private TextView[] dots;
	private ProductsPagerAdapter myViewPagerAdapter = null;
	private TextView balanceTextView;
	private TextView serialTextView;
	private Account account = null;
	
	private Button onlinePaymentBtn;
	
	/**
	 * Maps the id set on each product page's TextView to that product's SKU, so the one shared
	 * click listener can tell which SKU was tapped.
	 */
	private HashMap<Integer, String> productsViewMap;
	private RelativeLayout productsSectionLayout;
	
	private int dotsCount;
	
    private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to SipService, cast the IBinder and get
			// the SipService instance
			SipService.LocalBinder binder = (SipService.LocalBinder) service;
			mService = binder.getService();
			logDebug("Service Bound");
			// The service and the billing manager are stored before mBound is set to true. Because
			// mBound is volatile, a background thread that reads mBound as true also sees
			// mBillingManagerInstance set.
			mBillingManagerInstance = mService.getInAppBillingManager();
			logDebug("Billing Manager in hand");
			mBound = true;
	   
			// go to login activity
			if (mService.getState() < SipService.ST_LoggedIn)
			{
				Intent myIntent = new Intent(PurchaseActivity.this, LoginActivity.class);
				PurchaseActivity.this.startActivity(myIntent);
				PurchaseActivity.this.finish();
			}	
		}

		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
			logError("Service disconnected");
		}
	};
	
	/**
	 * Caches the views from activity_purchase and sets the payment button to open
	 * MyApp.CUSTOMER_PORTAL_LINK in whatever app handles ACTION_VIEW. When
	 * MyApp.ONLINE_PAYMENT_LINK is false the button is hidden with INVISIBLE, so it still takes up
	 * its space in the layout.
	 */
	private void initViews() {
		
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			balanceTextView = (TextView)findViewById(R.id.balanceText);
			serialTextView = (TextView)findViewById(R.id.serialText);
			viewPager = (ViewPager)findViewById(R.id.viewPager);
			productsSectionLayout = (RelativeLayout)findViewById(R.id.productsSectionLayout);
			onlinePaymentBtn = (Button)findViewById(R.id.onlinePaymentBtn);
			
			onlinePaymentBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String url = MyApp.CUSTOMER_PORTAL_LINK;
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
			if (MyApp.ONLINE_PAYMENT_LINK==false) {
				onlinePaymentBtn.setVisibility(View.INVISIBLE);
			}
	}
	
	
	/**
	 * Rebuilds the product pager first and its dots second. The order matters because
	 * setUiPageViewController reads the page count from the adapter that the first step creates.
	 */
	public void updateUI() {
		setViewPagerItemsWithAdapter();
		setUiPageViewController();
	}
	
	
	@Override
	protected void onStart() {
		
		logDebug("@@@@@@@@@@@@@@@@@@@ OnStart();");
		
		if (handler == null)
		{
			// handleMessage does nothing while the handler's activity is null; setActivity below
			// fills it in. msg.arg1 selects which view update runs.
			handler = new SafeHandler() {
				public void handleMessage(Message msg) {
					if (activity != null) {
						switch(msg.arg1)
						{
							case MyApp.UPDATE_BALANCE: //update balance
							{
								logDebug("Updating balance");
								
								if (msg.obj != null) {
									Account account = (Account)msg.obj;
									
									try {
										// Formats the balance for the device locale, so a balance
										// of "1234.5" shows as "1,234.5" in English and "1.234,5"
										// in German. A balance that is not a number throws, and
										// both texts keep their old values.
										Locale current = getResources().getConfiguration().locale;
										 NumberFormat format = DecimalFormat.getInstance(current);
										 double balanceDouble = Double.parseDouble(account.balance);
										 String balanceStr = format.format(balanceDouble);
										 balanceTextView.setText(new StringBuilder(getString(R.string.balance)).append(":   ").append(balanceStr).append(" ").append(account.currencyCode).toString());
										 serialTextView.setText(new StringBuilder(getString(R.string.serial)).append(": ").append(account.serial).toString());
									} catch (Exception e) {
										e.printStackTrace();
							    	}
								}
								else
								{
									// With no account, only the balance label is shown and the
									// serial text is left as it was.
									balanceTextView.setText(new StringBuilder(getString(R.string.balance)).append(":   ").toString());
								
								}
								break;
							}
							
				    		// Builds a text such as "0.05 EUR/min" from the price string and the
				    		// currency code of the last account that updateBalance fetched.
				    		case MyApp.UPDATE_RATE: { // call rate
				    			if (msg.obj != null) {
									StringBuilder str = new StringBuilder((String)msg.obj);
									if (account != null) {												
										str.append(account.currencyCode==null?"":" ").append(account.currencyCode);
									}
									str.append("/min");
				    			}
								break;
							}
							case MyApp.UPDATE_UI:
							{
								updateUI();
								break;
							}
						}
					}
				}
			};
			handler.setActivity(this);
		}
		// A new inflater runs on every start, so coming back to the activity shows the spinner
		// again and rebuilds the products.
		new AsyncProductsInflater().execute();
		
		super.onStart();
	}
	
	/**
	 * Removes any dots left from an earlier build and adds one bullet per product. Every bullet is
	 * gray except the first, which is green to match page 0 as set by
	 * setViewPagerItemsWithAdapter. Requires myViewPagerAdapter to be set and to hold at least one
	 * product.
	 */
	private void setUiPageViewController() {
        
        dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        dotsCount = myViewPagerAdapter.getCount();
        
        if (dots != null) {
        	for (int j = 0; j < dots.length; j++)
        	{
        		TextView t = dots[j];
        		// Each old dot is removed from its own parent, so a rebuild does not stack a
        		// second row of dots.
        		ViewManager vg = ((ViewManager)t.getParent());
        		vg.removeView(t);
        		
        	}
        }
        
        dots = new TextView[dotsCount];
        
        for(int i = 0; i < dotsCount; i++){
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(30);
            dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
            dotsLayout.addView(dots[i]);
        }
 
        dots[0].setTextColor(getResources().getColor(R.color.app_green));
    }

   
	
	/**
	 * Replaces the pager's adapter only when the billing manager exists and holds a non-empty list
	 * of SKU details. In every other case the pager keeps whatever it showed before.
	 */
	private void setViewPagerItemsWithAdapter() {
        
		if (mBillingManagerInstance!= null)
		{
			logDebug("mBillingInstance not null");
			
			if (mBillingManagerInstance.getInventory().getAllSkuDetails()!=null)
			{
				logDebug("details loaded ok...");
				
				if (mBillingManagerInstance.getInventory().getAllSkuDetails().size()!=0)
				{
					logDebug("Everything is loaded ...");
					myViewPagerAdapter = new ProductsPagerAdapter(mBillingManagerInstance.getInventory().getAllSkuDetails());
					myViewPagerAdapter.notifyDataSetChanged();
					viewPager.setAdapter(myViewPagerAdapter);
					viewPager.setCurrentItem(0);
					viewPager.setOnPageChangeListener(viewPagerPageChangeListener);
					logDebug("count "+myViewPagerAdapter.getCount());
				}
	        }
        }
    }
	
    /**
     * Shows one product per page, displayed as its price. Each page's root view is also its key
     * object, which is why isViewFromObject compares by identity.
     */
    public class ProductsPagerAdapter extends PagerAdapter{
    	
        private LayoutInflater layoutInflater;
        private ArrayList<SkuDetails> productsList;

        public ProductsPagerAdapter(ArrayList<SkuDetails> productsList) {
            this.productsList = productsList;
            idCount = 0;
        }

        @Override
        public int getCount() {
            return productsList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	layoutInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
        	View view = layoutInflater.inflate(R.layout.view_pager_item, container,false);
        	
        	TextView tView = (TextView) view.findViewById(R.id.productPage);
        	// Each page built gets a fresh id and its own productsViewMap entry. For example,
        	// pages 0 and 1 get ids 0 and 1, each mapped to its SKU. A page that is built again
        	// after being destroyed gets a new id and a new entry.
        	tView.setId(idCount);
        	tView.setText(productsList.get(position).getPrice());
            
        	tView.setOnClickListener(clickListener);
        	((ViewPager) container).addView(view);
        	productsViewMap.put(idCount, productsList.get(position).getSku());
        	idCount+=1;
        	
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View)object;
            ((ViewPager) container).removeView(view);
        }
        
        public void destroyAllItems(ViewGroup container) {
        	if (productsList.size()>0)
        	for (int i = 0; i < productsList.size(); i++)
        	{
        		destroyItem(container, i, productsList.get(i));
        	}
        }
    }
    
    /**
     * Keeps exactly one dot green, the one at the selected position. Relies on dots holding
     * dotsCount entries, as set by setUiPageViewController.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            for (int i = 0; i < dotsCount; i++) {
                dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
            dots[position].setTextColor(getResources().getColor(R.color.app_green));
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageScrollStateChanged(int arg0) {}
    };
    
    /**
     * Finds the SKU through the id of the tapped view, then starts the billing manager's purchase
     * flow with request code RC_REQUEST and mPurchaseFinishedListener as the callback.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	
        	logDebug("Clicked product view");
        	int id = v.getId();
        	logDebug("View id: " + id);
        	logDebug("ProductId: " + productsViewMap.get(id));
            
        	String sku = productsViewMap.get(id);
        	logDebug("Sku: " + sku);
        	mBillingManagerInstance.launchPurchaseFlow(PurchaseActivity.this, sku, RC_REQUEST, 
                   mPurchaseFinishedListener, "");
        }
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Up/Home goes back the way the system back key would. Every item is reported as handled,
     * because the method returns true.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
        }

        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        setTitle(getString(R.string.buy_credit));
    	
    	// The map has to exist before any pager page is built. The binding finishes later, in a
    	// callback on the main thread, so mBillingManagerInstance is still null when onCreate
    	// returns.
    	productsViewMap = new HashMap<Integer, String>();
        // Bind to SipService
        Intent intent = new Intent(this, SipService.class);
        // Without BIND_AUTO_CREATE this binding does not create SipService. onServiceConnected
        // fires only while the service is running.
        bindService(intent, mConnection, Context.BIND_IMPORTANT);
        
        initViews();
        updateBalance();
    }
    
    
    
    /**
     * Results that the billing manager reports as handled are not passed on to the superclass.
     * Before the service is bound, every result is dropped, including for the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mBillingManagerInstance == null)
            return;

        if (!mBillingManagerInstance.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled");
        }
    }
    
    private InAppBillingManager mBillingManagerInstance = null;
    
    /**
     * Fetches accounts using the stored username and password, or empty strings when none are
     * stored. The first account is posted as UPDATE_BALANCE and also kept in the account field,
     * which the UPDATE_RATE text reads for its currency code. An empty list, a POST reply or a
     * failure leaves the screen unchanged.
     */
    public void updateBalance() {
    	
    	Log.d(TAG, "update balance launched");
    	
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(PurchaseActivity.this);
		String username = sharedPrefs.getString("username","");
		String password = sharedPrefs.getString("password", "");
		
		AccountRestClient.get(username, password, new AccountRestClientResultListener() {
			@Override
			public void onGet(java.util.List<Account> accounts) {
				
				if (accounts.size()>0)
				{
					Message msg = new Message();
					msg.arg1 = MyApp.UPDATE_BALANCE;
					account = accounts.get(0);
					msg.obj = account;
					if (handler != null)
						handler.sendMessage(msg);
				}
				
			}

			@Override
			public void onPost(int responseCode, String responseText) {
			}

			@Override
			public void onFailure(String message) {
			}
		});
    }
    
    /**
     * Asks for the call rate of a country code and returns at once if the code is null or empty.
     * The credentials here come from MyApp, not from preferences. The rate is posted to the
     * handler as UPDATE_RATE.
     */
    public void getRate(String countryCode) {
    	
    	if (countryCode == null || countryCode.length() == 0 || countryCode.equals("")) return;
    	MyApp myApp = (MyApp)getApplicationContext();
    	
		String login = myApp.getUserName();
		String password = myApp.getPassword();
		
		RateRestClient.getRate(login, password, countryCode, new RateRestClientResultListener() {
			@Override
			public void onGet(java.util.List<Rate> rates) {
			}
			
			@Override
			public void onCallRate(String priceValue) {
				logDebug("#### rate: "+ priceValue);
				Message msg = new Message();
				msg.obj = (priceValue=="null") ? null : priceValue;
				msg.arg1 = MyApp.UPDATE_RATE;
				handler.sendMessage(msg);					
			}			
			
		});
		
    }

    @Override
    public void onBackPressed() {
    	finish();
    }
    
    /**
     * handler is cleared first so that a late balance reply from updateBalance is dropped instead
     * of posted. Then the service binding is released.
     */
    @Override
    protected void onDestroy() {
        handler = null;
    	
        unbindService(mConnection);
        
        super.onDestroy();
    }
    
    //Purchase-specific members
    static final int RC_REQUEST = 10001; 
        						 
    /**
     * Returns without acting if the billing manager is gone or the purchase failed. Otherwise the
     * purchase is passed to consumeAsyncInternal, with mConsumeFinishedListener receiving the
     * outcome.
     */
    InAppBillingManager.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    = new InAppBillingManager.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(InAppBillingResult result, Purchase purchase) {
        	
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            
        	if (mBillingManagerInstance == null)
            {
                return;
            }
	
            if (result.isFailure()) {
            	logError("Failure ...");
                return;
            }
            else {
            	logDebug("Purchase successful.");
            }

            mBillingManagerInstance.consumeAsyncInternal(purchase, mConsumeFinishedListener);            
        }
    };
    
    /**
     * On success it shows a toast and fetches the balance again, and the new balance reaches the
     * screen through UPDATE_BALANCE. On failure it logs the result and shows a toast.
     */
    InAppBillingManager.OnConsumeFinishedListener mConsumeFinishedListener = new InAppBillingManager.OnConsumeFinishedListener() {
		
    	@Override
		public void onConsumeSuccess(Purchase purchase, InAppBillingResult result) {
    		if (mBillingManagerInstance == null)
            {
                return;
            }
            
            logDebug("Consume success");
            
            Toast.makeText(getApplicationContext(), getString(R.string.consume_success), Toast.LENGTH_LONG).show();
            updateBalance();
		}
		
		@Override
		public void onConsumeFailure(InAppBillingResult result) {
			logError(result.toString());
			Toast.makeText(getApplicationContext(), getString(R.string.consume_failure), Toast.LENGTH_LONG).show();
		}
	};
    //End Purchase-specific members
    
    class AsyncProductsInflater extends AsyncTask<Void, Void, Void>
    {
		/**
		 * Spinner shown in the products section while SKU details load. It is inflated with no
		 * parent so it can be added, and later removed, by itself.
		 */
		RelativeLayout progressLayout = null;
		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		@Override
		protected void onPreExecute() {
	        progressLayout = (RelativeLayout) inflater.inflate(R.layout.progress, null);
			productsSectionLayout.addView(progressLayout);
			super.onPreExecute();
		}
		
    	/**
    	 * Loops on the background thread until the service binding sets mBound. It then fetches
    	 * SKU details only if the inventory is still empty, so a restart reuses products already
    	 * loaded. An exception from the fetch is printed, and onPostExecute works with whatever
    	 * the inventory then holds.
    	 */
    	@Override
    	protected Void doInBackground(Void... params) {
    		// wait until the service connection is established
    		if (mBillingManagerInstance == null)
    		{
    			while (mBound == false);
    		}
    		
    		if (mBillingManagerInstance.getInventory().getAllSkuDetails().size()==0)
    		{
    			try {
    				mBillingManagerInstance.getSkuDetails();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		return null;
    	}
    	
    	/**
    	 * Runs back on the UI thread. If products exist, the spinner is removed and the pager is
    	 * built; if none exist, the spinner stays and only an error is logged.
    	 */
    	@Override
    	protected void onPostExecute(Void result) {
    		
    		if (mBillingManagerInstance.getInventory().getAllSkuDetails().size()>0)
    		{
    			if (progressLayout!=null)
    			{
    				ViewManager vg = ((ViewManager)progressLayout.getParent());
            		vg.removeView(progressLayout);
            		
    			}
    			updateUI();
    		}
    		else
    		{
    			logError("no products found");
    		}
    		super.onPostExecute(result);
    	}
    	
    }
    
    /**
     * Debug and error messages are logged only when MyApp.DEBUG is true.
     */
    void logDebug(String msg) {
        if (MyApp.DEBUG) Log.d(TAG, msg);
    }
    
    void logError(String msg) {
        if (MyApp.DEBUG) Log.e(TAG, "In-app billing error: " + msg);
    }
}
