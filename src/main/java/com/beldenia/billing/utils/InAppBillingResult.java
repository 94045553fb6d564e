package com.beldenia.billing.utils;

/**
 * The outcome of a billing call: the store's response code (0 is OK) or one of
 * InAppBillingManager's own negative codes, with a message.
 */
public class InAppBillingResult {
    private final int mResponse;
    private final String mMessage;

    public InAppBillingResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == InAppBillingManager.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "InAppBillingResult: " + mMessage + " (response " + mResponse + ")";
    }
}
