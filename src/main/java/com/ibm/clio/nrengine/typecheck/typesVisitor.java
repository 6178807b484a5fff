package com.ibm.clio.nrengine.typecheck;

import com.ibm.clio.nrengine.deBruijn.Binding;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.deBruijn.TypeAbbBind;
import com.ibm.clio.nrengine.deBruijn.TypeVarBind;
import com.ibm.clio.nrengine.deBruijn.VarBind;
import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.AtomicValue;
import com.ibm.clio.nrengine.syntax.exp.BinOpEqual;
import com.ibm.clio.nrengine.syntax.exp.BinaryOperator;
import com.ibm.clio.nrengine.syntax.exp.BinaryOperatorArith;
import com.ibm.clio.nrengine.syntax.exp.ChoiceGenerator;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.Generator;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.GenericFunction;
import com.ibm.clio.nrengine.syntax.exp.LocalVariable;
import com.ibm.clio.nrengine.syntax.exp.Null;
import com.ibm.clio.nrengine.syntax.exp.Path;
import com.ibm.clio.nrengine.syntax.exp.SchemaVariable;
import com.ibm.clio.nrengine.syntax.exp.SetGenerator;
import com.ibm.clio.nrengine.syntax.exp.StringValue;
import com.ibm.clio.nrengine.syntax.exp.UnOpChoice;
import com.ibm.clio.nrengine.syntax.exp.UnOpProj;
import com.ibm.clio.nrengine.syntax.exp.VC;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.CollectionType;
import com.ibm.clio.nrengine.syntax.types.ComplexType;
import com.ibm.clio.nrengine.syntax.types.FreshType;
import com.ibm.clio.nrengine.syntax.types.Label;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.util.AssociativeArray;

import java.util.Vector;

/**
 * Types declarations, tableaux, paths, VCs and expressions against a Context. The data is an
 * Object[4]: [0] the Context, [1] the base (the Context size before any local binding), [2] the
 * Vector of TypeVariables for backPatch, [3] the schema kind (may be null).
 * <p>
 * Every generator binds its variable at the end of [0], so the generator k of a tableau sits at
 * position [1]+k and its variable is typed LocalVariable(k). A name found before [1] is a
 * SchemaVariable whose index is its position in the Context. Expressions, generators and
 * tableaux come back as new nodes; types come back as they are.
 */
public class typesVisitor extends VisitorImpl {

	/** the suffix of the type variables that cut off a recursion */
	private static final String RECURSIVE_SUFFIX = "_ClioRecursiveType_";

	public typesVisitor() {
	}

	/**
	 * Fallback for node types without an overload, so an unhandled kind fails loudly rather than
	 * being skipped.
	 */
	@Override
	public Object visit(Node node, Object data) {
		throw new RuntimeException(new StringBuffer().append(getClass().getName()).append(":No visit method for ")
				.append(node.getClass().getName()).toString());
	}

	/* Types: walked for their type variables, returned as they are */

	@Override
	public Object visit(AtomicType node, Object data) {
		return node;
	}

	@Override
	public Object visit(FreshType node, Object data) {
		return node;
	}

	/**
	 * The variable goes to the backPatch Vector. A variable that cuts off a recursion is left out
	 * by backPatch; it gets here the slot of the declaration being typed, the type it occurs in.
	 */
	@Override
	public Object visit(TypeVariable node, Object data) {
		Object[] args = (Object[]) data;
		((Vector) args[2]).addElement(node);
		if (node.getIndex() == -1 && node.getName().endsWith(RECURSIVE_SUFFIX))
			node.setIndex(((Integer) args[1]).intValue());
		return node;
	}

	@Override
	public Object visit(ComplexType node, Object data) {
		AssociativeArray fields = node.getFields();
		for (int i = 0, imax = fields.size(); i < imax; i++)
			((Type) fields.elementAt(i)).accept(this, data);
		return node;
	}

	@Override
	public Object visit(CollectionType node, Object data) {
		node.getCollectionType().accept(this, data);
		return node;
	}

	/* Expressions */

