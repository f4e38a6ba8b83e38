/*
 * Static helpers for capitalizing, joining, splitting on one character and replacing substrings,
 * built on StringBuffer.
 */
package com.obnefen.p4.runtime.util;

import java.util.ArrayList;

public class StringUtils {
    /**
     * s must hold at least one character; only the first character is upper-cased.
     */
    public static String capitalize(String s) {
        StringBuffer sb = new StringBuffer(s);
        sb.setCharAt(0, Character.toUpperCase(s.charAt(0)));
        return sb.toString();
    }

    /**
     * The separator goes only between parts: {"a","b","c"} with "," gives "a,b,c", and an empty
     * array gives "".
     */
    public static String join(String[] parts, String separator) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < parts.length; i++) {
            sb.append(parts[i]);

            if (i < parts.length - 1) {
                sb.append(separator);
            }
        }

        return sb.toString();
    }

    /**
     * Keeps empty parts: "a*b*" split on '*' gives {"a","b",""}, and a string without the
     * separator gives a one-element array.
     */
    public static String[] split(String original, char separator) {
        ArrayList parts = new ArrayList(8);

        String rest = original;

        while (true) {
            int splitIndex = rest.indexOf(separator);
            if (splitIndex == -1) break;

            parts.add(rest.substring(0, splitIndex));

            rest = rest.substring(splitIndex + 1);
        }

        parts.add(rest);

        String[] result = new String[parts.size()];
        parts.toArray(result);

        return result;
    }

    public static String replace(String text, String searchString,
            String replacementString) {
        StringBuffer sbuf = new StringBuffer();
        int i = 0;
        int j = -1;

        // An empty search string would never move the search on, so the text stays as it is.
        if (searchString.length() == 0) {
            return text;
        }

        // Replaces non-overlapping matches from left to right: "aaa" with "aa" replaced by "b"
        // gives "ba".
        while ((j = text.indexOf(searchString, i)) != -1) {
            sbuf.append(text.substring(i, j));
            sbuf.append(replacementString);
            i = j + searchString.length();
        }

        sbuf.append(text.substring(i));

        return sbuf.toString();
    }
}
