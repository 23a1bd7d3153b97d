/*
 * IDataParser that serializes a batch of beans with fastjson's JSON.toJSONString.
 */
package com.dalnorix.data.acquisition.data2.parser;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class FastJsonParser implements IDataParser {
    @Override
    public String parse(List list) {
        return JSON.toJSONString(list);
    }
}