	/**
	 * A name bound at or after the base is the local variable of that generator; any other name
	 * is looked up as a schema root of the kind (of any kind when the kind is null).
	 */
	@Override
	public Object visit(ExpressionVariable node, Object data) {
		Object[] args = (Object[]) data;
		Context ctx = (Context) args[0];
		int base = ((Integer) args[1]).intValue();
		String name = node.getName();

		// a quoted name is a constant ("Define Value..." sends one as a source path)
		if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
			return new StringValue(name.substring(1, name.length() - 1));

		for (int pos = ctx.size() - 1; pos >= base; pos--) {
			Binding b = ctx.getBinding(pos);
			if ((b instanceof VarBind) && name.equals(ctx.getName(pos))) {
				LocalVariable v = new LocalVariable(pos - base);
				v.setType(((VarBind) b).getType());
				return v;
			}
		}

		int pos = -1;
		if (args[3] == null) {
			for (int i = base - 1; i >= 0 && pos == -1; i--) {
				if ((ctx.getBinding(i) instanceof VarBind) && name.equals(ctx.getName(i)))
					pos = i;
			}
		} else {
			pos = ctx.lookupVarBind(name, ((Integer) args[3]).intValue());
		}
		if (pos == -1)
			throw new RuntimeException(new StringBuffer().append("Variable ").append(name).append(" is undefined").toString());
		SchemaVariable v = new SchemaVariable(pos);
		v.setType(((VarBind) ctx.getBinding(pos)).getType());
		return v;
	}

	@Override
	public Object visit(SchemaVariable node, Object data) {
		return node;
	}

	@Override
	public Object visit(LocalVariable node, Object data) {
		return node;
	}

	/**
	 * The label becomes the record's own key, which carries the optional and nullable flags.
	 */
	@Override
	public Object visit(UnOpProj node, Object data) {
		Expression exp = (Expression) node.getExp().accept(this, data);
		ComplexType t = exposeComplexType(exp, node.getLabel(), (Context) ((Object[]) data)[0]);
		int i = t.getFieldNum(node.getLabel());
		UnOpProj newNode = new UnOpProj(exp, (Label) t.getKey(i));
		newNode.setType((Type) t.getElement(i));
		return newNode;
	}

	@Override
	public Object visit(UnOpChoice node, Object data) {
		Expression exp = (Expression) node.getExp().accept(this, data);
		ComplexType t = exposeComplexType(exp, node.getLabel(), (Context) ((Object[]) data)[0]);
		int i = t.getFieldNum(node.getLabel());
		UnOpChoice newNode = new UnOpChoice(exp, (Label) t.getKey(i));
		newNode.setType((Type) t.getElement(i));
		return newNode;
	}

	/**
	 * The record or union an expression yields, when it has a field with the label.
	 */
	private ComplexType exposeComplexType(Expression exp, Label label, Context ctx) {
		Type t = exp.getType();
		if (t instanceof TypeVariable)
			t = completelyExposeTypeVariable((TypeVariable) t, ctx);
		if (!(t instanceof ComplexType) || ((ComplexType) t).getFieldNum(label) == -1)
			throw new RuntimeException(new StringBuffer().append("No field ").append(label.getName()).append(" in ")
					.append(exp).append(" : ").append(t).toString());
		return (ComplexType) t;
	}

	/**
	 * Both sides typed; a comparison keeps its boolean type.
	 */
	@Override
	public Object visit(BinaryOperator node, Object data) {
		BinaryOperator newNode = (BinaryOperator) node.clone();
		newNode.setChild(0, node.getLeft().accept(this, data));
		newNode.setChild(1, node.getRight().accept(this, data));
		return newNode;
	}

	/**
	 * An arithmetic operator takes the type of its left operand.
	 */
	@Override
	public Object visit(BinaryOperatorArith node, Object data) {
		BinaryOperator newNode = (BinaryOperator) visit((BinaryOperator) node, data);
		newNode.setType(newNode.getLeft().getType());
		return newNode;
	}

	/**
	 * The arguments are typed; the function keeps its type (AnyType for a call).
	 */
	@Override
	public Object visit(GenericFunction node, Object data) {
		GenericFunction newNode = (GenericFunction) node.clone();
		for (int i = 0, imax = node.argSize(); i < imax; i++)
			newNode.setChild(i, node.getArg(i).accept(this, data));
		return newNode;
	}

