/*
 * Lists call rates in a paged, searchable list. Submitting a search clears the adapter and asks
 * for the first page, and scrolling to the end asks for the next page with the current query.
 * RateListAdapter holds the loaded rates, allows one request in flight at a time, and appends each
 * non-empty page on the UI thread. The request offset is the number of rates already held.
 */
package com.beldenia.Vokome;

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

	final static String API_ADDRESS = "http://rates.example:8080/adm-rbs/rest";
	static Random generator = new Random();
	/**
	 * Page size, sent as "max" on every request.
	 */
	static final int FETCH_COUNT = 10;
	RateListAdapter adapter;
	SearchView mSearchView;
	ListView mListView;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mSearchView = new SearchView(getSupportActionBar().getThemedContext());
		mSearchView.setQueryHint("Search for countries");
		menu.add("Search").setIcon(R.drawable.abs__ic_search)
				.setActionView(mSearchView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		mSearchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextSubmit(String query) {
						// Clearing first resets the offset to 0 and drops any page still on its
						// way, so the next request starts the new search.
						adapter.clear();
						adapter.getNext(query, FETCH_COUNT);
						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						// Typing alone fetches nothing; only a submit starts a new search.
						return false;
					}
				});

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate);

		adapter = new RateListAdapter(getBaseContext());

		mListView = (ListView) findViewById(R.id.rate_list_view);

		mListView.setAdapter(adapter);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Fetch the next page once the end of the list is visible
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
				// This also fires while the list is empty (0 + 0 >= 0), which loads the first page
				// with an empty query; repeated calls are absorbed by the pending check in
				// getNext.
				if (loadMore) {
					adapter.getNext(
							mSearchView != null ? mSearchView.getQuery()
									.toString() : "", FETCH_COUNT);
				}
			}
		});
	}

	class RateListAdapter extends BaseAdapter {

		List<Rate> data;
		Context mContext;
		/**
		 * The page on its way, null when none; an answer for a cleared list is dropped. An empty
		 * page is the list's end: it stays set, so no page is asked for until a new search.
		 */
		RateRestClientResultListener pending;

		public RateListAdapter(Context context) {
			data = new ArrayList<Rate>();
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
		 * Returns at once while a page is pending. Otherwise it sends the credentials from shared
		 * preferences and an offset equal to the rates held; e.g. with 20 rates loaded and
		 * FETCH_COUNT 10, it asks for up to 10 rates starting at 20.
		 */
		public void getNext(String query, int count) {
			if (pending != null)
				return;
			final SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(RateActivity.this);
			String username = pref.getString("username", "");
			String password = pref.getString("password", "");
			Map<String, String> params = new HashMap<String, String>();
			params.put("max", Integer.toString(FETCH_COUNT));
			params.put("offset", Integer.toString(getCount()));
			params.put("query", query);
			RateRestClient.get(username, password, params,
					pending = new RateRestClientResultListener() {

						@Override
						public void onGet(final List<Rate> rates) {
							// The listener keeps a reference to itself so the UI-thread step can
							// tell whether a clear has replaced it.
							final RateRestClientResultListener page = this;
							runOnUiThread(new Runnable() {
								public void run() {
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

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are and only new ones are inflated. All three
			// labels are set every time, so no old text remains.
			Rate rate = data.get(pos);
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.rate_item_view, null);
			}
			TextView description = (TextView) v.findViewById(R.id.description);
			TextView code = (TextView) v.findViewById(R.id.code);
			TextView price = (TextView) v.findViewById(R.id.price);
			description.setText(rate.description);
			code.setText(rate.code);
			price.setText(rate.price);
			return v;
		}

	}

}
