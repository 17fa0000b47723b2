/*
 * Engine stand-in: the native text field accepts every edit the Java side reports.
 */
package com.minelor.engine.standin;

import com.minelor.spartanwar.utils.input.TextInput;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TextInput.class)
public class ShadowTextInput {

	@Implementation
	public boolean jniChangeCharacter(String insertText, int insertLen, int replaceLen) {
		return true;
	}
}
