/*
 * Holds one decoded JavaScript call: target handler name, data and callback id, each defaulting to
 * empty.
 */
package com.dalnorix.jsbridge.data;

public class BridgeMessage {
    public String name = "";
    public String data = "";
    public String callbackId = "";

    @Override
    public String toString() {
        return "BridgeMessage: name = "+name+",data = "+data+",callbackId = "+callbackId;
    }
}
