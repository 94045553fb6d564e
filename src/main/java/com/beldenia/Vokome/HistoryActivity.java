/*
 * Shows the stored call history as a list and lets the user pick an entry or wipe them all.
 * HistoryListAdapter keeps an in-memory copy of the records from SipPhoneDBHelper, refilled on
 * every onStart and after a clear. Tapping a row hands its destination back to the calling
 * activity as the result extra "selected.history.number" and closes the screen. The clear-history
 * menu item asks for confirmation, then deletes on a background thread through ClearHistoryTask,
 * which reloads the list and shows a toast when done.
 */
package com.beldenia.Vokome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.beldenia.Vokome.db.HistoryRecord;
import com.beldenia.Vokome.db.SipPhoneDBHelper;
import com.beldenia.admsipphone.db.DBUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends SherlockListActivity {
	HistoryListAdapter adapter;
	private SipPhoneDBHelper dbHelper;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		
		adapter = new HistoryListAdapter(getBaseContext());
		this.setListAdapter(adapter);	

		// Must be set here because onStart, which follows onCreate, calls adapter.load(), and load
		// reads this helper.
		dbHelper = new SipPhoneDBHelper(this);

	}

	@Override
    protected void onStart() {
		super.onStart();
		// Reloading on each start means records added while the screen was stopped show up when it
		// comes back.
		adapter.load();
	}

	   @Override
	    public boolean onCreateOptionsMenu(Menu menu) {

	        com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
	        inflater.inflate(R.menu.activity_history, menu);
	        return super.onCreateOptionsMenu(menu);

	    }

	   @Override
	   public boolean onMenuItemSelected(int featureId, MenuItem item) {

	       int id = item.getItemId();
	       switch (id) {

	           case android.R.id.home:
	               finish();
	               break;
	           
	           case R.id.clear_history:
	        	   // One listener serves both dialog buttons; only the positive button starts the
	        	   // clear, and the negative one just lets the dialog close.
	        	   DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// Deletion runs off the UI thread; the three nulls only fill the
								// Void varargs and are ignored.
								new ClearHistoryTask(HistoryActivity.this).execute(null, null, null);
			        		   break;
			        	   }
					}
				};
	        				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setMessage(R.string.question_clear_history).setPositiveButton(R.string.yes, dialogClickListener)
	        	    .setNegativeButton(R.string.no, dialogClickListener).show();
	           
	           break;
	       }

	        // Every item, including the ones handled above, is still passed on to the superclass.
	        return super.onMenuItemSelected(featureId, item);
	    }

	   @Override
	   protected void onListItemClick(ListView l, View v, int position, long id) {
		   HistoryRecord record = (HistoryRecord)adapter.getItem(position);
		   if (record != null){
			   Intent resultData = new Intent();
			   resultData.putExtra("selected.history.number", record.getDestination());
			   // The number goes back only through setResult, so the caller must have started this
			   // screen for a result to receive it.
			   setResult(Activity.RESULT_OK, resultData);
			   finish();
		   }
	   }

	   @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
		   switch (item.getItemId()) {
		   case android.R.id.home:
			   super.onBackPressed();
			   break;
		   }
		   // Returns true for every item, marking it handled whether or not it was home.
		   return true;
	   }
	
	class HistoryListAdapter extends BaseAdapter {
		/**
		 * Filled only by load(); list positions match these indexes, which is why getItemId
		 * returns the position itself.
		 */
		List<HistoryRecord> data = new ArrayList<HistoryRecord>();
		Context mContext;
		
		public HistoryListAdapter(Context mContext){
			this.mContext = mContext;
		}		
		
		public void clear(){
			data.clear();
		}	
		public int getCount() {
			return data.size();
		}

		public Object getItem(int pos) {
			return data.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public void load() {
			
			data.clear();
			// The list is cleared before the copy is added, so reloading twice never shows a
			// record twice.
			data.addAll(dbHelper.getAllHistory());
			adapter.notifyDataSetChanged();

		}

		public View getView(int pos, View convertView, ViewGroup parent) {

			HistoryRecord history = data.get(pos);
			View v = convertView;
			
			// Rows are recycled, so a view is inflated only when none is offered for reuse, and
			// each field below must be rewritten for every position.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.history_item_view, null);
			}
			
			TextView destination = (TextView) v.findViewById(R.id.history_destination);
			TextView duration = (TextView) v.findViewById(R.id.history_duration);
			TextView date = (TextView) v.findViewById(R.id.history_date);
			ImageView direction = (ImageView) v.findViewById(R.id.history_direction);

			// Duration is shown only when both times are positive. Example: connect 10000 and end
			// 75000 give 65000 ms. Otherwise a recycled row's duration is cleared.
			if ((history.getEndTime() > 0) && (history.getConnectTime() > 0)) {
				duration.setText(DBUtils.formatMillis(history.getEndTime() - history.getConnectTime()));
			} else {
				duration.setText("");
			}
			
			// Setup time is always shown, so a call that never connected still gets a date.
			date.setText(DBUtils.formatMillis(history.getSetupTime(), DBUtils.FORMAT_DATE_TIME));
			destination.setText(history.getDestination());
			

			HistoryRecord.CallDirection cDirection = history.getDirection();
			
			if (cDirection != null){
				
				switch (cDirection){
				case OUTGOING_TYPE:
					direction.setImageResource(R.drawable.ic_call_outgoing_holo_dark);
					break;
				case INCOMING_TYPE:
					direction.setImageResource(R.drawable.ic_call_incoming_holo_dark);
					break;
				case MISSED_TYPE:
					direction.setImageResource(R.drawable.ic_call_missed_holo_dark);
					break;
				}
			}	
			return v;
		}

	}
	

	
	
	private class ClearHistoryTask extends AsyncTask<Void, Void, Void>{
		private final String TAG = ClearHistoryTask.class.getSimpleName();

		/**
		 * Held weakly so a task still running after the activity is gone does not keep it alive;
		 * each step re-reads the reference and skips its work when it is null.
		 */
		private WeakReference<Activity> weakActivity;
		private ProgressDialog dialog;
		
		public ClearHistoryTask(Activity activity){
			 weakActivity = new WeakReference<Activity>(activity);
			 dialog = new ProgressDialog(weakActivity.get());
		}
		
		@Override
        protected void onPreExecute() {
			Activity activity = weakActivity.get();
			if (activity != null){
				dialog.setMessage(activity.getString(R.string.clearing_history));
				dialog.show();
			}
        }		
		
		@Override
		protected Void doInBackground(Void... params) {
			Activity activity = weakActivity.get();
			
			 if (activity != null) {
	            try {
					SipPhoneDBHelper db = new SipPhoneDBHelper(activity);
					db.clearHistory();
				} catch (Exception e) {
					// A failure is only logged; onPostExecute still reloads the list and shows the
					// cleared toast.
					Log.e(TAG, e.getMessage(), e);
				}
			 }
 			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			Activity activity = weakActivity.get();
			if (activity != null){
				if (dialog.isShowing()){
					dialog.dismiss();
				}
				// Reloads from the database, so the list shows whatever is left, whether or not
				// the delete worked.
				adapter.load();
				Toast.makeText(activity, R.string.history_cleared, Toast.LENGTH_SHORT).show();
			}
        }
	}
}
