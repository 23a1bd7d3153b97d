/*
 * Callback pair: one receives an extra data node, one a close notice.
 */
package com.dalnorix.plugins.app.dialog;

import com.dalnorix.xul.XulDataNode;

public interface DialogEvent {
    void combineInfo(XulDataNode extInfo);
    void noticeClose();
}
