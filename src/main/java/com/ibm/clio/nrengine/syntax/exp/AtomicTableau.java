/*
 * Holds a tableau as a generator list plus a condition list and builds new tableaux from it:
 * append joins two tableaux, applyHom maps each generator expression and each condition through a
 * Hom, and clone replaces both lists with clones. Printing goes through the four-argument
 * toString, which prints the generators numbered from startVar and then the conditions.
 * collectSchemaAndConstants passes one Vector through the CollectVisitorVar visitor, over the
 * generator expressions first and then the conditions.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.chase.Hom;
import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.syntax.meta.Tableau;
import com.ibm.clio.nrengine.util.Visitors;

import java.util.Vector;

//An atomic tableau: a list of generators and a list of conditions.
public class AtomicTableau extends Tableau
{
    protected GeneratorList _gens;
    protected ConditionList _conds;


    /**
     * Both lists are stored as the references given, so anything later added through the caller's
     * reference also shows up in this tableau.
     */
    public AtomicTableau(GeneratorList gens,ConditionList conds)
    {
    	_gens = gens;
    	_conds = conds;
    }

    public GeneratorList getGenerators()
    {
	return _gens;
    }


    public ConditionList getConditions()
    {
    	return _conds;
    }

    /*** Concatenates this tableau with T into a new tableau. ***/
    public AtomicTableau append(AtomicTableau T)
    {


	GeneratorList newGens = new GeneratorList();
	ConditionList newConds = new ConditionList();
	GeneratorList gens = T.getGenerators();
	ConditionList conds = T.getConditions();
	int i,n;

    // This tableau's generators come first, then T's, and each one is cloned before being added to
    // the new list.
    n = _gens.size();
    for(i=0;i<n;i++){
	    Generator gen = (Generator) _gens.getGenerator(i).clone();
	    newGens.addGenerator(gen);
    }

	n = gens.size();
    for(i=0;i<n;i++){
	    Generator gen = (Generator) gens.getGenerator(i).clone();
	    newGens.addGenerator(gen);
    }

    // Conditions are handed to addCondition as they are, without the clone that is applied to
    // generators.
    int n1 = _conds.size();
    for(i=0;i<n1;i++){
		Expression cond= _conds.getCondition(i);
		newConds.addCondition(cond);
	    }
    n1 = conds.size();
    for(i=0;i<n1;i++){
		Expression cond= conds.getCondition(i);
		newConds.addCondition(cond);
	    }

    return new AtomicTableau(newGens,newConds);
}



/**
 * Rebuilds each generator around its expression mapped by hom, keeping whether it is a choice or
 * set generator. If any application throws, a RuntimeException is thrown, and no tableau is given.
 */
public AtomicTableau applyHom(Hom hom)
	{
		AtomicTableau newTableau= new AtomicTableau(new GeneratorList(), new ConditionList());

		GeneratorList newGenList = new GeneratorList();

		for (int i=0; i<_gens.size();i++)
		{
			Generator gen = _gens.getGenerator(i);
			//apply hom to gen.exp
			Expression newexp;
			try {
					newexp = hom.applyHom(gen.getExpression());
				} 
				catch (Exception e) {
					throw new RuntimeException("Hom application failed", e);
				}
				
			// Any generator that is not a ChoiceGenerator is rebuilt as a SetGenerator. The
			// ChoiceGenerator constructor throws InternalError unless the mapped expression is
			// still an UnOpChoice.
			if (gen instanceof ChoiceGenerator)
			{
				ChoiceGenerator newGen = new ChoiceGenerator(gen.getVar(), newexp);
				newGenList.addGenerator(newGen);
			}
			else
			{
				SetGenerator newGen = new SetGenerator(gen.getVar(), newexp);
				newGenList.addGenerator(newGen);
			}
		}
		
		ConditionList newConList = new ConditionList();
		for (int i=0; i<_conds.size();i++)
		{
			Expression con = _conds.getCondition(i);
		
			//apply hom to condition
			Expression newexp;
			try {
					newexp = hom.applyHom(con);
				} 
				catch (Exception e) {
					throw new RuntimeException("Hom application failed", e);
				}
				
				newConList.addCondition(newexp);
		}
		return new AtomicTableau(newGenList, newConList);
	}

	public Object accept(Visitor visitor, Object data)
    {
    	return visitor.visit(this, data);
    }

    public String toString()
    {
	StringBuffer buf = new StringBuffer();
	toString(0,buf,0,null);
	return buf.toString();
    }

    public void toString(int indent, StringBuffer buf, Object data)
    {
	// Delegates with generator numbering starting at 0.
	toString(0,buf,0,data);
    }


    public void toString(int indent, StringBuffer buf, int startVar, Object data)
    {
	GeneratorList genList = this.getGenerators();
	ConditionList condList = this.getConditions();

	genList.toString(0,buf,startVar,data);
	
	// The separator is added only when both lists are non-empty, so two generators and no
	// conditions print with no trailing comma.
	if((genList.size() != 0) &&
	   (condList.size() != 0))
	    buf.append(",\n");

	condList.toString(0,buf,data);
    }

    
    public Object clone()
    {
	// super.clone copies the field references, and both lists are then replaced by their own
	// clones so the copy does not hold this tableau's list objects.
	AtomicTableau at = (AtomicTableau) super.clone();
	at._conds = (ConditionList) _conds.clone();
	at._gens = (GeneratorList) _gens.clone();

	return at;
    }


    public Vector collectSchemaAndConstants(Vector schema)
    {
		GeneratorList gens = this.getGenerators();
		ConditionList conds = this.getConditions();
		int i=0;
		int n = gens.size(); 
		int k = conds.size(); 
		// The result starts as the caller's vector, and each accept call's return value is passed
		// to the next call, so the visitor can either extend the vector or return a replacement.
		Vector result = schema; 

		for(i=0;i<n;i++)
		{
			Generator gen = gens.getGenerator(i);
			Expression S = gen.getExpression();
	
			result = (Vector) S.accept(Visitors.CollectVisitorVar,result);
		}
	
		
		for(i=0;i<k;i++)
		{
			Expression cond = conds.getCondition(i);
			result = (Vector) cond.accept(Visitors.CollectVisitorVar,result);
		}

		return result;
    }
}
