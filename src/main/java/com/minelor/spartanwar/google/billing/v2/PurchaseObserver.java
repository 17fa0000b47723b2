/*
 * Declares an empty abstract class that has no members.
 */
package com.minelor.spartanwar.google.billing.v2;

public abstract class PurchaseObserver {}
