package com.beldenia.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the store reports: its purchase data (JSON, as signed) and the store's signature of
 * it. The server verifies both; the token names the purchase when it is consumed.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo: " + mOriginalJson;
    }
}
