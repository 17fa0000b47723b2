/*
 * Parses Play's purchase JSON once, in the constructor, into order id, SKU, purchase token and
 * developer payload, and keeps the raw JSON and signature unchanged so they can be checked later.
 */
package com.minelor.spartanwar.google.billing.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Play reports it: the purchase JSON and its signature.
 */
public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString does not throw on a missing key, so a purchase that lacks a field still
        // builds; malformed JSON throws JSONException to the caller.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase(orderId: " + mOrderId + ", sku: " + mSku + ", json: " + mOriginalJson + ")";
    }
}
