package com.dalnorix.data.acquisition.data2.parser;

import java.util.List;

/**
 * Turns a batch of report beans into the JSON body that is posted.
 */
public interface IDataParser {
    String parse(List list);
}
