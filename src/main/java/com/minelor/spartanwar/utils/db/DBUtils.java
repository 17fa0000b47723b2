/*
 * Keeps purchase orders in the order_info table of the game database through one shared static
 * SQLiteDatabase handle. init() must run first to open the handle from GameDB, and purge() closes
 * it. While the handle is null, every method except closeOrder returns a default (false, null or
 * an empty list) instead of querying. Orders are written once by saveOrderInfo, marked finished by
 * closeOrder, and read back as item names, item ids or lists of unclosed OrderInfo objects. The
 * two writing methods are synchronized on the class, while the reads are not.
 */
package com.minelor.spartanwar.utils.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.minelor.spartanwar.consts.PaymentChannel;
import com.minelor.spartanwar.utils.store.OrderInfo;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Wrapper about Data Base
 */
public class DBUtils {
	private static final String TAG = "DBUtils";
	private static final boolean DEBUG = false;
	/**
	 * Set by init and cleared by purge; the null checks in the other methods depend on purge
	 * resetting it.
	 */
	private static SQLiteDatabase mDb = null;
	
	public static void init() {
		mDb = GameDB.sharedDB().getWritableDatabase();
	}
	/**
	 * Is specified order saved in database or not
	 * @param orderId
	 * @return true is saved otherwise false
	 */
	public static boolean isOrderSaved(String orderId) {
		boolean isSaved = false;
		if (mDb != null) {
			// count(*) always yields exactly one row, so moveToFirst succeeds whenever the query
			// runs. The count is above zero if one or more rows share this order id, so duplicate
			// rows also report true.
			Cursor c = mDb.rawQuery("SELECT count(*) FROM order_info where order_id = ?", new String[]{orderId});
			if (c.moveToFirst() && c.getInt(0) > 0) {
				isSaved = true;
			}
			c.close();
		}
		return isSaved;
	}
	
	/**
	 * Save information of a order to the database
	 * @param orderInfo The order information that will be save
	 */
	public synchronized static void saveOrderInfo(OrderInfo orderInfo) {
    	try {
    		if (mDb != null) {
    			// The payment channel is stored as its integer value(), which the list readers
    			// turn back into a channel with PaymentChannel.valueOf. An SQLException is only
    			// logged, so the caller cannot tell whether the row was written.
    			mDb.execSQL("INSERT INTO order_info(order_id, item_id, user_name, payment_channel, item_name, serial_num) VALUES(?, ?, ?, ?, ?, ?);",
    					new Object[]{ orderInfo.getOrderId(),
    					orderInfo.getItemId(), 
    					orderInfo.getUserName(), orderInfo.getPaymentChannel().value(),
    					orderInfo.getItemName(), orderInfo.getSerialNum() });
    		}
    	} catch (SQLException sqle) {
    		DebugUtil.LogException(TAG, sqle);
    	}
	}	
	
