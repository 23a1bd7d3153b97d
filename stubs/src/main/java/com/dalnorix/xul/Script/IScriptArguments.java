// Stand-in for the UI engine (arguments of a layout script call), written from the app's callers.
package com.dalnorix.xul.Script;

public interface IScriptArguments {
	int size();

	String getString(int idx);

	IScriptableObject getScriptableObject(int idx);
}
