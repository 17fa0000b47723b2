/*
 * Wraps Play's in-app billing service behind callbacks. startSetup binds to the service and checks
 * support; queryInventoryAsync, launchPurchaseFlow and consumeAsync then call the bound interface.
 * Setup, inventory and consume work each run on a new thread and report on the main thread through
 * postToMain, which drops the callback once dispose has run. A purchase is split in two:
 * launchPurchaseFlow starts Play's buy screen and stores the listener and request code, and
 * handleActivityResult, fed by the activity, finishes it. Results come back as IabResult carrying
 * Play's response codes, purchases as Purchase and inventories as Inventory.
 */
package com.minelor.spartanwar.google.billing.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.minelor.spartanwar.google.billing.v3.data.Inventory;
import com.minelor.spartanwar.google.billing.v3.data.SkuDetails;
import com.minelor.spartanwar.utils.system.DebugUtil;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Talks to Play's in-app billing service (API version 3, managed "inapp" products).
 * Async calls run the service calls on a background thread and call their listener
 * on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Response codes as Play returns them. Only these four are named, and any other code passes
     * through unchanged inside IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final int API_VERSION = 3;
    /**
     * Only managed products are handled; subscriptions are never queried.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Binding names the Play Store package explicitly, as Android 5 and later require for service
     * intents.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection mConnection;
    /**
     * Written on the main thread by the connection callbacks and dispose, and read by callers and
     * background tasks, hence volatile.
     */
    private volatile IInAppBillingService mService;
    private volatile boolean mIapSupported = false;
    private volatile boolean mDisposed = false;
    /**
     * Set only when binding succeeded, so dispose never unbinds after a failed bind and never
     * unbinds twice.
     */
    private boolean mBound = false;

    /**
     * The pending purchase flow's request code; together with mPurchaseListener it is set in
     * launchPurchaseFlow and matched in handleActivityResult. A second launch before the first
     * returns replaces both.
     */
    private int mPurchaseRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context) {
        mContext = context;
    }

    public boolean iapSupported() {
        return mIapSupported;
    }

    /**
     * Reports exactly once through listener. If binding fails, it reports at once on the calling
     * thread. Otherwise it reports after the service connects and isBillingSupported answers on a
     * background thread, with the result posted to the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        DebugUtil.LogDebug(TAG, "Starting in-app billing setup.");
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and no setup result is sent.
                if (mDisposed) {
                    return;
                }
                final IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(
                            BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not available."));
                    return;
                }
                // Stored before the support check finishes, so other calls can reach the service
                // before the setup result arrives.
                mService = service;
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        IabResult result;
                        try {
                            int response = service.isBillingSupported(API_VERSION,
                                    mContext.getPackageName(), ITEM_TYPE_INAPP);
                            // Any response other than OK, such as 3 for billing unavailable,
                            // leaves iapSupported false and is passed on as the result code.
                            mIapSupported = response == BILLING_RESPONSE_RESULT_OK;
                            result = new IabResult(response, mIapSupported
                                    ? "Setup successful." : "In-app billing v3 not supported.");
                        } catch (RemoteException e) {
                            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                                    "Remote exception during setup: " + e);
                        }
                        final IabResult setupResult = result;
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIabSetupFinished(setupResult);
                            }
                        });
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                DebugUtil.LogDebug(TAG, "Billing service disconnected.");
                // Later calls that read mService get null; nothing here rebinds.
                mService = null;
            }
        };

        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(VENDING_PACKAGE);
        // bindService returns false when no app handles the action, for example when the Play
        // Store is absent; the listener then hears at once with response 3.
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if (!mBound) {
            DebugUtil.LogWarn(TAG, "Could not bind to the billing service.");
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Captures mService before going to the background thread, so the task keeps the service it
     * started with. SKU details are queried only after owned purchases succeed, and the listener
     * gets the inventory only on success, null otherwise.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final IInAppBillingService service = mService;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(service, inventory);
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(service, inventory, moreSkus);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                            "Remote exception while refreshing inventory: " + e);
                } catch (JSONException e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                            "Error parsing JSON response while refreshing inventory: " + e);
                }
                final IabResult queryResult = result;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(queryResult,
                                queryResult.isSuccess() ? inventory : null);
                    }
                });
            }
        });
    }

    /**
     * Pages through owned items. Each call passes the token from the previous page, starting with
     * null, until Play returns no token or an empty one. A non-OK code on any page stops paging
     * and returns that code.
     */
    private IabResult queryPurchases(IInAppBillingService service, Inventory inventory)
            throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data list and the signature list are parallel: entry i of each belongs to the
            // same purchase.
            for (int i = 0; i < data.size(); i++) {
                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && continuationToken.length() > 0);
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Requests details for every owned SKU plus moreSkus in a single call. The LinkedHashSet drops
     * duplicates and keeps order, so owning "a" and passing ["a","b"] queries ["a","b"]. An empty
     * set succeeds without calling Play.
     */
    private IabResult querySkuDetails(IInAppBillingService service, Inventory inventory,
                                      List<String> moreSkus) throws RemoteException, JSONException {
        Set<String> skus = new LinkedHashSet<String>();
        for (Purchase purchase : inventory.getAllPurchases()) {
            skus.add(purchase.getSku());
        }
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        if (skus.isEmpty()) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "No SKUs to query.");
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(),
                ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying prices of items).");
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Runs on the caller's thread and calls mService directly, so setup must have connected first.
     * On OK, Play's PendingIntent is started for result with requestCode, and the outcome arrives
     * later through handleActivityResult. On a bad response or an exception, the listener is
     * called at once with a null purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        DebugUtil.LogDebug(TAG, "Constructing buy intent for " + sku);
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buy);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                DebugUtil.LogErr(TAG, "Unable to buy item, response: " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the intent starts, so the result can be matched in
            // handleActivityResult.
            mPurchaseRequestCode = requestCode;
            mPurchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            DebugUtil.LogException(TAG, e);
            // The send failed after the listener was stored, so it is cleared to keep
            // handleActivityResult from claiming an unrelated result. A RemoteException happens
            // before storing, so that branch has nothing to clear.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            DebugUtil.LogException(TAG, e);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Returns false when the request code differs from the pending purchase's or no purchase is
     * pending, so the caller can route the result elsewhere. Otherwise it reports synchronously
     * and returns true: cancel gives 1, a non-OK result code or a null intent gives 6, a non-OK
     * RESPONSE_CODE passes through, missing data or bad JSON gives 6, and only OK with parseable
     * data yields a Purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mPurchaseRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before calling back, so each pending purchase is reported only once, even if the
        // listener starts another purchase.
        mPurchaseListener = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                    "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Unknown purchase result, result code: " + resultCode), null);
        } else {
            // getResponseCode treats a missing code as OK, so the data check below is what catches
            // an empty success.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            } else if (purchaseData == null) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                        "No purchase data in the result."), null);
            } else {
                try {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                            "Success"), new Purchase(purchaseData, signature));
                } catch (JSONException e) {
                    DebugUtil.LogException(TAG, e);
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                            "Failed to parse purchase data."), null);
                }
            }
        }
        return true;
    }

    /**
     * Consumes by purchase token, which lets a managed item be bought again. Like the other async
     * calls, it uses the service captured now and reports on the main thread unless the helper has
     * been disposed.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService service = mService;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(),
                            purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                            "Remote exception while consuming sku " + purchase.getSku());
                }
                final IabResult consumeResult = result;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        });
    }

    /**
     * Marks the helper disposed first, so postToMain drops pending results and late connections
     * are ignored; it then unbinds only if the bind succeeded. Background work already running
     * keeps the service reference it captured.
     */
    public void dispose() {
        DebugUtil.LogDebug(TAG, "Disposing.");
        mDisposed = true;
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        mConnection = null;
        mService = null;
        mIapSupported = false;
        mPurchaseListener = null;
    }

    private static int getResponseCode(Bundle bundle) {
        // A null bundle also counts as OK.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // Play leaves the code out when it is OK, and may send it as an int or a long.
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Each call starts its own thread named after TAG. With no pool or queue, two async calls may
     * finish in either order.
     */
    private void runInBackground(Runnable work) {
        new Thread(work, TAG).start();
    }

    // Listeners are not called once the helper is disposed.
    private void postToMain(final Runnable callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    callback.run();
                }
            }
        });
    }
}
