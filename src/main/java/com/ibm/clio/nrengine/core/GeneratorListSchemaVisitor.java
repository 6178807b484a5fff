package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.ChoiceGenerator;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.Generator;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.SetGenerator;
import com.ibm.clio.nrengine.syntax.exp.UnOpChoice;
import com.ibm.clio.nrengine.syntax.exp.UnOpProj;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.FreshType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.syntax.types.UnionType;
import com.ibm.clio.nrengine.typecheck.typesVisitor;
import com.ibm.clio.nrengine.util.AssociativeArray;

import java.util.Vector;

/**
 * A visitor that visits a schema and creates generator lists
 * 
 */
public class GeneratorListSchemaVisitor extends VisitorImpl {
	private int _varcounter;
	private int _recursionDepth;
	private int _nestingLevel;
	private Context _ctx;
	public static int _maxNestingLevel = 6;
	public static int _maxTableaux = 150;
	public boolean _alwaysOptional;

	/**
	 * Constructor
	 * 
	 * @param recursionDepth
	 * @param alwaysOptional
	 */
	public GeneratorListSchemaVisitor(int recursionDepth, boolean alwaysOptional) {
		_varcounter = 0;
		_recursionDepth = recursionDepth;
		_alwaysOptional = alwaysOptional;
		_ctx = null;
		_nestingLevel = 0;
	}

	/**
	 * Another constructor
	 */
	public GeneratorListSchemaVisitor() {
		_varcounter = 0;
		_recursionDepth = 1;
		_alwaysOptional = true;
		_ctx = null;
		_nestingLevel = 0;
	}

	/**
	 * Fails for any node type that has no dedicated visit method.
	 */
	public Object visit(Node node, Object data) {
		throw new RuntimeException(getClass().getName() + ":No visit method for " + node.getClass().getName());
	}

	/**
	 * Collects the atomic tableaux of the schema roots found in the context.
	 * 
	 * @param ctx
	 *            -- the context holding the schema roots
	 * @param kind
	 * @param startPoint
	 * @return
	 */
	public Vector findTableaux(Context ctx, int kind, int startPoint) {
		// Kept for the whole walk so that type variables met later can be exposed against it.
		_ctx = ctx;
		AssociativeArray ar = _ctx.collectSchemaRoots(kind, startPoint);

		// Find all the atomic tableaux
		Vector generatedSkeletons = new Vector();

		// Only the first schema root is visited, because of the i < 1 bound; later roots in ar are
		// ignored.
		for (int i = 0, imax = ar.size(); i < 1 && i < imax; i++) {
			AssociativeArray visitedTypes = new AssociativeArray();
			String strLabel = (String) ar.keyAt(i);
			Type t = (Type) ar.elementAt(i);
			// Seed skeleton for this root. A mandatory set or union at the top level grows or
			// replaces it, since its parent generator is null. If it is still empty at the end, it
			// is dropped.
			generatedSkeletons.addElement(new GeneratorList());

			Vector currGenListsVector = new Vector();
			// The path prefix starts as a single empty list, which sets and unions extend or
			// split.
			currGenListsVector.addElement(new GeneratorList());

			// Slot layout used by every visit: 0 all skeletons, shared by the whole walk; 1
			// expression for the current value; 2 label, whose optionality picks the branch; 3
			// generator that opened the current scope, null at the root; 4 generator lists of the
			// current path; 5 log of visited types for cycle detection.
			Object[] argAr = { generatedSkeletons, new ExpressionVariable(strLabel), new AtomicLabel(strLabel, false, false, false), null, currGenListsVector, visitedTypes };
			_nestingLevel = 0;
			t.accept(this, argAr);
		}

		// Every returned tableau shares this one ConditionList instance.
		ConditionList condList = new ConditionList();
		Vector ret = new Vector(generatedSkeletons.size());

		for (int i = 0, imax = generatedSkeletons.size(); i < imax; i++) {
			GeneratorList genList = (GeneratorList) generatedSkeletons.elementAt(i);

			if (genList.size() != 0) {
				ret.add(new AtomicTableau(genList, condList));
			}
		}

		return ret;
	}

	/**
	 * Exposes the type variable and visits the resulting type, unless it is
	 * still a type variable.
	 */
	public Object visit(TypeVariable tv, Object data) {
		// Slot 5 bounds the exposure together with _recursionDepth.
		AssociativeArray recLog = (AssociativeArray) ((Object[]) data)[5];

		Type t = typesVisitor.completelyExposeTypeVariableWithCycleDetection(tv, _ctx, recLog, _recursionDepth);

		// A result that is still a TypeVariable means exposure stopped, so this branch adds
		// nothing more.
		if (!(t instanceof TypeVariable)) {
			t.accept(this, data);
		}

		return null;
	}

