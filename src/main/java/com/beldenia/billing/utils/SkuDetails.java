package com.beldenia.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store answers them, one JSON object per SKU.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.getString("price");
    }

    public String getSku() {
        return mSku;
    }

    /** The formatted price, currency included, e.g. "$4.99". */
    public String getPrice() {
        return mPrice;
    }
}
