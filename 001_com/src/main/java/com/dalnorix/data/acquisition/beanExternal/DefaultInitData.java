package com.dalnorix.data.acquisition.beanExternal;

import com.dalnorix.data.acquisition.base.BaseInitData;

/**
 * BaseInitData with nothing set: the device fields come from the device, the rest is empty until
 * a subclass overrides it.
 */
public class DefaultInitData extends BaseInitData {
    public DefaultInitData() {
        super("", "");
    }
}
