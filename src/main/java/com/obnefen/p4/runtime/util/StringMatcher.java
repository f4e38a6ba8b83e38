package com.obnefen.p4.runtime.util;

/**
 * Matches strings against wildcard patterns, in which the * asterisk character
 * matches any substring.
 *
 */
public abstract class StringMatcher {
    public abstract boolean matches(String s);

    /**
     * Always builds a WildcardMatcher. A mask without '*' gives a single part.
     */
    public static StringMatcher get(String mask) {
        String[] parts = StringUtils.split(mask, '*');

        return new WildcardMatcher(parts);
    }
}
