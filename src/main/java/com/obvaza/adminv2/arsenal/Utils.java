/*
 * Replaces a null text with "0"; any other value, empty included, passes through.
 */
package com.obvaza.adminv2.arsenal;

/**
 * Small value helpers.
 */
public class Utils {

    public static String nullToZero(String value) {
        return value == null ? "0" : value;
    }
}
