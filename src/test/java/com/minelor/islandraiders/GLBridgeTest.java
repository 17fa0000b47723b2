/*
 * Checks, under Robolectric, that the engine bridge delivers touch and accelerometer input to the
 * native entry points on the GL thread, and runs reflective calls on the GL or the main thread as
 * asked. Rec stands in for GL2JNILib's native touch and accelerometer methods and appends each
 * call to the shared calls list, tagged by on() with the thread that ran it. The single test
 * starts the game, checks resource lookup and view creation, then drives touch, sensor and
 * reflection stages in turn. It clears calls between stages so that each stage's waitFor counts
 * only its own entries.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.gl.GL2JNILib;
import com.minelor.spartanwar.utils.gl.GLThreadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** GL bridge, accelerometer and calls run on the GL or main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GLBridgeTest.Rec.class})
public class GLBridgeTest {

	/** What reached the engine, with the thread it ran on. */
	static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	// Any thread whose name starts with GLThread is reported as "on GL", so the assertions don't
	// depend on the thread's number; other threads are named in full.
	private static String on(String call) {
		return call + (Thread.currentThread().getName().startsWith("GLThread") ? " on GL" : " on " + Thread.currentThread().getName());
	}

	// Swaps GL2JNILib's native touchEvent and accelerometerEvent for recorders, since the native
	// library cannot load in the JVM; it takes effect through the class-level @Config shadows
	// list.
	@Implements(GL2JNILib.class)
	public static class Rec {
		@Implementation
		protected static void touchEvent(int action, int id, int x, int y) {
			// Records "touch action id x,y"; for example, pointer id 5 moving at 56,56 gives
			// "touch 2 5 56,56 on GL".
			calls.add(on("touch " + action + " " + id + " " + x + "," + y));
		}

		@Implementation
		protected static void accelerometerEvent(float x, float y, float z) {
			// Float concatenation prints 9.5f as "9.5" and 1f as "1.0", which is the form the
			// sensor assertion expects.
			calls.add(on("accel " + x + " " + y + " " + z));
		}
	}

	// Target for the reflective calls: ping(String) is looked up by name on the GL thread and by
	// name plus parameter types on the main thread.
	public static class Target {
		public void ping(String text) {
			calls.add(on("ping " + text));
		}
	}

	@Test
	public void bridgeCallsRunOnTheRightThreads() throws Exception {
		GameActivity activity = GameTestSupport.startGame().get();
		// A path starting with "./" and one starting with "/" resolve to the same resource, and an
		// unknown path yields null rather than an exception.
		assertArrayEquals("level-1 data".getBytes("UTF-8"), GL2JNILib.getResource("./glbridge/level.dat"));
		assertArrayEquals("level-1 data".getBytes("UTF-8"), GL2JNILib.getResource("/glbridge/level.dat"));
		assertNull(GL2JNILib.getResource("/glbridge/missing.dat"));
		// The EGL config chooser of a new view reads these; EGL itself cannot load here.
		GL2JNILib.setViewSettings(24, 24, 8, 0, 0);
		GL2JNILib.createView();
		assertSame(activity.getGameLayout(), activity.mGLView.getParent());
		// Only the first three settings are read back: the pixel, depth and stencil sizes 24, 24
		// and 8.
		assertEquals(List.of(24, 24, 8), List.of(GL2JNILib.mPixelSize, GL2JNILib.mDepthSize, GL2JNILib.mStencilSize));

		// Pointer ids 0 and 5 differ from pointer indexes 0 and 1, so the records show that the
		// engine receives the id and not the index.
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		props[0].id = 0;
		props[1].id = 5;
		coords[0].x = coords[0].y = 12;
		coords[1].x = coords[1].y = 56;
		activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 12, 0));
		// The pointer index 1 is shifted into the action bits; the expected record "touch 5 5
		// 56,56" shows that the bridge masks the action to ACTION_POINTER_DOWN (5) and reports
		// only the indexed pointer.
		activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// A MOVE (2) carrying both pointers yields one record per pointer in index order, which
		// brings the total to four.
		activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Touch records are written on the GL thread, so the test waits for them while idling the
		// main looper.
		GameTestSupport.waitFor(() -> calls.size() == 4);
		assertEquals(List.of("touch 0 0 12,12 on GL", "touch 5 5 56,56 on GL", "touch 2 0 12,12 on GL",
				"touch 2 5 56,56 on GL"), calls);
		calls.clear();

		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// Enabling twice must leave exactly one registered listener.
		GL2JNILib.enableAccelerometer(true, 50);
		GL2JNILib.enableAccelerometer(true, 50);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {1f, 2f, 9.5f}).setTimestamp(1).build());
		GameTestSupport.waitFor(() -> calls.size() == 1);
		assertEquals("accel 1.0 2.0 9.5 on GL", calls.get(0));
		// Disabling unregisters the listener, so later sensor events no longer reach the engine.
		GL2JNILib.enableAccelerometer(false, 0);
		assertEquals(0, shadowOf(sensors).getListeners().size());
		calls.clear();

		Target target = new Target();
		// The GL-thread variant takes the argument directly, while the main-thread variant below
		// takes explicit parameter types and values.
		GLThreadTask.performSelectorOnGLThread(target, "ping", "a");
		// The main-thread call is made from a separate thread, as the engine would make it; it
		// runs later on the main looper, which waitFor idles.
		Thread engine = new Thread(() -> GLThreadTask.performSelectorOnMainThread(target, "ping",
				new Class<?>[] {String.class}, new Object[] {"b"}));
		engine.start();
		engine.join();
		GameTestSupport.waitFor(() -> calls.size() == 2);
		// The two pings may finish in either order, so the assertions use contains instead of
		// comparing the whole list.
		assertTrue(calls.contains("ping a on GL"));
		assertTrue(calls.contains("ping b on " + Looper.getMainLooper().getThread().getName()));

		// Target has no method by this name; the log is checked right after the call, so the
		// lookup failure is expected to be logged under the GLThreadTask tag before the call
		// returns.
		GLThreadTask.performSelectorOnGLThread(target, "missing", "c");
		assertTrue(ShadowLog.getLogsForTag("GLThreadTask").get(0).msg.contains("NoSuchMethodException"));
	}
}
