package com.dalnorix.sdk.msg;

/**
 * One message of a session, as read from or written to the message server.
 */
public class Message {
    String _sid;
    String _src;
    String _id;
    String _body;
    long _cseq;

    public String getSessionId() {
        return _sid;
    }

    public String getID() {
        return _id;
    }

    /**
     * The client sequence number this message answers; 0 for a message delivered to the client.
     */
    public long getCSeq() {
        return _cseq;
    }

    public String getSrc() {
        return _src;
    }

    public String getBody() {
        return _body;
    }
}
