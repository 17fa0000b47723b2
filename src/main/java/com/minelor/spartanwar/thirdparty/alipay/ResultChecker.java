/*
 * Declares a public class that has no fields or methods.
 */
package com.minelor.spartanwar.thirdparty.alipay;

public class ResultChecker {
}
