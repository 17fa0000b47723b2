/*
 * Checks the uncaught exception handler of GameApplication. onCreate is called again after a
 * recording default handler is installed, so that handler becomes the earlier one. A crash must
 * then kill the process and pass the same exception on to it.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minelor.spartanwar.utils.system.GameApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An uncaught exception kills the process and still reaches the earlier default handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void crashKillsTheProcessAndReachesThePreviousHandler() {
		GameTestSupport.startGame();
		List<Throwable> seen = new CopyOnWriteArrayList<>();
		// Stops the handler before its System.exit.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			seen.add(e);
			throw new Error("stopped before exit");
		});
		GameApplication application = (GameApplication) RuntimeEnvironment.getApplication();
		application.onCreate();

		RuntimeException crash = new RuntimeException("boom");
		try {
			application.uncaughtException(Thread.currentThread(), crash);
			// Reaching this line means the earlier handler was never called.
			fail("handler returned");
		} catch (Error e) {
			assertEquals("stopped before exit", e.getMessage());
		}
		// The Error leaves the handler at the call to the earlier handler, so the kill seen here
		// must happen before that call.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals(Collections.singletonList(crash), seen);
	}
}
