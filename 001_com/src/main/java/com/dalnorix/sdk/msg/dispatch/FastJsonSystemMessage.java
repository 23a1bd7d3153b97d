/*
 * Adapts a fastjson-mapped payload to SystemMessage. The JSON keys type, subType, content and
 * currentTimeMillis bind to the string fields through the underscore accessors. getType and
 * getSubType turn the stored strings into ints for the dispatcher. The three SystemMessage getters
 * are left out of JSON, so they never compete with the mapped keys.
 */
package com.dalnorix.sdk.msg.dispatch;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class FastJsonSystemMessage extends SystemMessage {

    @JSONField(name = "type")
    String _type = "";
    @JSONField(name = "subType")
    String _subType = "";
    @JSONField(name = "content")
    String _content;
    @JSONField(name = "currentTimeMillis")
    String _timestamp;

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    public String get_subType() {
        return _subType;
    }

    public void set_subType(String _subType) {
        this._subType = _subType;
    }

    public String get_content() {
        return _content;
    }

    public void set_content(String _content) {
        this._content = _content;
    }

    public String get_timestamp() {
        return _timestamp;
    }

    public void set_timestamp(String _timestamp) {
        this._timestamp = _timestamp;
    }

    /**
     * Hidden from both directions of JSON mapping, so fastjson only sees the string form under the
     * key type.
     */
    @JSONField(serialize = false, deserialize = false)
    @Override
    public int getType() {
        int type = 0;
        try {
            // A non-numeric, empty or null string prints the stack trace and yields 0; for example
            // "3" gives 3, while the default "" or "abc" gives 0.
            type = Integer.parseInt(_type);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return type;
    }

    @JSONField(serialize = false, deserialize = false)
    @Override
    public int getSubType() {
        int subType = 0;
        try {
            // Same fallback as getType: an unparsable subType string reads as 0.
            subType = Integer.parseInt(_subType);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return subType;
    }

    @JSONField(serialize = false, deserialize = false)
    @Override
    public String getContent() {
        return _content;
    }
}