	@Override
	public Object visit(AtomicValue node, Object data) {
		return node;
	}

	@Override
	public Object visit(Null node, Object data) {
		return node;
	}

	/* Generators and tableaux */

	/**
	 * The variable is bound to the element type of the set.
	 */
	@Override
	public Object visit(SetGenerator gen, Object data) {
		Expression exp = (Expression) gen.getExpression().accept(this, data);
		Type t = exp.getType();
		if (t instanceof TypeVariable)
			t = completelyExposeTypeVariable((TypeVariable) t, ((Context) ((Object[]) data)[0]));
		if (!(t instanceof CollectionType))
			throw new RuntimeException(new StringBuffer().append("Generator ").append(gen.getVar()).append(" ranges over ")
					.append(exp).append(", which is not a set").toString());
		bindVar(gen.getVar(), ((CollectionType) t).getCollectionType(), data);
		return new SetGenerator(gen.getVar(), exp);
	}

	/**
	 * The variable is bound to the type of the chosen alternative.
	 */
	@Override
	public Object visit(ChoiceGenerator gen, Object data) {
		Expression exp = (Expression) gen.getExpression().accept(this, data);
		bindVar(gen.getVar(), exp.getType(), data);
		return new ChoiceGenerator(gen.getVar(), exp);
	}

	private void bindVar(String var, Type t, Object data) {
		Object[] args = (Object[]) data;
		int kind = (args[3] == null) ? 0 : ((Integer) args[3]).intValue();
		((Context) args[0]).addBinding(var, new VarBind(t, kind));
	}

	private GeneratorList typeGenerators(GeneratorList gens, Object data) {
		GeneratorList newGens = new GeneratorList();
		for (int i = 0, imax = gens.size(); i < imax; i++)
			newGens.addGenerator((Generator) gens.getGenerator(i).accept(this, data));
		return newGens;
	}

	/**
	 * The generators in order, then the conditions.
	 */
	@Override
	public Object visit(AtomicTableau node, Object data) {
		GeneratorList gens = typeGenerators(node.getGenerators(), data);
		ConditionList conds = node.getConditions();
		ConditionList newConds = new ConditionList();
		for (int i = 0, imax = conds.size(); i < imax; i++)
			newConds.addCondition((Expression) conds.getCondition(i).accept(this, data));
		return new AtomicTableau(gens, newConds);
	}

	@Override
	public Object visit(Path node, Object data) {
		GeneratorList gens = typeGenerators(node.getGenerators(), data);
		Expression exp = (Expression) node.getExpression().accept(this, data);
		return new Path(gens, node.getVar(), exp);
	}

	/**
	 * Each second tableau goes on from the locals of the first one.
	 */
	@Override
	public Object visit(AtomicConstraint node, Object data) {
		Object[] args = (Object[]) data;
		AtomicTableau first = (AtomicTableau) node.getFirstTableau().accept(this, data);
		Vector seconds = new Vector();
		for (int i = 0, imax = node.getNumSecondTableaux(); i < imax; i++) {
			Object[] secondArgs = { ((Context) args[0]).clone(), args[1], args[2], args[3] };
			seconds.addElement(node.getSecondTableau(i).accept(this, secondArgs));
		}
		return new AtomicConstraint(first, seconds);
	}

	/**
	 * The source paths are typed as source (kind 1), the target as target (kind 2), each in its
	 * own copy of the Context. The condition is typed with the variable of source path k bound
	 * at base+k and the target's after them, so it speaks of LocalVariable(k) and
	 * LocalVariable(number of sources).
	 */
	@Override
	public Object visit(VC node, Object data) {
		Object[] args = (Object[]) data;
		Context ctx = (Context) args[0];

		Vector srcPaths = node.getSourcePaths();
		Vector newSrcPaths = new Vector(srcPaths.size());
		for (int i = 0, imax = srcPaths.size(); i < imax; i++) {
			Object[] pathArgs = { ctx.clone(), args[1], args[2], new Integer(1) };
			newSrcPaths.addElement(((Path) srcPaths.elementAt(i)).accept(this, pathArgs));
		}
		Object[] pathArgs = { ctx.clone(), args[1], args[2], new Integer(2) };
		Path trgPath = (Path) node.getTargetPath().accept(this, pathArgs);

		Context condCtx = (Context) ctx.clone();
		for (int i = 0, imax = newSrcPaths.size(); i < imax; i++) {
			Path p = (Path) newSrcPaths.elementAt(i);
			condCtx.addBinding(p.getVar(), new VarBind(p.getExpression().getType(), 1));
		}
		condCtx.addBinding(trgPath.getVar(), new VarBind(trgPath.getExpression().getType(), 2));
		Object[] condArgs = { condCtx, args[1], args[2], args[3] };
		BinOpEqual cond = (BinOpEqual) node.getCondition().accept(this, condArgs);

		return new VC(node.getName(), newSrcPaths, trgPath, cond);
	}

