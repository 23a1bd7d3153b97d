// Stand-in for the UI engine (script-side object), written from the app's callers.
package com.dalnorix.xul.Script;

public interface IScriptableObject {
	IScriptableObject getObjectValue();

	Object getUnwrappedObject();
}
