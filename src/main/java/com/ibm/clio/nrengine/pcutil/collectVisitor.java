/*
 * Walks an expression tree, passing one accumulator Vector through every visit and collecting
 * distinct function calls, arithmetic operators, atomic values and schema variables into it.
 * Composite expressions pass the accumulator through each child in order, type nodes leave it
 * untouched, and a node with no matching overload throws. The caller must start with a Vector as
 * soFar.
 */
package com.ibm.clio.nrengine.pcutil;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.AtomicValue;
import com.ibm.clio.nrengine.syntax.exp.BinaryOperatorArith;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionFunCall;
import com.ibm.clio.nrengine.syntax.exp.SchemaVariable;
import com.ibm.clio.nrengine.syntax.types.Type;

import java.util.Vector;

public class collectVisitor extends VisitorImpl {

    public collectVisitor() {
    }

    public Object visit(Node node, Object soFar) {
	throw new RuntimeException("collectVisitor::visit(Node, ...): "
				   + "Undefined visit/accept method for node "
				   + node.getClass().getName());
    }
			
    /**
     * Each child's result becomes the next child's input, so all leaves add to the same Vector;
     * with no children the input comes back unchanged.
     */
    public Object visit(Expression node, Object soFar) {
	int n = node.getNumChildren();
	for (int i = 0; i < n; i++) {
	    Node child = (Node)node.getChild(i);
	    soFar = child.accept(this, soFar);
	}
	return soFar;
    }

    /**
     * The call is kept whole and its arguments are not visited; indexOf compares with equals, so
     * an equal call already present is not added again.
     */
    public Object visit(ExpressionFunCall funCall, Object soFar) {
	Vector elements = (Vector) soFar;
	if (elements.indexOf(funCall) == -1) {
	    elements.addElement(funCall);
	}
	return elements;
    }

    public Object visit(BinaryOperatorArith op, Object soFar) {
        Vector elements = (Vector) soFar;
        if (elements.indexOf(op) == -1) {
            elements.addElement(op);
        }
        return elements;
    }

    public Object visit(Type node, Object soFar) {
	return soFar;
    }

    public Object visit(AtomicValue node, Object soFar) {
	Vector elements = (Vector) soFar;
	if (elements.indexOf(node) == -1) {
	    elements.addElement(node);
	}
	return elements;
    }

    public Object visit(SchemaVariable node, Object soFar) {
	Vector elements = (Vector) soFar;
	if (elements.indexOf(node) == -1) {
	    elements.addElement(node);
	}
	return elements;
    }
  
}
