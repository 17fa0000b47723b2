/*
 * Parses one product's JSON text once in the constructor and keeps its productId, its price and
 * the raw text, which toString returns. Malformed text throws JSONException, and a missing field
 * becomes an empty string through optString.
 */
package com.minelor.spartanwar.google.billing.v3.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one product as Play's getSkuDetails reports it.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mJson = jsonSkuDetails;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mJson;
    }
}
