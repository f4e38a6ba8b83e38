package com.obnefen.p4.sample;

import java.io.Serializable;

/**
 * Serializable without a serialVersionUID of its own.
 */
public class Account implements Serializable {
	private static int opened;

	private long balance;

	public long deposit(long amount) {
		opened++;
		balance += amount;
		return balance;
	}

	/**
	 * Short enough to be left alone, but for its loop, which closes with an int compare branch.
	 */
	public static int countTo(int i, int n) {
		do {
			i++;
		} while (i < n);
		return i;
	}
}
