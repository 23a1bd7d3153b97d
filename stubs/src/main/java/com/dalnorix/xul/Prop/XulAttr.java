// Stand-in for the UI engine (one attribute of a view), written from the app's callers.
package com.dalnorix.xul.Prop;

import com.dalnorix.xul.Utils.XulPropParser;
import com.dalnorix.xul.XulView;

public class XulAttr {
	private final XulView _owner;
	private final String _name;
	private final String _value;
	private final String _binding;
	private final String _script;

	public XulAttr(XulView owner, String name, String value, String binding, String script) {
		_owner = owner;
		_name = name;
		_value = value;
		_binding = binding;
		_script = script;
	}

	public String getName() {
		return _name;
	}

	public String getStringValue() {
		return _owner == null ? _value : _owner.resolveValue(_value, _binding, _script);
	}

	public Object getParsedValue() {
		return XulPropParser.parse(_name, getStringValue());
	}

	public String getBinding() {
		return _binding;
	}
}
