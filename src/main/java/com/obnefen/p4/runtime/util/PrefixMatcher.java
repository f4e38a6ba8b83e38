/*
 * Matches strings that start with a fixed prefix and whose remainder, once the prefix is removed,
 * is accepted by the tail matcher.
 */
package com.obnefen.p4.runtime.util;

class PrefixMatcher extends StringMatcher {
    private final String prefix;
	private final StringMatcher tail;

    PrefixMatcher( String prefix, StringMatcher tail) {
        this.prefix = prefix;
		this.tail = tail;
    }

    public boolean matches(String target) {
        if( !target.startsWith( prefix))
            return false;

		return tail.matches( target.substring( prefix.length()));
    }
}
