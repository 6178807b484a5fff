/*
 * Builds and compares candidate mappings between one source tableau (index _ui) and one target
 * tableau (index _uj) in the caller's tableau and CanDB arrays. addVC matches a value
 * correspondence against both canonical databases through homomorphisms and stores one VCPlan per
 * combination of matched homs under the VC's name. The caller-owned srcMatched and trgMatched
 * arrays cache these matches per tableau index across calls, and the injective-hom arrays play the
 * same role for isSubsumedBy. computeAtomicConstraint then turns one chosen plan per VC into a
 * single constraint.
 */
package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.chase.CanDB;
import com.ibm.clio.nrengine.chase.Hom;
import com.ibm.clio.nrengine.chase.UndefinedHomException;
import com.ibm.clio.nrengine.pcutil.CompiledVC;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.ChoiceGenerator;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.Generator;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.Path;
import com.ibm.clio.nrengine.syntax.exp.SetGenerator;
import com.ibm.clio.nrengine.syntax.exp.VC;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.Visitors;

import java.util.Collection;
import java.util.Vector;

public class Skeleton {
    /**
     * Index into sourceTableaux and sourceCanDBs; _uj is the matching index into the target
     * arrays.
     */
    private int _ui;
    private int _uj;

    /**
     * Entries are also read by position: computeAtomicConstraint pairs selection[i] with the i-th
     * entry here, so insertion order matters.
     */
    AssociativeArray _vcConstr; // name(String) -> Vector of VCPlan
    AssociativeArray _allVCs; // name(String) -> VC 

    // result of the last matchVC call made by addVC
    Vector _constrainVector;

    public Skeleton(int ui, int uj) { 
	_ui = ui;
	_uj = uj;
        
	_vcConstr = new AssociativeArray();
        _allVCs = new AssociativeArray();
    }

    public int getUi() {  return _ui; }

    public int getUj() { return _uj; }

    /**
     * Delegates with willMatch false, so a failed match prints no warning.
     */
    public boolean addVC(String name, VC vc, CompiledVC compiledVC, 
                         Vector sourceTableaux, Vector targetTableaux,
			 CanDB[] sourceCanDBs, CanDB[] targetCanDBs,
			 Vector[] srcMatched, Vector[] trgMatched) {
        return addVC(name, vc, compiledVC, sourceTableaux, targetTableaux,
		     sourceCanDBs, targetCanDBs, srcMatched, trgMatched, false);
    }  

    /**
     * Returns true only when at least one plan was produced; a name already stored is rejected
     * before any matching or cache update happens.
     */
    protected boolean addVC(String name, VC vc, CompiledVC compiledVC,
                            Vector sourceTableaux, Vector targetTableaux,
			    CanDB[] sourceCanDBs, CanDB[] targetCanDBs,
		    Vector[] srcMatched, Vector[] trgMatched, boolean willMatch) {
        // sanity check incoming vcname is not already in store
        if (_vcConstr.getElement(name) != null) {
	    System.out.println("Skeleton.addVC: VC " + name +
			       " not entered since it already exists\n");
            return false;
        }

	// Besides returning the plans, this fills srcMatched[_ui] and trgMatched[_uj] on a cache miss,
	// including with an empty vector when matching fails.
	_constrainVector = matchVC(vc, compiledVC, sourceTableaux, targetTableaux,
			sourceCanDBs, targetCanDBs, srcMatched, trgMatched);
        if (_constrainVector.size() != 0) {
	    try {
		// A failure while storing is only printed; the method still returns true.
		_vcConstr.addElement(name, _constrainVector);
		_allVCs.addElement(name,vc);
	    } catch (Exception e) { e.printStackTrace(); }
	    return true;
        } else {
	    if (willMatch)
		System.out.println(
		  "WARNING: willMatch == true but skeleton.addVC() is returning false");
	}

	return false;
    } // end addVC

    public void remove(VC vc) {
	_vcConstr.removeElement(vc.getName());
	_allVCs.removeElement(vc.getName());
    }

