/*
 * Holds a shared, mutable list of tag keywords, preset with "player".
 */
package com.dalnorix.tianwei.sdk.utils;

import java.util.ArrayList;

public class TagKeywords {

    public static ArrayList<String> keyWords = new ArrayList<>();

    static {
        keyWords.add("player");
    }

}
