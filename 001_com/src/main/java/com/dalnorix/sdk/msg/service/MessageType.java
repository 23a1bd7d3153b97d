/*
 * Integer message-type codes, comparable with SystemMessage.getType and the type given to a
 * MessageObserver.
 */
package com.dalnorix.sdk.msg.service;

public class MessageType {
    public static class Type {
        public static final int TYPE_SCHEDULE = 1;
        public static final int TYPE_UPDATE_DOMAIN = 2;
        public static final int TYPE_PUSH = 3;
        public static final int TYPE_ZHAOPAI_BABY = 4;
    }
}