	/* Exposing type variables */

	/**
	 * The type the variable stands for, following type abbreviations; never a TypeVariable.
	 * A bare type name stands for the abbreviation of the same name and kind. A variable that
	 * cuts off a recursion stands for the type it is named after when that type is declared,
	 * otherwise for the type of the declaration it occurs in.
	 *
	 * @throws RuntimeException when the variable stands for no type
	 */
	public static Type completelyExposeTypeVariable(TypeVariable tv, Context ctx) {
		Type t = tv;
		// a chain of abbreviations visits each binding at most once
		for (int steps = 0; t instanceof TypeVariable; steps++) {
			if (steps > ctx.size())
				throw new RuntimeException(new StringBuffer().append("Type ").append(tv.getName()).append(" stands for itself").toString());
			t = exposeTypeVariable((TypeVariable) t, ctx);
		}
		return t;
	}

	/**
	 * As completelyExposeTypeVariable, but counts the exposures of each name in recLog and returns
	 * tv itself once the count reaches depth.
	 */
	public static Type completelyExposeTypeVariableWithCycleDetection(TypeVariable tv, Context ctx, AssociativeArray recLog, int depth) {
		Integer count = (Integer) recLog.getElement(tv.getName());
		int n = (count == null) ? 0 : count.intValue();
		if (n >= depth)
			return tv;
		recLog.setElement(tv.getName(), new Integer(n + 1));
		return completelyExposeTypeVariable(tv, ctx);
	}

	/**
	 * One step: the type the variable's name or index is bound to.
	 */
	private static Type exposeTypeVariable(TypeVariable tv, Context ctx) {
		int pos = tv.getIndex();
		Binding b = (pos >= 0 && pos < ctx.size()) ? ctx.getBinding(pos) : null;
		int kind = (b == null) ? -1 : b.getSchemaType();
		String name = tv.getName();
		if (name.endsWith(RECURSIVE_SUFFIX)) {
			int abbPos = lookupTypeAbbBind(ctx, name.substring(0, name.length() - RECURSIVE_SUFFIX.length()), kind);
			if (abbPos != -1)
				return ((TypeAbbBind) ctx.getBinding(abbPos)).getType();
			if (b instanceof VarBind)
				return ((VarBind) b).getType();
		}
		if (b instanceof TypeAbbBind)
			return ((TypeAbbBind) b).getType();
		if (b != null && !(b instanceof TypeVarBind))
			throw new RuntimeException(new StringBuffer().append(ctx.getName(pos)).append(" is not a type").toString());
		if (b != null)
			name = ctx.getName(pos);
		int abbPos = lookupTypeAbbBind(ctx, name, kind);
		if (abbPos == -1)
			throw new RuntimeException(new StringBuffer().append("Type ").append(name).append(" is undefined").toString());
		return ((TypeAbbBind) ctx.getBinding(abbPos)).getType();
	}

	/**
	 * The abbreviation of the name and kind (of any kind, the last one, when kind is -1).
	 */
	private static int lookupTypeAbbBind(Context ctx, String name, int kind) {
		if (kind != -1)
			return ctx.lookupTypeAbbBind(name, kind);
		for (int i = ctx.size() - 1; i >= 0; i--) {
			if ((ctx.getBinding(i) instanceof TypeAbbBind) && name.equals(ctx.getName(i)))
				return i;
		}
		return -1;
	}
}
