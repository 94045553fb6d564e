/*
 * Names the SQLite table and columns that hold call history; the helper's CREATE statement,
 * inserts and queries all use these names.
 */
package com.beldenia.admsipphone.db;

import android.provider.BaseColumns;

public class SipPhoneContract {

    public static class CallHistoryEntry implements BaseColumns {
        public static final String TABLE_NAME = "call_history";
        /**
         * Same name as BaseColumns._ID, the row-id column Android cursor adapters look for.
         */
        public static final String COLUMN_ID = "_id";

        public static final String COLUMN_DIRECTION = "direction";
        public static final String COLUMN_DESTINATION = "destination";

        public static final String COLUMN_SETUP_TIME = "setup_time";
        public static final String COLUMN_CONNECT_TIME = "connect_time";
        public static final String COLUMN_END_TIME = "end_time";
    }
}
