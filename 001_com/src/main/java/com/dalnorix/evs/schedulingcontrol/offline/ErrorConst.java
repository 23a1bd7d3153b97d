/*
 * Error codes 1000 to 1004 that ErrorCodeHandle.code2Content maps to localized dialog messages;
 * other values get the unknown-error text.
 */
package com.dalnorix.evs.schedulingcontrol.offline;

public class ErrorConst {
    public static final int ERROR_NETWORK_DISCONNECTED = 1000;
    public static final int ERROR_CANNOT_REACH_SERVER = 1001;

    public static final int ERROR_NO_CACHE_MODE = 1002;
    public static final int ERROR_NO_SCHEDULE_LIST = 1003;
    public static final int ERROR_NO_SCHEDULE_CONTENT = 1004;
}
