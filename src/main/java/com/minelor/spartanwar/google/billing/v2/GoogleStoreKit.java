/*
 * Declares an empty store kit class that has no members.
 */
package com.minelor.spartanwar.google.billing.v2;

public class GoogleStoreKit {}
