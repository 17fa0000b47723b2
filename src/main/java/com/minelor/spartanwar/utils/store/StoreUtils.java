/*
 * Drives Google Play in-app billing for the game and hands results to native code. init creates
 * the billing helper and starts setup; once setup succeeds, it queries the inventory for a fixed
 * SKU list, and the result replaces currentInv, which every other method reads. buy launches the
 * purchase flow on the UI thread, and a successful purchase is added to currentInv and passed to
 * native verification on the GL thread. consumePurchase later consumes it by order id, erasing it
 * and reporting the sale to the trackers unless the order is marked untracked. Purchases still
 * held can be re-sent for verification, and purge tears down the helper and the native side.
 */
package com.minelor.spartanwar.utils.store;

import android.content.Intent;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.google.billing.v3.IabHelper;
import com.minelor.spartanwar.google.billing.v3.IabResult;
import com.minelor.spartanwar.google.billing.v3.Purchase;
import com.minelor.spartanwar.google.billing.v3.data.Inventory;
import com.minelor.spartanwar.google.billing.v3.data.SkuDetails;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StoreUtils {
    private static final boolean DEBUG = true;
    private static final String TAG = "StoreUtils";
    /**
     * Created in init only when an activity exists; null before init and after purge.
     */
    private static IabHelper mHelper = null;

    /**
     * Set to an empty Inventory in init so lookups have an object before the query returns. The
     * query listener replaces it, the purchase listener adds to it and the consume listener erases
     * from it.
     */
    private static Inventory currentInv = null;

    private static final int BASE_REQUEST_CODE = 12345;
    /**
     * Incremented before each launched purchase flow, so the first buy uses 12346 and the next
     * 12347. Every such code exceeds BASE_REQUEST_CODE, which is what handleActivityResult tests
     * for.
     */
    private static int latestRequestCode = BASE_REQUEST_CODE;

    /**
     * Holds order ids consumed with needTrackPurchase false; the consume listener checks it to
     * skip the sales report.
     */
    private static HashSet<String> untrackedOrders = new HashSet<String>();

    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            DebugUtil.LogDebug(TAG, "Purchase finished: " + result + ", purchase: "
                    + purchase);

            // On failure, native code is told to stop loading and is given the billing response
            // code and message. Both native calls run on the GL thread via queueEvent.
            if (result.isFailure()) {
                DebugUtil.LogErr(TAG,
                        String.format("Purchase failed, error info: %s", result.getMessage()));

                if (null != GameActivity.gameActivity) {
                    GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            stopLoading();

                            sendGPPurchaseErrorMessage(result.getResponse(),
                                    result.getMessage());
                        }
                    });
                }
            } else if (!verifyDeveloperPayload(purchase)) {
                DebugUtil
                        .LogErr(TAG, "Error purchasing: verifyDeveloperPayload failed.");
            } else {
                // Adding the purchase to currentInv lets consumePurchase and
                // startVerifyUnfinishedOrders find it by order id later.
                currentInv.addPurchase(purchase);
                if (null != GameActivity.gameActivity) {
                    GameActivity.gameActivity.showDialog(7);
                }
                if (null != GameActivity.gameActivity) {
                    GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            DebugUtil.LogDebug(TAG, "verifyGPV3Purchase order id: " + purchase.getOrderId());

                            verifyGPV3Purchase(purchase.getOrderId(),
                                    purchase.getOriginalJson(), purchase.getSignature());
                        }
                    });
                }
            }
        }
    };

    /**
     * Offset for the next consume request; consumePurchase adds 100 ms after each one it
     * schedules.
     */
    private static long currentDelay = 0;
    /**
     * Wait before startVerifyUnfinishedOrders re-sends stored purchases for verification.
     */
    private static final long VERIFY_PURCHASE_DELAY = 10000;
    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            DebugUtil.LogDebug(TAG, "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);

            if (result.isSuccess()) {
                DebugUtil.LogDebug(TAG, "Consumption successful. Provisioning.");
                // Erasing the consumed purchase keeps consumePurchase from finding it again and
                // startVerifyUnfinishedOrders from re-sending it.
                currentInv.erasePurchase(purchase.getOrderId());

                if (!untrackedOrders.contains(purchase.getOrderId())) {
                    trackPurchaseEvent(purchase);
                    DebugUtil.LogDebug(TAG, "Consumption successful. purchse traced.");
                } else {
                    DebugUtil.LogDebug(TAG,
                            String.format("order: %s is from test, do not need to be tracked", purchase));
                }

            } else {
                DebugUtil
                        .LogErr(TAG, "Consumption faild. Error info: " + result.getMessage());
            }
        }
    };

    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // On failure currentInv keeps what it held, which right after init is the empty
            // Inventory.
            if (result.isFailure()) {
                DebugUtil.LogErr(TAG, "Failed to query inventory: " + result);
            } else {
                DebugUtil
                        .LogDebug(TAG, "Query inventory was successful.");
                // A successful query replaces the whole inventory object rather than merging into
                // it.
                currentInv = inventory;
                DebugUtil.LogDebug(TAG, "currentInv" + currentInv);
            }
        }
    };

    private static native void productDataReceived(final String[] itemIds,
                                                   final String[] itemPrices);

    private static native void sendGPPurchaseErrorMessage(final int errorCode,
                                                          final String errorMsg);

    private static native void stopLoading();

    private static native void verifyGPV3Purchase(final String orderID,
                                                  final String originalJSON, final String signature);

    private static native void verifyBazaarV3Purchase(final String orderID,
                                                      final String originalJSON, final String signature);

    public static void requestProductData(Set<String> skuSet) {
        DebugUtil.LogInfo(TAG, "requestProductData: " + skuSet);

        // If the inventory holds no SKUs, nothing is sent to native code.
        if (currentInv.getAllSkuSet().size() > 0) {
            // Both arrays are sized to the request, and SKUs without details are skipped, so
            // filled entries sit at the front and the rest stay null. With three SKUs of which one
            // lacks details, native code gets two ids and two prices, each array ending in a null.
            String[] itemIds = new String[skuSet.size()];
            String[] itemPrices = new String[skuSet.size()];

            int index = 0;
            for (String sku : skuSet) {
                if (currentInv.hasDetails(sku)) {
                    SkuDetails skuDetails = currentInv.getSkuDetails(sku);

                    itemIds[index] = sku;
                    itemPrices[index++] = skuDetails.getPrice();

                    DebugUtil
                            .LogInfo(
                                    TAG,
                                    String.format("itemId: %s, itemPrice: %s",
                                            sku, skuDetails.getPrice()));
                } else {
                    DebugUtil
                            .LogErr(TAG, "requestProductData not exist, sku: "
                                    + sku);
                }
            }

            productDataReceived(itemIds, itemPrices);
        }
    }

    public static void buy(final String sku, String cid, int type) {
        DebugUtil.LogInfo(TAG, "buy: " + sku);

        // Needs mHelper set, so init must have run while an activity existed.
        if (mHelper.iapSupported()) {

            DebugUtil.LogInfo(TAG, "iap is supported.");

            // Channel id and type are joined into one string, e.g. cid:42;type:1, and passed as
            // the last argument of launchPurchaseFlow.
            final String extraInfo = "cid:" + cid + ";type:" + type;

            if (null != GameActivity.gameActivity) {
                GameActivity.gameActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            DebugUtil.LogInfo(TAG, "launchPurchaseFlow.");
                            if (null != GameActivity.gameActivity) {
                                // The request code is incremented only when the flow is actually
                                // launched.
                                mHelper.launchPurchaseFlow(
                                        GameActivity.gameActivity, sku, ++latestRequestCode,
                                        mPurchaseFinishedListener, extraInfo);
                            }

                        } catch (Exception e) {
                            // If launching throws, only stopLoading is sent to native code, on the
                            // GL thread; no purchase error message follows.
                            if (null != GameActivity.gameActivity) {
                                GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopLoading();
                                    }
                                });
                            }
                            DebugUtil.LogException(TAG, e);
                        }
                    }
                });
            }
        } else {
            DebugUtil.LogInfo(TAG, "iap is not supported");
        }
    }

    public static void consumePurchase(final String orderId, boolean needTrackPurchase) {
        DebugUtil.LogDebug(TAG, "start consume purchase");
        DebugUtil.LogDebug(TAG, "orderId = " + orderId);
        DebugUtil.LogDebug(TAG, "needTrackPurchase = " + needTrackPurchase);

        // This loop only logs every held purchase; whether to consume is decided below by
        // hasPurchase.
        List<Purchase> purchases = currentInv.getAllPurchases();
        Iterator<Purchase> pur = purchases.iterator();
        DebugUtil.LogDebug(TAG, "Get all purchase");
        while(pur.hasNext()){
            DebugUtil.LogDebug(TAG, pur.next().toString());
        }

        Purchase purchase = currentInv.getPurchase(orderId);
        if(purchase != null){
            DebugUtil.LogDebug(TAG, "purchase = " + purchase.toString());
        }

        DebugUtil.LogDebug(TAG, "currentInv.hasPurchase(orderId) = " + currentInv.hasPurchase(orderId));

        // Empty or null order ids, and ids not in currentInv, are ignored with no callback to
        // native code.
        if (!TextUtils.isEmpty(orderId)) {
            if (currentInv.hasPurchase(orderId)) {
                DebugUtil.LogDebug(
                        TAG,
                        String.format(
                                "consumePurchase: %s, needTrackPurchase: %s",
                                currentInv.getPurchase(orderId), needTrackPurchase));

                try {
                    if (!needTrackPurchase) {
                        // Recorded before the consume is scheduled, so the consume listener sees
                        // it when deciding whether to report the sale.
                        untrackedOrders.add(orderId);
                    }

                    // Stagger consecutive consume requests by 100 ms each
                    GameActivity.gameHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The purchase is looked up again when the delayed task runs, not when
                            // it was scheduled. The offset accumulates across calls: the first
                            // call runs at 0 ms, the second at 100 ms, the third at 200 ms.
                            mHelper.consumeAsync(
                                    currentInv.getPurchase(orderId),
                                    mConsumeFinishedListener);
                        }
                    }, currentDelay);

                    currentDelay += 100;

                } catch (Exception e) {
                    DebugUtil.LogException(TAG, e);
                }
            }
        }
    }

    /**
     * initJNI runs first, and currentInv is set before billing setup so later lookups have an
     * inventory to use.
     */
    public static void init() {
        initJNI();

        if (null != GameActivity.gameActivity) {
            mHelper = new IabHelper(GameActivity.gameActivity);
        }
        currentInv = new Inventory();

        final ArrayList<String> skuArray = new ArrayList<String>();



        String[] GOOGLE_DM_STRING = new String[] {
                "ir_600pearls", "ir_1500pearls", "ir_3000pearls",
                "ir_8000pearls", "ir_20000pearls" };

        for (int i = 0; i < GOOGLE_DM_STRING.length; i++) {
            skuArray.add(GOOGLE_DM_STRING[i]);
        }


        if (mHelper != null) {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        DebugUtil.LogErr(TAG,
                                "Problem setting up in-app billing: " + result);

                    } else {
                        DebugUtil
                                .LogErr(TAG, "queryInventoryAsync: ");
                        // The inventory query is issued only from the setup callback, after setup
                        // reported success.
                        mHelper.queryInventoryAsync(true, skuArray,
                                mGotInventoryListener);

                    }
                }
            });
        }
    }

    /**
     * Verify the unfinished order.
     */
    public static void startVerifyUnfinishedOrders() {
        // The list is taken at call time, but its purchases go to native verification only after
        // VERIFY_PURCHASE_DELAY, each queued on the GL thread.
        final List<Purchase> unverifiedPurchases = currentInv.getAllPurchases();
        DebugUtil.LogInfo(
                TAG,
                String.format(
                        "Got unverified purchases size: %d, content: %s",
                        unverifiedPurchases.size(), unverifiedPurchases));

        if (unverifiedPurchases.size() > 0) {
            GameActivity.gameHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (final Purchase purchase : unverifiedPurchases) {
                        if (verifyDeveloperPayload(purchase)) {
                            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    verifyGPV3Purchase(purchase.getOrderId(),
                                            purchase.getOriginalJson(), purchase.getSignature());
                                }
                            });
                        }
                    }
                }
            }, VERIFY_PURCHASE_DELAY);
        }
    }

    /**
     * Claims any request code above BASE_REQUEST_CODE and returns true even when mHelper is null.
     * Lower codes are left untouched and give false.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode,
                                               Intent data) {

        boolean isHandled = false;
        if (requestCode > BASE_REQUEST_CODE) {
            if (mHelper != null) {
                mHelper.handleActivityResult(requestCode, resultCode, data);

            }
            isHandled = true;
        }

        return isHandled;
    }

    /**
     * After purge both mHelper and currentInv are null, so init must run again before buy,
     * consumePurchase, requestProductData or startVerifyUnfinishedOrders.
     */
    public static void purge() {
        try {
            if (mHelper != null) {
                mHelper.dispose();
            }
            mHelper = null;

        } catch (Exception e) {
        }

        currentInv = null;

        // releaseJNI is queued on the GL thread after the Java-side state has been cleared.
        GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseJNI();
            }
        });
    }

    private static boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        /*
         * TODO: verify that the developer payload of the purchase is correct.
         * It will be the same one that you sent when initiating the purchase.
         *
         * WARNING: Locally generating a random string when starting a purchase
         * and verifying it here might seem like a good approach, but this will
         * fail in the case where the user purchases an item on one device and
         * then uses your app on a different device, because on the other device
         * you will not have access to the random string you originally
         * generated.
         *
         * So a good developer payload has these characteristics:
         *
         * 1. If two different users purchase an item, the payload is different
         * between them, so that one user's purchase can't be replayed to
         * another user.
         *
         * 2. The payload must be such that you can verify it even when the app
         * wasn't the one who initiated the purchase flow (so that items
         * purchased by the user on one device work on other devices owned by
         * the user).
         *
         * Using your own server to store and verify developer payloads across
         * app installations is recommended.
         */

        return true;
    }

    /**
     * Looks up the listed price for the SKU, drops its first character and parses the rest, so
     * "$4.99" becomes 4.99. It then reports a USD Purchase to the tracker and a Sale to AppsFlyer.
     * Any exception, including a parse failure, is only logged.
     */
    private static void trackPurchaseEvent(Purchase purchase) {
        try {
            if (purchase != null) {
                String priceUSD = CommonUtils.getProductPrice(purchase.getSku());
                float price = Float.parseFloat(priceUSD.substring(1));

                GameActivity.gameActivity.mobileAppTracker.measureAction("Purchase", price, "USD");

                DebugUtil.LogDebug(TAG, String.format("Track purchase event, item: %s, price: %f", purchase.getSku(), price));

                if (null != GameActivity.gameActivity) {
                    AppsFlyerLib.sendTrackingWithEvent(GameActivity.gameActivity.getApplicationContext(), "Sale", String.valueOf(price));
                }
            }
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    private static native void initJNI();

    private static native void releaseJNI();
}
