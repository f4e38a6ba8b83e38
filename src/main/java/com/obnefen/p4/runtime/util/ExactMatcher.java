/*
 * Matches a string only when it equals the expected text exactly, case included.
 */
package com.obnefen.p4.runtime.util;

class ExactMatcher extends StringMatcher {
	ExactMatcher(String expected) {
		this.expected = expected;
	}

	private final String expected;

	public boolean matches(String target) {
		return target.equals(expected);
	}
}
