/*
 * Creates and opens the on-device SQLite database of call history and converts between
 * HistoryRecord objects and table rows. insertHistoryRecord writes one record, and getAllHistory
 * reads every row, newest setup time first. getLastInserted takes the head of that list, and
 * clearHistory deletes all rows. Each method opens the database through SQLiteOpenHelper on
 * demand, so onCreate builds the table on first use.
 */
package com.beldenia.admsipphone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SipPhoneDBHelper extends SQLiteOpenHelper {
    public static final int DB_VERSION = 1;
    public static final String DB_NAME = "admSipPhone.db";

    private final String TAG = SipPhoneDBHelper.class.getSimpleName();

    public SipPhoneDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public SipPhoneDBHelper(Context context) {
        this(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Column order here fixes the cursor positions getAllHistory reads: 0 id, 1 direction, 2
     * destination, 3 setup, 4 connect, 5 end. The id is INTEGER PRIMARY KEY, so SQLite assigns it
     * on insert.
     */
    private static final String CREATE_HISTORY_TABLE =
            "CREATE TABLE " + SipPhoneContract.CallHistoryEntry.TABLE_NAME + " (" +
                    SipPhoneContract.CallHistoryEntry.COLUMN_ID + " INTEGER PRIMARY KEY," +
                    SipPhoneContract.CallHistoryEntry.COLUMN_DIRECTION + " INTEGER" + ", " +
                    SipPhoneContract.CallHistoryEntry.COLUMN_DESTINATION + " TEXT" + ", " +
                    SipPhoneContract.CallHistoryEntry.COLUMN_SETUP_TIME + " INTEGER" + ", " +
                    SipPhoneContract.CallHistoryEntry.COLUMN_CONNECT_TIME + " INTEGER" + ", " +
                    SipPhoneContract.CallHistoryEntry.COLUMN_END_TIME + " INTEGER" + ")";



    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_HISTORY_TABLE);
    }

    /**
     * Any version change drops the table and recreates it empty, discarding stored history.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SipPhoneContract.CallHistoryEntry.TABLE_NAME);
        db.execSQL(CREATE_HISTORY_TABLE);
    }

    /**
     * Defers to SQLiteOpenHelper's default handling of a stored version newer than DB_VERSION.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }


    /**
     * Returns the new row id, or -1 when SQLite reports failure or any step throws, for example on
     * a record with no direction.
     */
    public long insertHistoryRecord(HistoryRecord r){
        long id = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            // Stores the enum's value (0, 5 or 10), not its ordinal, and fromValue reads it
            // back.
            cv.put(SipPhoneContract.CallHistoryEntry.COLUMN_DIRECTION, r.getDirection().getValue());
            cv.put(SipPhoneContract.CallHistoryEntry.COLUMN_DESTINATION, r.getDestination());
            cv.put(SipPhoneContract.CallHistoryEntry.COLUMN_SETUP_TIME, r.getSetupTime());
            cv.put(SipPhoneContract.CallHistoryEntry.COLUMN_CONNECT_TIME, r.getConnectTime());
            cv.put(SipPhoneContract.CallHistoryEntry.COLUMN_END_TIME, r.getEndTime());
            // No id is put, so SQLite picks one; the record's own id field is not written.
            id = db.insert(SipPhoneContract.CallHistoryEntry.TABLE_NAME, null, cv);
            Log.d("JAVA", "record inserted " + String.valueOf(id));
        }catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
            id = -1;
        }
        return id;
    }

    /**
     * The null projection returns all columns in table order, which the index-based reads in
     * getAllHistory depend on.
     */
    private Cursor getHistoryCursor(){
        SQLiteDatabase db = getReadableDatabase();
        final String orderby = SipPhoneContract.CallHistoryEntry.COLUMN_SETUP_TIME + " DESC";
        return db.query(SipPhoneContract.CallHistoryEntry.TABLE_NAME, null, null, null, null, null, orderby);
    }


    /**
     * Returns the row with the greatest setup time rather than the highest id, or null when the
     * table is empty or reading fails.
     */
    public HistoryRecord getLastInserted(){
        try {
            List<HistoryRecord> l = getAllHistory();
            if(l != null && l.size() > 0){
                return l.get(0);
            }
        }catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * If reading fails part-way, the rows read so far are returned. The cursor is closed on every
     * path.
     */
    public List<HistoryRecord> getAllHistory(){
        Cursor cc = getHistoryCursor();
        List<HistoryRecord> l = new ArrayList<>();
        if(cc != null){
            try {
                while (cc.moveToNext()) {
                    HistoryRecord r = new HistoryRecord();
                    r.setId(cc.getInt(0));
                    r.setDestination(cc.getString(2));
                    r.setSetupTime(cc.getLong(3));
                    r.setConnectTime(cc.getLong(4));
                    r.setEndTime(cc.getLong(5));
                    // Direction is read last and mapped through fromValue, so a stored 10 becomes
                    // OUTGOING_TYPE.
                    r.setDirection(HistoryRecord.CallDirection.fromValue(cc.getInt(1)));
                    l.add(r);
                }
                return l;
            }catch (Exception e){
                Log.e(TAG, e.getMessage(), e);
            }finally {
                cc.close();
            }
        }
        return l;
    }

    /**
     * A null where clause deletes every row; the result is the number of rows removed.
     */
    public int clearHistory(){
        return getWritableDatabase().delete(SipPhoneContract.CallHistoryEntry.TABLE_NAME, null, null);
    }
}
