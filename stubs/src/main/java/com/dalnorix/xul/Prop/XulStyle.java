// Stand-in for the UI engine (one style of a view), written from the app's callers.
package com.dalnorix.xul.Prop;

import com.dalnorix.xul.Utils.XulPropParser;
import com.dalnorix.xul.XulView;

public class XulStyle {
	private final XulView _owner;
	private final String _name;
	private final String _value;
	private final String _binding;

	public XulStyle(XulView owner, String name, String value, String binding) {
		_owner = owner;
		_name = name;
		_value = value;
		_binding = binding;
	}

	public String getStringValue() {
		return _owner == null ? _value : _owner.resolveValue(_value, _binding, null);
	}

	public Object getParsedValue() {
		return XulPropParser.parse(_name, getStringValue());
	}
}
