// Stand-in for the UI engine's services (the data service), written from the app's callers.
package com.dalnorix.xulapp.model;

import java.util.ArrayList;
import java.util.List;

/** A clause as a provider sees it: verb, function (invoke), where() conditions and data items. */
public class XulClauseInfo {
    private final XulDataService.QueryClause clause;

    XulClauseInfo(XulDataService.QueryClause clause) {
        this.clause = clause;
    }

    public XulDataService.Clause getClause() {
        return clause;
    }

    /** 1 query, 2 delete, 4 update, 8 insert, 16 invoke (pull clauses are queries). */
    public int getVerb() {
        return clause.verb;
    }

    public String getFunc() {
        return clause.func;
    }

    public Conditions getCondition(String key) {
        List<String> values = clause.conditions.get(key);
        return values == null ? null : new Conditions(values);
    }

    public String getConditionValue(String key) {
        List<String> values = clause.conditions.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public String getConditionValue(String key, String def) {
        String v = getConditionValue(key);
        return v == null ? def : v;
    }

    /** The first object item (QueryClause.dataItem(Object)) that is an instance of cls, or null. */
    public Object getDataItemByType(Class cls) {
        for (Object item : clause.dataItems) {
            if (cls.isInstance(item)) {
                return item;
            }
        }
        return null;
    }

    /** The first value of the named string item (QueryClause.dataItem(key, values...)), or null. */
    public String getDataItemString(String key) {
        String[] values = getDataItemStrings(key);
        return values == null || values.length == 0 ? null : values[0];
    }

    public String[] getDataItemStrings(String key) {
        return clause.namedItems.get(key);
    }

    /** The values of one where() key. */
    public static class Conditions {
        private final List<String> values;

        Conditions(List<String> values) {
            this.values = new ArrayList<>(values);
        }

        public boolean test(String value) {
            return values.contains(value);
        }

        public String[] getValues() {
            return values.toArray(new String[0]);
        }
    }
}
