/*
 * Base for dispatcher listeners: the type fixed at construction decides which SystemMessage types
 * reach onMessage.
 */
package com.dalnorix.sdk.msg.dispatch;

public abstract class MessageObserver {
    private final int type;

    public MessageObserver(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    protected abstract void onMessage(SystemMessage message);
}
