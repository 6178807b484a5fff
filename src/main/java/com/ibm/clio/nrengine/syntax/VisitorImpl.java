/*
 * Makes each visit overload defer to the overload for its direct superclass, so overriding one
 * overload also covers every class below it that is not overridden itself. Dispatch happens in two
 * steps: a node's accept picks the overload by the static type of this, then the chain climbs.
 * Node.accept passes itself as a Node, so a node class that does not override accept lands
 * straight on visit(Node) and skips every more specific overload. The data argument travels up the
 * chain unchanged, and the final result comes back unaltered.
 */
package com.ibm.clio.nrengine.syntax;

import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.AtomicValue;
import com.ibm.clio.nrengine.syntax.exp.BinOpAdd;
import com.ibm.clio.nrengine.syntax.exp.BinOpDiv;
import com.ibm.clio.nrengine.syntax.exp.BinOpEqual;
import com.ibm.clio.nrengine.syntax.exp.BinOpMul;
import com.ibm.clio.nrengine.syntax.exp.BinOpSub;
import com.ibm.clio.nrengine.syntax.exp.BinaryOperator;
import com.ibm.clio.nrengine.syntax.exp.BinaryOperatorArith;
import com.ibm.clio.nrengine.syntax.exp.BinaryOperatorBool;
import com.ibm.clio.nrengine.syntax.exp.ChoiceGenerator;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionFunCall;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.Generator;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.GenericFunction;
import com.ibm.clio.nrengine.syntax.exp.LocalVariable;
import com.ibm.clio.nrengine.syntax.exp.Null;
import com.ibm.clio.nrengine.syntax.exp.NumberValue;
import com.ibm.clio.nrengine.syntax.exp.Path;
import com.ibm.clio.nrengine.syntax.exp.SchemaVariable;
import com.ibm.clio.nrengine.syntax.exp.SetGenerator;
import com.ibm.clio.nrengine.syntax.exp.SkolemFunction;
import com.ibm.clio.nrengine.syntax.exp.StringValue;
import com.ibm.clio.nrengine.syntax.exp.UnOpChoice;
import com.ibm.clio.nrengine.syntax.exp.UnOpProj;
import com.ibm.clio.nrengine.syntax.exp.UnaryOperator;
import com.ibm.clio.nrengine.syntax.exp.VC;
import com.ibm.clio.nrengine.syntax.meta.ConstraintDeclaration;
import com.ibm.clio.nrengine.syntax.meta.Declaration;
import com.ibm.clio.nrengine.syntax.meta.FunctionDeclaration;
import com.ibm.clio.nrengine.syntax.meta.SchemaDeclaration;
import com.ibm.clio.nrengine.syntax.meta.Statement;
import com.ibm.clio.nrengine.syntax.meta.Statements;
import com.ibm.clio.nrengine.syntax.meta.Tableau;
import com.ibm.clio.nrengine.syntax.meta.TypeDeclaration;
import com.ibm.clio.nrengine.syntax.meta.TypeNameDeclaration;
import com.ibm.clio.nrengine.syntax.meta.VCDeclaration;
import com.ibm.clio.nrengine.syntax.types.AnyType;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.CollectionType;
import com.ibm.clio.nrengine.syntax.types.ComplexType;
import com.ibm.clio.nrengine.syntax.types.FreshType;
import com.ibm.clio.nrengine.syntax.types.Label;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.SimpleAtomicType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.syntax.types.UnionType;

/**
 * Default visitor: each overload hands the node on to the overload of its superclass, so a
 * visitor only overrides the classes it cares about. The root, visit(Node), returns null; it walks
 * no children and copies nothing.
 */
public class VisitorImpl implements Visitor {

	/**
	 * End of every chain, so a visitor that overrides only some overloads gets null for each node
	 * whose chain misses them.
	 */
	public Object visit(Node node, Object data) {
		return null;
	}

	public Object visit(Label node, Object data) {
		return visit((Node) node, data);
	}

