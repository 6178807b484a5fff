package com.ibm.clio.nrengine.syntax.meta;

import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.syntax.exp.VC;

/**
 * A named value correspondence; the VC is child 0.
 */
public class VCDeclaration extends Declaration {

	public VCDeclaration(String name, VC vc) {
		super(name);
		addChild(vc);
	}

	public VC getVC() {
		return (VC) getChild(0);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// Output looks like "VC <vc>;"; the VC prints its own name.
		buf.append("VC ");
		getVC().toString(0, buf, data);
		buf.append(";");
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
