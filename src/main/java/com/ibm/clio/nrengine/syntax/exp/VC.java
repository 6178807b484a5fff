package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.util.Visitors;

import java.util.Vector;

/**
 * A value correspondence: the value of the target path is a function of the values of the source
 * paths. The condition is "target variable = function"; once typed, source path k is
 * LocalVariable(k) and the target is LocalVariable(number of sources).
 */
public class VC extends Node {

	private String _name;
	private Vector _srcPaths;
	private Path _trgPath;
	private BinOpEqual _cond;

	public VC(String name, Vector srcPaths, Path trgPath, BinOpEqual cond) {
		_name = name;
		_srcPaths = srcPaths;
		_trgPath = trgPath;
		_cond = cond;
	}

	public String getName() {
		return _name;
	}

	/**
	 * The source paths, a Vector of Path, in order.
	 */
	public Vector getSourcePaths() {
		return _srcPaths;
	}

	public Path getTargetPath() {
		return _trgPath;
	}

	public BinOpEqual getCondition() {
		return _cond;
	}

	public void setCondition(BinOpEqual cond) {
		_cond = cond;
	}

	/**
	 * [0] a Vector with the XPath of each source path, [1] the XPath of the target path, [2] the
	 * name, [3] the function body, or null when the target takes the value of the one source
	 * path as it is.
	 */
	public Vector toXPath(Context ctx) {
		Vector result = new Vector(4);
		Vector srcXPaths = new Vector();
		for (int i = 0, imax = _srcPaths.size(); i < imax; i++)
			srcXPaths.addElement(((Path) _srcPaths.elementAt(i)).toXPath(ctx));
		result.addElement(srcXPaths);
		result.addElement(_trgPath.toXPath(ctx));
		result.addElement(_name);
		result.addElement(getFunctionBody(ctx));
		return result;
	}

	/**
	 * The right side of the condition in the syntax the function parser reads inside "@[...]@"
	 * (ClioUIExpressionVisitor). Null when there is one source path and the right side is its
	 * variable alone.
	 */
	private String getFunctionBody(Context ctx) {
		Expression right = _cond.getRight();
		if (_srcPaths.size() == 1 && sourceIndex(right) == 0)
			return null;
		return (String) right.accept(Visitors.ClioUIExpressionVisitorVar, new Object[] { this, ctx });
	}

	/**
	 * The 0-based number of the source path the expression stands for, or -1.
	 */
	public int sourceIndex(Expression exp) {
		if (exp instanceof LocalVariable) {
			int idx = ((LocalVariable) exp).getIndex();
			return (idx >= 0 && idx < _srcPaths.size()) ? idx : -1;
		}
		if ((exp instanceof ExpressionVariable) && !(exp instanceof SchemaVariable)) {
			// before typing, a source variable is named after its path's variable
			String name = ((ExpressionVariable) exp).getName();
			for (int i = 0, imax = _srcPaths.size(); i < imax; i++) {
				if (((Path) _srcPaths.elementAt(i)).getVar().equals(name))
					return i;
			}
		}
		return -1;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// For example "vc1 = < {...} | {...} , {...} > (x2 = x0)".
		for (int i = 0; i < indent; i++)
			buf.append("    ");
		buf.append(_name).append(" = < ");
		for (int i = 0, imax = _srcPaths.size(); i < imax; i++) {
			if (i > 0)
				buf.append(" | ");
			((Path) _srcPaths.elementAt(i)).toString(0, buf, data);
		}
		buf.append(" , ");
		_trgPath.toString(0, buf, data);
		buf.append(" > ");
		_cond.toString(0, buf, data);
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public Object clone() {
		VC node = (VC) super.clone();
		node._srcPaths = (Vector) _srcPaths.clone();
		return node;
	}
}
