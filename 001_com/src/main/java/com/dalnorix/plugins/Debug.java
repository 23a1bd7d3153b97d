/*
 * Holds a compile-time flag, set to true, for switching debug logging.
 */
package com.dalnorix.plugins;

public class Debug {
    public static final boolean LOG_DEBUG = true;
}
