/*
 * Sets up an OpenGL ES 2 surface whose colour, depth and stencil sizes come from static fields of
 * GL2JNILib, and forwards surface creation, resizing, each frame and touches to GL2JNILib on the
 * GL thread. When GLSurfaceView asks ContextFactory for the main context, the factory also makes
 * as many extra contexts as GL2JNILib.getNumExtraContext() asks for, each sharing the main one and
 * each with a 1x1 pbuffer surface. setCurrentContext binds one of them on another thread, and
 * destroyContext releases them all. The display and the two lists are guarded by the
 * mExtraContexts lock and stay the same length, index for index.
 */
package com.minelor.spartanwar.utils.gl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.minelor.spartanwar.utils.system.DebugUtil;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's OpenGL ES 2 view. Surface settings come from GL2JNILib, frames and touches go to the
 * native engine on the GL thread, and the engine may ask for extra contexts that share the main
 * one (for loading on other threads).
 */
public class GL2JNIView extends GLSurfaceView {
	private static final String TAG = "GL2JNIView";
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private EGLDisplay mDisplay;
	private final ArrayList<EGLContext> mExtraContexts = new ArrayList<EGLContext>();
	private final ArrayList<EGLSurface> mExtraSurfaces = new ArrayList<EGLSurface>();

	public GL2JNIView(Context context, boolean translucent) {
		super(context);
		if (translucent) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		// GLSurfaceView only accepts the context factory and the config chooser before
		// setRenderer, and setRenderer starts the GL thread that uses them.
		setEGLContextFactory(new ContextFactory());
		setEGLConfigChooser(new ConfigChooser(translucent));
		setRenderer(new Renderer());
	}

	/**
	 * Makes the n-th extra shared context current on the calling thread.
	 */
	public boolean setCurrentContext(int n) {
		// Holding the list lock keeps the index check and the lookups consistent with a concurrent
		// createContext or destroyContext. An n outside 0..size-1 returns false, including before
		// the main context exists and after it was destroyed.
		synchronized (mExtraContexts) {
			if (n < 0 || n >= mExtraContexts.size()) {
				DebugUtil.LogErr(TAG, "no extra context " + n);
				return false;
			}
			EGL10 egl = (EGL10) EGLContext.getEGL();
			return egl.eglMakeCurrent(mDisplay, mExtraSurfaces.get(n), mExtraSurfaces.get(n), mExtraContexts.get(n));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		final int index = event.getActionIndex();
		for (int i = 0; i < event.getPointerCount(); i++) {
			// Down and up events concern one pointer; a move reports every pointer.
			if (action != MotionEvent.ACTION_MOVE && i != index) {
				continue;
			}
			final int id = event.getPointerId(i);
			// The values are copied into finals here because the Runnable runs later on the GL
			// thread, after this event has been dispatched. The position is truncated to whole
			// pixels.
			final int x = (int) event.getX(i);
			final int y = (int) event.getY(i);
			queueEvent(new Runnable() {
				@Override
				public void run() {
					GL2JNILib.touchEvent(action, id, x, y);
				}
			});
		}
		// Every touch is consumed, so views below this one never receive it.
		return true;
	}

	private class ContextFactory implements GLSurfaceView.EGLContextFactory {
		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			int[] attribs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			// The main context shares with no other context. Each extra context below passes it as
			// the share context, so objects loaded on an extra context are visible to the
			// renderer.
			EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs);
			// An extra context needs a surface before it can be made current, and a 1x1 pbuffer is
			// the smallest one.
			int[] pbuffer = { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE };
			synchronized (mExtraContexts) {
				mDisplay = display;
				for (int i = 0; i < GL2JNILib.getNumExtraContext(); i++) {
					mExtraContexts.add(egl.eglCreateContext(display, config, context, attribs));
					mExtraSurfaces.add(egl.eglCreatePbufferSurface(display, config, pbuffer));
				}
			}
			return context;
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			synchronized (mExtraContexts) {
				// The lists are emptied after their surfaces and contexts are destroyed. Without
				// this, a createContext after a lost surface would append to stale entries and
				// shift the indexes that setCurrentContext uses.
				for (int i = 0; i < mExtraContexts.size(); i++) {
					egl.eglDestroySurface(display, mExtraSurfaces.get(i));
					egl.eglDestroyContext(display, mExtraContexts.get(i));
				}
				mExtraContexts.clear();
				mExtraSurfaces.clear();
			}
			egl.eglDestroyContext(display, context);
		}
	}

	/**
	 * Picks the first ES 2 config with the colour, depth and stencil sizes GL2JNILib asks for.
	 */
	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
		private final boolean translucent;

		ConfigChooser(boolean translucent) {
			this.translucent = translucent;
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// A pixel size of 16 or less selects 5-6-5 colour, and anything larger selects 8 bits
			// per channel. For example, 32 gives 8/8/8. Alpha is 8 only for a translucent view.
			boolean rgb565 = GL2JNILib.mPixelSize <= 16;
			int[] attribs = {
					EGL10.EGL_RED_SIZE, rgb565 ? 5 : 8,
					EGL10.EGL_GREEN_SIZE, rgb565 ? 6 : 8,
					EGL10.EGL_BLUE_SIZE, rgb565 ? 5 : 8,
					EGL10.EGL_ALPHA_SIZE, translucent ? 8 : 0,
					EGL10.EGL_DEPTH_SIZE, GL2JNILib.mDepthSize,
					EGL10.EGL_STENCIL_SIZE, GL2JNILib.mStencilSize,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			// Only the best match is asked for. A failed call and zero matches both end in the
			// exception.
			if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0) {
				throw new IllegalArgumentException("No EGL config matches the view settings");
			}
			return configs[0];
		}
	}

	private static class Renderer implements GLSurfaceView.Renderer {
		/**
		 * This flag lives as long as the renderer, so it stays true when the surface is
		 * re-created.
		 */
		private boolean initialized = false;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// The engine starts once; a new surface (after a lost context) only reloads GL state.
			if (!initialized) {
				GL2JNILib.init();
				initialized = true;
			}
			GL2JNILib.initGL();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GL2JNILib.resize(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			GL2JNILib.step();
		}
	}
}
