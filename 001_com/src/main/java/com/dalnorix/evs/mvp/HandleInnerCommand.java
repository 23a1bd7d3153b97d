/*
 * Declares a handler taking a command value and data node, returning a boolean.
 */
package com.dalnorix.evs.mvp;

import com.dalnorix.xul.XulDataNode;

public interface HandleInnerCommand {
    boolean handleCommand(String value, XulDataNode dataNode);
}
