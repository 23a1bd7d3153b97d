package com.dalnorix.data.acquisition.errorreport;

import java.io.Serializable;
import java.util.List;

public class ErrorRecord implements Serializable {
    private List params;
    private String category = "";
    private String detail = "";
    private Class type = ErrorRecord.class;

    public ErrorRecord(Class cls, List data) {
        this.type = cls;
        this.params = data;
    }

    public List getParams() {
        return params;
    }

    public Class getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses category, detail and the batch (params); type is ignored.
        // ErrorReportManager.add relies on this to drop duplicates.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ErrorRecord that = (ErrorRecord) o;

        if (category != null ? !category.equals(that.category) : that.category != null) return false;
        if (params != null ? !params.equals(that.params) : that.params != null) return false;
        return !(detail != null ? !detail.equals(that.detail) : that.detail != null);

    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, with null counting as 0, so equal records share a
        // hash.
        int result = category != null ? category.hashCode() : 0;
        result = 31 * result + (detail != null ? detail.hashCode() : 0);
        result = 31 * result + (params != null ? params.hashCode() : 0);
        return result;
    }
}
