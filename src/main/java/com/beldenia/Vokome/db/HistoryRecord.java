/*
 * Holds one call-history entry: its direction, the destination of the call, and three millisecond
 * timestamps for setup, connect and end, each of which stays 0 until it is set. createRecord
 * stamps the setup time from the system clock, the caller fills in connect and end times as the
 * call goes on, and canSaveRecord decides whether the entry is complete enough to store. The
 * nested enum maps each direction to the integer kept in the database and back again.
 */
package com.beldenia.Vokome.db;

public class HistoryRecord {

    private int id;
    private CallDirection direction;
    private String destination;
    /**
     * The timestamps are boxed Longs, but they start at 0 so that the comparisons in canSaveRecord
     * have a value to unbox on a fresh record.
     */
    private Long setupTime = 0L;
    private Long connectTime = 0L;
    private Long endTime = 0L;

    public HistoryRecord() {
        this.destination = "";
        this.setupTime = 0L;
        this.connectTime = 0L;
        this.endTime = 0L;

    }

    public HistoryRecord(CallDirection direction, String destination, Long setupTime, Long connectTime, Long endTime) {
        this.direction = direction;
        this.destination = destination;
        this.setupTime = setupTime;
        this.connectTime = connectTime;
        this.endTime = endTime;
    }

    public static HistoryRecord createRecord(CallDirection direction, String destination) {
        HistoryRecord record = new HistoryRecord();
        record.direction = direction;
        record.destination = destination;
        // Only the setup time is stamped here; connectTime and endTime stay 0 from the no-argument
        // constructor until the call progresses.
        record.setupTime = System.currentTimeMillis();
        return record;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public CallDirection getDirection() {
        return direction;
    }

    public void setDirection(CallDirection direction) {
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
     * A record needs a positive setup and end time, a non-empty destination and a direction, while
     * connectTime may stay 0, so a call that never connected (setupTime 1000, connectTime 0,
     * endTime 5000) still qualifies.
     */
    public boolean canSaveRecord() {
        return setupTime > 0 && endTime > 0 && this.destination != null && this.destination.length() > 0 && this.direction != null;
    }

    /**
     * Clears everything except id and direction, so a reused record keeps its previous direction
     * until a new one is set.
     */
    public void reset(){
        this.destination = "";
        this.setupTime = 0L;
        this.connectTime = 0L;
        this.endTime = 0L;
    }

    public enum CallDirection {
        INCOMING_TYPE(0),
        MISSED_TYPE(5),
        OUTGOING_TYPE(10);

        private final int value;
        private static CallDirection[] allValues = values();

        private CallDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 0 and 5 are recognised, and every other value maps to OUTGOING_TYPE; for example,
         * fromValue(7) returns OUTGOING_TYPE.
         */
        public static CallDirection fromValue(int n) {
            return n == 0 ? INCOMING_TYPE : n == 5 ? MISSED_TYPE : OUTGOING_TYPE;
        }
    }
}
