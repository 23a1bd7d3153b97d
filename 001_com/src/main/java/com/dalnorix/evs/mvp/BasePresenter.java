/*
 * Declares a presenter that starts from an extra data node.
 */
package com.dalnorix.evs.mvp;

import com.dalnorix.xul.XulDataNode;

public interface BasePresenter {

    void start(XulDataNode additionData);
}
