/*
 * Callback taking an integer id and any number of arguments.
 */
package com.dalnorix.plugins.app.dialog;

public interface DialogCustomEvent {
    void call(int id, Object... args);
}
