// Stand-in for the UI engine's services (the data service), written from the app's callers.
package com.dalnorix.xulapp.model.utils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.XulPullDataCollection;

import java.io.InputStream;

/**
 * A paged collection backed by HTTP: pullData sends createHttpTask(_curPageIdx, pageSize) and parses the page
 * with buildResult (which calls finishPullData() on the last page). Errors as in XulHttpDataOperation; a page
 * delivered moves _curPageIdx on by one. The first page index defaults to 0 and the page size to 20.
 */
public abstract class XulHttpPullDataCollection extends XulPullDataCollection {
    private final XulDataServiceContext ctx;
    private final XulClauseInfo clauseInfo;
    private final int pageSize;

    public XulHttpPullDataCollection(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        this(ctx, clauseInfo, 0, 20);
    }

    public XulHttpPullDataCollection(XulDataServiceContext ctx, XulClauseInfo clauseInfo, int firstPageIdx, int pageSize) {
        this.ctx = ctx;
        this.clauseInfo = clauseInfo;
        this._curPageIdx = firstPageIdx;
        this.pageSize = pageSize;
    }

    protected abstract XulHttpStack.XulHttpTask createHttpTask(int pageIdx, int pageSize);

    protected abstract XulDataNode buildResult(InputStream data) throws XulPullCollectionException;

    @Override
    public void pullData(final XulDataCallback cb) {
        if (isPullFinished()) {
            return;
        }
        final XulDataService.Clause clause = clauseInfo.getClause();
        final int pageIdx = _curPageIdx;
        XulHttpStack.XulHttpTask task = createHttpTask(pageIdx, pageSize);
        if (task == null) {
            clause.setError(-1, "no request");
            ctx.deliverError(cb, clause);
            return;
        }
        task.get(new XulHttpStack.XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                if (response.code != 200 || response.data == null) {
                    clause.setError(response.code == 200 ? -1 : response.code, response.message);
                    ctx.deliverError(cb, clause);
                    return 0;
                }
                try {
                    XulDataNode result = buildResult(response.data);
                    if (result == null) {
                        clause.setError(-1, "no result");
                        ctx.deliverError(cb, clause);
                    } else {
                        _curPageIdx = pageIdx + 1;
                        ctx.deliverResult(cb, clause, result);
                    }
                } catch (XulPullCollectionException e) {
                    clause.setError(e.getCode(), e.getMessage());
                    ctx.deliverError(cb, clause);
                } catch (Exception e) {
                    clause.setError(-1, String.valueOf(e));
                    ctx.deliverError(cb, clause);
                }
                return 0;
            }
        });
    }
}
