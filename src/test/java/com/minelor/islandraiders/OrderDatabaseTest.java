/*
 * Tests DBUtils' order store and PollingUtils' closing and polling on a started game. The first
 * test saves orders, queries them by user, by id and by open state, then closes two and checks
 * that only the succeeded one is measured by the tracker. The second checks that a
 * PollingPaymentResult thread starts ten seconds after startup, and not before, by counting live
 * threads with that name.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.consts.PaymentChannel;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.store.OrderInfo;
import com.minelor.spartanwar.utils.store.PollingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The order database of the started game, closing orders and polling the unclosed ones. */
@RunWith(RobolectricTestRunner.class)
public class OrderDatabaseTest {

	@Test
	public void ordersAreSavedOnceListedAndClosedWithTheSucceededOneTracked() {
		GameActivity activity = GameTestSupport.startGame().get();
		OrderInfo order = new OrderInfo("alice", "order-1", "ir_600pearls", PaymentChannel.ALIPAY);
		order.setItemName("600 Pearls");
		DBUtils.saveOrderInfo(order);
		// Reuses the id order-1 under another user; the assertions show it is not stored, since
		// bob's list holds only order-2 and the item name for bob and order-1 is null.
		DBUtils.saveOrderInfo(new OrderInfo("bob", "order-1", "ir_3000pearls", PaymentChannel.AMAZON));
		DBUtils.saveOrderInfo(new OrderInfo("bob", "order-2", "ir_1500pearls", PaymentChannel.AMAZON));

		assertTrue(DBUtils.isOrderSaved("order-1"));
		assertFalse(DBUtils.isOrderSaved("order-3"));
		// containsAll rather than equality, because other unclosed orders may also be listed.
		assertTrue(orderIds(DBUtils.getAllUserUnclosedOrder()).containsAll(Arrays.asList("order-1", "order-2")));
		assertEquals(Arrays.asList("order-2"), orderIds(DBUtils.getSpecifiedUserUnclosedOrder("bob")));
		List<OrderInfo> alices = DBUtils.getSpecifiedUserUnclosedOrder("alice");
		assertEquals(1, alices.size());
		OrderInfo saved = alices.get(0);
		assertEquals("order-1", saved.getOrderId());
		assertEquals("ir_600pearls", saved.getItemId());
		assertEquals(PaymentChannel.ALIPAY, saved.getPaymentChannel());
		// The creation date is stored as "yyyy-MM-dd HH:mm:ss" text; the failure message shows the
		// actual value.
		assertTrue(saved.getCreateDate(), saved.getCreateDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("600 Pearls", DBUtils.getOrderItemName("alice", "order-1"));
		assertNull(DBUtils.getOrderItemName("bob", "order-1"));
		assertEquals("ir_600pearls", DBUtils.getOrderItemId("order-1"));

		// Only order-1, passed true as the second argument, adds a purchase to the tracker; both
		// orders leave the unclosed list.
		PollingUtils.finishOrder("order-1", true, true);
		PollingUtils.finishOrder("order-2", false, true);
		List<String> unclosed = orderIds(DBUtils.getAllUserUnclosedOrder());
		assertFalse(unclosed.contains("order-1") || unclosed.contains("order-2"));
		// A closed order stays saved, so isOrderSaved still reports it.
		assertTrue(DBUtils.isOrderSaved("order-1"));
		// "session" comes from the game's start, followed by the single purchase measured for
		// order-1.
		assertEquals(Arrays.asList("session", "Purchase 4.99 USD"), activity.mobileAppTracker.getMeasured());
	}

	@Test
	public void unclosedOrdersArePolledTenSecondsAfterTheStart() {
		GameTestSupport.startGame();
		DBUtils.saveOrderInfo(new OrderInfo("carol", "order-open", "ir_600pearls", PaymentChannel.QIHU));
		DBUtils.saveOrderInfo(new OrderInfo("carol", "order-closed", "ir_600pearls", PaymentChannel.QIHU));
		// Closing order-closed leaves order-open as carol's only unclosed order.
		DBUtils.closeOrder("order-closed", true);
		// Baseline count, because polling threads from earlier work may still be alive.
		int before = pollingThreads();
		// After 9 s of main-looper time no new thread exists; the tenth second starts exactly one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(before, pollingThreads());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(before + 1, pollingThreads());
	}

	private static List<String> orderIds(List<OrderInfo> orders) {
		List<String> ids = new ArrayList<String>();
		for (OrderInfo order : orders) {
			ids.add(order.getOrderId());
		}
		return ids;
	}

	private static int pollingThreads() {
		int count = 0;
		// Counts live threads named PollingPaymentResult among all threads in the JVM.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("PollingPaymentResult") && thread.isAlive()) {
				count++;
			}
		}
		return count;
	}
}
