/*
 * Holds one store order: who bought which item, through which payment channel, and its serial
 * number, outcome and create/close dates as plain strings. The four-argument constructor fills the
 * identifying fields, and the rest keep their defaults until a setter changes them. Every string
 * field starts empty except itemId. paymentChannel starts null, so an order built with the
 * no-argument constructor has no channel until setPaymentChannel is called.
 */
package com.minelor.spartanwar.utils.store;

import com.minelor.spartanwar.consts.PaymentChannel;

public class OrderInfo {
	private String orderId = "";
	private String itemName = "";
	private String userName = "";
	private String serialNum = "";
	/**
	 * Both flags start false, so a new order reads as still open and not successful.
	 */
	private boolean isSucceeded = false;
	private boolean isClosed = false;
	private String createDate = "";
	private String closeDate = "";
	private String itemId;
	
	private PaymentChannel paymentChannel;

	public OrderInfo() {
	}

	public OrderInfo(String userName, String orderId, String itemId, PaymentChannel paymentChannel) {
		this.userName = userName;
		this.orderId = orderId;
		this.itemId = itemId;
		this.paymentChannel = paymentChannel;
	}

	/**
	 * Formats every field except itemId on one newline-terminated line. It calls
	 * paymentChannel.toString(), so the channel must be set first or this throws
	 * NullPointerException.
	 */
	public String toString() {
		String createOrderInfo = String.format("orderId: %s, itemName: %s, userName: %s, paymentChannel: %s, " +
				"serialNum: %s, isSuccessed: %s, isClosed: %s, createDate: %s, closeDate: %s \n",
				orderId, itemName, userName, paymentChannel.toString(), serialNum,
				String.valueOf(isSucceeded), String.valueOf(isClosed), createDate, closeDate);
		return createOrderInfo;
	}
	
	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public PaymentChannel getPaymentChannel() {
		return paymentChannel;
	}

	public void setPaymentChannel(PaymentChannel paymentChannel) {
		this.paymentChannel = paymentChannel;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public boolean isSucceeded() {
		return isSucceeded;
	}

	public void setSucceeded(boolean isSuccessed) {
		this.isSucceeded = isSuccessed;
	}

	public boolean isClosed() {
		return isClosed;
	}

	public void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(String closeDate) {
		this.closeDate = closeDate;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
}
