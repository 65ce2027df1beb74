package com.dorbero.transcriber.utils;

public class Strings {

    /**
     * True when both are null or both hold the same text.
     */
    public static boolean nullEquals(String s1, String s2) {
        return (s1 == null) ? (s2 == null) : s1.equals(s2);
    }

    /**
     * Removes one trailing slash, but keeps the root "/" as it is.
     */
    public static String stripTrailingSlash(String s) {
        if (s.endsWith("/") && s.length() > 1)
            return s.substring(0, s.length() - 1);
        return s;
    }
}
