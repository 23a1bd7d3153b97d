package com.dalnorix.data.acquisition.store;

import java.io.Serializable;

/**
 * What StoreManager writes for one key: the value, as get hands it back.
 */
public class ValueHolder implements Serializable {
    private final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
