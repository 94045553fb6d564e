/*
 * Stores call-history records in a local SQLite database through SQLiteOpenHelper, which creates
 * the table on first open and, on a version increase, drops and recreates it, losing all stored
 * history. insertHistoryRecord turns a HistoryRecord into one row, getAllHistory reads every row
 * back with the newest setup time first, and getLastInserted takes the head of that list. Errors
 * during insert and read are logged and turned into -1, null, or an empty or partial list rather
 * than thrown, while clearHistory has no such guard.
 */
package com.beldenia.Vokome.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SipPhoneDBHelper extends SQLiteOpenHelper{

    private final String TAG = SipPhoneDBHelper.class.getSimpleName();

    /**
     * The column order here fixes the positions that getAllHistory reads by index: 0 id, 1
     * direction, 2 destination, 3 setup, 4 connect, 5 end. Reordering the columns breaks that
     * mapping.
     */
    private static final String CREATE_HISTORY_TABLE =
            "CREATE TABLE "+SipPhoneContract.CallHistoryEntry.TABLE_NAME+" ("+
                    SipPhoneContract.CallHistoryEntry.COLUMN_ID+" INTEGER PRIMARY KEY," +
                    SipPhoneContract.CallHistoryEntry.COLUMN_DIRECTION + " INTEGER, " +
                    SipPhoneContract.CallHistoryEntry.COLUMN_DESTINATION + " TEXT, " +
                    SipPhoneContract.CallHistoryEntry.COLUMN_SETUP_TIME + " INTEGER, " +
                    SipPhoneContract.CallHistoryEntry.COLUMN_CONNECT_TIME + " INTEGER, " +
                    SipPhoneContract.CallHistoryEntry.COLUMN_END_TIME + " INTEGER)";

    public static final String DB_NAME = "admSipPhone.db";
    public static final int DB_VERSION = 1;

    public SipPhoneDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public SipPhoneDBHelper(Context context) {
        this(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_HISTORY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade discards all existing history, because the table is dropped before it is
        // recreated with the same schema.
        db.execSQL("DROP TABLE IF EXISTS " + SipPhoneContract.CallHistoryEntry.TABLE_NAME);
        db.execSQL(CREATE_HISTORY_TABLE);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Delegates to SQLiteOpenHelper's default, which throws on a version downgrade.
        super.onDowngrade(db, oldVersion, newVersion);
    }

    public long insertHistoryRecord(HistoryRecord record){
        // The value stays -1 when the insert throws, and -1 is also what SQLiteDatabase.insert
        // returns on failure, so callers see a single failure value.
        long rowId = -1;

        try{
            SQLiteDatabase database  = getWritableDatabase();
            ContentValues cv = new ContentValues();
            // Direction is stored as its integer value (0, 5 or 10), which fromValue maps back on
            // read. A record with a null direction throws here, the exception is caught below, and
            // the method returns -1.
            cv.put(SipPhoneContract.CallHistoryEntry.COLUMN_DIRECTION, record.getDirection().getValue());
            cv.put(SipPhoneContract.CallHistoryEntry.COLUMN_DESTINATION, record.getDestination());
            cv.put(SipPhoneContract.CallHistoryEntry.COLUMN_SETUP_TIME, record.getSetupTime());
            cv.put(SipPhoneContract.CallHistoryEntry.COLUMN_CONNECT_TIME, record.getConnectTime());
            cv.put(SipPhoneContract.CallHistoryEntry.COLUMN_END_TIME, record.getEndTime());
            rowId = database.insert(SipPhoneContract.CallHistoryEntry.TABLE_NAME, null, cv);
            Log.d("JAVA", "record inserted "+rowId);
        }catch (Exception ex){
            Log.e(TAG, ex.getMessage(), ex);
        }
        return rowId;
    }

    private Cursor getHistoryCursor(){
        SQLiteDatabase database = getReadableDatabase();
        // Selects every column of every row, ordered so that the most recent setup time comes
        // first.
        return database.query(SipPhoneContract.CallHistoryEntry.TABLE_NAME, null, null, null, null, null, SipPhoneContract.CallHistoryEntry.COLUMN_SETUP_TIME+" DESC");
    }

    /**
     * Loads the whole history and returns its first entry, which is the row with the largest setup
     * time. It returns null when the table is empty or reading fails.
     */
    public HistoryRecord getLastInserted(){
        try{
            List<HistoryRecord> recordList = getAllHistory();
            if(recordList != null && recordList.size() > 0) return recordList.get(0);
        } catch (Exception ex){
            Log.e(TAG, ex.getMessage(), ex);
        }
        return null;
    }

    public List<HistoryRecord> getAllHistory(){
        Cursor cc = getHistoryCursor();
        HistoryRecord record;
        List<HistoryRecord> recordsList = new ArrayList<HistoryRecord>();

        if(cc != null){
            // A failure partway through leaves the rows read so far in the list, and the finally
            // block closes the cursor in every case.
            try{
                while (cc.moveToNext()){
                    record = new HistoryRecord();
                    record.setId(cc.getInt(0));
                    record.setDestination(cc.getString(2));
                    record.setSetupTime(cc.getLong(3));
                    record.setConnectTime(cc.getLong(4));
                    record.setEndTime(cc.getLong(5));
                    record.setDirection(HistoryRecord.CallDirection.fromValue(cc.getInt(1)));
                    recordsList.add(record);
                }
            } catch (Exception ex){
                Log.e(TAG, ex.getMessage(), ex);
            } finally {
                cc.close();
            }
        }
        return recordsList;
    }

    public int clearHistory(){
        SQLiteDatabase database  = getWritableDatabase();
        // A null where-clause deletes every row, and the return value is the number of rows
        // removed.
        return database.delete(SipPhoneContract.CallHistoryEntry.TABLE_NAME, null, null);
    }
}
