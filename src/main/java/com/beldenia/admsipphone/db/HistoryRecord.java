/*
 * Holds one call-history entry: its direction, the other party's address and three millisecond
 * timestamps for setup, connect and end, where 0 means not yet set. createRecord starts a record
 * at the current time. canSaveRecord tells whether enough fields are filled to store the record,
 * and reset clears it for reuse.
 */
package com.beldenia.admsipphone.db;

public class HistoryRecord {
    /**
     * Each direction carries a fixed integer code, 0, 5 or 10, which is the form written to the
     * database.
     */
    public enum CallDirection{
        INCOMING_TYPE(0), MISSED_TYPE(5), OUTGOING_TYPE(10);
        private static CallDirection[] allValues = values();
        private final int value;

        CallDirection(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Maps a stored code back to a direction. 0 gives INCOMING_TYPE and 5 gives MISSED_TYPE.
         * Any other number, such as 10 or 3, gives OUTGOING_TYPE.
         */
        public static CallDirection fromValue(int n) {
            return n == 0 ? INCOMING_TYPE : (n==5 ? MISSED_TYPE : OUTGOING_TYPE);
        }
    }



    /**
     * Row id from the database; stays 0 until set from a stored row.
     */
    private  int id;
    private  HistoryRecord.CallDirection direction;
    private  String destination = "" ;

    private Long setupTime = 0L;

    private Long connectTime = 0L;

    private Long endTime = 0L;


    public HistoryRecord() {}
    
    public HistoryRecord(HistoryRecord.CallDirection callType, String destination, Long setupTime, Long connectTime, Long endTime){

        direction = callType;
        this.destination = destination;
        this.setupTime = setupTime;
        this.connectTime = connectTime;
        this.endTime = endTime;
    }

    /**
     * Stamps setupTime with the current wall-clock millis. connectTime and endTime stay 0, so
     * canSaveRecord is false until an end time is set.
     */
    public static HistoryRecord createRecord(CallDirection type,String dest){
        HistoryRecord r = new HistoryRecord();
        r.direction = type;
        r.destination = dest;
        r.setupTime = System.currentTimeMillis();
        return r;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public HistoryRecord.CallDirection getDirection() {
        return direction;
    }

    public void setDirection(HistoryRecord.CallDirection direction) {
        this.direction = direction;
    }


    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public Long getSetupTime() {
        return setupTime;
    }

    public void setSetupTime(Long setupTime) {
        this.setupTime = setupTime;
    }

    public Long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(Long connectTime) {
        this.connectTime = connectTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    /**
     * connectTime is not checked. A call that never connected (connectTime 0) can still be saved
     * once it has setup and end times, a non-empty destination and a direction.
     */
    public boolean canSaveRecord(){
        return this.setupTime > 0 && this.endTime > 0 && this.destination != null &&
                this.destination.length() > 0 && this.direction != null;
    }

    /**
     * Clears the destination and timestamps but keeps id and direction.
     */
    public void reset(){
        this.destination = "";

        this.setupTime = 0L;

        this.connectTime = 0L;

        this.endTime = 0L;

    }
}
