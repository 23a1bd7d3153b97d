/*
 * Nine play event kinds, named in lower case like the other enums.
 */
package com.dalnorix.data.acquisition.beanExternal.type;

public enum PlayEventType {
    api, ready, play, pause, buffer, drag, error, stop, finish
}
