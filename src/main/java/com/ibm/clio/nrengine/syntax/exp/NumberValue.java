package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Visitor;

/**
 * An unquoted constant: a number (int 12, float 19, ...) or true/false (boolean 21). The text is
 * kept as written and printed without quotes.
 */
public class NumberValue extends AtomicValue implements Cloneable {

	private String _value;

	public NumberValue(String val, int id) {
		super(id);
		_value = val;
	}

	public String getValue() {
		return _value;
	}

	@Override
	public String valueAsString() {
		return _value;
	}

	@Override
	public String toString() {
		return _value;
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public Object clone() {
		return super.clone();
	}
}
