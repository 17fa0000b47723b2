/*
 * Static bridge between the game's native code and the Amazon in-app purchasing service. Outgoing
 * requests for product data and purchases are posted to GameActivity.gameActivity's UI thread
 * before PurchasingService is called. Results that AmazonPurchaseListener delivers are queued on
 * mGLView's event queue, so the native callbacks run there. init must run first: it registers the
 * listener and initialises the local order database and the native side, and purge undoes this.
 * Methods that need GameActivity.gameActivity skip that step when it is null.
 */
package com.minelor.spartanwar.thirdparty.amazon;

import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.store.PollingUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.util.Set;

public class AmazonPaymentUtils {
    private static final String TAG = AmazonPaymentUtils.class.getSimpleName();

    private static final boolean DEBUG = true;

    /**
     * Last set passed to requestProductData; purge empties it and sets it to null.
     */
    public static Set<String> mItemIdSet = null;
    /**
     * Filled by AmazonPurchaseListener when a user-data request succeeds; purge sets it to null,
     * not back to the empty string.
     */
    public static String mUserId = "";
    /**
     * While false, AmazonPurchaseListener saves new consumable receipts to the database but does
     * not start native verification for them.
     */
    public static boolean canVerifyPurchase = false;

    /**
     * The set is recorded even when there is no activity, but the Amazon request is only sent if
     * one exists; the answer arrives in AmazonPurchaseListener.onProductDataResponse.
     */
    public static void requestProductData(Set<String> itemIdSet) {
        DebugUtil.LogDebug(TAG, "requestProductData, itemIdSet: " + itemIdSet);
        mItemIdSet = itemIdSet;

        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PurchasingService.getProductData(itemIdSet);
                }
            });
        }
    }

    /**
     * The outcome comes back through AmazonPurchaseListener.onPurchaseResponse, not through a
     * return value.
     */
    public static void buy(String itemId) {
        DebugUtil.LogDebug(TAG, String.format("buy, itemId: %s", itemId));
        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PurchasingService.purchase(itemId);
                }
            });
        }
    }

    /**
     * Updates the polling bookkeeping first, then reports FULFILLED to Amazon for orderId whatever
     * isSucceeded is; orderId must be the Amazon receipt id, as the listener uses it.
     */
    public static void finishOrder(String orderId, boolean isSucceeded, boolean needSaveMAT) {
        PollingUtils.finishOrder(orderId, isSucceeded, needSaveMAT);
        PurchasingService.notifyFulfillment(orderId, FulfillmentResult.FULFILLED);
    }

    /**
     * Must run before any other method. The listener is bound to the application context, and
     * DBUtils is initialised before initJNI so the database exists when native code starts.
     */
    public static void init() {
        if (GameActivity.gameActivity != null) {
            PurchasingService.registerListener(GameActivity.gameActivity.getApplicationContext(),
                    new AmazonPurchaseListener(GameActivity.gameActivity));
        }

        Log.i(TAG, "onCreate: sandbox mode is:" + PurchasingService.IS_SANDBOX_MODE);

        DBUtils.init();
        initJNI();
    }

    /**
     * The arrays are parallel (entry k of each describes one product) and are handed to native
     * code on the GL view's queue rather than the Amazon callback thread.
     */
    public static void onGetItemInfo(final String[] itemIds, final String[] itemPrices) {
        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    productDataReceived(itemIds, itemPrices);
                }
            });
        }
    }

    /**
     * Passes the raw receipt id as orderId but the URL-encoded user id and receipt id, exactly as
     * AmazonPurchaseListener prepared them.
     */
    public static void verifyPurchaseInfo(final String orderId, final String userId, final String purchaseToken) {
        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "start thread for verifyAmazonPayment ");
                    verifyAmazonPayment(orderId, userId, purchaseToken);
                }
            });
        }
    }

    /**
     * Called for every non-successful purchase status so the native side can stop its loading
     * state.
     */
    public static void finishPayment() {
        Log.d(TAG, "finishPayment ");
        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "finishPayment started ");
                    stopLoading();
                }
            });
        }
    }

    /**
     * Clears the database and pending orders before the shared fields, and only then queues
     * releaseJNI, so native release runs after the Java state is gone.
     */
    public static void purge() {
        DBUtils.purge();
        PollingUtils.clearUnfinishedOrders();
        if (mItemIdSet != null) {
            mItemIdSet.clear();
        }
        mItemIdSet = null;
        mUserId = null;

        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    releaseJNI();
                }
            });
        }
    }

    /**
     * Native counterparts of the bridge; each call except initJNI is made from a runnable queued
     * on mGLView.
     */
    private static native void initJNI();

    private static native void releaseJNI();

    private static native void productDataReceived(String[] itemIds, String[] itemPrices);

    private static native void verifyAmazonPayment(String orderId, String userId, String purchaseToken);

    private static native void stopLoading();
}
