/*
 * Declares an empty Activity subclass with no members of its own.
 */
package com.minelor.spartanwar.thirdparty.alipay;

import android.app.Activity;

public class AlipayProxyActivity extends Activity {
}
