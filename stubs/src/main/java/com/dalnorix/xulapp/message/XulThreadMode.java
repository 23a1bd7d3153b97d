// Stand-in for the UI engine's services (message thread modes), written from the app's callers.
package com.dalnorix.xulapp.message;

/** MAIN: delivered on the Android main looper. ASYNC: delivered on a worker thread (a subscriber may block). */
public enum XulThreadMode {
    MAIN,
    ASYNC
}
