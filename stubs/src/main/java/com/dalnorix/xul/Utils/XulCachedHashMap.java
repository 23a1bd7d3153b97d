// Stand-in for the UI engine (map), written from the app's callers.
package com.dalnorix.xul.Utils;

import java.util.HashMap;

public class XulCachedHashMap<K, V> extends HashMap<K, V> {
}
