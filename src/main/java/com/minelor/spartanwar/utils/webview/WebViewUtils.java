/*
 * Shows a single HTML overlay in the game layout, placed with coordinates that are scaled from
 * design units to the screen. createWebView removes and destroys any existing view before building
 * a new one, and the move, hide and destroy calls act on that one static view, doing nothing when
 * it is null. Resource loads whose URL does not start with "http" or "mail" are handed to the Lua
 * side, and setLayerTypeToSoftware needs the view to exist first.
 */
package com.minelor.spartanwar.utils.webview;

import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.lang.reflect.Method;

public class WebViewUtils {
	private static final boolean DEBUG = false;
	private static final String TAG = "WebViewUtils";
	private static WebView mWebView = null;

	public static void createWebView(String html, int x, int y, int w, int h) {
		if (GameActivity.gameActivity != null) {
			if (mWebView != null) {
				GameActivity.gameActivity.getGameLayout().removeView(mWebView);
				mWebView.destroy();
				mWebView = null;
			}

			mWebView = new WebView(GameActivity.gameActivity);
		}

		// With a width scale of 1.5, x = 100 and w = 200 give a left margin of 150 and a width of
		// 300; the casts truncate any fraction.
		int width = (int) (w * DeviceInfo.getWidthScale());
		int height = (int) (h * DeviceInfo.getHeightScale());
		int leftMargin = (int) (x * DeviceInfo.getWidthScale());
		int topMargin = (int) (y * DeviceInfo.getHeightScale());

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.leftMargin = leftMargin;
		lp.topMargin = topMargin;

		// Fully transparent ARGB, so the game shows through wherever the page has no background.
		mWebView.setBackgroundColor(0x00000000);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				DebugUtil.LogErr(TAG, String.format("WebView onReceivedError, errorCode: %d, description: %s, failingUrl: %s", errorCode, description, failingUrl));
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// A prefix test, so "https" and "mailto" URLs also load normally; any other scheme
				// goes to callLuaHandleWebViewURL instead.
				if (url.startsWith("http") || url.startsWith("mail")) {
					super.onLoadResource(view, url);
				} else {
					CommonUtils.callLuaHandleWebViewURL(url);
				}
			}
		});
		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.getGameLayout().addView(mWebView, lp);
		}	
		// The HTML is given inline as UTF-8 with no base URL, so nothing is fetched to get the
		// page itself.
		mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}
	
	public static void setLayerTypeToSoftware() {
		// setLayerType is looked up by reflection and only on API 11 or later; if no view exists
		// yet, the resulting exception is caught and logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				@SuppressWarnings("rawtypes")
				Class classType = mWebView.getClass();
				Method methodSetLayerType = classType.getMethod("setLayerType", int.class, Paint.class);
				methodSetLayerType.invoke(mWebView, View.LAYER_TYPE_SOFTWARE, null);
			} catch (Exception e) {
				DebugUtil.LogException(TAG, e);
			}
		}
	}
	
	public static void hideWebView(boolean hide) {
		if (mWebView != null) {
			if (hide) {
				mWebView.setVisibility(View.INVISIBLE);
			} else {
				mWebView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public static void destroyWebView() {
		if (mWebView != null) {
			// The view is destroyed and cleared only when the activity exists, since removing it
			// needs the game layout.
			if (GameActivity.gameActivity != null) {
				GameActivity.gameActivity.getGameLayout().removeView(mWebView);
				mWebView.destroy();
				mWebView = null;
			}
		}
	}
	
	public static void moveWebView(int x, int y) {
		if (mWebView != null) {			
			RelativeLayout.LayoutParams lp =
					(RelativeLayout.LayoutParams)mWebView.getLayoutParams();
			lp.leftMargin = (int) (x * DeviceInfo.getWidthScale());
			lp.topMargin = (int) (y * DeviceInfo.getHeightScale());
			mWebView.setLayoutParams(lp);
		}
	}
}
