/*
 * Receives callbacks from the Amazon purchasing service and turns them into calls on
 * AmazonPaymentUtils. User-data results store the user id in AmazonPaymentUtils.mUserId.
 * Product-data results become two parallel arrays of SKUs and prices for the native side. Purchase
 * results and purchase-update pages both go through handleReceipt, which saves each new consumable
 * receipt to the local database once and, if enabled, starts verification. Purchase statuses other
 * than success end the native loading state through finishPayment.
 */
package com.minelor.spartanwar.thirdparty.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.minelor.spartanwar.consts.PaymentChannel;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.store.OrderInfo;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonPurchaseListener implements PurchasingListener {

    public enum PurchaseStatus {
        PAID, FULFILLED, UNAVAILABLE, UNKNOWN
    }

    private static final String TAG = "AmazonPurchaseListener";

    private static final boolean DEBUG = true;

    private Context context = null;

    /**
     * The context is kept in a field that none of the methods shown here read.
     */
    public AmazonPurchaseListener(Context context) {
        this.context = context;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: "
                + response.getRequestStatus() + ")");

        final UserDataResponse.RequestStatus status = response.getRequestStatus();

        // Statuses other than the three listed fall through the switch with no action, leaving
        // mUserId unchanged.
        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId() + ", marketplace ("
                        + response.getUserData().getMarketplace() + ") ");
                AmazonPaymentUtils.mUserId = response.getUserData().getUserId();
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onUserDataResponse failed, status code is " + status);
                break;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

                // Unavailable SKUs are only logged; they are not passed to the native side.
                final Set<String> unavailableSkus = response.getUnavailableSkus();
                Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");

                if (unavailableSkus.size() > 0) {
                    Log.d(TAG, "unavailableSkus: " + unavailableSkus.toString());
                }
                //notify custom application ui
                final Map<String, Product> items = response.getProductData();
                // Both arrays take the map's size, and i advances once per entry so they stay
                // aligned. For example, three products fill indices 0 to 2 of each array, in
                // keySet iteration order.
                String[] itemIds = new String[items.size()];
                String[] itemPrices = new String[items.size()];
                int i = 0;
                for (String key : items.keySet()) {
                    Product item = items.get(key);
                    DebugUtil.LogDebug(TAG, String.format("key: %s, item: %s", key, item));
                    // The SKU is read from the Product itself, not taken from the map key.
                    itemIds[i] = item.getSku();
                    itemPrices[i++] = item.getPrice();
                }

                AmazonPaymentUtils.onGetItemInfo(itemIds, itemPrices);
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus ("
                + response.getRequestStatus() + ") userId (" + response.getUserData().getUserId() + ")");

        PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // Each receipt goes through the same path as a direct purchase; the database check
                // in handleConsumablePurchase keeps a receipt seen by both paths from being saved
                // twice.
                for (final Receipt receipt : response.getReceipts()) {
                    // get receipt info and give player their good.
                    handleReceipt(receipt, response.getUserData());
                }
                // if response is not finished pull more data.
                if (response.hasMore()) {
                    // Passing false asks only for updates since the last sync. The next page
                    // arrives back in this method, so paging continues until hasMore is false.
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                break;
        }
    }

    /**
     * Only CONSUMABLE receipts are acted on; any other product type is ignored without a log
     * entry.
     */
    public void handleReceipt(final Receipt receipt, UserData userData) {
        switch (receipt.getProductType()) {
            case CONSUMABLE:
                Log.d(TAG, "Amazon request handleConsumablePurchase");
                handleConsumablePurchase(receipt, userData);
                break;
        }
    }

    /**
     * The Amazon receipt id doubles as the local order id. A canceled receipt, or one already in
     * the database, produces no save and no verification. Any Throwable is swallowed, so nothing
     * propagates back into the purchasing SDK, but finishPayment is not called in that case
     * either.
     */
    public void handleConsumablePurchase(Receipt receipt, UserData userData) {
        try {
            Log.d(TAG, "Amazon start handleConsumablePurchase");
            if (receipt.isCanceled()) {
                Log.d(TAG, "Amazon receipt.isCanceled()");
            } else {
                String orderId = receipt.getReceiptId();
                Log.d(TAG, "Amazon handleConsumablePurchase step1");
                // check whether it is saved, if not save it
                if (!DBUtils.isOrderSaved(orderId)) {
                    Log.d(TAG, "Amazon handleConsumablePurchase step2");
                    // save the new order info to local db

                    // get user id and receipt id
                    String userId = URLEncoder.encode(userData.getUserId());
                    String purchaseToken = URLEncoder.encode(receipt.getReceiptId());

                    OrderInfo orderInfo = new OrderInfo(userId, orderId, receipt.getSku(), PaymentChannel.AMAZON);
                    orderInfo.setSerialNum(purchaseToken);
                    DBUtils.saveOrderInfo(orderInfo);
                    Log.d(TAG, "Amazon handleConsumablePurchase step3");
                    // When verification is off, the order stays only in the database.
                    if (AmazonPaymentUtils.canVerifyPurchase) {
                        Log.d(TAG, "Amazon handleConsumablePurchase step4");
                        AmazonPaymentUtils.verifyPurchaseInfo(orderId, userId, purchaseToken);
                    }
                }
            }
        } catch (Throwable ex) {
            // ignore
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        // getRequestId() is converted with toString() so that it can be logged.
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status
                + ")");

        switch (status) {
            case SUCCESSFUL:

                final Receipt receipt = response.getReceipt();

                Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());

                // A successful purchase does not call finishPayment here; it only reaches the
                // save-and-verify path.
                this.handleReceipt(receipt, response.getUserData());

                break;
            case ALREADY_PURCHASED:
                Log.d(TAG, "onPurchaseResponse: already purchased, should never get here for a consumable.");
                // For a consumable this status is not expected, but the native loading state is
                // still ended.
                AmazonPaymentUtils.finishPayment();
                break;
            case INVALID_SKU:
                Log.d(TAG, "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
                // The invalid SKU is read from the response's receipt and collected into a local
                // set before finishPayment is called.
                final Set<String> unavailableSkus = new HashSet<String>();
                unavailableSkus.add(response.getReceipt().getSku());
                AmazonPaymentUtils.finishPayment();
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
                // FAILED and NOT_SUPPORTED share this branch; both end the native loading state
                // without saving anything.
                AmazonPaymentUtils.finishPayment();
                break;
        }
    }
}
