/*
 * Receives an externally built error description to be reported.
 */
package com.dalnorix.data.acquisition.manager2.error;

import com.dalnorix.data.acquisition.beanExternal.ErrorBean;

public interface ErrorListener {
    void onError(ErrorBean bean);
}
