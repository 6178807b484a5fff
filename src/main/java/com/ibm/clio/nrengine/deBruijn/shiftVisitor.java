/*
 * Produces a shifted copy of a syntax tree: each expression variable and type variable whose index
 * is at least a cutoff c gets d added, while smaller indices stay as they are. The Pair argument
 * carries d first and c second. Nodes are cloned on the way down and the shifted children are set
 * on the clone, not on the node passed in. Tableaux and constraints raise the cutoff by the number
 * of generators in scope, so variables bound by those generators are not shifted.
 */
package com.ibm.clio.nrengine.deBruijn;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.ChoiceGenerator;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.Generator;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.SetGenerator;
import com.ibm.clio.nrengine.syntax.meta.Tableau;
import com.ibm.clio.nrengine.syntax.types.ComplexType;
import com.ibm.clio.nrengine.syntax.types.Label;
import com.ibm.clio.nrengine.syntax.types.SimpleAtomicType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.DuplicateException;
import com.ibm.clio.nrengine.util.Pair;

import java.util.Vector;

public class shiftVisitor
	 extends VisitorImpl
{
	public shiftVisitor()
	{
		super();
	}
	
	/**
	 * Any node class without a more specific visit method ends here and throws, so a new node type
	 * needs its own case.
	 */
	public Object visit(Node node, Object pair)
	{
		throw new RuntimeException("shiftVisitor::visit(Node, ...): " +
				                   "Undefined visit/accept method for node " + node.getClass().getName());
	}
	
	
	/**
	 * Labels hold no indices, so the same object is returned and shared with the result.
	 */
	public Object visit(Label node, Object pair)
	{
		return node;
	}
		
	/**
	 * Each child and the expression's type are visited with the same pair, since a plain
	 * expression binds nothing that would move the cutoff.
	 */
	public Object visit(Expression node, Object pair)
	{
		int n = node.getNumChildren();
		
		Expression newNode = (Expression)(node.clone());
		
		for (int i = 0; i < n; i++)
		{
			Node ci = (Node)node.getChild(i);
			ci = (Node)ci.accept(this, pair);
			newNode.setChild(i, ci);
		}
		
		Type ty =(Type)(node.getType().accept(this, pair));
		newNode.setType(ty);
		
		return newNode;
	}
	
	public Object visit(Tableau node, Object pair)
	{
		int n = node.getNumChildren();
		
		Tableau newNode = (Tableau)(node.clone());
		
		for (int i = 0; i < n; i++)
		{
			Node ci = (Node)node.getChild(i);
			ci = (Node)ci.accept(this, pair);
			newNode.setChild(i, ci);
		}
		
		return newNode;
	}
	
	public Object visit(Type node, Object pair)
		/* Generic case: clone the type and shift all of its children
		 */
	{
		int n = node.getNumChildren();
		
		Type newNode = (Type)(node.clone());
		
		for (int i = 0; i < n; i++)
		{
			Node ci = (Node)node.getChild(i);
			ci = (Node)ci.accept(this, pair);
			newNode.setChild(i, ci);
		}
		
		return newNode;
	}
	
	/**
	 * Shifts the parent type and sets it on the clone of the atomic type.
	 */
	public Object visit(SimpleAtomicType sat, Object pair)
	{
		SimpleAtomicType newSat = (SimpleAtomicType)sat.clone();
		Type t = sat.getParentType();
		t = (Type)t.accept(this, pair);
		newSat.setParentType(t);
		
		return newSat;
	}
	
	/**
	 * Applies the shift rule: with d = 2 and c = 1, index 0 stays 0 and index 3 becomes 5. The
	 * variable's type is shifted with the same pair.
	 */
	public Object visit(ExpressionVariable node, Object pair)
	{
		int d = ((Integer)(((Pair)pair).getFirst())).intValue();
		int c = ((Integer)(((Pair)pair).getSecond())).intValue();
		
		int x = node.getIndex();
		
		if (x >= c)
			x = x + d;
			
		ExpressionVariable newNode = (ExpressionVariable)(node.clone());	
		newNode.setIndex(x);
		
		Type ty = (Type)(node.getType().accept(this, pair));
		newNode.setType(ty);
		
		return newNode;
	}



	/**
	 * Builds a fresh field map in the original label order, pairing each label with its shifted
	 * type, and puts it on the clone.
	 */
	public Object visit(ComplexType node, Object pair)
	{
		try {
			
			ComplexType newNode = (ComplexType)(node.clone());
			
			AssociativeArray fields = node.getFields();
			AssociativeArray newFields = new AssociativeArray();
			int j = fields.size();
			for (int i = 0; i < j; i++)
			{
				Label key = (Label)(fields.keyAt(i));
				Type ty = (Type)(fields.elementAt(i));
				Type Ti = (Type)(ty.accept(this, pair));
				newFields.addElement(key, Ti);
			}
			newNode.setFields(newFields);
			
			return newNode;
		} catch (DuplicateException de){
			throw new InternalError();
		}
	}

	/**
	 * Same rule as for expression variables; a type variable has no type of its own to visit.
	 */
	public Object visit(TypeVariable node, Object pair)
	{
		int d = ((Integer)(((Pair)pair).getFirst())).intValue();
		int c = ((Integer)(((Pair)pair).getSecond())).intValue();
		
		int X = node.getIndex();
		
		if (X >= c)
			X = X + d;
			
		TypeVariable newNode = (TypeVariable)(node.clone());	
		newNode.setIndex(X);
		
		return newNode;
	}
	
	/**
	 * Generator i is shifted with cutoff c+i, since the i generators before it are in scope for
	 * its expression, and each condition with c+n, all n generators being in scope. With c = 0 and
	 * two generators, the first sees cutoff 0, the second 1 and the conditions 2. A new tableau is
	 * built from the results.
	 */
	public Object visit(AtomicTableau node, Object pair)
	{
		int d = ((Integer)(((Pair)pair).getFirst())).intValue();
		int c = ((Integer)(((Pair)pair).getSecond())).intValue();
		
		GeneratorList gens = node.getGenerators();
		ConditionList conds = node.getConditions();
		
		GeneratorList newGens = new GeneratorList();
		ConditionList newConds = new ConditionList();
		
		Generator gen;
		int n = gens.size();
		for (int i = 0; i < n; i++)
		{
			gen = gens.getGenerator(i);
			gen = (Generator)(gen.accept(this, new Pair(new Integer(d), new Integer(c+i))));
			newGens.addGenerator(gen);
		}  // end-for
		
		int m = conds.size();
		Expression cond;
		for (int i = 0; i < m; i++)
		{
			cond = (Expression)((conds.getCondition(i)).accept(this, new Pair(new Integer(d), new Integer(c+n))));
			newConds.addCondition(cond);
		}  // end-for
		
		return (new AtomicTableau(newGens, newConds));
	}
	
	/**
	 * Shifts the generator's expression and rebuilds a generator with the same variable name;
	 * anything that is not a ChoiceGenerator comes back as a SetGenerator.
	 */
	public Object visit(Generator gen, Object data)
	{
		Expression exp = gen.getExpression();
		exp = (Expression)exp.accept(this, data);
		if (gen instanceof ChoiceGenerator)
			return new ChoiceGenerator(gen.getVar(), exp);
		else
			return new SetGenerator(gen.getVar(), exp);
	}
	
	/**
	 * The first tableau gets the incoming pair; each second tableau gets cutoff c+n, where n is
	 * the first tableau's generator count, because those generators are in scope there. With c = 1
	 * and three generators in the first tableau, the second tableaux use cutoff 4.
	 */
	public Object visit(AtomicConstraint node, Object pair)
	{
		int d = ((Integer)(((Pair)pair).getFirst())).intValue();
		int c = ((Integer)(((Pair)pair).getSecond())).intValue();
		
		AtomicTableau T1 = node.getFirstTableau();
		AtomicTableau newT1 = (AtomicTableau)(T1.accept(this, pair));
		
		int n = (T1.getGenerators()).size();
		
		AtomicTableau T2, newT2;
		
		int numOfSecTbl = node.getNumSecondTableaux();
		
		Vector secTblx = new Vector(numOfSecTbl);
		
		for (int i = 0, imax = numOfSecTbl; i < imax; i++)
		{			
			T2 = node.getSecondTableau(i);
			newT2 = (AtomicTableau)(T2.accept(this, new Pair(new Integer(d), new Integer(c+n))));
			
			secTblx.add(newT2);
		}
		
		
		return new AtomicConstraint(newT1, secTblx);
	}
	
}
