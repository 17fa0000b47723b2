/*
 * Holds string constants for the Alipay package: a plugin file name, partner and seller
 * identifiers, and a server URL.
 */
package com.minelor.spartanwar.thirdparty.alipay;

public class Constant {


	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin.apk";

	public static final String PARTNER = "YOUR_PARTNER_ID";

	public static final String SELLER = "payments@store.example";

	public static final String server_url = "https://msp.alipay.com/x.htm";
	
}