    /**
     * Keeps the stored hom combinations but rebuilds each plan against the given VC and tableaux,
     * using the current _ui and _uj; throws RuntimeException when the name is unknown.
     */
    public void recomputeVCPlans(String name, VC vc, 
				 Vector srcTableaux, Vector trgTableaux) {
	Vector oldVCPlans = (Vector)_vcConstr.getElement(name);

	if (oldVCPlans != null) {
            Vector plans = new Vector();

	    int imax = oldVCPlans.size();
	    for (int i=0; i < imax; i++) {
		plans.add(((VCPlan)oldVCPlans.elementAt(i)).getHomList());
	    }

	    Vector vcPlans = new Vector();

	    int imax1 = plans.size();
	    for (int i=0; i < imax1; i++) {
		Vector plan = (Vector)plans.elementAt(i);

		VCPlan vcplan = 
		    new VCPlan(((AtomicTableau)srcTableaux.elementAt(_ui)).
			       getGenerators().size(),
			       ((AtomicTableau)trgTableaux.elementAt(_uj)).
			       getGenerators().size(),
			       vc,plan);
		vcPlans.add(vcplan);
	    }
	    
	    // Sanity check
	    if (vcPlans.size() == 0)
		System.out.println("FAILED");

	    _vcConstr.setElement(name,vcPlans);
	    _allVCs.setElement(name,vc);

	} else
	    throw new RuntimeException("VC " + name + " NOT FOUND");
    } // end recomputeVCPlans


    public Collection getValueCorrespondences() { 
	return _allVCs.getValues();
    }

    /**
     * True only if sk's source and target CanDBs each have an injective hom into this skeleton's
     * CanDBs and every VC name stored here is also stored in sk; both caches are indexed [sk
     * index][this index].
     */
    public boolean isSubsumedBy(Skeleton sk, 
                                CanDB[] sourceCanDBs, CanDB[] targetCanDBs,
                                Vector[][] srcInjectiveHoms,
				Vector[][] trgInjectiveHoms) {

	CanDB thisDBi = sourceCanDBs[this._ui];
	CanDB thisDBj= targetCanDBs[this._uj];
	CanDB skDBi = sourceCanDBs[sk._ui];
	CanDB skDBj= targetCanDBs[sk._uj];
        
	Vector homs;

	if (srcInjectiveHoms[sk._ui][this._ui] != null) {
	    // from array cache
	    homs = srcInjectiveHoms[sk._ui][this._ui];
	} else {
	    // compute and store
	    homs = Hom.findFirstInjectiveHom(new Hom(0),0,skDBi,thisDBi);
	    srcInjectiveHoms[sk._ui][this._ui]=homs;
	}
        // An empty result is cached too, so later calls for the same pair fail here without
        // recomputing.
        if (homs.size() == 0) return false;

	if (trgInjectiveHoms[sk._uj][this._uj] != null) {
	    // from array cache
	    homs = trgInjectiveHoms[sk._uj][this._uj];
	} else {
	    // compute and store
	    homs = Hom.findFirstInjectiveHom(new Hom(0),0,skDBj,thisDBj);
	    trgInjectiveHoms[sk._uj][this._uj]=homs;
	}

        if (homs.size() == 0) return false;

	AssociativeArray skVCs = sk.getVCs();

	// Only VC names are compared; the plans themselves are not.
	int s = _vcConstr.size();
	for (int i = 0; i < s; i++) {
	    String vcname = (String) _vcConstr.keyAt(i);
	    Vector vcPlans = (Vector) _vcConstr.elementAt(i);
	    Vector skVCplans = (Vector) skVCs.getElement(vcname);
	    // VC not subsumed.
	    if (skVCplans == null)
	        return false;
	}

	return true;
    } // end isSubsumedBy

    /**
     * Name-only check with no hom test; a skeleton with no VCs is subsumed by any skeleton.
     */
    public boolean isSubsumedBy(Skeleton sk) {

	AssociativeArray skVCs = sk.getVCs();

	int s = _vcConstr.size();
	for (int i = 0; i < s; i++) {
	    String vcname = (String) _vcConstr.keyAt(i);
	    Vector vcPlans = (Vector) _vcConstr.elementAt(i);
	    Vector skVCplans = (Vector) skVCs.getElement(vcname);
	    // VC not subsumed.
	    if (skVCplans == null)
	        return false;
	}

	return true;
    } // end isSubsumedBy

    public AssociativeArray getVCs() { return _vcConstr; } // name -> vc plans

