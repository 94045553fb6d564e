package com.beldenia.billing.utils;

import java.util.ArrayList;

/**
 * The products' details InAppBillingManager.getSkuDetails() last fetched from the store; empty
 * until then.
 */
public class Inventory {
    volatile ArrayList<SkuDetails> mSkuDetails = new ArrayList<SkuDetails>();

    public ArrayList<SkuDetails> getAllSkuDetails() {
        return mSkuDetails;
    }
}
