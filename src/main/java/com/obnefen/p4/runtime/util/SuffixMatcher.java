/*
 * Matches any string that ends with the given suffix, case included.
 */
package com.obnefen.p4.runtime.util;

class SuffixMatcher extends StringMatcher {
	SuffixMatcher(String suffix) {
		this.suffix = suffix;
	}

	private final String suffix;

	public boolean matches(String target) {
		return target.endsWith(suffix);
	}
}