    /**
     * For each source path CanDB in compiledVC, finds linear homs into this skeleton's source
     * CanDB and keeps those under which the whole path exists there; it does the same for the
     * target. The cartesian product gives the plans, for example 2 and 3 homs for two source paths
     * plus 1 target hom give 6 plans of 3 homs each.
     */
    private Vector matchVC(VC vc, CompiledVC compiledVC,
		    Vector sourceTableaux, Vector targetTableaux,
		    CanDB[] sourceCanDBs, CanDB[] targetCanDBs,
		    Vector[] srcMatched, Vector[] trgMatched) {
        
	Vector vcPlans = new Vector();
	Vector plans;

	Vector srcCanDBs = compiledVC._srcCanDBs;
	CanDB trgCanDB = compiledVC._trgCanDB;

	Vector srcLocalHoms;
	// A cached empty vector records an earlier failure, and the else branch then returns no plans
	// at once.
	if (srcMatched[_ui] == null) {

	// pre-matching along path
	srcLocalHoms = new Vector();

        Hom newHom;

	for (int i = 0; i < srcCanDBs.size(); i++) {
	    CanDB canDBtmp = (CanDB) srcCanDBs.elementAt(i);
	    Vector retHoms;

	    newHom = new Hom(canDBtmp.varSize());
	    retHoms =
		Hom.findLinearHoms(canDBtmp,sourceCanDBs[_ui]);

	    // no homomorphism: the VC does not match this skeleton
	    if (retHoms.size() == 0) {
		    // Stores the empty vcPlans so later calls for this source index return early.
		    srcMatched[_ui] = vcPlans;
		    return vcPlans;
	    }

	    // keep only the homs for which the full path, with the hom
	    // applied, has a node in the CanDB
	    Expression exp = 
		((Path) vc.getSourcePaths().elementAt(i)).getExpression();
	    Vector newRetHoms = new Vector();
	    for (int k = 0; k < retHoms.size(); ++k) {
		Hom hom = (Hom) retHoms.elementAt(k);
		Expression hExp = null;
		try {
		    hExp = hom.applyHom(exp);
		} catch (UndefinedHomException e) {
		    // Every hom found here is expected to be defined on its path's expression.
		    throw new InternalError();
		}
		if (sourceCanDBs[_ui].getQNode(hExp) != null) {
		    newRetHoms.addElement(hom);
		}
	    }
	    if (newRetHoms.size() == 0) {
		System.out.println(
			"\nWARNING: over the max recursion depth, did not match the vc");
		    srcMatched[_ui] = vcPlans;
		    return vcPlans;
	    }
	    retHoms = newRetHoms;

	    // One list per source path, in the order of vc.getSourcePaths(), which VCPlan relies on
	    // when substituting names.
	    srcLocalHoms.add(retHoms);
	}

	// store matches for use later
	srcMatched[_ui] = srcLocalHoms;

	} else { // srcMatched[_ui] != null

	    srcLocalHoms = srcMatched[_ui];
	    if (srcLocalHoms.size() == 0) {
		return vcPlans;
	    }
	}

	Vector trgLocalHoms;
	if (trgMatched[_uj] == null) {

        // pre-matching along path
        Hom newHom = new Hom(trgCanDB.varSize());
        Vector homRes;

	homRes = Hom.findLinearHoms(trgCanDB,targetCanDBs[_uj]);

	if (homRes.size() == 0) {
		trgMatched[_uj] = vcPlans;
		return vcPlans;
	}

	// see comment above on same chunk of code
	Expression exp = vc.getTargetPath().getExpression();
	Vector newHomRes = new Vector();
	for (int k = 0; k < homRes.size(); ++k) {
	    Hom hom = (Hom) homRes.elementAt(k);
	    Expression hExp = null;
	    try {
		hExp = hom.applyHom(exp);
	    } catch (UndefinedHomException e) {
		throw new InternalError();
	    }
	    if (targetCanDBs[_uj].getQNode(hExp) != null) {
		newHomRes.addElement(hom);
	    }
	}
	if (newHomRes.size() == 0) {
	    System.out.println(
		"\nWARNING: over the max recursion depth, did not match the vc");
		trgMatched[_uj] = vcPlans;
		return vcPlans;
	    }

	homRes = newHomRes;

       	trgLocalHoms = homRes;

	// store matches for use later
	trgMatched[_uj] = homRes;

	} else { // trgMatched[_uj] != null

	    if (trgMatched[_uj].size() == 0) {
		return vcPlans;
	    }
	    trgLocalHoms = trgMatched[_uj];
	}

	// Cloned so that appending the target list does not alter the vector cached in
	// srcMatched[_ui].
	Vector localHoms = (Vector)srcLocalHoms.clone();
	// The target homs go last; VCPlan applies the last hom of each plan to the target path.
	localHoms.addElement(trgLocalHoms);
	plans = createGlobalHomomorphisms(localHoms,0,new Vector());

	for (int i = 0; i < plans.size(); i++) {
	    Vector plan = (Vector)plans.elementAt(i);
	    
	    VCPlan vcplan = 
		new VCPlan(((AtomicTableau)sourceTableaux.elementAt(_ui)).
			   getGenerators().size(),
			   ((AtomicTableau)targetTableaux.elementAt(_uj)).
			   getGenerators().size(),
			   vc,plan);
	    vcPlans.add(vcplan);
	}

	// Sanity check
	if (vcPlans.size() == 0)
	    System.out.println("FAILED");

	return vcPlans;
    } // end matchVC