	public Object visit(AtomicType at, Object data) {
		return null;
	}

	public Object visit(FreshType ft, Object data) {
		return null;
	}

	/**
	 * Generator Lists generation does not depend on the order of fields in
	 * records. So every field is visited to collect meaningful information.
	 */
	public Object visit(RecordType rcdType, Object data) {
		Object[] dataArr = (Object[]) data;

		Vector generatedSkels = (Vector) dataArr[0]; // /STATIC
		Expression currExp = (Expression) dataArr[1];
		AtomicLabel currLabel = (AtomicLabel) dataArr[2];
		Generator parentGen = (Generator) dataArr[3];
		Vector currGenListsVector = (Vector) dataArr[4]; // /DYNAMic
		AssociativeArray visitedTypes = (AssociativeArray) dataArr[5];

		AssociativeArray fields = rcdType.getFields();

		for (int i = 0; i < fields.size(); i++) {
			Object[] arg = new Object[dataArr.length];
			arg[0] = generatedSkels;

			AtomicLabel fieldLabel = (AtomicLabel) fields.keyAt(i);
			Expression fieldExp = new UnOpProj(currExp, fieldLabel);
			arg[1] = fieldExp;
			arg[2] = fieldLabel;
			// Projection adds no generator, so fields keep the parent's generator.
			arg[3] = parentGen;

			// All fields share one path vector, so a mandatory set or union in one field also
			// changes the lists that later fields see.
			arg[4] = currGenListsVector;

			// Each field gets its own copy of the log, so a cycle followed in one field does not
			// cut off its siblings.
			arg[5] = (AssociativeArray) visitedTypes.clone();

			((Type) fields.elementAt(i)).accept(this, arg);

			// The cap is only checked between fields, so the count can exceed _maxTableaux by what
			// one field produced.
			if (generatedSkels.size() >= _maxTableaux) {
				return null;
			}

		}

		return null;
	}

	/**
	 * This is a tricky function Case 1-- Label is optional: Then create two
	 * branches Case 2 -- Label is mandatory Then we do not create a branch, but
	 * use the incoming generator and just add the new generator to all already
	 * generated GeneratorLists.
	 * 
	 */
	public Object visit(SetType setType, Object data) {
		// Set and union levels both count toward nesting, and every return path decrements it
		// again.
		_nestingLevel++;

		// Below _maxNestingLevel the subtree is silently skipped.
		if (_nestingLevel > _maxNestingLevel) {
			_nestingLevel--;
			return null;
		}

		Object[] dataArr = (Object[]) data;
		Vector generatedSkels = (Vector) dataArr[0]; // /STATIC
		Expression currExp = (Expression) dataArr[1];
		AtomicLabel currLabel = (AtomicLabel) dataArr[2];
		Generator parentGen = (Generator) dataArr[3];
		Vector currGenListsVector = (Vector) dataArr[4]; // /DYNAMic
		AssociativeArray visitedTypes = (AssociativeArray) dataArr[5];

		boolean optional = _alwaysOptional ? true : currLabel.isOptional();

		if (optional) {
			if (generatedSkels.size() >= _maxTableaux) {
				_nestingLevel--;
				return null;
			}

			// The optional branch works on clones, so the caller's path lists and sibling fields
			// never see this set's generator.
			Vector newCurrGenListsVector = new Vector(currGenListsVector.size());

			for (int i = 0, imax = currGenListsVector.size(); i < imax; i++) {
				newCurrGenListsVector.add(((GeneratorList) currGenListsVector.elementAt(i)).clone());
			}

			// The generator and the child's variable share one number. With _varcounter at 3,
			// SetGenerator "v3" ranges over currExp, the element is referred to as v3, and the
			// counter becomes 4.
			Generator newGen = new SetGenerator("v" + _varcounter, currExp);

			for (int i = 0, imax = newCurrGenListsVector.size(); i < imax; i++) {
				GeneratorList genList = (GeneratorList) newCurrGenListsVector.elementAt(i);
				genList.addGenerator(newGen);

				// A snapshot is recorded as a finished skeleton, while the working list keeps
				// growing during the child visit.
				GeneratorList genListCopy = (GeneratorList) genList.clone();
				generatedSkels.add(genListCopy);
			}

			Object[] arg = new Object[dataArr.length];
			arg[0] = generatedSkels;

			Expression newCurrExp = new ExpressionVariable("v" + _varcounter);
			_varcounter++;

			arg[1] = newCurrExp;
			arg[2] = new AtomicLabel("", false, false, false);
			arg[3] = newGen;

			// For each currGenList, make a copy
			arg[4] = newCurrGenListsVector;

			arg[5] = visitedTypes;

			setType.getCollectionType().accept(this, arg);
		} else {
			// Mandatory set: no new skeleton is made. The generator is appended to the existing
			// skeletons containing parentGen (all of them when it is null) and, in place, to the
			// path lists.
			Generator newGen = new SetGenerator("v" + _varcounter, currExp);
			Object[] arg = new Object[dataArr.length];

			// Enhance the tableaux that were created from the parent node
			enhanceGens(parentGen, newGen, generatedSkels);

			arg[0] = generatedSkels;

			Expression newCurrExp = new ExpressionVariable("v" + _varcounter);
			_varcounter++;

			arg[1] = newCurrExp;
			arg[2] = new AtomicLabel("", false, false, false);
			arg[3] = newGen;

			for (int i = 0, imax = currGenListsVector.size(); i < imax; i++) {
				GeneratorList genList = (GeneratorList) currGenListsVector.elementAt(i);
				genList.addGenerator(newGen);
			}

			arg[4] = currGenListsVector;

			arg[5] = visitedTypes;

			setType.getCollectionType().accept(this, arg);
		}

		_nestingLevel--;
		return null;
	}

