/*
 * Supplies an array of label strings through its one method.
 */
package com.dalnorix.plugins.app.dialog;

public interface DialogIntercept {
    String[] getInterceptLabel();
}
