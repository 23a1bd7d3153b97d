/*
 * Two factory-version codes, held as string constants.
 */
package com.dalnorix.evs.version;

public class Factory {
    public final static String VERSION_NULL = "0";
    public static final String VERSION_HEBEI = "1006";
}
