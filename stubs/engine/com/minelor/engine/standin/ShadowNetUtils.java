/*
 * Engine stand-in: the engine's AES key is read from the system property engine.key. It has no
 * value of its own, so where the property is unset encrypted replies fail through the code's own
 * error path.
 */
package com.minelor.engine.standin;

import com.minelor.spartanwar.utils.network.NetUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NetUtils.class)
public class ShadowNetUtils {

	@Implementation
	public static String fuck() {
		return System.getProperty("engine.key");
	}
}
