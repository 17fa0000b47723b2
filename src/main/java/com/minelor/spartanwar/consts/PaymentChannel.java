/*
 * Enumerates four payment channels with int codes 0 to 3. valueOf(int) maps a code back to its
 * channel and returns null for any other code.
 */
package com.minelor.spartanwar.consts;

/**
 * payment channel enum
 *
 */
public enum PaymentChannel {
	QIHU(0),
	ALIPAY(1),
	AMAZON(2),
	BAIDU(3);
	private int value = 0;
	PaymentChannel(int value) {
		this.value = value;
	}
	public static PaymentChannel valueOf(int value) {
		switch (value) {
			case 0:
				return QIHU;
			case 1:
				return ALIPAY;
			case 2:
				return AMAZON;
			case 3:
				return BAIDU;
			default:
				return null;
		}
	}
	public int value() {
		return this.value;
	}
	
}
