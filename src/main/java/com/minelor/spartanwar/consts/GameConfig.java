package com.minelor.spartanwar.consts;

public class GameConfig {
	/**是否在程序运行过程中检测系统语言的变化*/
	public static final boolean NEED_REFRESH_SYS_LOCALE = false;
	
	/**当第一次进入游戏的时候做分辨率的检测*/
	public static final boolean NEED_CHECK_SIZE = false;
	
	/**
	 * Mutable at run time, unlike the constants above.
	 */
	public static boolean isGCMEnable = true;
	
	/**
	 * False until setSupportGoogleBilling is called.
	 */
	private static boolean supportGoogleBilling = false;
	
	/**
	 * check whether or not support Google Play service Billing
	 */
	public static boolean isSupportGoogleBilling() {
		return supportGoogleBilling;
	}
	
	
	/**
	 * set Google Play service Billing flag.
	 */
	public static void setSupportGoogleBilling(boolean supportGooglePlayPayment) {
		GameConfig.supportGoogleBilling = supportGooglePlayPayment;
	}
}
