/*
 * Abstract message the dispatcher routes by getType alone; subtype and content pass through
 * untouched.
 */
package com.dalnorix.sdk.msg.dispatch;

public abstract class SystemMessage {

    public abstract int getType();

    public abstract int getSubType();

    public abstract String getContent();
}
