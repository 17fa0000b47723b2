/*
 * Checks the web view the engine can show over the game, and the openURL helper. Each web view
 * call runs on a separate thread that must block until the main thread has done the work.
 * fromEngine checks that the thread blocks and then waits for it to end. The Rec shadow records
 * URLs passed to the engine's link handler. The web view test creates, moves, hides and destroys
 * the view in that order, then checks that a create after the game is gone does not hang.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.minelor.engine.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.network.ExtHttpConnection;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The web view and its game links, and opening a URL. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebViewAndOpenUrlTest.Rec.class})
public class WebViewAndOpenUrlTest {

	@Implements(CommonUtils.class)
	public static class Rec {
		/**
		 * Filled by the shadowed link handler.
		 */
		static final List<String> urls = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected static void callLuaHandleWebViewURL(String url) {
			urls.add(url);
		}
	}

	/** Runs a call as the engine does, on its own thread, which waits until the UI thread has done it. */
	private static void fromEngine(Runnable call) throws InterruptedException {
		Thread engine = new Thread(call);
		engine.start();
		// The thread must still be alive after 200 ms, which shows it waits for the UI thread. A
		// call that returned at once would fail the assert. waitFor then lets it finish.
		engine.join(200);
		assertTrue("returned before the UI thread did the work", engine.isAlive());
		GameTestSupport.waitFor(() -> !engine.isAlive());
	}

	// Returns the last WebView child and asserts how many there are.
	private static WebView webView(GameActivity activity, int expectedCount) {
		WebView found = null;
		int count = 0;
		for (int i = 0; i < activity.getGameLayout().getChildCount(); i++) {
			if (activity.getGameLayout().getChildAt(i) instanceof WebView) {
				found = (WebView) activity.getGameLayout().getChildAt(i);
				count++;
			}
		}
		assertEquals(expectedCount, count);
		return found;
	}

	@Test
	public void webViewIsPlacedMovedHiddenRemovedAndPassesGameLinksToTheEngine() throws Exception {
		ActivityController<GameActivity> game = GameTestSupport.startGame();
		GameActivity activity = game.get();
		float ws = DeviceInfo.getWidthScale();
		float hs = DeviceInfo.getHeightScale();

		// Two creates leave a single web view, so the second replaces the first.
		fromEngine(() -> CommonUtils.createWebview("<p>old</p>", 1, 1, 10, 10));
		fromEngine(() -> CommonUtils.createWebview("<a href='game://x'>news</a>", 100, 50, 300, 200));
		WebView webView = webView(activity, 1);
		assertEquals("<a href='game://x'>news</a>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		// Sizes and positions are multiplied by DeviceInfo's scales and truncated. A width of 300
		// with ws at 1.5 would give 450.
		assertEquals((int) (300 * ws), lp.width);
		assertEquals((int) (100 * ws), lp.leftMargin);
		assertEquals((int) (50 * hs), lp.topMargin);

		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onLoadResource(webView, "game://openShop?id=3");
		client.onLoadResource(webView, "http://example.com/a.png");
		client.onLoadResource(webView, "mailto:a@b.c");
		assertEquals(Collections.singletonList("game://openShop?id=3"), Rec.urls);

		fromEngine(() -> CommonUtils.moveWebview(20, 40));
		lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		assertEquals((int) (20 * ws), lp.leftMargin);
		assertEquals((int) (40 * hs), lp.topMargin);

		fromEngine(() -> CommonUtils.hideWebview(true));
		assertEquals(View.INVISIBLE, webView.getVisibility());

		fromEngine(() -> CommonUtils.destroyWebview());
		webView(activity, 0);

		// Once the game is gone, nothing is shown and the engine does not wait for it.
		game.pause().stop().destroy();
		// After destruction, a create from an engine thread must return within 2 s instead of
		// waiting on a UI thread that will never run it.
		Thread late = new Thread(() -> CommonUtils.createWebview("<p>late</p>", 1, 1, 10, 10));
		late.start();
		late.join(2000);
		assertFalse(late.isAlive());
	}

	@Test
	public void openUrlStartsMarketLinksDirectlyAndOtherUrlsThroughAChooser() {
		GameActivity activity = GameTestSupport.startGame().get();

		// Market links are started directly as an ACTION_VIEW intent.
		ExtHttpConnection.openURL("market://details?id=x");
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=x", market.getDataString());

		ExtHttpConnection.openURL("www.example.com");
		shadowOf(Looper.getMainLooper()).idle();
		assertChooserFor("http://www.example.com", shadowOf(activity).getNextStartedActivity(), activity);

		// Without a market app, the store page opens in a browser instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
		ExtHttpConnection.openURL("market://details?id=x");
		shadowOf(Looper.getMainLooper()).idle();
		assertChooserFor("http://play.google.com/store/apps/details?id=x", shadowOf(activity).getNextStartedActivity(), activity);
		// The failed market intent left no started activity behind the chooser.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// Checks that started is a chooser titled open_url_tip that wraps an ACTION_VIEW intent for
	// url.
	private static void assertChooserFor(String url, Intent started, GameActivity activity) {
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		assertEquals(activity.getString(R.string.open_url_tip), started.getStringExtra(Intent.EXTRA_TITLE));
		Intent view = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}
}
