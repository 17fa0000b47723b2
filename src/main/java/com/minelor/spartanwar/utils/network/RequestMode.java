/*
 * Maps three request modes to the integer codes 0, 1 and 2 and back; valueOf(int) returns
 * EXT_HTTP_MODE_NORMAL for any code other than 1 or 2.
 */
package com.minelor.spartanwar.utils.network;

public enum RequestMode {
	EXT_HTTP_MODE_NORMAL(0),
	EXT_HTTP_MODE_DOWNLOAD(1),
	EXT_HTTP_MODE_NOT_ENCRYPT(2);

	private int value = 0;

	RequestMode(int value) {
		this.value = value;
	}

	static public RequestMode valueOf(int value) {
		switch (value) {
		case 1:
			return EXT_HTTP_MODE_DOWNLOAD;
		case 2:
			return EXT_HTTP_MODE_NOT_ENCRYPT;
		default:
			return EXT_HTTP_MODE_NORMAL;
		}
	}

	public int value() {
		return this.value;
	}
}
