/*
 * Holds one process-wide Context supplied through setContext. getContext throws a RuntimeException
 * until that is done, so isInitialized lets a caller check first instead of catching the
 * exception.
 */
package com.dalnorix.data.acquisition.util;

import android.content.Context;

/**
 * AppContext 是一个全局的ApplicaitonContext
 */
public class AppContext {
    private static Context appContext;

    /**
     * get global AppContext.
     *
     * @return the global context
     */
    public static Context getContext() {
        if (appContext == null) {
            throw new RuntimeException("please init STCBigDataSDK");
        }
        return appContext;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

}
