/*
 * Shows a searchable list of call rates, fetched from RateRestClient one page at a time.
 * Submitting a search clears the list and asks for the first page, and scrolling to the bottom
 * asks for the next page, using the list's size as the offset. RateListAdapter holds the loaded
 * rows and at most one request on its way, and it applies each reply on the UI thread.
 */
package com.beldenia.admsipphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RateActivity extends SherlockActivity {

	final static String API_ADDRESS = "http://staging.voip.example:8080/adm-rbs/rest";
	/**
	 * Rows asked for per page. It is also the value sent as the max parameter.
	 */
	final static int FETCH_COUNT = 10;
	class RateListAdapter extends BaseAdapter {
		Context mContext;
		List<Rate> data = new ArrayList<Rate>();
		/**
		 * The page on its way, null when none; an answer for a cleared list is dropped. An empty
		 * page is the list's end: it stays set, so no page is asked for until a new search.
		 */
		RateRestClientResultListener pending;
		
		public RateListAdapter (Context context) {
			mContext = context;
		}
		
		public void clear() {
			data.clear();
			pending = null;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int pos) {
			return data.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Appends the next page for query, unless a page is on its way. Rows are added inside
		 * runOnUiThread so the list and notifyDataSetChanged change together on the UI thread.
		 */
		public void getNext(String query, final int count) {
			if (pending != null)
				return;
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(RateActivity.this);
			String username = sharedPrefs.getString("username","");
			String password = sharedPrefs.getString("password", "");
			Map<String, String> params = new HashMap<String, String>();
			params.put("max", Integer.toString(FETCH_COUNT)); 
			// The offset is the number of rows already loaded. After two full pages of 10, the
			// next request asks for offset 20 with max 10.
			params.put("offset", Integer.toString(getCount()));
			params.put("query", query);

			// The listener is stored in pending before the request goes out, so its reply can
			// later check whether it still belongs to the current list.
			RateRestClient.get(username, password, params, pending = new RateRestClientResultListener() {
				@Override
				public void onGet(final List<Rate> rates) {
					final RateRestClientResultListener page = this;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// page is this listener. If pending has since been cleared by clear()
							// or replaced, the two no longer match and the reply is dropped.
							if (pending != page || rates.isEmpty())
								return;
							pending = null;
							for (Rate rate : rates) {
								data.add(rate);
							}
							notifyDataSetChanged();
							}
						});
					}
				@Override
				public void onCallRate(String rate) {
					
				}
				});	
			}
		
		/**
		 * Reuses convertView when one is given and inflates rate_item_view otherwise. Then it
		 * fills the description, code and price from the Rate at pos.
		 */
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			Rate rate = data.get(pos);
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.rate_item_view, null);
			}
			TextView description = (TextView)convertView.findViewById(R.id.description);
			TextView code = (TextView)convertView.findViewById(R.id.code);
			TextView price = (TextView)convertView.findViewById(R.id.price);
			
			description.setText(rate.description);
			code.setText(rate.code);
			price.setText(rate.price);
			return convertView;
		}
	}
	
	ListView mListView;
	RateListAdapter adapter;
	SearchView mSearchView;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuItem searchItem;
	    // Place an action bar item for searching.
	    
	    mSearchView  = new SearchView(this.getSupportActionBar().getThemedContext());
	    mSearchView.setQueryHint("Search for countries");
	    
        searchItem = menu.add("Search");
        searchItem.setIcon(R.drawable.abs__ic_search);
	    searchItem.setActionView(mSearchView);
	    
	    // The search field collapses into its icon when not in use and appears in the action bar
	    // only when there is room.
	    searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	    
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            // Clears the rows and the pending request, then asks for the first page at offset 0.
            // Returning false leaves the default submit handling to the SearchView.
            public boolean onQueryTextSubmit(String query) {
            	adapter.clear();
            	adapter.getNext(query, FETCH_COUNT);
            	return false;
            }

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
        };
        mSearchView.setOnQueryTextListener(queryTextListener);
        return true;
	}

	static Random generator  = new Random();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rate);
		// The adapter inflates its rows with the base context it receives here.
		adapter = new RateListAdapter(getBaseContext());
		mListView = (ListView) findViewById(R.id.rate_list_view);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener () {
			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
				// True once the last row is on screen: first 5 plus 6 visible out of 11 gives 11
				// >= 11. An empty list counts as well, since 0 + 0 >= 0. A request then uses the
				// search text, or an empty query when the menu has not been built yet.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
				
		        if(loadMore) { 
		        	adapter.getNext(mSearchView != null ? mSearchView.getQuery().toString() : "", FETCH_COUNT);
		        }
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
		});	
	}
}
