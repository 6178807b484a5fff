/*
 * Holds the equality that one homomorphism combination gives for a value correspondence. The
 * target path is mapped by the last hom and its variables shifted past the source generators; it
 * is set equal to the VC's translation function, whose path names are substituted using the whole
 * hom list. getConstraint wraps this condition with a shifted copy of a target tableau.
 */
package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.chase.Hom;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.BinOpEqual;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.Generator;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.VC;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.Pair;
import com.ibm.clio.nrengine.util.Visitors;

import java.util.Vector;

public class VCPlan
    extends ConditionList {

    /**
     * One hom per source path followed by the target hom, as built by
     * Skeleton.createGlobalHomomorphisms.
     */
    Vector _homList;

    public Vector getHomList() {
	return _homList;
    }

    /**
     * shift is the source generator count and ujVars the target generator count; with shift 2 and
     * ujVars 3 the map is 0→2, 1→3, 2→4.
     */
    public VCPlan(int shift, int ujVars, VC vc, Vector homList) {
    	super();

	_homList = homList;
	
	Expression targetVar = vc.getTargetPath().getExpression();

	try {
		// On failure the error is printed and the unmapped target path is used.
		targetVar = ((Hom)homList.elementAt(homList.size()-1)).applyHom(targetVar);
	} catch (Exception e) { System.out.println("Hom application failed");
	 e.printStackTrace(); }

	AssociativeArray par = new AssociativeArray();
	try {
	    int i = 0;
	    for(i=0; i < ujVars; i++)
		par.addElement(new Integer(i),new Integer(i + shift));
	} catch (Exception e) { e.printStackTrace(); return;}

	targetVar = (Expression)targetVar.accept(Visitors.ShiftLocalVisitorVar , par);

	Expression translFunction =
	    vc.getCondition().getRight();

	// Paths are listed in the same order as homList, source paths then the target path, so the
	// substitution pairs each path with its hom.
	Vector paths = new Vector();

	Vector spaths = vc.getSourcePaths();
	int imax = spaths.size();
	for (int i=0; i < imax; i++) {
	    paths.add(spaths.elementAt(i));
	}
	paths.add(vc.getTargetPath());

	translFunction = (Expression)translFunction.
	    accept(Visitors.VarNameSubstitutionVisitorVar , new Pair(paths,homList));

	BinOpEqual eqCond = new BinOpEqual(targetVar, translFunction);

        addCondition(eqCond); 
    } // end VCPlan constructor

    /**
     * Builds a constraint from ui and a copy of uj whose generators and conditions are shifted by
     * ui's generator count, plus this plan's condition; returns null if the shift map cannot be
     * built.
     */
    AtomicConstraint getConstraint(
	AtomicTableau ui,
	AtomicTableau uj
    ) {
	com.ibm.clio.nrengine.syntax.exp.AtomicTableau right = new
	    com.ibm.clio.nrengine.syntax.exp.AtomicTableau(new
		GeneratorList(), new ConditionList());
	GeneratorList genList = uj.getGenerators();
	int shift = ui.getGenerators().size();

	AssociativeArray parArr = new AssociativeArray();
	try {
	    int i;
	    for (i = 0; i < genList.size(); i++)
		parArr.addElement(
		    new Integer(i),
		    new Integer(i + shift));
	}
	catch (Exception e){
	     e.printStackTrace(); return null;
	}

	for (int i = 0; i < genList.size(); i++) {
	    Generator gen =
		genList.getGenerator(i);
	    gen = (Generator)
		gen.accept(Visitors.ShiftLocalVisitorVar, parArr);
	    right.getGenerators().addGenerator(gen);
	}
	ConditionList conList = uj.getConditions();
	for (int i = 0; i < conList.size(); i++) {
            // Cloned before shifting so the caller's tableau keeps its original conditions.
            Expression exp = (Expression)
		conList.getCondition(i).clone();
	    exp = (Expression)
		exp.accept(Visitors.ShiftLocalVisitorVar, parArr);
	    right.getConditions().addCondition(exp);
	}
	// This plan's condition is added without shifting, since the constructor already shifted its
	// target side.
	int imax = size();
	for (int i = 0; i < imax; i++) {
	    right.getConditions().addCondition(
		getCondition(i));
	}
	Vector targtTblx = new Vector(1);
	targtTblx.add(right);
	return new AtomicConstraint(ui, targtTblx);
    } // end getConstraint

    public String toString() {
	StringBuffer buf = new StringBuffer();
	buf.append("Hom " + _homList.toString() + " -- Gives constr --> " + super.toString() + "\n");
	return buf.toString();
    }
}
