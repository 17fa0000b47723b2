/*
 * Response format codes shared with the script layer, where 0 to 3 map to unknown, text, binary
 * and JSON.
 */
package com.minelor.spartanwar.utils.network;

public enum RequestFormat {
	EXT_HTTP_UNKNOWN (0),
	EXT_HTTP_TEXT (1),
	EXT_HTTP_BINARY (2),
	EXT_HTTP_JSON (3);

	private int value = 0;

	private RequestFormat(int value) {
		this.value = value;
	}

	/**
	 * Overloads the name-based valueOf: any code other than 1, 2 or 3, including negatives, gives
	 * EXT_HTTP_UNKNOWN.
	 */
	public static RequestFormat valueOf(int value) {	//手写的从int到enum的转换函数
		RequestFormat tempRequestFormat;
		switch(value) {
		case 1:
			tempRequestFormat = EXT_HTTP_TEXT;
			break;
		case 2:
			tempRequestFormat = EXT_HTTP_BINARY;
			break;
		case 3:
			tempRequestFormat = EXT_HTTP_JSON;
			break;
		default:
			tempRequestFormat = EXT_HTTP_UNKNOWN;
			break;
		}
		return tempRequestFormat;
	}

	public int value() {
		return this.value;
	}

}
