// Stand-in for the UI engine's services (the data service), written from the app's callers.
package com.dalnorix.xulapp.model;

/** A data source registered under a target name with XulDataService.registerDataProvider. */
public abstract class XulDataProvider {
    /** Returns the operation for the clause (its verb in clauseInfo.getVerb()); null = not supported. */
    public XulDataOperation execClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        return null;
    }

    /** Returns the XulPullDataCollection for a pull clause; null = not supported. */
    public XulDataOperation execPullClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        return null;
    }
}
