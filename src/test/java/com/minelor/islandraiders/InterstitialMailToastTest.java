/*
 * Checks three actions the engine asks for once the game is running: interstitial ads by location,
 * a mail chooser started from another thread, and toasts placed at the top or the centre.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.minelor.engine.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Interstitial ads, mail and toasts asked for by the engine. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialMailToastTest {

	@Test
	public void interstitialsMailAndToastsReachTheirTargets() throws Exception {
		GameActivity activity = GameTestSupport.startGame().get();

		// An empty location is shown as "Default".
		CommonUtils.showInterstitial("");
		CommonUtils.showInterstitial("Level");
		assertEquals(Arrays.asList("Default", "Level"), Chartboost.sharedChartboost().getShownInterstitials());

		// The mail request comes from a non-main thread, and the chooser is read right after join,
		// with no looper idle.
		Thread engine = new Thread(() -> CommonUtils.sendMail("help@example.com", "Bug", "It broke"));
		engine.start();
		engine.join();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.send_mail_tip), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps an ACTION_SEND intent that carries the recipient array, the subject
		// and the text.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));

		CommonUtils.showToastTop("Saved");
		Toast top = ShadowToast.getLatestToast();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.TOP | Gravity.CENTER, top.getGravity());
		// The top toast is centred horizontally and placed 20 pixels down.
		assertEquals(20, top.getYOffset());

		// The centre variant takes a string resource id instead of text.
		CommonUtils.showToastCenter(R.string.ok);
		assertEquals(activity.getString(R.string.ok), ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
	}
}
