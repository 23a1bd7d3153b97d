// Stand-in for the UI engine (script context handed to @ScriptMethod handlers), written from the app's callers.
package com.dalnorix.xul.Script;

public interface IScriptContext {
}
