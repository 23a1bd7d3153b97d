// Stand-in for the UI engine's services (the data service), written from the app's callers.
package com.dalnorix.xulapp.model.utils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;

import java.io.InputStream;

/**
 * An operation backed by one HTTP request: exec() sends createHttpTask() (a task with a body goes out as POST),
 * then parses the body with buildResult on the HTTP thread. A non-200 reply (error = its code), no body, a null
 * result (-1) or an exception (XulPullCollectionException: its code and message; other: -1) set the clause's
 * error and end in onError; otherwise the result is delivered.
 */
public abstract class XulHttpDataOperation extends XulDataOperation {
    private final XulDataServiceContext ctx;
    private final XulClauseInfo clauseInfo;

    public XulHttpDataOperation(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        this.ctx = ctx;
        this.clauseInfo = clauseInfo;
    }

    protected abstract XulHttpStack.XulHttpTask createHttpTask();

    protected abstract XulDataNode buildResult(InputStream data) throws XulPullCollectionException;

    @Override
    public boolean exec(final XulDataCallback cb) {
        final XulDataService.Clause clause = clauseInfo.getClause();
        XulHttpStack.XulHttpTask task = createHttpTask();
        if (task == null) {
            clause.setError(-1, "no request");
            ctx.deliverError(cb, clause);
            return false;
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
        return true;
    }
}