	/**
	 * Add a clone of newGen to all the atomic tableaux entries in 'skelList'
	 * that contain 'contain' (to all of them if 'contain' is null).
	 * 
	 * @param contain
	 * @param newGen
	 * @param skelList
	 */
	private void enhanceGens(Generator contain, Generator newGen, Vector skelList) {
		skelList.size();

		// Each matching list gets its own clone of newGen.
		for (int ti = 0, timax = skelList.size(); ti < timax; ti++) {
			GeneratorList genList = (GeneratorList) skelList.elementAt(ti);

			if (contain != null) {
				for (int i = 0, imax = genList.size(); i < imax; i++) {
					Generator cand = genList.getGenerator(i);

					// At most one clone is added per list, even if contain occurs more than once.
					if (cand.equals(contain)) {
						genList.addGenerator((Generator) newGen.clone());

						// Terminate the atomic tableau enhancement loop
						break;
					}
				}
			} else {
				genList.addGenerator((Generator) newGen.clone());
			}
		}
	}

	/**
	 * After this function is executed the skeletonTableaux vector contains all
	 * the atomic tableaux of this union
	 */
	public Object visit(UnionType unType, Object data) {
		_nestingLevel++;

		if (_nestingLevel > _maxNestingLevel) {
			_nestingLevel--;
			return null;
		}

		Object[] dataArr = (Object[]) data;
		Vector generatedSkels = (Vector) dataArr[0]; // /STATIC
		Expression currExp = (Expression) dataArr[1];
		AtomicLabel currLabel = (AtomicLabel) dataArr[2];
		Generator parentGen = (Generator) dataArr[3];
		Vector currGenListsVector = (Vector) dataArr[4]; // /DYNAMic
		AssociativeArray visitedTypes = (AssociativeArray) dataArr[5];

		boolean optional = _alwaysOptional ? true : currLabel.isOptional();

		if (optional)
		{
			if (generatedSkels.size() >= _maxTableaux) {
				_nestingLevel--;
				return null;
			}

			AssociativeArray fields = unType.getFields();

			// Each alternative adds one skeleton per path list. Two path lists and three
			// alternatives give six new skeletons before the children run.
			for (int i = 0, imax = fields.size(); i < imax; i++) {
				AtomicLabel l = (AtomicLabel) fields.keyAt(i);
				Type t = (Type) fields.elementAt(i);

				UnOpChoice unOpChoice = new UnOpChoice(currExp, l);
				ChoiceGenerator choiceGen = new ChoiceGenerator("v" + _varcounter, unOpChoice);
				Expression newExp = new ExpressionVariable("v" + _varcounter);
				_varcounter++;

				Vector newCurGenListVector = new Vector(currGenListsVector.size());

				for (int k = 0, kmax = currGenListsVector.size(); k < kmax; k++) {
					GeneratorList genList = (GeneratorList) currGenListsVector.elementAt(k);
					// Cloned so that alternatives never share or alter the caller's lists.
					genList = (GeneratorList) genList.clone();

					genList.addGenerator(choiceGen);

					newCurGenListVector.add(genList);

					GeneratorList genListCopy = (GeneratorList) genList.clone();
					generatedSkels.add(genListCopy);
				}

				Object[] arg = new Object[dataArr.length];
				arg[0] = generatedSkels;
				arg[1] = newExp;
				arg[2] = l;
				arg[3] = choiceGen;

				// For each currGenList, make a copy
				arg[4] = newCurGenListVector;

				arg[5] = (AssociativeArray) visitedTypes.clone();

				t.accept(this, arg);

				if (generatedSkels.size() >= _maxTableaux) {
					_nestingLevel--;
					return null;
				}
			}

			_nestingLevel--;
			return null;
		} else
		{
			Vector toBeUpdatedTblx = null;

			// Mandatory union splits instead of adding. Skeletons containing parentGen (all of
			// them when it is null) are removed and replaced by one extended copy per alternative.
			// Two matches and three alternatives remove 2 and add 6.
			toBeUpdatedTblx = findAndRemoveTblx(parentGen, generatedSkels);

			// Default behavior: split
			Vector copyOfCurrGenList = new Vector(currGenListsVector.size());

			// Snapshot taken before the clear, so every alternative starts from the original
			// prefix.
			for (int i = 0, imax = currGenListsVector.size(); i < imax; i++) {
				copyOfCurrGenList.add(((GeneratorList) currGenListsVector.elementAt(i)).clone());
			}

			// The caller's vector is refilled per alternative. One incoming list and two
			// alternatives leave the caller with two lists.
			currGenListsVector.clear();

			AssociativeArray fields = unType.getFields();

			for (int i = 0, imax = fields.size(); i < imax; i++) {
				AtomicLabel l = (AtomicLabel) fields.keyAt(i);
				Type t = (Type) fields.elementAt(i);

				UnOpChoice unOpChoice = new UnOpChoice(currExp, l);
				ChoiceGenerator choiceGen = new ChoiceGenerator("v" + _varcounter, unOpChoice);
				Expression newExp = new ExpressionVariable("v" + _varcounter);
				_varcounter++;

				// Update this one...
				for (int k = 0, kmax = toBeUpdatedTblx.size(); k < kmax; k++) {
					GeneratorList genList = (GeneratorList) toBeUpdatedTblx.elementAt(k);
					genList = (GeneratorList) genList.clone();
					genList.addGenerator(choiceGen);
					generatedSkels.add(genList);
				}

				// Default behavior : split
				Vector newCurGenListVector = new Vector(copyOfCurrGenList.size());

				for (int k = 0, kmax = copyOfCurrGenList.size(); k < kmax; k++) {
					GeneratorList genList = (GeneratorList) copyOfCurrGenList.elementAt(k);
					genList = (GeneratorList) genList.clone();

					genList.addGenerator(choiceGen);

					newCurGenListVector.add(genList);
				}

				Object[] arg = new Object[dataArr.length];
				arg[0] = generatedSkels;
				arg[1] = newExp;
				arg[2] = l;
				arg[3] = choiceGen;

				// For each currGenList, make a copy
				arg[4] = newCurGenListVector;

				arg[5] = (AssociativeArray) visitedTypes.clone();

				t.accept(this, arg);

				// Add newCurGenListVector to currGenListsVector
				for (int k = 0, kmax = newCurGenListVector.size(); k < kmax; k++) {
					// Added after the child visit, so these lists include generators appended by
					// mandatory sets inside the alternative.
					currGenListsVector.add(newCurGenListVector.elementAt(k));
				}

				// Returning here leaves the caller with the lists of only the alternatives
				// processed so far.
				if (generatedSkels.size() >= _maxTableaux) {
					_nestingLevel--;
					return null;
				}
			}

			_nestingLevel--;
			return null;
		}
	}

	/**
	 * Iterates over 'tblxList' and searches for 'gen' occurences... The tableaux
	 * that contain 'gen' (all of them if 'gen' is null) are removed from
	 * 'tblxList' and returned.
	 * 
	 * @param gen
	 * @param tblxList
	 * @return the removed tableaux
	 */
	private Vector findAndRemoveTblx(Generator gen, Vector tblxList) {
		Vector removedTblx = new Vector();

		// With no generator, every skeleton is moved, in its original order.
		if (gen == null) {
			while (!tblxList.isEmpty()) {
				removedTblx.add((GeneratorList) tblxList.elementAt(0));
				tblxList.removeElementAt(0);
			}

			return removedTblx;
		}

		// Walking backwards keeps removeElementAt from shifting entries not yet checked. The
		// removed lists come out in reverse order.
		for (int l = tblxList.size() - 1; l >= 0; l--) {
			GeneratorList tmpList = (GeneratorList) tblxList.elementAt(l);

			for (int i = 0, imax = tmpList.size(); i < imax; i++) {
				Generator cand = tmpList.getGenerator(i);

				if (cand.equals(gen)) {
					removedTblx.add(tmpList);
					tblxList.removeElementAt(l);

					break;
				}
			}
		}

		return removedTblx;
	}
}
