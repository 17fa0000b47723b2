/*
 * Hosts the game on Android. onCreate checks storage and, when the installed data is stale, runs
 * an unzip whose progress comes back as handler messages; startGame then builds the native GL view
 * and brings up the input, network, notification, video, social, game-service and payment helpers,
 * along with the analytics and ad SDKs. Once isGameRunning is set, the lifecycle callbacks forward
 * pause, resume and destroy to those helpers and to the engine on the GL thread. The static
 * gameActivity and gameHandler let other code reach this activity and post messages 1000 to 1005
 * to the main thread. CommonUtils.isAmazonVersion chooses the store or Amazon payment helpers, and
 * it is tested the same way at start, resume and destroy.
 */
package com.minelor.spartanwar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import com.amazon.device.iap.PurchasingService;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.google.example.games.basegameutils.GameHelper;
import com.minelor.engine.R;
import com.minelor.spartanwar.google.gpgs.GameServiceUtils;
import com.minelor.spartanwar.thirdparty.amazon.AmazonPaymentUtils;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.gl.GL2JNILib;
import com.minelor.spartanwar.utils.gl.GL2JNIView;
import com.minelor.spartanwar.utils.input.TextInput;
import com.minelor.spartanwar.utils.network.ExtHttpConnection;
import com.minelor.spartanwar.utils.network.NetUtils;
import com.minelor.spartanwar.utils.notification.NotificationUtils;
import com.minelor.spartanwar.utils.social.SocialUtils;
import com.minelor.spartanwar.utils.store.PollingUtils;
import com.minelor.spartanwar.utils.store.StoreUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.video.VideoEngine;
import com.minelor.spartanwar.utils.view.MyRelativeLayout;
import com.mobileapptracker.MobileAppTracker;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.Arrays;

/**
 * The game's only activity: it checks storage, resets old data after an update, then builds the
 * GL view and starts every helper that the native engine talks to.
 */
public class GameActivity extends Activity {
	private static final String TAG = "GameActivity";

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null before creation and after
	 * destruction; static helpers reach the running activity through it.
	 */
	public static GameActivity gameActivity = null;
	/**
	 * Bound to the main looper, so messages posted from any thread are handled on the UI thread by
	 * handleGameMessage.
	 */
	public static Handler gameHandler = null;

	/**
	 * Used by onPause and onResume to pause and resume rendering and to queue engine state changes
	 * onto the GL thread.
	 */
	public GL2JNIView mGLView = null;
	/**
	 * True only from the end of startGame until onDestroy. While it is false, for example while a
	 * storage dialog or the unzip is on screen, the lifecycle callbacks skip all engine and helper
	 * work.
	 */
	public boolean isGameRunning = false;
	/**
	 * Tracks whether the activity is paused, and is set even when the game has not started.
	 */
	public boolean isEnterBackground = false;
	public MobileAppTracker mobileAppTracker = null;

	// Dialog ids; 7, 8 and 9 are shown by StoreUtils and GCMIntentService.
	private static final int DIALOG_EXIT_GAME = 1;
	private static final int DIALOG_NEED_MOUNT_SD = 2;
	private static final int DIALOG_SD_SPACE_NOT_ENOUGH = 3;
	private static final int DIALOG_UNZIP_FAILED = 4;
	private static final int DIALOG_UNZIPPING = 5;
	private static final int DIALOG_PAYMENT_PURCHASED = 7;
	private static final int DIALOG_GCM_ACCOUNT_MISSING = 8;
	private static final int DIALOG_GCM_AUTHENTICATION_FAILED = 9;

