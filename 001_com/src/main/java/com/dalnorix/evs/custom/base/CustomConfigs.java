package com.dalnorix.evs.custom.base;

import android.util.Pair;
import android.util.SparseArray;

import com.dalnorix.xul.XulDataNode;

public class CustomConfigs {
	private SparseArray<Pair<String, String>> props;

	public void addProp(Pair<String, String> prop) {
		if (props == null) {
			props = new SparseArray<Pair<String, String>>();
		}

		// Props are keyed by the name's hash code, so a repeated name replaces the earlier value.
		// Two names with equal hashes also overwrite each other. A null name throws.
		int k = getKey(prop);
		props.put(k, prop);
	}

	private int getKey(Pair<String, String> p) {
		return getKey(p.first);
	}

	private int getKey(String type) {
		return type.hashCode();
	}

	public String getPropValue(String name) {
		return getPropValue(name, "");
	}

	public String getPropValue(String name, String def) {
		// When nothing was ever added this returns def, the same as for any missing name.
		if (props == null || props.size() == 0) {
			return def;
		}

		Pair<String, String> prop = props.get(getKey(name), null);
		if (prop != null) {
			return prop.second;
		}

		return def;
	}

	/**
	 * Missing attrs or no "configs" child yields an empty config whose lookups all return their default.
	 */
	public static CustomConfigs parse(XulDataNode attrs) {
		if (attrs == null) {
			return new CustomConfigs();
		}
		XulDataNode configs = attrs.getChildNode("configs");
		if (configs == null) {
			return new CustomConfigs();
		}

		CustomConfigs customConfigs = new CustomConfigs();

		for (XulDataNode prop = configs.getFirstChild(); prop != null; prop = prop.getNext()) {
			String name = prop.getAttributeValue("name");
			String data = prop.getValue();
			Pair<String, String> p = new Pair<String, String>(name, data);
			customConfigs.addProp(p);
		}

		return customConfigs;
	}
}
