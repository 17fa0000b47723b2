/*
 * Starts GameActivity under Robolectric in four situations: a first install with old data on
 * storage, a restart after quitting with Play billing bound, no external storage, and too little
 * free space. The first test waits for the data reset's progress dialog and then for
 * isGameRunning. It checks that the old save is gone, the GL view sits in the game layout and the
 * installed version code is stored. The storage tests check that start-up stops at an alert and
 * the game never runs.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.android.vending.billing.PlayBillingStandIn;
import com.minelor.engine.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** The start, with the first-install data reset and its progress. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstInstallResetsDataAndReachesTheGameScreen() throws Exception {
		// 1 << 19 is 524288, which start-up accepts. The 100 used in tooLittleSpaceIsRefused is
		// refused.
		GameTestSupport.mountStorage(1 << 19);
		// A file left in the documents folder plays the part of an older install's data, which the
		// reset must delete.
		File oldData = new File(Environment.getExternalStorageDirectory(), "tap4fun/islandraiders/Documents/save.dat");
		oldData.getParentFile().mkdirs();
		oldData.createNewFile();

		GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().start().resume().get();
		// onCreate sets the static gameActivity that other helpers use.
		assertSame(activity, GameActivity.gameActivity);
		// The test waits for the progress dialog first and then for the game to run. By then the
		// dialog is closed, as checked below.
		GameTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		GameTestSupport.waitFor(() -> activity.isGameRunning);

		assertFalse(oldData.exists());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertSame(activity.getGameLayout(), activity.findViewById(R.id.gameLayout));
		assertSame(activity.getGameLayout(), activity.mGLView.getParent());
		int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		// The reset stores the installed version code under KEY_CURRENT_VERSION. The default of -1
		// makes a missing value fail the assert.
		assertEquals(versionCode, DataUtils.getSharedPreferences().getInt(DataUtils.KEY_CURRENT_VERSION, -1));
		assertTrue(DataUtils.isFirstInstall());
		assertEquals("com.minelor.islandraiders", CommonUtils.getBundleIdentifier());
		File docs = new File(Environment.getExternalStorageDirectory(), "tap4fun/islandraiders/Documents");
		// DeviceInfo's doc path is the documents folder under external storage, and that folder
		// exists again after the reset.
		assertEquals(DeviceInfo.getDocPath(), docs.getPath());
		assertTrue(docs.isDirectory());
	}

	@Test
	public void aStartAfterQuittingGoesStraightToTheGameWithPlayBilling() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), new PlayBillingStandIn(app));
		ActivityController<GameActivity> first = GameTestSupport.startGame();
		// Counts the dialogs shown by the first start, so the test can check that the second start
		// shows none.
		int dialogs = ShadowDialog.getShownDialogs().size();
		// Finishing and then destroying the activity models quitting. The second activity is built
		// from scratch.
		first.get().finish();
		first.pause().stop().destroy();
		// Logs are cleared so the inventory message below can only come from the second start.
		ShadowLog.clear();
		GameActivity second = Robolectric.buildActivity(GameActivity.class).create().start().resume().get();
		assertTrue(second.isGameRunning);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// The new start sets billing up again and reads the inventory.
		GameTestSupport.waitFor(() -> ShadowLog.getLogsForTag("StoreUtils").stream()
				.anyMatch(item -> item.msg.equals("Query inventory was successful.")));
	}

	@Test
	public void withoutStorageTheGameAsksForAnSdCardAndQuitsOnOk() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().start().resume().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dialog_msg_need_mount_sd), shadowOf(dialog).getMessage());
		assertFalse(activity.isGameRunning);
		// Pressing OK on the alert finishes the activity once the main looper has been idled.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tooLittleSpaceIsRefused() {
		// 100 is below what start-up needs, so the not-enough-space alert appears and the game
		// does not run.
		GameTestSupport.mountStorage(100);
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().start().resume().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dialog_msg_sd_space_not_enough), shadowOf(dialog).getMessage());
		assertFalse(activity.isGameRunning);
	}
}
