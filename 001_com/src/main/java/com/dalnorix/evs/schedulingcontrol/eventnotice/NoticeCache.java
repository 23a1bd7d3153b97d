/*
 * Contract for caching a data node: store it, remove it, and run it through autoRun.
 */
package com.dalnorix.evs.schedulingcontrol.eventnotice;

import com.dalnorix.xul.XulDataNode;

public interface NoticeCache {
    void storeCache(XulDataNode dataNode);
    void removeCache(XulDataNode dataNode);
    void autoRun ();
}
