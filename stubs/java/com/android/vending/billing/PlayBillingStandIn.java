// Stand-in for Play's in-app billing service (API 3, type "inapp"): a store a test binds itself.
// It knows only the products a test adds and sells nothing unless the test calls completePurchase().
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<String, String>();
    // purchase token -> {sku, purchase JSON, signature}
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private int orderCount = 0;

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    /** Test-only: puts a product with its price on sale. */
    public synchronized void addProduct(String sku, String price) {
        prices.put(sku, price);
    }

    /**
     * Test-only: the user pays for sku on the purchase screen. Records the owned purchase and
     * returns the result Intent the purchase screen hands back to the app.
     */
    public synchronized Intent completePurchase(String sku, String developerPayload) {
        orderCount++;
        String orderId = "GPA.0000-0000-0000-" + orderCount;
        String token = "standin-token-" + orderCount;
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("orderId", orderId);
        data.put("packageName", context.getPackageName());
        data.put("productId", sku);
        data.put("purchaseTime", System.currentTimeMillis());
        data.put("purchaseState", 0);
        data.put("developerPayload", developerPayload);
        data.put("purchaseToken", token);
        String json = new JSONObject(data).toString();
        // The signature is a plain label, not the Base64 RSA signature that Play computes over the
        // purchase data with the app's key.
        String signature = "standin-signature-" + orderCount;
        owned.put(token, new String[] {sku, json, signature});
        return new Intent()
                .putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" at version 3 is supported; Play's service also answers OK for "subs" where
        // subscriptions are available.
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
                                             Bundle skusBundle) {
        // Each detail holds only productId, type and price, where Play also gives a title, a
        // description, and the price in micros with its currency code.
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("productId", sku);
                item.put("type", "inapp");
                item.put("price", prices.get(sku));
                details.add(new JSONObject(item).toString());
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                                            String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (!prices.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return reply;
        }
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                reply.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return reply;
            }
        }
        // BUY_INTENT opens an activity for PURCHASE_ACTION inside the app rather than Play's
        // purchase screen, and nothing is bought until a test calls completePurchase.
        Intent screen = new Intent(PURCHASE_ACTION)
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        reply.putInt("RESPONSE_CODE", OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        // All owned purchases come in one reply and continuationToken is ignored; Play may split a
        // long list and return INAPP_CONTINUATION_TOKEN.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName,
                                            String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
