package com.ibm.clio.nrengine.syntax.meta;

import com.ibm.clio.nrengine.syntax.Visitor;

/**
 * A user-defined function: a name and its body, kept as text.
 */
public class FunctionDeclaration extends Declaration {

	private String _body;

	public FunctionDeclaration(String name, String body) {
		super(name);
		_body = body;
	}

	public String getBody() {
		return _body;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// Output looks like "Function <name> = <body>;".
		buf.append("Function ");
		super.toString(0, buf, data);
		buf.append(" = ").append(_body).append(";");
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
