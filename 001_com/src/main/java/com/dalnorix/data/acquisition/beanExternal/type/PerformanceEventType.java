/*
 * Two performance event kinds; the constant names are in lower case.
 */
package com.dalnorix.data.acquisition.beanExternal.type;

public enum PerformanceEventType {
    ready_page, loaded_page
}
