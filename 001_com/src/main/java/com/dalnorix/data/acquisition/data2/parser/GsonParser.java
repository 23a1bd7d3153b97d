/*
 * IDataParser backed by Gson; each parser builds one Gson instance and reuses it.
 */
package com.dalnorix.data.acquisition.data2.parser;

import com.google.gson.Gson;

import java.util.List;

public class GsonParser implements IDataParser {
    private final Gson gson = new Gson();

    @Override
    public String parse(List list) {
        return gson.toJson(list);
    }
}
