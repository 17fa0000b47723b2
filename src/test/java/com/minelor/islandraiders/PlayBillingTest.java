/*
 * Drives a whole Google Play purchase through StoreUtils under Robolectric. PlayBillingStandIn is
 * bound as the billing service and the game is started. The Rec shadow records each engine
 * callback StoreUtils makes, in order, in place of the native one. Rec.calls is cleared after
 * start-up, so its indexes count only this test's callbacks: the product prices, then the two from
 * the cancelled purchase, then the verification. A second test binds no billing service and checks
 * that buying starts nothing and only logs.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.appsflyer.AppsFlyerLib;
import com.minelor.engine.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.store.StoreUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Google Play billing through StoreUtils, against the Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayBillingTest.Rec.class})
public class PlayBillingTest {

	// Replaces the StoreUtils callbacks into the engine. Each one appends a one-line record to
	// calls, so the test can assert what was called and in what order.
	@Implements(StoreUtils.class)
	public static class Rec {
		/**
		 * A CopyOnWriteArrayList, because callbacks may arrive on billing threads while the test
		 * thread polls the list in waitFor.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<String>();

		@Implementation
		protected static void productDataReceived(String[] itemIds, String[] itemPrices) {
			// For example, ids {"ir_600pearls"} and prices {"$4.99"} give "products
			// [ir_600pearls][$4.99]", the string asserted in the test.
			calls.add("products " + Arrays.toString(itemIds) + Arrays.toString(itemPrices));
		}

		@Implementation
		protected static void sendGPPurchaseErrorMessage(int errorCode, String errorMsg) {
			// Only the code is recorded, so a cancelled purchase shows up as "error 1".
			calls.add("error " + errorCode);
		}

		@Implementation
		protected static void stopLoading() {
			calls.add("stopLoading");
		}

		@Implementation
		protected static void verifyGPV3Purchase(String orderId, String json, String signature) {
			// Records all three arguments, so the test can check that the engine gets the purchase
			// JSON and the signature unchanged.
			calls.add("verify " + orderId + " " + json + " " + signature);
		}
	}

	@Test
	public void aBoughtProductIsVerifiedByTheEngineThenConsumedAndTrackedOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PlayBillingStandIn store = new PlayBillingStandIn(app);
		store.addProduct("ir_600pearls", "$4.99");
		// Binding this intent on the shadow application sends StoreUtils's billing service
		// connection to the store object, which already lists the product at $4.99.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), store);
		GameActivity activity = GameTestSupport.startGame().get();
		ShadowActivity shadowActivity = shadowOf(activity);
		// Cleared after start-up so that index 0 is the first callback this test causes.
		Rec.calls.clear();
		// Prices reach the engine once billing is set up and the inventory is in.
		GameTestSupport.waitFor(() -> {
			// The request is repeated on every poll until a callback arrives, so the test does not
			// depend on when setup finishes.
			StoreUtils.requestProductData(Collections.singleton("ir_600pearls"));
			return !Rec.calls.isEmpty();
		});
		assertEquals("products [ir_600pearls][$4.99]", Rec.calls.get(0));

		StoreUtils.buy("ir_600pearls", "cid", 1);
		// buy launches the purchase flow as an intent sender, and onActivityResult must be given
		// back its request code.
		int requestCode = shadowActivity.getLastIntentSenderRequest().requestCode;
		// Cancelling with null data makes StoreUtils call stopLoading and then report error 1,
		// which become entries 1 and 2.
		shadowActivity.callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		GameTestSupport.waitFor(() -> Rec.calls.size() == 3);
		assertEquals(Arrays.asList("stopLoading", "error 1"), Rec.calls.subList(1, 3));

		StoreUtils.buy("ir_600pearls", "cid", 1);
		ShadowActivity.IntentSenderRequest flow = shadowActivity.getLastIntentSenderRequest();
		// Sending the flow starts the purchase activity. Its developerPayload extra carries the
		// customer id and the type passed to buy.
		flow.send();
		String payload = shadowOf(app).getNextStartedActivity().getStringExtra("developerPayload");
		assertEquals("cid:cid;type:1", payload);
		// completePurchase builds the result intent with INAPP_PURCHASE_DATA and
		// INAPP_DATA_SIGNATURE for this payload.
		Intent paid = store.completePurchase("ir_600pearls", payload);
		shadowActivity.callOnActivityResult(flow.requestCode, Activity.RESULT_OK, paid);
		assertEquals(activity.getString(R.string.dialog_msg_payment_purchased),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		GameTestSupport.waitFor(() -> Rec.calls.size() == 4);
		String json = paid.getStringExtra("INAPP_PURCHASE_DATA");
		String orderId = new JSONObject(json).getString("orderId");
		// Entry 3 must hold the orderId read from the purchase JSON, the JSON itself and the
		// signature.
		assertEquals("verify " + orderId + " " + json + " " + paid.getStringExtra("INAPP_DATA_SIGNATURE"),
				Rec.calls.get(3));

		// The first consume reports the sale to AppsFlyer once it completes.
		StoreUtils.consumePurchase(orderId, true);
		GameTestSupport.waitFor(() -> AppsFlyerLib.getSentTracking().contains("Sale=4.99"));
		// Consuming the same order a second time must not track a second sale or log a second
		// finished consumption.
		StoreUtils.consumePurchase(orderId, true);
		// Idling, sleeping and idling again give any late answer from the second consume time to
		// post to the main looper and run before the counts are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(200); // a second consume would answer from a thread
		shadowOf(Looper.getMainLooper()).idle();
		// mobileAppTracker must have measured only the session and a single purchase.
		assertEquals(Arrays.asList("session", "Purchase 4.99 USD"), activity.mobileAppTracker.getMeasured());
		assertEquals(1, Collections.frequency(AppsFlyerLib.getSentTracking(), "Sale=4.99"));
		assertEquals(1, logsStartingWith("Consumption finished"));
	}

	@Test
	public void withoutPlayBillingNothingIsBought() {
		GameActivity activity = GameTestSupport.startGame().get();
		StoreUtils.buy("ir_600pearls", "cid", 1);
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertEquals(1, logsStartingWith("iap is not supported"));
	}

	// Counts messages under the StoreUtils tag that begin with text. ShadowLog holds every log
	// written so far in the test.
	private static int logsStartingWith(String text) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StoreUtils")) {
			count += item.msg.startsWith(text) ? 1 : 0;
		}
		return count;
	}
}
