package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.types.Type;

import java.util.Vector;

/**
 * A named function applied to arguments. The arguments are the children; the name is a field.
 */
abstract public class GenericFunction extends Expression {

	protected String _name;

	public GenericFunction(String name, Type t) {
		_name = name;
		setType(t);
	}

	public GenericFunction(String name, Type t, Vector args) {
		this(name, t);
		for (int i = 0, imax = args.size(); i < imax; i++)
			addChild(args.elementAt(i));
	}

	public String getName() {
		return _name;
	}

	public int argSize() {
		return getNumChildren();
	}

	public Expression getArg(int i) {
		return (Expression) getChild(i);
	}

	/**
	 * The live Vector of arguments: removing from it removes the argument from the function.
	 */
	public Vector getArgs() {
		return _children;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// For example "f(x0, x1)".
		buf.append(_name).append("(");
		for (int i = 0, imax = argSize(); i < imax; i++) {
			if (i > 0)
				buf.append(", ");
			getArg(i).toString(0, buf, data);
		}
		buf.append(")");
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		GenericFunction arg = (GenericFunction) obj;
		if (_name == null ? arg._name != null : !_name.equals(arg._name))
			return false;
		return _children.equals(arg._children);
	}

	@Override
	public int hashCode() {
		return (_name == null ? 0 : _name.hashCode()) ^ _children.hashCode();
	}
}
