/*
 * Defines a single user action kind, the opening of a page.
 */
package com.dalnorix.data.acquisition.beanExternal.type;

public enum UserActionType {
    open_page
}
