package com.ibm.clio.nrengine.parser;

import com.ibm.clio.nrengine.syntax.exp.BinOpAdd;
import com.ibm.clio.nrengine.syntax.exp.BinOpDiv;
import com.ibm.clio.nrengine.syntax.exp.BinOpMul;
import com.ibm.clio.nrengine.syntax.exp.BinOpSub;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionFunCall;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.Null;
import com.ibm.clio.nrengine.syntax.exp.NumberValue;
import com.ibm.clio.nrengine.syntax.exp.StringValue;
import com.ibm.clio.nrengine.syntax.exp.UnOpProj;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.TypeConstants;

import java.util.Vector;

/**
 * Turns the parse tree of a function body into an engine expression: $k becomes the variable
 * named "$k" (index k), which ParamLiberatorVisitor replaces by the k-th source variable; calls,
 * the four operators, constants, ? (the unknown value) and dotted names become the matching
 * expressions. Every other node keeps the print-and-descend of the default visitor.
 */
public class CodiTreeVisitor extends CodiParserVisitorImpl
{
	public CodiTreeVisitor() {
		super();
	}

	/** The result of the first child */
	private Object first(SimpleNode node, Object data) {
		return node.jjtGetChild(0).jjtAccept(this, data);
	}

	private Expression child(SimpleNode node, int i, Object data) {
		return (Expression) node.jjtGetChild(i).jjtAccept(this, data);
	}

	public Object visit(AST_top node, Object data) { return first(node, data); }
	public Object visit(AST_black_box node, Object data) { return first(node, data); }
	public Object visit(AST_NCplxMathExp node, Object data) { return first(node, data); }

	public Object visit(AST_NAdd node, Object data) {
		return new BinOpAdd(child(node, 0, data), child(node, 1, data));
	}

	public Object visit(AST_NSub node, Object data) {
		return new BinOpSub(child(node, 0, data), child(node, 1, data));
	}

	public Object visit(AST_NMul node, Object data) {
		return new BinOpMul(child(node, 0, data), child(node, 1, data));
	}

	public Object visit(AST_NDiv node, Object data) {
		return new BinOpDiv(child(node, 0, data), child(node, 1, data));
	}

	public Object visit(AST_NArgumentRef node, Object data) {
		String k = (String) node.jjtGetValue();
		ExpressionVariable v = new ExpressionVariable("$" + k);
		v.setIndex(Integer.parseInt(k));
		return v;
	}

	public Object visit(AST_NFunCall node, Object data) {
		ExpressionFunCall call = new ExpressionFunCall(new ExpressionVariable((String) node.jjtGetValue()));
		Vector args = (Vector) first(node, data);
		for (int i = 0, imax = args.size(); i < imax; i++)
			call.pushArgValue((Expression) args.elementAt(i));
		return call;
	}

	/** The arguments of a call, a Vector of Expression */
	public Object visit(AST_args_values node, Object data) {
		Vector args = new Vector();
		for (int i = 0, imax = node.jjtGetNumChildren(); i < imax; i++)
			args.addElement(child(node, i, data));
		return args;
	}

	/** name.label.label: the variable, projected on each label in turn */
	public Object visit(AST_NPath node, Object data) {
		Expression exp = new ExpressionVariable((String) node.jjtGetValue());
		for (int i = 0, imax = node.jjtGetNumChildren(); i < imax; i++)
			exp = new UnOpProj(exp, (AtomicLabel) node.jjtGetChild(i).jjtAccept(this, data));
		return exp;
	}

	/** [@]name[?][#]; an attribute's label keeps its @, as the schemas name it */
	public Object visit(AST_atomic_label node, Object data) {
		String name = (String) node.jjtGetValue();
		boolean isAttribute = false, isOptional = false, isNullable = false;
		for (int i = 0, imax = node.jjtGetNumChildren(); i < imax; i++) {
			Node flag = node.jjtGetChild(i);
			if (flag instanceof AST_NAttr)
				isAttribute = true;
			else if (flag instanceof AST_NOptional)
				isOptional = true;
			else if (flag instanceof AST_NNull)
				isNullable = true;
		}
		return new AtomicLabel(isAttribute ? "@" + name : name, isAttribute, isNullable, isOptional);
	}

	public Object visit(AST_NStringValue node, Object data) {
		return new StringValue(unquote((String) node.jjtGetValue()));
	}

	public Object visit(AST_NCharValue node, Object data) {
		return new StringValue(unquote((String) node.jjtGetValue()));
	}

	public Object visit(AST_NIntValue node, Object data) {
		return new NumberValue((String) node.jjtGetValue(), TypeConstants.indexOf("int"));
	}

	public Object visit(AST_NFloatValue node, Object data) {
		return new NumberValue((String) node.jjtGetValue(), TypeConstants.indexOf("float"));
	}

	public Object visit(AST_NTrue node, Object data) {
		return new NumberValue("true", TypeConstants.BOOLEAN);
	}

	public Object visit(AST_NFalse node, Object data) {
		return new NumberValue("false", TypeConstants.BOOLEAN);
	}

	public Object visit(AST_NUnknown node, Object data) {
		return new Null();
	}

	/**
	 * The text of a literal without its quotes; a backslash takes the next character as it is,
	 * except \n, \t and \r.
	 */
	private static String unquote(String literal) {
		StringBuffer buf = new StringBuffer();
		for (int i = 1, imax = literal.length() - 1; i < imax; i++) {
			char c = literal.charAt(i);
			if (c == '\\') {
				c = literal.charAt(++i);
				if (c == 'n')
					c = '\n';
				else if (c == 't')
					c = '\t';
				else if (c == 'r')
					c = '\r';
			}
			buf.append(c);
		}
		return buf.toString();
	}
}
