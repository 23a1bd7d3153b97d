/*
 * Static null checks; hasNull scans its arguments in order, stops at the first null, and gives
 * false when none is null.
 */
package com.dalnorix.evs.utils;

public class ObjUtil {
    public static boolean isNull(Object o) {
        return o == null;
    }

    public static boolean notNull(Object o) {
        return o != null;
    }

    /**
     * True when any argument is null.
     */
    public static boolean hasNull(Object... objects) {
        for (Object o : objects) {
            if (o == null) {
                return true;
            }
        }
        return false;
    }
}
