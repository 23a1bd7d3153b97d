/*
 * Declares a view type that exposes an XulDataService to its callers.
 */
package com.dalnorix.evs.mvp;

import com.dalnorix.xulapp.model.XulDataService;

public interface BaseView<T> {
    XulDataService getXulDataService();
}
