// Stand-in for the UI engine (list type of view lookups), written from the app's callers.
package com.dalnorix.xul.Utils;

import java.util.ArrayList;

public class XulArrayList<T> extends ArrayList<T> {
}
