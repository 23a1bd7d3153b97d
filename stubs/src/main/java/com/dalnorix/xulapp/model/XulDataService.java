// Stand-in for the UI engine's services (the data service), written from the app's callers.
package com.dalnorix.xulapp.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes clauses to the providers registered by target name.
 * A clause is built as service.query|delete|update|insert(target) or invoke(target, func), then
 * .where(key).is(values...) any number of times (a repeated key adds values), then for insert/update:
 *   .dataItem(Object item)                  - an object item, read by XulClauseInfo.getDataItemByType(cls);
 *   .dataItem(String key, String... values) - a named string item, read by getDataItemString(s)(key);
 * then .exec(callback), or .pull(callback) for a paged query.
 * exec: the provider must be registered under the target with the clause's verb in its mask; its
 * execClause(ctx, info) gives the operation, whose exec(callback) is called. No provider, a null operation or a
 * thrown XulDataException set the clause's error (-1, message) and end in callback.onError. Results and errors
 * reach the callback on the main looper (see XulDataServiceContext). Each obtainDataService() is a handle of its
 * own: cancelClause() silences the callbacks of every clause issued through it so far.
 */
public class XulDataService {
    public static final int VERB_QUERY = 1;
    public static final int VERB_DELETE = 2;
    public static final int VERB_UPDATE = 4;
    public static final int VERB_INSERT = 8;
    public static final int VERB_INVOKE = 16;

    private static final Map<String, Registration> providers = new ConcurrentHashMap<>();

    private final XulDataServiceContext ctx = new XulDataServiceContext();
    private volatile int generation;

    public static XulDataService obtainDataService() {
        return new XulDataService();
    }

    public static XulDataService obtainLocalDataService() {
        return new XulDataService();
    }

    public static void registerDataProvider(String target, int verbMask, XulDataProvider provider) {
        providers.put(target, new Registration(verbMask, provider));
    }

    public QueryClause query(String target) {
        return newClause(target, VERB_QUERY, null);
    }

    public QueryClause delete(String target) {
        return newClause(target, VERB_DELETE, null);
    }

    public QueryClause update(String target) {
        return newClause(target, VERB_UPDATE, null);
    }

    public QueryClause insert(String target) {
        return newClause(target, VERB_INSERT, null);
    }

    public QueryClause invoke(String target, String func) {
        return newClause(target, VERB_INVOKE, func);
    }

    public void cancelClause() {
        generation++;
    }

    private QueryClause newClause(String target, int verb, String func) {
        return new QueryClause(this, target, verb, func);
    }

    private static final class Registration {
        final int verbMask;
        final XulDataProvider provider;

        Registration(int verbMask, XulDataProvider provider) {
            this.verbMask = verbMask;
            this.provider = provider;
        }
    }

    /** A running or finished clause with its error state. */
    public static class Clause {
        final XulDataService service;
        private final int generation;
        volatile XulDataOperation operation;
        private volatile int errorCode;
        private volatile String errorMsg;

        Clause(XulDataService service) {
            this.service = service;
            this.generation = service.generation;
        }

        public Clause setError(int code) {
            errorCode = code;
            return this;
        }

        public Clause setError(int code, String msg) {
            errorCode = code;
            errorMsg = msg;
            return this;
        }

        /** The provider's operation (for pull(), the XulPullDataCollection). */
        public XulDataOperation dataOperation() {
            return operation;
        }

        int getErrorCode() {
            return errorCode;
        }

        String getErrorMessage() {
            return errorMsg;
        }

        boolean isCancelled() {
            return generation != service.generation;
        }
    }

    /** The fluent clause: where/is conditions, data items, exec or pull. */
    public static class QueryClause extends Clause {
        final String target;
        final int verb;
        final String func;
        final LinkedHashMap<String, List<String>> conditions = new LinkedHashMap<>();
        final List<Object> dataItems = new ArrayList<>();
        final LinkedHashMap<String, String[]> namedItems = new LinkedHashMap<>();
        private String curKey;

        QueryClause(XulDataService service, String target, int verb, String func) {
            super(service);
            this.target = target;
            this.verb = verb;
            this.func = func;
        }

        public QueryClause where(String key) {
            curKey = key;
            if (!conditions.containsKey(key)) {
                conditions.put(key, new ArrayList<String>());
            }
            return this;
        }

        public QueryClause is(String... values) {
            List<String> list = conditions.get(curKey);
            if (list != null && values != null) {
                Collections.addAll(list, values);
            }
            return this;
        }

        public QueryClause dataItem(Object item) {
            dataItems.add(item);
            return this;
        }

        public QueryClause dataItem(String key, String... values) {
            namedItems.put(key, values);
            return this;
        }

        public XulDataOperation exec(XulDataCallback cb) {
            Registration reg = providers.get(target);
            if (reg == null || (reg.verbMask & verb) == 0) {
                fail(cb, "no provider for " + target + " (verb " + verb + ")");
                return null;
            }
            try {
                XulDataOperation op = reg.provider.execClause(service.ctx, new XulClauseInfo(this));
                if (op == null) {
                    fail(cb, "clause not supported by " + target);
                    return null;
                }
                operation = op;
                op.exec(cb);
                return op;
            } catch (XulDataException e) {
                fail(cb, e.getMessage());
                return null;
            }
        }

        public XulPullDataCollection pull(XulDataCallback cb) {
            Registration reg = providers.get(target);
            if (reg == null || (reg.verbMask & verb) == 0) {
                fail(cb, "no provider for " + target + " (verb " + verb + ")");
                return null;
            }
            try {
                XulDataOperation op = reg.provider.execPullClause(service.ctx, new XulClauseInfo(this));
                if (!(op instanceof XulPullDataCollection)) {
                    fail(cb, "pull not supported by " + target);
                    return null;
                }
                XulPullDataCollection coll = (XulPullDataCollection) op;
                operation = coll;
                coll.pullData(cb);
                return coll;
            } catch (XulDataException e) {
                fail(cb, e.getMessage());
                return null;
            }
        }

        private void fail(XulDataCallback cb, String msg) {
            setError(-1, msg);
            service.ctx.deliverError(cb, this);
        }
    }
}