	public Object visit(AtomicLabel node, Object data) {
		// AtomicLabel climbs AtomicLabel, Label, Node: two steps to the root.
		return visit((Label) node, data);
	}

	/**
	 * Types and expressions meet only at visit(Node), so an override of visit(Expression) never
	 * sees a type node.
	 */
	public Object visit(Type node, Object data) {
		return visit((Node) node, data);
	}

	public Object visit(AtomicType node, Object data) {
		return visit((Type) node, data);
	}

	/**
	 * For example, SimpleAtomicType climbs SimpleAtomicType, AtomicType, Type, Node.
	 */
	public Object visit(SimpleAtomicType node, Object data) {
		return visit((AtomicType) node, data);
	}

	/**
	 * AnyType passes through AtomicType, so an override of visit(AtomicType) also receives AnyType
	 * nodes, such as the type of an ExpressionFunCall.
	 */
	public Object visit(AnyType node, Object data) {
		return visit((AtomicType) node, data);
	}

	/**
	 * FreshType and TypeVariable go straight to Type, skipping both AtomicType and ComplexType.
	 */
	public Object visit(FreshType node, Object data) {
		return visit((Type) node, data);
	}

	public Object visit(TypeVariable node, Object data) {
		return visit((Type) node, data);
	}

	public Object visit(ComplexType node, Object data) {
		return visit((Type) node, data);
	}

	/**
	 * RecordType and UnionType share visit(ComplexType).
	 */
	public Object visit(RecordType node, Object data) {
		return visit((ComplexType) node, data);
	}

	public Object visit(UnionType node, Object data) {
		return visit((ComplexType) node, data);
	}

	/**
	 * CollectionType sits beside ComplexType, not under it, so an override of visit(ComplexType)
	 * does not see SetType.
	 */
	public Object visit(CollectionType node, Object data) {
		return visit((Type) node, data);
	}

	public Object visit(SetType node, Object data) {
		return visit((CollectionType) node, data);
	}

	/**
	 * Catch-all for every expression kind below. ParamLiberatorVisitor overrides it to rewrite
	 * children in place.
	 */
	public Object visit(Expression node, Object data) {
		return visit((Node) node, data);
	}

	/**
	 * SchemaVariable and LocalVariable both pass through here, so an override here takes over
	 * variables only and leaves other expressions to visit(Expression).
	 */
	public Object visit(ExpressionVariable node, Object data) {
		return visit((Expression) node, data);
	}

	public Object visit(SchemaVariable node, Object data) {
		return visit((ExpressionVariable) node, data);
	}

	public Object visit(LocalVariable node, Object data) {
		return visit((ExpressionVariable) node, data);
	}

	public Object visit(UnaryOperator node, Object data) {
		return visit((Expression) node, data);
	}

	public Object visit(UnOpProj node, Object data) {
		return visit((UnaryOperator) node, data);
	}

	/**
	 * UnOpProj and UnOpChoice share visit(UnaryOperator) before reaching Expression.
	 */
	public Object visit(UnOpChoice node, Object data) {
		return visit((UnaryOperator) node, data);
	}

	public Object visit(BinaryOperator node, Object data) {
		return visit((Expression) node, data);
	}

	public Object visit(BinaryOperatorBool node, Object data) {
		return visit((BinaryOperator) node, data);
	}

	/**
	 * BinOpEqual climbs five steps: BinOpEqual, BinaryOperatorBool, BinaryOperator, Expression,
	 * Node.
	 */
	public Object visit(BinOpEqual node, Object data) {
		return visit((BinaryOperatorBool) node, data);
	}

	/**
	 * Arithmetic and boolean operators are sibling branches that join at visit(BinaryOperator).
	 */
	public Object visit(BinaryOperatorArith node, Object data) {
		return visit((BinaryOperator) node, data);
	}

	/**
	 * The four arithmetic operators all pass through visit(BinaryOperatorArith).
	 */
	public Object visit(BinOpAdd node, Object data) {
		return visit((BinaryOperatorArith) node, data);
	}

