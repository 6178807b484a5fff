/*
 * Applies the same index shift as the copying visitor, adding d to each expression or type
 * variable index at or above cutoff c, with d and c carried in a Pair, but changes expressions,
 * types and variables in place and returns the node it was given. The shift is therefore visible
 * in the original tree and in anything sharing its nodes. Generators, tableaux and constraints are
 * still rebuilt as new objects around the in-place shifted expressions, with the cutoff rising by
 * the generators in scope.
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
import com.ibm.clio.nrengine.syntax.types.ComplexType;
import com.ibm.clio.nrengine.syntax.types.Label;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.Pair;

import java.util.Vector;

public class shiftVisitorNoClone
	 extends VisitorImpl
{
	public shiftVisitorNoClone()
	{
		super();
	}
	
	/**
	 * Node classes without a specific case throw here.
	 */
	public Object visit(Node node, Object pair)
	{
		throw new RuntimeException("shiftVisitorNo Clone::visit(Node, ...): " +
				                   "Undefined visit/accept method for node " + node.getClass().getName());
	}
	
	
	public Object visit(Label node, Object pair)
	{
		return node;
	}
		
	/**
	 * Children and type are replaced on node itself; since child visits return the objects they
	 * were given, setChild mostly reassigns the same reference.
	 */
	public Object visit(Expression node, Object pair)
	{
		int n = node.getNumChildren();
		
		for (int i = 0; i < n; i++)
		{
			Node ci = (Node)node.getChild(i);
			ci = (Node)ci.accept(this, pair);
			node.setChild(i, ci);
		}
		
		Type ty =(Type)(node.getType().accept(this, pair));
		node.setType(ty);
		
		return node;
	}
	
	public Object visit(Type node, Object pair)
		/* Generic case: shift all children of the type in place
		 */
	{
		int n = node.getNumChildren();
		
		for (int i = 0; i < n; i++)
		{
			Node ci = (Node)node.getChild(i);
			ci = (Node)ci.accept(this, pair);
			node.setChild(i, ci);
		}
		
		return node;
	}
	
	/**
	 * Rewrites the index in place: d = 3 and c = 2 turn index 2 into 5 and leave 1 alone; the type
	 * is then shifted in place as well.
	 */
	public Object visit(ExpressionVariable node, Object pair)
	{
		int d = ((Integer)(((Pair)pair).getFirst())).intValue();
		int c = ((Integer)(((Pair)pair).getSecond())).intValue();
		
		int x = node.getIndex();
		
		if (x >= c)
			x = x + d;
			
		node.setIndex(x);
		
		Type ty = (Type)(node.getType().accept(this, pair));
		node.setType(ty);
		
		return node;
	}



	/**
	 * Writes each shifted field type back into the node's own field map, keeping labels and their
	 * order.
	 */
	public Object visit(ComplexType node, Object pair)
	{
			AssociativeArray fields = node.getFields();
			int j = fields.size();
			for (int i = 0; i < j; i++)
			{
				Type ty = (Type)(fields.elementAt(i));
				Type Ti = (Type)(ty.accept(this, pair));
				fields.setElementAt(i, Ti);
			}
			
			return node;
		
	}

	/**
	 * Changes the index directly by the same rule as expression variables.
	 */
	public Object visit(TypeVariable node, Object pair)
	{
		int d = ((Integer)(((Pair)pair).getFirst())).intValue();
		int c = ((Integer)(((Pair)pair).getSecond())).intValue();
		
		int X = node.getIndex();
		
		if (X >= c)
			X = X + d;
			
		node.setIndex(X);
		
		return node;
	}
	
	/**
	 * Cutoffs match the copying visitor: c+i for generator i and c+n for the conditions. The
	 * shifted generators and conditions are collected into new lists and a new tableau, so callers
	 * must use the returned tableau.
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
	 * Rebuilds the generator with the same name around its expression, which has been shifted in
	 * place; anything that is not a SetGenerator becomes a ChoiceGenerator.
	 */
	public Object visit(Generator gen, Object pair)
	{
		String var = gen.getVar();
		Expression exp = (Expression) gen.getExpression().accept(this, pair);
		if (gen instanceof SetGenerator)
			return new SetGenerator(var, exp);
		else
			return new ChoiceGenerator(var, exp);
	}
	
	/**
	 * The first tableau is shifted with the incoming pair and each second tableau with c plus the
	 * first tableau's generator count; the result is a new constraint over the rebuilt tableaux.
	 */
	public Object visit(AtomicConstraint node, Object pair)
	{
		int d = ((Integer)(((Pair)pair).getFirst())).intValue();
		int c = ((Integer)(((Pair)pair).getSecond())).intValue();
		
		AtomicTableau T1 = node.getFirstTableau();
		AtomicTableau newT1 = (AtomicTableau)(T1.accept(this, pair));
		
		int n = (T1.getGenerators()).size();
		
		AtomicTableau T2, newT2;
		
		int numOfSecTablx = node.getNumSecondTableaux();
		
		Vector secTblx = new Vector(numOfSecTablx);
		
		for (int i = 0, imax = numOfSecTablx; i < imax; i++)
		{			
			T2 = node.getSecondTableau(i);
			newT2 = (AtomicTableau)(T2.accept(this, new Pair(new Integer(d), new Integer(c+n))));
			
			secTblx.add(newT2);
		}
		
		
		return new AtomicConstraint(newT1, secTblx);
	}
	
}