	private MyRelativeLayout gameLayout = null;
	private ProgressDialog unzipProgressDialog = null;
	private GameHelper mGameHelper = null;
	private VunglePub vunglePub = null;
	private SensorEventListener accelerometerListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gameActivity = this;
		gameHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleGameMessage(msg);
			}
		};
		setContentView(R.layout.game_layout);
		gameLayout = (MyRelativeLayout) findViewById(R.id.gameLayout);

		// The checks run in order. Missing or full storage shows a quit dialog, and the game never
		// starts. An expired app version unpacks data first. Only the last case starts the game
		// straight away.
		DataUtils.initGameSettings();
		if (!DataUtils.isStorageMounted()) {
			showDialog(DIALOG_NEED_MOUNT_SD);
		} else if (!DataUtils.isStorageSpaceEnough()) {
			showDialog(DIALOG_SD_SPACE_NOT_ENOUGH);
		} else if (DataUtils.isAppVersionExpired()) {
			// The game is not started on this path here; startGame runs later, when
			// handleGameMessage receives message 1003 on gameHandler.
			DataUtils.unzipGameData();
		} else {
			startGame();
		}
	}

	/**
	 * Handles the codes posted to gameHandler. Codes 1000 to 1003 drive the unzip progress dialog,
	 * and 1004 and 1005 turn keep-screen-on on and off. Any other code is ignored.
	 */
	private void handleGameMessage(Message msg) {
		switch (msg.what) {
		case 1000:
			showDialog(DIALOG_UNZIPPING);
			break;
		case 1001:
			// The progress dialog is dismissed before the failure dialog is shown, and the failure
			// dialog's OK button finishes the activity.
			dismissDialog(DIALOG_UNZIPPING);
			showDialog(DIALOG_UNZIP_FAILED);
			break;
		case 1002:
			// The dialog is null until DIALOG_UNZIPPING is first created, so progress that arrives
			// earlier is dropped. arg1 is out of 100, so 45 fills the bar to 45 percent.
			if (unzipProgressDialog != null) {
				unzipProgressDialog.setProgress(msg.arg1);
			}
			break;
		case 1003:
			dismissDialog(DIALOG_UNZIPPING);
			startGame();
			break;
		case 1004:
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		case 1005:
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		}
	}

	/**
	 * Runs once, either straight from onCreate or after message 1003. isGameRunning is set last,
	 * so onPause, onResume and onDestroy touch the helpers only after every one of them has been
	 * initialised.
	 */
	private void startGame() {
		// After the data reset, so that the engine's Documents folder it makes stays.
		DeviceInfo.init();
		GL2JNILib.setupPaths();
		GL2JNILib.createView();

		CommonUtils.init();
		TextInput.init();
		ExtHttpConnection.init();
		NetUtils.init();
		NotificationUtils.init();
		VideoEngine.init();
		SocialUtils.init();
		GameServiceUtils.init();
		// Amazon builds use the Amazon payment helper, and all others use the database and store
		// helpers. onDestroy purges whichever pair was set up here, using the same test.
		if (CommonUtils.isAmazonVersion() == 1) {
			AmazonPaymentUtils.init();
		} else {
			DBUtils.init();
			StoreUtils.init();
		}
		// Runs for both payment paths.
		PollingUtils.startPollingResultForUnclosedOrder();

		mGameHelper = new GameHelper(this, GameHelper.CLIENT_GAMES);
		mGameHelper.setup(new GameHelper.GameHelperListener() {
			@Override
			public void onSignInSucceeded() {
				GameServiceUtils.onSignInSucceeded();
			}

			@Override
			public void onSignInFailed() {
				GameServiceUtils.onSignInFailed();
			}
		});
		// Auto-connect in onStart follows DataUtils.isUserInitaledGPGS, so it happens only when
		// that returns true.
		mGameHelper.setConnectOnStart(DataUtils.isUserInitaledGPGS());
		// Shared so GameServiceUtils drives sign-in through the same helper that receives onStart,
		// onStop and activity results here.
		GameServiceUtils.mGameHelper = mGameHelper;

		mobileAppTracker = new MobileAppTracker(this, getString(R.string.mat_tracking_ad),
				getString(R.string.mat_tracking_ck));
		mobileAppTracker.measureSession();
		AppsFlyerLib.setAppsFlyerKey(getString(R.string.appsflyerkey));
		AppsFlyerLib.sendTracking(getApplicationContext());
		Chartboost.sharedChartboost().onCreate(this, getString(R.string.chartboost_appid),
				getString(R.string.chartboost_appsignature));
		FacebookSdk.sdkInitialize(getApplicationContext(), getString(R.string.facebook_app_id));

		vunglePub = VunglePub.getInstance();
		vunglePub.setEventListeners(new EventListener() {
			@Override
			public void onAdEnd(boolean wasCallToActionClicked) {
				// Ad callbacks are moved onto the GL thread before they reach SocialUtils, as
				// every engine-bound event in this class is.
				CommonUtils.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						SocialUtils.onVungleAdEnd();
					}
				});
			}

			@Override
			public void onAdPlayableChanged(final boolean isAdPlayable) {
				CommonUtils.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						SocialUtils.onVungleAdPlayableChanged(isAdPlayable);
					}
				});
			}
		});
		vunglePub.init(this, getString(R.string.vungle_app_id));

		isGameRunning = true;
	}

	public MyRelativeLayout getGameLayout() {
		return gameLayout;
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
		// mGameHelper is null until startGame runs, so game services are skipped while a storage
		// dialog or the unzip is showing; the Flurry session still starts.
		if (mGameHelper != null) {
			mGameHelper.onStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		if (mGameHelper != null) {
			mGameHelper.onStop();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isEnterBackground = true;
		if (isGameRunning) {
			// The GL view pauses first, then the Lua side, and then the engine is told on the GL
			// thread, through queueEvent, that it went to the background (true).
			mGLView.onPause();
			CommonUtils.onLuaPause();
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					GL2JNILib.stateChanged(true);
				}
			});
			VideoEngine.pause();
			// Local push notifications run only while the game is in the background; onResume
			// stops them again.
			NotificationUtils.startLocalPushService();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isEnterBackground = false;
		if (isGameRunning) {
			mGLView.onResume();
			CommonUtils.onLuaResume();
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					GL2JNILib.stateChanged(false);
				}
			});
			VideoEngine.resume();
			NotificationUtils.stopLocalPushService();
			// On Amazon builds, each resume re-queries user data and purchase updates. Passing
			// false asks only for updates since the last call, not the full history.
			if (CommonUtils.isAmazonVersion() == 1) {
				PurchasingService.getUserData();
				PurchasingService.getPurchaseUpdates(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The engine gets the back key first; only when it does not take it is the exit asked.
		if (!isGameRunning || !CommonUtils.onBackPressed()) {
			showDialog(DIALOG_EXIT_GAME);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// StoreUtils sees the result first. Only a result that it does not claim is passed to
		// GameHelper.
		if (!StoreUtils.handleActivityResult(requestCode, resultCode, data) && mGameHelper != null) {
			mGameHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The soft keyboard brings the system bars back; hide them again once the game has focus.
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters any accelerometer listener, whether or not the game started; the frequency
		// argument is ignored when disabling.
		enableAccelerometer(false, 0);
		if (isGameRunning) {
			CommonUtils.purge();
			TextInput.purge();
			ExtHttpConnection.purge();
			NetUtils.purge();
			NotificationUtils.purge();
			VideoEngine.purge();
			SocialUtils.purge();
			GameServiceUtils.purge();
			if (CommonUtils.isAmazonVersion() == 1) {
				AmazonPaymentUtils.purge();
			} else {
				StoreUtils.purge();
				DBUtils.purge();
			}
			GCMRegistrar.onDestroy(this);
			isGameRunning = false;
		}
		// DeviceInfo and DataUtils are purged in every case, including when a storage dialog
		// stopped the start.
		DeviceInfo.purge();
		DataUtils.purge();
		// Cleared before super.onDestroy, so static callers find no activity once teardown begins.
		gameActivity = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_EXIT_GAME:
			return new AlertDialog.Builder(this).setMessage(R.string.dialog_msg_exit_game)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton(R.string.no, null).create();
		case DIALOG_NEED_MOUNT_SD:
			return createQuitDialog(R.string.dialog_msg_need_mount_sd);
		case DIALOG_SD_SPACE_NOT_ENOUGH:
			return createQuitDialog(R.string.dialog_msg_sd_space_not_enough);
		case DIALOG_UNZIP_FAILED:
			return createQuitDialog(R.string.dialog_msg_unzip_failed);
		case DIALOG_UNZIPPING:
			// Kept in a field so that message 1002 can update it. A max of 100 makes arg1 a
			// percentage, and the dialog cannot be cancelled, so the user waits for the unzip to
			// finish.
			unzipProgressDialog = new ProgressDialog(this);
			unzipProgressDialog.setCustomTitle(CommonUtils.getCustomTitle(R.string.dialog_title_unzipping_file));
			unzipProgressDialog.setMessage(getString(R.string.dialog_msg_unzipping_file));
			unzipProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			unzipProgressDialog.setMax(100);
			unzipProgressDialog.setCancelable(false);
			return unzipProgressDialog;
		case DIALOG_PAYMENT_PURCHASED:
			return new AlertDialog.Builder(this).setMessage(R.string.dialog_msg_payment_purchased)
					.setPositiveButton(R.string.ok, null).create();
		case DIALOG_GCM_ACCOUNT_MISSING:
			return createGCMErrorDialog(R.string.dialog_msg_gcm_error_account_missing);
		case DIALOG_GCM_AUTHENTICATION_FAILED:
			return createGCMErrorDialog(R.string.dialog_msg_gcm_error_authentication_failed);
		}
		// Unknown ids fall back to the platform's implementation.
		return super.onCreateDialog(id);
	}

	/**
	 * Non-cancellable, so the back key does not close it. OK is the only way out and finishes the
	 * activity; it is used where the game cannot continue.
	 */
	private Dialog createQuitDialog(int msgResId) {
		return new AlertDialog.Builder(this).setCustomTitle(CommonUtils.getCustomTitle(R.string.sorry))
				.setMessage(msgResId).setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create();
	}

	/**
	 * Informational only: OK just closes the dialog, and the game keeps running.
	 */
	private Dialog createGCMErrorDialog(int msgResId) {
		return new AlertDialog.Builder(this).setCustomTitle(CommonUtils.getCustomTitle(R.string.dialog_title_gcm_error))
				.setMessage(msgResId).setPositiveButton(R.string.ok, null).create();
	}

	/**
	 * Feeds the accelerometer to the engine on the GL thread, updateFrequency times a second.
	 */
	public void enableAccelerometer(boolean enable, float updateFrequency) {
		// Any previous listener is removed first, so a second call replaces the rate instead of
		// adding another listener.
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (accelerometerListener != null) {
			sensorManager.unregisterListener(accelerometerListener);
			accelerometerListener = null;
		}
		if (enable) {
			accelerometerListener = new SensorEventListener() {
				@Override
				public void onSensorChanged(SensorEvent event) {
					// The values are copied out before posting, because the sensor framework may
					// reuse the event object after this call returns.
					final float x = event.values[0];
					final float y = event.values[1];
					final float z = event.values[2];
					CommonUtils.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							GL2JNILib.accelerometerEvent(x, y, z);
						}
					});
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
			};
			// Converts updates per second into a period in microseconds; for example, 60 gives
			// 1000000 / 60 = 16666. Zero or a negative value falls back to the game delay
			// constant.
			int periodUs = updateFrequency > 0 ? (int) (1000000 / updateFrequency) : SensorManager.SENSOR_DELAY_GAME;
			sensorManager.registerListener(accelerometerListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), periodUs);
		}
	}

	/**
	 * Requests only the public profile. Every outcome reaches the engine through
	 * onFacebookLoginResult, with an empty id and token on cancel or error.
	 */
	public void FaceBookLogin() {
		LoginManager.getInstance().logIn(this, Arrays.asList("public_profile"), new FacebookCallback<AccessToken>() {
			@Override
			public void onSuccess(AccessToken token) {
				onFacebookLoginResult(true, token.getUserId(), token.getToken(), "");
			}

			@Override
			public void onCancel() {
				onFacebookLoginResult(false, "", "", "canceled");
			}

			@Override
			public void onError(FacebookException error) {
				DebugUtil.LogErr(TAG, "Facebook login failed: " + error.getMessage());
				onFacebookLoginResult(false, "", "", error.getMessage());
			}
		});
	}

	/**
	 * Hops to the GL thread and calls SocialUtils.onFBLoginSuccess on both success and failure;
	 * the success flag and errorMessage tell them apart, and the fourth argument is always empty.
	 */
	private void onFacebookLoginResult(final boolean success, final String userId, final String token,
			final String errorMessage) {
		CommonUtils.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				SocialUtils.onFBLoginSuccess(success, userId, token, "", errorMessage);
			}
		});
	}

	public void CloseSession() {
		LoginManager.getInstance().logOut();
	}

	/**
	 * vunglePub is set in startGame, so this method and isAdPlayable expect the game to have
	 * started.
	 */
	public void VunglePlayAd() {
		vunglePub.playAd();
	}

	public boolean isAdPlayable() {
		return vunglePub.isAdPlayable();
	}
}
