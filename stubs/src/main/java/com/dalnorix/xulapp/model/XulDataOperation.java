// Stand-in for the UI engine's services (the data service), written from the app's callers.
package com.dalnorix.xulapp.model;

/** A runnable clause, returned by a provider; exec starts the work and answers later through the context. */
public abstract class XulDataOperation {
    public boolean exec(XulDataCallback cb) throws XulDataException {
        return true;
    }
}
