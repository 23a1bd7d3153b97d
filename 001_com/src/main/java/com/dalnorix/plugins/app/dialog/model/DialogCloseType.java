/*
 * Integer codes for how a dialog closes: dismiss only, close the page, or close the app.
 */
package com.dalnorix.plugins.app.dialog.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DialogCloseType {
    public static final int DISMISS = 0;
    public static final int CLOSE_PAGE = 1;
    public static final int CLOSE_APP = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

    }
}
