// Stand-in for LitePal's ClusterQuery (the LitePal ORM is not served by the registries): the
// where(...).order(...).limit(...).find(Class) chain of DataSupport.
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {
    private final String[] conditions;
    private String orderBy;
    private String limit;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    /**
     * An SQL ORDER BY term, e.g. "tag desc".
     */
    public ClusterQuery order(String column) {
        orderBy = column;
        return this;
    }

    public ClusterQuery limit(int value) {
        limit = String.valueOf(value);
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, conditions, orderBy, limit);
    }
}