    // builds every combination taking one hom from each list in locHoms
    private Vector createGlobalHomomorphisms(Vector locHoms,
						int start, Vector inProgress) {
	Vector currentHomList = (Vector) locHoms.elementAt(start);

	Vector newInProgress = new Vector();
	for (int i=0; i < currentHomList.size(); i++) {
	    if (inProgress.size() != 0) {
		for (int k=0; k<inProgress.size(); k++) {
		    HomomorphismList newInProgressHomomorphismList =
			(HomomorphismList)
			((HomomorphismList) inProgress.elementAt(k)).clone();
		    newInProgressHomomorphismList.add((Hom) currentHomList.elementAt(i));
		    newInProgress.add(newInProgressHomomorphismList);
		}
	    } else {
		HomomorphismList newInProgressHomomorphismList = new HomomorphismList();
		newInProgressHomomorphismList.add((Hom) currentHomList.elementAt(i));
		newInProgress.add(newInProgressHomomorphismList);
	    }
	}

	// Recursion ends after the last list, so the depth equals the number of lists.
	if (start == locHoms.size()-1)  {
	    return newInProgress;
	} else {
	    return createGlobalHomomorphisms(locHoms,start+1,newInProgress);
	}
    } // end createGlobalHomomorphisms

    public String toString() {
	StringBuffer buf = new StringBuffer();
	toString(0,buf);
	return buf.toString();
    }

    public void toString(int indent, StringBuffer buf) {
	buf.append("Skeleton: source U" + _ui + 
		   " target U" + _uj + " with the VCs: \n");
	for (int i = 0; i < _vcConstr.size(); i++) {
	    buf.append(" VC: " + _vcConstr.keyAt(i)
		       + " with VCPlans:\n");
	    Vector vcplans = (Vector) _vcConstr.elementAt(i);
	    for (int j = 0; j < vcplans.size(); j++) {
		buf.append((VCPlan) vcplans.elementAt(j));
	    }
	}
    }

    // given the selection, return the constraint
    public AtomicConstraint computeAtomicConstraint
                               (int[] selection, Vector sourceTableaux, Vector targetTableaux) {
	AtomicTableau right = new AtomicTableau(new GeneratorList(),
						new ConditionList());

	GeneratorList genList = 
	    ((AtomicTableau)targetTableaux.elementAt(_uj)).getGenerators();
	int shift = 
	    ((AtomicTableau)sourceTableaux.elementAt(_ui)).getGenerators().size();

	AssociativeArray varMap = new AssociativeArray();
	try {
	    int k = 0;
	    // Maps target index k to shift+k; with 3 source generators, target variable 0 becomes 3.
	    for(k=0;k<genList.size() ; k++)
		varMap.addElement(new Integer(k), new Integer(shift+k));
	} catch (Exception e) { throw new InternalError(); }

	GeneratorList rgens = right.getGenerators();
	for (int i=0; i < genList.size(); i++) {
		Generator gen =
	    	genList.getGenerator(i);
		Expression exp = gen.getExpression();
		exp = (Expression) exp.accept(Visitors.ShiftLocalVisitorVar, varMap);
		// Keeps ChoiceGenerator as it is; every other generator is rebuilt as a SetGenerator.
		if (gen instanceof ChoiceGenerator) {
		    rgens.addGenerator(
			new ChoiceGenerator(gen.getVar(), exp));
		} else {
		    rgens.addGenerator(
			new SetGenerator(gen.getVar(), exp));
		}
	}

	ConditionList conList =
	    ((AtomicTableau)targetTableaux.elementAt(_uj)).getConditions();
	for (int i=0; i < conList.size(); i++) {
            Expression exp = conList.getCondition(i);
	    exp = (Expression) exp.accept(Visitors.ShiftLocalVisitorVar, varMap);
	    right.getConditions().addCondition(exp);
	}

	// The loop indexes _vcConstr by i, so selection cannot be longer than the number of stored
	// VCs.
	for (int i = 0; i < selection.length; i++) {
	    Vector vcplans = (Vector)_vcConstr.elementAt(i);
	    VCPlan vcplan = (VCPlan)vcplans.elementAt(selection[i]);
	    for (int k = 0; k < vcplan.size(); k++) {
		right.getConditions().addCondition(vcplan.getCondition(k));
	    }
	}

	Vector targetTblx = new Vector(1);
	targetTblx.add(right);
	
        // The source tableau is used unchanged, since only target indices were shifted.
        return new AtomicConstraint(
		(AtomicTableau)sourceTableaux.elementAt(_ui),
                targetTblx);
    } // end computeAtomicConstraint

    /**
     * Changing the indices does not rebuild stored plans; recomputeVCPlans reads the new values.
     */
    public void setUi(int ui) { _ui = ui; }
    public void setUj(int uj) { _uj = uj; }

} // end class Skeleton
