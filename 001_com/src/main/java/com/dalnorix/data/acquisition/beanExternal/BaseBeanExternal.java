package com.dalnorix.data.acquisition.beanExternal;

import java.io.Serializable;

/**
 * Marks the beans that the app hands to the SDK.
 */
public interface BaseBeanExternal extends Serializable {
}
