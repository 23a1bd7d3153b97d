/*
 * Returns each setting key unchanged as its inner key, so null yields null.
 */
package com.dalnorix.plugin.globalconfig;

public class SettingMapping {
	public static String getInnerKey(String key) {
		return key;
	}

}
