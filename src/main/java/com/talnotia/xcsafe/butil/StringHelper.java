/*
 * Builds encoded keys from a fixed prefix and caller strings, and cuts a fixed segment out of
 * strings.
 */
package com.talnotia.xcsafe.butil;

public class StringHelper {

    private static String keyPrefix = "VyODgyMjMzHuAZGlmZmMDkdOG=";

    /**
     * Joins keyPrefix with each argument in order and passes the whole string to
     * EncodeUtil.encode.
     */
    public static String buildKey(String... strs) {
        StringBuffer sb = new StringBuffer();
        sb.append(keyPrefix);
        for (String s : strs) {
            sb.append(s);
        }
        return EncodeUtil.encode(sb.toString());
    }

    /**
     * Drops characters 10 through 19, so "abcdefghijKLMNOPQRSTuv" becomes "abcdefghijuv". Strings
     * shorter than 20 are returned unchanged.
     */
    public static String removeSegment(String org) {
        if (org.length() >= 20) {
            return org.substring(0, 10) + org.substring(20);
        } else {
            return org;
        }
    }

}
