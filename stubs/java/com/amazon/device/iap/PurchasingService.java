// Stand-in for Amazon in-app purchasing (PurchasingService) and its store: keeps the listener and
// answers each request through it on the main looper. It answers unpaid: no product is known and
// purchases fail, unless a test calls addProduct and setUserPays.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData USER = new UserData("standin-user", "standin-marketplace");
    private static PurchasingListener listener;
    private static boolean userPays;
    private static final Map<String, Product> products = new LinkedHashMap<String, Product>();
    private static final Map<String, Receipt> unfulfilled = new LinkedHashMap<String, Receipt>();
    private static final Map<String, FulfillmentResult> fulfillments = new LinkedHashMap<String, FulfillmentResult>();

    private PurchasingService() {
    }

    /**
     * The context is ignored here, where the real service takes it to reach the store on the
     * device.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * This always answers SUCCESSFUL with the one fixed user, where the real store answers with
     * the signed-in user or a FAILED or NOT_SUPPORTED status.
     */
    public static RequestId getUserData() {
        final UserDataResponse response = new UserDataResponse(new RequestId(),
                UserDataResponse.RequestStatus.SUCCESSFUL, USER);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(response);
            }
        });
        return response.getRequestId();
    }

    public static RequestId getProductData(Set<String> skus) {
        Map<String, Product> found = new LinkedHashMap<String, Product>();
        Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                found.put(sku, products.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        final ProductDataResponse response = new ProductDataResponse(new RequestId(),
                ProductDataResponse.RequestStatus.SUCCESSFUL, unavailable, found);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(response);
            }
        });
        return response.getRequestId();
    }

    /**
     * No purchase screen opens here: the outcome is set at once by setUserPays and addProduct,
     * where the real store asks the user.
     */
    public static RequestId purchase(String sku) {
        PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        if (!userPays) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else if (!products.containsKey(sku)) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
            receipt = new Receipt(null, sku, ProductType.CONSUMABLE, false);
        } else {
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
            receipt = new Receipt("standin-receipt-" + UUID.randomUUID(), sku, ProductType.CONSUMABLE, false);
            unfulfilled.put(receipt.getReceiptId(), receipt);
        }
        final PurchaseResponse response = new PurchaseResponse(new RequestId(), USER, status, receipt);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
        return response.getRequestId();
    }

    /** Answers every receipt not yet fulfilled, in one page. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        // The reset flag is ignored and hasMore is always false. In the real service, reset
        // chooses whether history starts from the first call or the previous one, and long
        // histories come in pages.
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(new RequestId(),
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER,
                new ArrayList<Receipt>(unfulfilled.values()), false);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
        return response.getRequestId();
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        fulfillments.put(receiptId, result);
        if (result == FulfillmentResult.FULFILLED) {
            unfulfilled.remove(receiptId);
        }
    }

    /** Test only: the fulfillments told to the store, by receipt id. */
    public static Map<String, FulfillmentResult> getFulfillments() {
        return Collections.unmodifiableMap(fulfillments);
    }

    /** Test only: makes a product known to the store. */
    public static void addProduct(String sku, String price) {
        products.put(sku, new Product(sku, price));
    }

    /** Test only: makes purchases of known products succeed. */
    public static void setUserPays(boolean pays) {
        userPays = pays;
    }

    private static void post(final Runnable answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    answer.run();
                }
            }
        });
    }
}
