/*
 * Holds three values of independent types in public final fields that are fixed at construction.
 */
package com.minelor.spartanwar.utils.tuple;

/**
 * Immutable group of three values.
 */
public class ThreeTuple<A, B, C> {
	public final A first;
	public final B second;
	public final C third;

	public ThreeTuple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
