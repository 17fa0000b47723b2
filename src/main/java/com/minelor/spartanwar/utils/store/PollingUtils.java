/*
 * Tracks pending payment orders by id and runs one background thread per order that wakes at
 * growing intervals until the order is finished or its attempts run out. Each PollingThread puts
 * its order id into the shared unfinishedOrders set when constructed and loops while the id is
 * still there. finishOrder closes the order in the database, may report a successful sale to the
 * tracker, and removes the id, which ends that order's thread at its next wake-up. Polling can
 * start at once, after a delay, or for every unclosed order read back from the database.
 */
package com.minelor.spartanwar.utils.store;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class PollingUtils {
	private static final boolean DEBUG = true;
	private static final String TAG = "PollingUtils";
	private static final int POLLING_MAX_TIMES = 10;
	private static final long DEFAULT_POLLING_DELAY = 60000;
	private static final long START_POLLING_UNCLOSED_ORDER_DELAY = 10000;

	private static final long POLLING_TIME_INTERVAL = 60000;

	/**
	 * Shared by every polling thread and by the methods that add or remove ids. It is created on
	 * first use and set back to null by clearUnfinishedOrders.
	 */
	private static volatile HashSet<String> unfinishedOrders = null;

	public static void startPollingForPayingResult(OrderInfo order) {
		new PollingThread(order).start();
	}

	public static void startPollingForPayingResultDelay(final OrderInfo order) {
		startPollingForPayingResultDelay(order, DEFAULT_POLLING_DELAY);
	}

	/**
	 * The thread is built only when the delay ends, so the order id joins unfinishedOrders at that
	 * point, not at this call.
	 */
	public static void startPollingForPayingResultDelay(final OrderInfo order, long delay) {
		GameActivity.gameHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new PollingThread(order).start();
			}
		}, delay);
	}

	private static void addUnfinishedOrder(String orderId) {
		if (null == unfinishedOrders) {
			unfinishedOrders = new HashSet<String>();
		}
		unfinishedOrders.add(orderId);
	}

	public static void finishOrder(String orderId, boolean isSucceeded, boolean needSaveMAT) {
		DebugUtil.LogDebug(TAG, String.format("finishOrder, orderId: %s, isSucceeded: %s, needSaveMAT: %s", 
				orderId, isSucceeded, needSaveMAT));

		boolean isClosed = DBUtils.closeOrder(orderId, isSucceeded);
		if (isClosed) {
			if (isSucceeded && needSaveMAT) {
				String itemId = DBUtils.getOrderItemId(orderId);
				String priceUSD = CommonUtils.getProductPrice(itemId);
				// substring(1) drops the first character of the price string before parsing, so
				// "$0.99" becomes 0.99.
				float price = Float.parseFloat(priceUSD.substring(1));

				if (null != GameActivity.gameActivity) {
					GameActivity.gameActivity.mobileAppTracker.measureAction("Purchase", price, "USD");
				}
				DebugUtil.LogDebug(TAG, String.format("Track purchase event, item: %s, price: %f", itemId, price));
			}
		}
		// The id is removed whether or not the database close succeeded, so the polling thread
		// stops either way.
		if (null != unfinishedOrders)
			unfinishedOrders.remove(orderId);

	}

	public static void clearUnfinishedOrders() {
		if (null != unfinishedOrders) {
			unfinishedOrders.clear();
			unfinishedOrders = null;
		}
	}

	private static class PollingThread extends Thread {
		private String mOrderId = null;
		private int currentTime = 0;

		public PollingThread(OrderInfo order) {
			super.setName("PollingPaymentResult");

			mOrderId = order.getOrderId();
			addUnfinishedOrder(mOrderId);
		}

		@Override
		public void run() {
			try {
				while (unfinishedOrders.contains(mOrderId)) {
					if (currentTime > POLLING_MAX_TIMES) {
						break;
					}
					if (GameActivity.gameActivity != null) {
						GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
					++currentTime;
					// Sleeps grow by a minute each pass. Because the >10 check comes before the
					// increment, the loop sleeps 11 times (1 through 11 minutes, about 66 minutes
					// in total) before giving up.
					Thread.sleep(currentTime * POLLING_TIME_INTERVAL);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Polling result for unclosed order
	 */
	public static void startPollingResultForUnclosedOrder() {
		// The try covers only the scheduling; the database query runs later on the handler's
		// thread, outside it.
		try {
				GameActivity.gameHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						ArrayList<OrderInfo> orderList = DBUtils.getAllUserUnclosedOrder();
						DebugUtil.LogInfo(TAG, "unfinished order size: " + orderList.size());

						if (orderList.size() > 0) {
							for (OrderInfo orderInfo : orderList) {
								DebugUtil.LogInfo(TAG, "unfinished order: " + orderInfo);
								new PollingThread(orderInfo).start();
							}
						}

					}
				}, START_POLLING_UNCLOSED_ORDER_DELAY);

		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}

	}

}