	/**
	 * Close the order that is specified, and the order will not process later
	 * @param orderId The id of order 
	 * @param isSucceeded Is this close for succeeded processed the order
	 * @return Is this close action succeeded
	 */
    public synchronized static boolean closeOrder(String orderId, boolean isSucceeded) {
    	boolean success = true;
    	try {
    		// The close time is stored as text in the pattern shown, taken from the device clock
    		// at the moment of closing.
    		String dateStr = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date());
    		// Every row with this order id is updated. An id with no rows changes nothing and
    		// still returns true, since only an SQLException makes the result false.
    		mDb.execSQL("UPDATE order_info SET is_closed=1 , close_date=? , is_succeeded=? WHERE order_id = ?",
    				new Object[]{ dateStr, isSucceeded ? 1 : 0, orderId });
    	} catch (SQLException sqle) {
    		DebugUtil.LogException(TAG, sqle);
    		success = false;
    	}
        return success;
	}
    
    public static String getOrderItemName(String userName, String orderId) {
		if (mDb == null) {
			return null;
		}
		Cursor c = mDb.rawQuery("SELECT item_name FROM order_info WHERE order_id = ? AND user_name = ?",
				new String[]{orderId, userName});
		// On a fresh cursor moveToNext lands on the first row, so only the first match is used.
		// Null means no order with this id belongs to this user, or the database is not open.
		if (c.moveToNext()) {
			String itemName = c.getString(0);
			c.close();
			return itemName;
		}
		c.close();
		return null;
	}
    
    public static String getOrderItemId(String orderId) {
    	if (mDb != null) {
    		// Matches by order id alone, without the user name filter of getOrderItemName, and
    		// returns the item id of the first row or null.
    		Cursor c = mDb.rawQuery("SELECT item_id FROM order_info WHERE order_id = ? ", new String[]{orderId});
    		if (c.moveToNext()) {
    			String itemId = c.getString(0);
    			c.close();
    			return itemId;
    		}
    		c.close();
    	}
    	return null;
    }
    
    public static ArrayList<OrderInfo> getAllUserUnclosedOrder() {
    	ArrayList<OrderInfo> orderList = new ArrayList<OrderInfo>();
		if (mDb != null) {
			// Columns are looked up by name rather than position, so the mapping does not depend
			// on the column order of the table. Each row becomes a fresh OrderInfo, and the list
			// is empty rather than null when nothing matches or the database is not open.
			Cursor c = mDb.rawQuery("SELECT * FROM order_info WHERE is_closed = 0", new String[]{});
			while (c.moveToNext()) {
				OrderInfo	order = new OrderInfo();
				order.setOrderId(c.getString(c.getColumnIndex("order_id")));
				order.setItemId(c.getString(c.getColumnIndex("item_id")));
				order.setUserName(c.getString(c.getColumnIndex("user_name")));
				order.setPaymentChannel(PaymentChannel.valueOf(c.getInt(c.getColumnIndex("payment_channel"))));
				order.setItemName(c.getString(c.getColumnIndex("item_name")));
				order.setSerialNum(c.getString(c.getColumnIndex("serial_num")));
				// Flags are stored as integers, so any non-zero value reads as true; for example 1
				// gives true and 0 gives false.
				order.setSucceeded(c.getInt(c.getColumnIndex("is_succeeded")) != 0);
				order.setCreateDate(c.getString(c.getColumnIndex("create_date")));
				order.setCloseDate(c.getString(c.getColumnIndex("close_date")));
				order.setClosed(c.getInt(c.getColumnIndex("is_closed")) != 0);
				
				orderList.add(order);
			}
			c.close();
		}
		return orderList;
    }
    
    public static ArrayList<OrderInfo> getSpecifiedUserUnclosedOrder(String userName) {
    	ArrayList<OrderInfo> orderList = new ArrayList<OrderInfo>();
		if (mDb != null) {
			// Same row mapping as getAllUserUnclosedOrder, restricted to the orders of one user
			// name.
			Cursor c = mDb.rawQuery("SELECT * FROM order_info WHERE user_name = ? AND is_closed = 0",
					new String[]{userName});
			while (c.moveToNext()) {
				OrderInfo	order = new OrderInfo();
				order.setOrderId(c.getString(c.getColumnIndex("order_id")));
				order.setItemId(c.getString(c.getColumnIndex("item_id")));
				order.setUserName(c.getString(c.getColumnIndex("user_name")));
				order.setPaymentChannel(PaymentChannel.valueOf(c.getInt(c.getColumnIndex("payment_channel"))));
				order.setItemName(c.getString(c.getColumnIndex("item_name")));
				order.setSerialNum(c.getString(c.getColumnIndex("serial_num")));
				order.setSucceeded(c.getInt(c.getColumnIndex("is_succeeded")) != 0);
				order.setCreateDate(c.getString(c.getColumnIndex("create_date")));
				order.setCloseDate(c.getString(c.getColumnIndex("close_date")));
				order.setClosed(c.getInt(c.getColumnIndex("is_closed")) != 0);
				
				orderList.add(order);
			}
			c.close();
		}	
		return orderList;
    }

	public static void purge() {
		// Closes the handle before clearing it; after this the guarded methods fall back to their
		// defaults until init runs again.
		mDb.close();
		mDb = null;
	}
}
