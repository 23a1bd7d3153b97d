/*
 * Paged HTTP data collection that moves a page index of 0 to 1 before a pull starts, then leaves
 * the pull itself to XulHttpPullDataCollection.
 */
package com.dalnorix.evs.utils;

import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.utils.XulHttpPullDataCollection;

abstract public class EvsHttpPullDataCollection extends XulHttpPullDataCollection {
    public EvsHttpPullDataCollection(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        super(ctx, clauseInfo);
    }
    public EvsHttpPullDataCollection(XulDataServiceContext ctx, XulClauseInfo clauseInfo, int curPageIdx, int curPageSize) {
        super(ctx, clauseInfo, curPageIdx, curPageSize);
    }

    /**
     * 拉取数据
     * @param callback 拉取数据完成事件回调
     */
    @Override
    synchronized public void pullData(XulDataCallback callback){
        // Only index 0 is changed, so later pages keep the index the base class set; the method is
        // synchronized, so two pulls on one collection cannot both see 0.
        if (_curPageIdx == 0) {
            _curPageIdx++;
        }
        super.pullData(callback);
    }
}
