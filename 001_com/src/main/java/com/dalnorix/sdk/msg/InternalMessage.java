package com.dalnorix.sdk.msg;

import java.util.HashMap;

/**
 * A message built by MsgClient, with the delivery rule, flags and tags it sends to the server.
 */
class InternalMessage extends Message {
    Rule _rules;
    int _flags;
    HashMap<String, String> _tags;
    String _lastMsg;
}
