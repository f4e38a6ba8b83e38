package com.obnefen.p4.sample;

import java.util.Comparator;

/**
 * Orders account numbers; reversed() calls the interface's own default method through super.
 */
public class AccountOrder implements Comparator {
	public int compare(Object a, Object b) {
		return ((String) a).compareTo((String) b);
	}

	public Comparator reversed() {
		return Comparator.super.reversed();
	}
}
