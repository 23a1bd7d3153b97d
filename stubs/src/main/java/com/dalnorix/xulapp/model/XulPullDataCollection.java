// Stand-in for the UI engine's services (the data service), written from the app's callers.
package com.dalnorix.xulapp.model;

/**
 * A paged collection: each pullData(cb) fetches the page _curPageIdx and delivers it to cb; after
 * finishPullData() (called when the last page came in) further pulls do nothing. exec(cb) pulls once.
 */
public abstract class XulPullDataCollection extends XulDataOperation {
    protected int _curPageIdx;
    private volatile boolean finished;

    public abstract void pullData(XulDataCallback cb);

    public void finishPullData() {
        finished = true;
    }

    public boolean isPullFinished() {
        return finished;
    }

    @Override
    public boolean exec(XulDataCallback cb) throws XulDataException {
        pullData(cb);
        return true;
    }
}
