/*
 * Turns the raw name and message of a JavaScript call into a BridgeMessage. For the three wrapper
 * names, the message is a JSON array whose first three entries are objects with a value key,
 * giving handler name, data and callback id. Any other name is used as the handler name itself,
 * with the message as data.
 */
package com.dalnorix.jsbridge.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtils {

    private static final String HANDLERSENDINTENT = "sendIntent";
    private static final String HANDLERSETHANDLER = "setHandler";
    private static final String HANDLERSENDMESSAGE = "sendMessage";

    private static final String VALUE = "value";

    /**
     * Names compare case-insensitively, so SENDMESSAGE also selects the array form. Each field is
     * read in its own try block, so a missing or bad entry blanks only that field. For example,
     * [{"value":"open"}] yields name open with empty data and callback id.
     */
    public static BridgeMessage dealMessage(String handlerName, String message) {
        BridgeMessage bridgeMessage = new BridgeMessage();
        if (HANDLERSENDINTENT.equalsIgnoreCase(handlerName) || HANDLERSETHANDLER.equalsIgnoreCase(handlerName) || HANDLERSENDMESSAGE.equalsIgnoreCase(handlerName)) {
            try {
                JSONArray jsonArray = new JSONArray(parseJsonData(message));
                try {
                    String name = jsonArray.getJSONObject(0).getString(VALUE);
                    if (name == null) {
                        name = "";
                    }
                    bridgeMessage.name = name;
                } catch (Exception e) {
                    bridgeMessage.name = "";
                    e.printStackTrace();
                }
                try {
                    String data = jsonArray.getJSONObject(1).getString(VALUE);
                    if (data == null) {
                        data = "";
                    }
                    bridgeMessage.data = data;
                } catch (Exception e) {
                    bridgeMessage.data = "";
                    e.printStackTrace();
                }

                try {
                    String callbackId = jsonArray.getJSONObject(2).getString(VALUE);
                    if (callbackId == null) {
                        callbackId = "";
                    }
                    bridgeMessage.callbackId = callbackId;
                } catch (Exception e) {
                    bridgeMessage.callbackId = "";
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // An array that cannot be parsed resets all three fields.
                bridgeMessage.name = "";
                bridgeMessage.data = "";
                bridgeMessage.callbackId = "";
                e.printStackTrace();
            }

        } else {
            bridgeMessage.name = handlerName;
            bridgeMessage.data = message;
            bridgeMessage.callbackId = "";
        }

        return bridgeMessage;
    }

    /**
     * Rebuilds the array, parsing each string entry that starts with { after trimming into an
     * object, so the string {"value":"x"} becomes that object. If the text is not an array, or
     * such an entry is invalid JSON, the text fallback below runs instead.
     */
    private static String parseJsonData(String jsonStr) {
        try {
            JSONArray source = new JSONArray(jsonStr);
            JSONArray result = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                Object item = source.get(i);
                if (item instanceof String) {
                    String text = ((String) item).trim();
                    if (text.startsWith("{")) {
                        item = new JSONObject(text);
                    }
                }
                result.put(item);
            }
            return result.toString();
        } catch (JSONException e) {
            // not a valid JSON array, use the plain text replacement below
        }
        // Drops every backslash, then the quotes just outside braces, turning escaped embedded
        // objects into plain ones. This also strips backslashes inside values.
        String temp = jsonStr.replace("\\", "");
        String temp2 = temp.replace("\"{", "{");
        String temp3 = temp2.replace("}\"", "}");
        return temp3;
    }
}
