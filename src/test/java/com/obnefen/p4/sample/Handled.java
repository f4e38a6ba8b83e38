package com.obnefen.p4.sample;

/**
 * Rewritten under a category with a call handler factory.
 */
public class Handled {
	public long add(int a, long b) {
		long sum = a;
		sum += b;
		return sum;
	}

	public static void fail(String message) {
		throw new IllegalStateException(message);
	}
}
