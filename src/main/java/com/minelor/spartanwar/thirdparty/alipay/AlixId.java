package com.minelor.spartanwar.thirdparty.alipay;

/**
 * <p>
 * Define the command the AlixPay back-end services could identify.
 * 
 */
public final class AlixId {

	// base id
	public final static int BASE_ID = 0;
	// the "check whether has installed safe pay base service apk" request ID
	public final static int RQF_INSTALL_CHECK = 2;
	// start the AlixPay service request ID
	public final static int RQF_PAY = 1;

}
