/*
 * Sample target for the profiling tests, with small methods of different shapes: a loop, string
 * concatenation, a lambda, a thrown exception, a sleep, and outer calling inner twice.
 */
package com.obnefen.p4.sample;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * Rewritten by the tests under a class rule; compiled here, with string concatenation and a
 * lambda, as any class on a program's class path.
 */
public class Calculator {
	/**
	 * Every constructed instance is appended and kept for as long as the class is loaded.
	 */
	static final List created = new ArrayList();

	private final List log = new ArrayList();

	public Calculator() {
		created.add(this);
	}

	public static long sum(int[] values) {
		long total = 0;
		for (int i = 0; i < values.length; i++)
			total += values[i];
		return total;
	}

	public static double scale(double value, long factor) {
		return value * factor;
	}

	public int add(int a, int b) {
		log.add("add " + a + " " + b);
		return a + b;
	}

	public static List pair(Object a, Object b) {
		return List.of(a, b);
	}

	public static int twice(int x) {
		return x * 2;
	}

	public int skipped(int x) {
		log.add("skipped");
		return x + 1;
	}

	public static void fail(String message) {
		throw new IllegalArgumentException(message);
	}

	public static String describe(int n) {
		// The raw IntFunction's apply returns Object, hence the cast.
		IntFunction text = i -> "n=" + i;
		return (String) text.apply(n);
	}

	public static void slow(int millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	public static void outer() {
		inner();
		inner();
	}

	public static void inner() {
		created.size();
	}
}
