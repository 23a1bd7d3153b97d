/*
 * Native code run for one named JavaScript call. Its result string returns to the script.
 */
package com.dalnorix.jsbridge.handler;

public interface BridgeHandler {
	String handler(String data,String callbackId);
}
