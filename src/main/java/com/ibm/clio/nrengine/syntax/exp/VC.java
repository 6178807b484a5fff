package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.Visitor;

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
	 * The right side of the condition in the syntax the function parser reads inside "@[...]@":
	 * source path k as $k+1, calls as name(args), arithmetic as (l op r), strings quoted, the
	 * unknown value as ?, and schema variables by their name in ctx. Null when there is one
	 * source path and the right side is its variable alone.
	 */
	private String getFunctionBody(Context ctx) {
		Expression right = _cond.getRight();
		if (_srcPaths.size() == 1 && sourceIndex(right) == 0)
			return null;
		StringBuffer buf = new StringBuffer();
		printBody(right, buf, ctx);
		return buf.toString();
	}

	/**
	 * The 0-based number of the source path the expression stands for, or -1.
	 */
	private int sourceIndex(Expression exp) {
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

	private void printBody(Expression exp, StringBuffer buf, Context ctx) {
		int k = sourceIndex(exp);
		if (k != -1) {
			buf.append("$").append(k + 1);
		} else if (exp instanceof GenericFunction) {
			GenericFunction f = (GenericFunction) exp;
			buf.append(f.getName()).append("(");
			for (int i = 0, imax = f.argSize(); i < imax; i++) {
				if (i > 0)
					buf.append(", ");
				printBody(f.getArg(i), buf, ctx);
			}
			buf.append(")");
		} else if (exp instanceof BinaryOperator) {
			BinaryOperator op = (BinaryOperator) exp;
			buf.append("(");
			printBody(op.getLeft(), buf, ctx);
			buf.append(" ").append(op.op()).append(" ");
			printBody(op.getRight(), buf, ctx);
			buf.append(")");
		} else if (exp instanceof StringValue) {
			String val = ((StringValue) exp).getValue();
			buf.append("\"");
			for (int i = 0; i < val.length(); i++) {
				char c = val.charAt(i);
				if (c == '"' || c == '\\')
					buf.append('\\').append(c);
				else if (c == '\n')
					buf.append("\\n");
				else if (c == '\r')
					buf.append("\\r");
				else
					buf.append(c);
			}
			buf.append("\"");
		} else if (exp instanceof AtomicValue) {
			buf.append(((AtomicValue) exp).valueAsString());
		} else if (exp instanceof Null) {
			buf.append("?");
		} else {
			// a dotted name: the variable (a schema root once typed) and its labels
			exp.toString(0, buf, ctx);
		}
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
