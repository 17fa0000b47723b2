/*
 * Asks CommonUtils and DataUtils, as the engine would, for app and device facts after starting the
 * game under Robolectric. The checks cover the version, package, name and language, and an ID
 * digest built from ANDROID_ID and the serial. They also cover the drag distance for an xhdpi
 * screen, strings and prices looked up by name with their fallbacks, and the net flags as the
 * shadowed connectivity changes. The last tests show how Chinese locales and Lua's setLocale
 * choose the game language.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.data.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

/** What the engine asks about the device and app, strings and prices by name, the game language. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {

	@Test
	@Config(qualifiers = "xhdpi")
	public void engineGetsAppAndDeviceFactsStringsAndPrices() throws Exception {
		// The id is set before the game starts, so every read made by the game sees it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		GameTestSupport.startGame();

		assertEquals("1.0", CommonUtils.getAppVersion());
		assertEquals("com.minelor.islandraiders", CommonUtils.getBundleIdentifier());
		assertEquals("Island Raiders", CommonUtils.getGameName());
		assertEquals("en", CommonUtils.getDeviceLanguage());
		// The expected value is the MD5 of ANDROID_ID followed by the serial, as ASCII bytes,
		// printed by %032X as 32 upper-case hex digits with leading zeros kept.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("a1b2c3" + Build.SERIAL).getBytes("US-ASCII"));
		assertEquals(String.format("%032X", new BigInteger(1, md5)), CommonUtils.getUDID());
		// 6 px at 132 dpi, truncated: 6 * 320 / 132 = 14.5
		assertEquals(14, CommonUtils.getDragPixes());

		assertEquals("Do you want to quit the game?", CommonUtils.getXMLStringByName("dialog_msg_exit_game"));
		// A missing name gives an empty string, not null or an exception.
		assertEquals("", CommonUtils.getXMLStringByName("no_such_string"));
		assertEquals("$4.99", CommonUtils.getProductPrice("ir.600pearls"));
		assertEquals(CommonUtils.ERROR_PRODUCT_PRICE, CommonUtils.getProductPrice("ir.1pearl"));
	}

	@Test
	public void netFlagsFollowTheConnectivity() {
		GameActivity activity = GameTestSupport.startGame().get();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));

		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
		// Wifi connected while mobile is down still counts as connected.
		assertEquals(1, CommonUtils.isNetConnected());
		assertEquals(1, CommonUtils.isReachableWifi());

		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
		assertEquals(0, CommonUtils.isNetConnected());
		assertEquals(0, CommonUtils.isReachableWifi());

		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
		// Mobile alone connects, and a missing wifi entry reads as no wifi instead of failing.
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertEquals(1, CommonUtils.isNetConnected());
		assertEquals(0, CommonUtils.isReachableWifi());
	}

	private static NetworkInfo network(int type, boolean connected) {
		// Builds an available network of the given type whose detailed and coarse states are
		// either both connected or both disconnected.
		return ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
				true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void deviceChineseIsSimplifiedByDefault() {
		Locale.setDefault(Locale.CHINA);
		GameTestSupport.startGame();
		// Plain Chinese for China maps to the simplified code, which also becomes the game
		// language.
		assertEquals("zh_Hans", CommonUtils.getDeviceLanguage());
		assertEquals("zh_Hans", DataUtils.getGameSetLanguageCode());
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void taiwanChineseIsTraditionalAndLuaSetsTheGameLanguage() {
		Locale.setDefault(Locale.TAIWAN);
		GameTestSupport.startGame();
		assertEquals("zh_Hant", CommonUtils.getDeviceLanguage());
		assertEquals("zh_Hant", DataUtils.getGameSetLanguageCode());

		// Calling setLocale("cn") twice shows that repeating it keeps the simplified code. An
		// unknown code falls back to English.
		CommonUtils.setLocale("cn");
		assertEquals("zh_Hans", DataUtils.getGameSetLanguageCode());
		CommonUtils.setLocale("cn");
		assertEquals("zh_Hans", DataUtils.getGameSetLanguageCode());
		CommonUtils.setLocale("klingon");
		assertEquals("en", DataUtils.getGameSetLanguageCode());
	}
}