	public Object visit(BinOpSub node, Object data) {
		return visit((BinaryOperatorArith) node, data);
	}

	public Object visit(BinOpMul node, Object data) {
		return visit((BinaryOperatorArith) node, data);
	}

	public Object visit(BinOpDiv node, Object data) {
		return visit((BinaryOperatorArith) node, data);
	}

	public Object visit(GenericFunction node, Object data) {
		return visit((Expression) node, data);
	}

	public Object visit(SkolemFunction node, Object data) {
		return visit((GenericFunction) node, data);
	}

	/**
	 * SkolemFunction and ExpressionFunCall meet at visit(GenericFunction).
	 */
	public Object visit(ExpressionFunCall node, Object data) {
		return visit((GenericFunction) node, data);
	}

	public Object visit(AtomicValue node, Object data) {
		return visit((Expression) node, data);
	}

	public Object visit(StringValue node, Object data) {
		return visit((AtomicValue) node, data);
	}

	/**
	 * StringValue and NumberValue meet at visit(AtomicValue).
	 */
	public Object visit(NumberValue node, Object data) {
		return visit((AtomicValue) node, data);
	}

	/**
	 * Null skips AtomicValue and goes straight to Expression, so an override of visit(AtomicValue)
	 * does not see it.
	 */
	public Object visit(Null node, Object data) {
		return visit((Expression) node, data);
	}

	/**
	 * VC is not an expression; it joins the root directly.
	 */
	public Object visit(VC node, Object data) {
		return visit((Node) node, data);
	}

	/**
	 * Generators bypass visit(Expression) even though each holds an expression, so an
	 * expression-only visitor does not descend into them by itself.
	 */
	public Object visit(Generator node, Object data) {
		return visit((Node) node, data);
	}

	public Object visit(SetGenerator node, Object data) {
		return visit((Generator) node, data);
	}

	/**
	 * SetGenerator and ChoiceGenerator share visit(Generator).
	 */
	public Object visit(ChoiceGenerator node, Object data) {
		return visit((Generator) node, data);
	}

	public Object visit(GeneratorList node, Object data) {
		return visit((Node) node, data);
	}

	/**
	 * GeneratorList and ConditionList each go straight to Node.
	 */
	public Object visit(ConditionList node, Object data) {
		return visit((Node) node, data);
	}

	public Object visit(Tableau node, Object data) {
		return visit((Node) node, data);
	}

	public Object visit(AtomicTableau node, Object data) {
		return visit((Tableau) node, data);
	}

	/**
	 * Path climbs Path, AtomicTableau, Tableau, Node.
	 */
	public Object visit(Path node, Object data) {
		return visit((AtomicTableau) node, data);
	}

	/**
	 * AtomicConstraint joins Tableau directly, not AtomicTableau, although its children are
	 * AtomicTableaux.
	 */
	public Object visit(AtomicConstraint node, Object data) {
		return visit((Tableau) node, data);
	}

	/**
	 * Statements is a separate branch from Statement and reaches Node without passing
	 * visit(Statement).
	 */
	public Object visit(Statements node, Object data) {
		return visit((Node) node, data);
	}

	public Object visit(Statement node, Object data) {
		return visit((Node) node, data);
	}

	public Object visit(Declaration node, Object data) {
		return visit((Statement) node, data);
	}

	/**
	 * Each declaration kind meets the others at visit(Declaration), then climbs through Statement.
	 */
	public Object visit(SchemaDeclaration node, Object data) {
		return visit((Declaration) node, data);
	}

	public Object visit(TypeDeclaration node, Object data) {
		return visit((Declaration) node, data);
	}

	public Object visit(TypeNameDeclaration node, Object data) {
		return visit((Declaration) node, data);
	}

	public Object visit(ConstraintDeclaration node, Object data) {
		return visit((Declaration) node, data);
	}

	public Object visit(FunctionDeclaration node, Object data) {
		return visit((Declaration) node, data);
	}

	public Object visit(VCDeclaration node, Object data) {
		return visit((Declaration) node, data);
	}
}
