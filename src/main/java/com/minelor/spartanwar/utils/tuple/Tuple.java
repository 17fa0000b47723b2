/*
 * Builds a ThreeTuple and lets the compiler infer all three type arguments.
 */
package com.minelor.spartanwar.utils.tuple;

/**
 * Factory for tuples.
 */
public class Tuple {
	public static <A, B, C> ThreeTuple<A, B, C> tuple(A first, B second, C third) {
		return new ThreeTuple<A, B, C>(first, second, third);
	}
}
