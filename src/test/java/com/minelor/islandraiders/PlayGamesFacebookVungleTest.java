/*
 * Checks Play Games sign-in, achievements, scores and sign-out, then Facebook login and Vungle
 * ads. It starts the game and calls the static helpers in GameServiceUtils and SocialUtils. The
 * GamesRec and SocialRec shadows replace the engine callbacks and append to the shared calls list.
 * Each entry is prefixed with the first word of the calling thread's name. The tests wait for
 * entries that start with "GLThread", which shows each callback is delivered on that thread and
 * not on the caller's.
 */
package com.minelor.islandraiders;

import static com.minelor.islandraiders.GameTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.google.gpgs.GameServiceUtils;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.social.SocialUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Play Games; Facebook login and Vungle ads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayGamesFacebookVungleTest.GamesRec.class, PlayGamesFacebookVungleTest.SocialRec.class})
public class PlayGamesFacebookVungleTest {
	// Shared by both shadows and both tests. Each test clears it first.
	static final List<String> calls = new CopyOnWriteArrayList<>();

	private static void add(String call) {
		// replaceAll drops everything from the first space on, so a thread named "GLThread 12"
		// gives "GLThread signed in ...".
		calls.add(Thread.currentThread().getName().replaceAll(" .*", "") + " " + call);
	}

	@Implements(GameServiceUtils.class)
	public static class GamesRec {
		@Implementation
		protected static void callLuaOnGPSignInSucceeded(String username) {
			add("signed in " + username);
		}
	}

	@Implements(SocialUtils.class)
	public static class SocialRec {
		@Implementation
		protected static void onFBLoginSuccess(boolean success, String userId, String token, String signedRequest,
				String errorMessage) {
			add(success + " " + userId + " " + token);
		}

		@Implementation
		protected static void onVungleAdPlayableChanged(boolean playable) {
			add("playable " + playable);
		}

		@Implementation
		protected static void onVungleAdEnd() {
			add("ad end");
		}
	}

	@Test
	public void signedInPlayerRecordsAchievementsAndScoresUntilSignOut() {
		calls.clear();
		GameActivity activity = GameTestSupport.startGame().get();
		assertFalse(GameServiceUtils.isSignedIn());
		GameServiceUtils.signIn();
		assertTrue(GameServiceUtils.isSignedIn());
		assertTrue(DataUtils.isUserInitaledGPGS());
		// The sign-in callback reaches the engine asynchronously, so the test waits for it.
		waitFor(() -> calls.contains("GLThread signed in " + GameServiceUtils.getUsername()));

		// The client records what the helpers send, which lets the test assert on it afterwards.
		GoogleApiClient client = GameServiceUtils.mGameHelper.getApiClient();
		GameServiceUtils.unlockAchievement("first_raid");
		GameServiceUtils.incrementAchievement("raids", 2);
		GameServiceUtils.incrementAchievement("raids", 3);
		// The zero-step increment, the non-numeric score and the zero score are all dropped. Only
		// first_raid, raids at 2 + 3 = 5 and gold at 1200 are recorded.
		GameServiceUtils.incrementAchievement("loot", 0);
		GameServiceUtils.submitScore("gold", "1200");
		GameServiceUtils.submitScore("wood", "abc");
		GameServiceUtils.submitScore("wood", "0");
		assertEquals(Collections.singleton("first_raid"), client.getUnlockedAchievements());
		assertEquals(Collections.singletonMap("raids", 5), client.getAchievementSteps());
		assertEquals(Collections.singletonMap("gold", 1200L), client.getSubmittedScores());

		GameServiceUtils.showAchievements();
		ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, shown.intent.getAction());
		assertEquals(GameServiceUtils.REQUEST_GOOGLE_ACHIEVEMENT, shown.requestCode);

		// Signing out also clears the flag DataUtils keeps for a user-started Play Games session.
		GameServiceUtils.signOut();
		assertFalse(GameServiceUtils.isSignedIn());
		assertFalse(DataUtils.isUserInitaledGPGS());

		// No Play services: no helper, and nothing is shown.
		GameServiceUtils.mGameHelper = null;
		// Set by reflection. With the flag false and the helper null, showAchievements must start
		// no activity.
		ReflectionHelpers.setStaticField(GameServiceUtils.class, "isGameServicesSupported", false);
		GameServiceUtils.showAchievements();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void facebookLoginAndVungleAdsReachTheEngine() {
		calls.clear();
		GameTestSupport.startGame();
		SocialUtils.FaceBookLogin();
		// The token LoginManager holds after FaceBookLogin is the one the engine must receive,
		// together with USER_ID.
		String token = LoginManager.getInstance().getCurrentAccessToken().getToken();
		waitFor(() -> calls.contains("GLThread true " + LoginManager.USER_ID + " " + token));
		SocialUtils.CloseSession();
		assertNull(LoginManager.getInstance().getCurrentAccessToken());

		// isAdPlayable answers at once. The engine learns of playability through a separate
		// callback, which the test waits for next.
		assertTrue(SocialUtils.isAdPlayable());
		waitFor(() -> calls.contains("GLThread playable true"));
		SocialUtils.VunglePlayAd();
		waitFor(() -> calls.contains("GLThread ad end"));
	}
}
