/*
 * Device class; BaseBean_SDKPrivate reports its name lower-cased as client_type.
 */
package com.dalnorix.data.acquisition.beanExternal.type;

public enum ClientType {
    PHONE, PAD, STB
}
