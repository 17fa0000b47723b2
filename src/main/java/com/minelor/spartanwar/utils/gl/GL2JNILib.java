/*
 * Bridges the Java side of the game to a native rendering library. The native methods pass
 * lifecycle, touch, sensor, resize and orientation events down. The static Java methods create the
 * GL view, store surface settings, load packaged resources, and forward context and accelerometer
 * requests to the running GameActivity. Calls that need the activity do nothing, or return false,
 * when GameActivity.gameActivity is null.
 */
package com.minelor.spartanwar.utils.gl;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GL2JNILib {
	private static final String TAG = "GL2JNILib";
	public static native void init();
	public static native void initGL();
	public static native void destroy();
	public static native void resize( int w, int h );
	public static native void step();
	public static native void touchEvent( int action, int id, int x, int y );
	public static native void accelerometerEvent( float x, float y, float z );
	public static native void stateChanged( boolean pause );
	public static native void orientationChanged( int orientation );
	public static native void setNumExtraContext(int num);
	public static native int getNumExtraContext();
	public static native void setPaths( String appPath, String docPath );
	public static native void getViewSettings();
	
	/**
	 * Defaults used until setViewSettings runs: 16-bit pixels and depth, no stencil buffer, CSAA
	 * off.
	 */
	public static int mPixelSize = 16;
	public static int mDepthSize = 16;
	public static int mStencilSize = 0;
	public static int mCSAA = 0;
	public static int mDepthNonLinear = 0;
	
	public static void setupPaths()
	{
		setPaths( DeviceInfo.getAppPath(), DeviceInfo.getDocPath() );
	}
	public static void createView()
	{
		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.mGLView = new GL2JNIView( GameActivity.gameActivity, false );
			GameActivity.gameActivity.getGameLayout().addView(GameActivity.gameActivity.mGLView);
		}
	}
	
	public static void setViewSettings(int pixelSize, int depthSize, int stencilSize, int csaa, int depthNonLinear) {
		mPixelSize = pixelSize;
		mDepthSize = depthSize;
		mStencilSize = stencilSize;
		mCSAA = csaa;
		mDepthNonLinear = depthNonLinear;
	}
	
	public static byte[] getResource(String resource)
	{
		try {
			// A leading dot is dropped, so "./tex/a.png" becomes "/tex/a.png". getResourceAsStream
			// resolves names that start with "/" from the classpath root, and other names relative
			// to this class's package.
			if (resource.startsWith(".")) {
				resource = resource.substring(1);
			}
			// A missing resource gives no stream, and then no wrapper, so null is returned.
			InputStream resourceStream = GL2JNILib.class.getResourceAsStream(resource);
			DataInputStream in = resourceStream == null ? null : new DataInputStream(resourceStream);
			if(in!=null)
			{
				System.out.print("getResource "+resource+": "+in.available()+" bytes");
				// The array is sized from available(), and readFully fills it completely or throws
				// if the stream ends first.
				byte[] t = new byte[in.available()];
				in.readFully(t);
				in.close();
				return t;
			}
		} catch (IOException e) {
			// An IOException is logged and then falls through to the null return.
			DebugUtil.LogException(TAG, e);
		}
		
		return null;
	}
		
	// multiple context calls
	public static boolean setCurrentContext( int n )
	{
		if( GameActivity.gameActivity == null ) return false;
		// Delegates to the GL view that createView stored on the activity.
		return GameActivity.gameActivity.mGLView.setCurrentContext( n );
	}
	
	public static void enableAccelerometer(boolean enable, float updateFrequency) {
		if(GameActivity.gameActivity != null) {
			GameActivity.gameActivity.enableAccelerometer(enable, updateFrequency);
		}
	}
}
