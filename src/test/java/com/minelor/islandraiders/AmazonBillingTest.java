/*
 * Runs the game under Robolectric with CommonUtils shadowed to report the Amazon flavour and with
 * the engine callbacks of AmazonPaymentUtils recorded in order. One test walks the whole store
 * flow. The user id arrives after a resume, and product data comes back for the known item only. A
 * paid purchase is saved and sent for verification, and a repeated receipt is ignored. Finishing
 * the order closes it and reports fulfilment to the store, and a refused purchase ends in
 * stopLoading.
 */
package com.minelor.islandraiders;

import static com.minelor.islandraiders.GameTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.thirdparty.amazon.AmazonPaymentUtils;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.db.DBUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** Amazon in-app billing in the Amazon flavour. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AmazonBillingTest.AmazonFlavour.class, AmazonBillingTest.Rec.class})
public class AmazonBillingTest {

	@Implements(CommonUtils.class)
	public static class AmazonFlavour {
		@Implementation
		protected static int isAmazonVersion() {
			return 1;
		}
	}

	@Implements(AmazonPaymentUtils.class)
	public static class Rec {
		/**
		 * The list lets the test read it while the callbacks add to it from other threads.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<>();

		@Implementation
		protected static void productDataReceived(String[] ids, String[] prices) {
			calls.add(Arrays.toString(ids) + Arrays.toString(prices));
		}

		@Implementation
		protected static void verifyAmazonPayment(String orderId, String userId, String token) {
			calls.add(orderId + " " + userId + " " + token);
		}

		@Implementation
		protected static void stopLoading() {
			calls.add("stopLoading");
		}
	}

	@Test
	public void productsPurchasesAndFulfilmentGoThroughTheStoreAndTheEngine() {
		GameTestSupport.startGame().pause().resume();
		// The pause and resume lead to the user id request, and waitFor polls until the store's id
		// has been kept.
		waitFor(() -> "standin-user".equals(AmazonPaymentUtils.mUserId));
		PurchasingService.addProduct("gold", "$0.99");
		AmazonPaymentUtils.requestProductData(new HashSet<>(Arrays.asList("gold", "unknown")));
		// Only "gold" was added to the store, so "unknown" is left out and the engine gets one id
		// and one price.
		waitFor(() -> Rec.calls.contains("[gold][$0.99]"));

		PurchasingService.setUserPays(true);
		AmazonPaymentUtils.canVerifyPurchase = true;
		AmazonPaymentUtils.buy("gold");
		// The first recorded call is the product data, so the second is the verification, with its
		// order id, user id and token joined by spaces.
		waitFor(() -> Rec.calls.size() == 2);
		String orderId = Rec.calls.get(1).split(" ")[0];
		// The store returns the order id as the token too, so the expected string is built from
		// the id split off above.
		assertEquals(orderId + " standin-user " + orderId, Rec.calls.get(1));
		assertTrue(DBUtils.isOrderSaved(orderId));

		// The store hands the unfulfilled receipt again: neither saved nor verified twice.
		PurchasingService.getPurchaseUpdates(false);
		shadowOf(Looper.getMainLooper()).idle();
		AtomicBoolean glDone = new AtomicBoolean();
		GameActivity.gameActivity.mGLView.queueEvent(() -> glDone.set(true));
		// Idling the main looper delivers the receipt again. The marker queued on the GL thread
		// runs after any engine work queued ahead of it, so the counts below are checked only once
		// both have run.
		waitFor(glDone::get);
		assertEquals(2, Rec.calls.size());
		assertEquals(1, DBUtils.getAllUserUnclosedOrder().size());

		AmazonPaymentUtils.finishOrder(orderId, true, false);
		assertTrue(DBUtils.getAllUserUnclosedOrder().isEmpty());
		assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillments().get(orderId));

		PurchasingService.setUserPays(false);
		AmazonPaymentUtils.buy("gold");
		// A refused payment ends with stopLoading.
		waitFor(() -> Rec.calls.contains("stopLoading"));
	}
}
