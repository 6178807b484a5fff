/*
 * Builds atomic tableaux (generator lists, each with an empty condition list) by walking a
 * schema's type tree depth-first. The Statements visit runs each statement and merges the returned
 * pairs; the SchemaDeclaration visit seeds a five-slot argument array and a shared tableau vector,
 * then descends into the schema type. Along the way, the visits for sets and unions append a
 * tableau per new generator to that shared vector, and the visit for records only passes
 * projections down. Variable names come from one counter kept on the instance.
 */
package com.ibm.clio.nrengine.core;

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
import com.ibm.clio.nrengine.syntax.meta.FunctionDeclaration;
import com.ibm.clio.nrengine.syntax.meta.SchemaDeclaration;
import com.ibm.clio.nrengine.syntax.meta.Statements;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.UnionType;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.Pair;

import java.util.Vector;

/**
 * A visitor that RECURSIVELY visits a schema and creates generator lists
 * 
 */

public class GeneratorListSchemaVisitorOld extends VisitorImpl {
	/**
	 * Never reset, so generator names stay unique across every schema this instance visits, not
	 * just within one.
	 */
	private int varcounter = 0;

	/**
	 * Do not care about all the nodes that do not contain (as children)
	 * UnionTypes or SetTypes.
	 */
	public Object visit(Node node, Object data) {
		// Returning a pair of empty vectors lets the Statements loop treat any unhandled statement
		// as contributing no tableaux; for type nodes the return value is ignored.
		return new Pair(new Vector(), new Vector());
	}

	
	public Object visit(FunctionDeclaration fdef, Object data) {
		// Both slots null, which the Statements loop skips, so function declarations add nothing
		// to either list.
		return new Pair(null, null);
	}
	
	/**
	 * Choice union type...
	 * After this function is executed the skeletonTableaux vector
	 * contains all the atomic tableaux of this union
	 */
	public Object visit(UnionType uniType, Object data) {
		Object arr[] = (Object[]) data;
		GeneratorList currGenList = (GeneratorList) arr[0];
		Expression currExp = (Expression) arr[1];
		AtomicLabel currLabel = (AtomicLabel) arr[2];
		Generator parentGen = (Generator) arr[3];
		// Slot 0 is the generator path to this node, 1 the expression reaching it, 2 its label, 3
		// the nearest enclosing generator, 4 the shared tableau vector that all visits append to.
		Vector alrGenTblx = (Vector) arr[4];

		AssociativeArray fields = uniType.getFields();

		ChoiceGenerator[] fieldsChoiceGenerators = new ChoiceGenerator[fields.size()];
		Expression[] newExpressions = new Expression[fields.size()];
		// All choice generators of this union are named before any branch is visited, so sibling
		// branches get consecutive names; a union with labels a and b at counter 3 yields v3 for a
		// and v4 for b, and nested generators start at v5.
		for (int i = 0; i < fields.size(); i++) {
			AtomicLabel fieldLabel = (AtomicLabel) fields.keyAt(i);
			UnOpChoice choiceExp = new UnOpChoice(currExp, fieldLabel);
			ChoiceGenerator newChoiceGenerator = new ChoiceGenerator("v" + varcounter, choiceExp);
			Expression newexp = new ExpressionVariable("v" + varcounter);
			varcounter++;
			fieldsChoiceGenerators[i] = newChoiceGenerator;
			newExpressions[i] = newexp;
		}

		for (int i = 0, imax = fields.size(); i < imax; i++) {
			// Each branch gets its own tableau: the incoming path plus this branch's choice
			// generator.
			GeneratorList newGenList = new GeneratorList();
			for (int k = 0, kmax = currGenList.size(); k < kmax; k++) {
				newGenList.addGenerator(currGenList.getGenerator(k));
			}
			newGenList.addGenerator(fieldsChoiceGenerators[i]);
			alrGenTblx.add(new AtomicTableau(newGenList, new ConditionList()));

			Object arg[] = new Object[arr.length];

			// A second, separate copy is handed to the child so the child's path and the recorded
			// tableau do not share one list object.
			GeneratorList newCurrGenList = new GeneratorList();
			for (int k = 0, kmax = currGenList.size(); k < kmax; k++) {
				newCurrGenList.addGenerator(currGenList.getGenerator(k));
			}
			newCurrGenList.addGenerator(fieldsChoiceGenerators[i]);
			arg[0] = newCurrGenList;
			arg[1] = newExpressions[i];
			arg[2] = (AtomicLabel) fields.keyAt(i);
			arg[3] = fieldsChoiceGenerators[i];
			arg[4] = alrGenTblx;
			((Type) fields.elementAt(i)).accept(this, arg);
		}

		return null;
	}

	/**
	 * Collects the source and target tableaux of all statements.
	 * 
	 */
	public Object visit(Statements node, Object data) {
		Vector srctableauList = new Vector();
		Vector trgtableauList = new Vector();

		for (int i = 0; i < node.size(); i++) {
			Pair newListsPair = (Pair) node.getElement(i).accept(this, data);
			Vector newSrcList = (Vector) newListsPair.getFirst();
			Vector newTrgList = (Vector) newListsPair.getSecond();
			// Null lists come from declarations that yield no tableaux of that kind and are
			// skipped.
			if (newSrcList != null) {
				for (int k = 0; k < newSrcList.size(); k++) {
					srctableauList.add(newSrcList.elementAt(k));
				}
			}
			if (newTrgList != null) {
				for (int k = 0; k < newTrgList.size(); k++) {
					trgtableauList.add(newTrgList.elementAt(k));
				}
			}
		}

		return new Pair(srctableauList, trgtableauList);
	}

	/**
	 * Builds the tableaux of a schema; schema type 1 yields them as the first
	 * element of the pair, schema type 2 as the second.
	 * 
	 */
	public Object visit(SchemaDeclaration node, Object data) {

		Object arg[] = new Object[5];
		arg[0] = new GeneratorList();
		Expression exp = new ExpressionVariable(node.getName());
		arg[1] = exp;
		arg[2] = new AtomicLabel(node.getName(), false, false, false);
		arg[3] = null; // Generator
		Vector tableauList = new Vector();

		// The empty top tableau is always present, so even a schema with no sets or unions yields
		// one tableau.
		AtomicTableau topTableau = new AtomicTableau(new GeneratorList(), new ConditionList());
		tableauList.add(topTableau);

		arg[4] = tableauList;

		node.getType().accept(this, arg);

		// Any schema type other than 1 or 2 is rejected with an exception after traversal.
		if (node.getSchemaType() == 2)
			return new Pair(null, tableauList);
		else if (node.getSchemaType() == 1)
			return new Pair(tableauList, null);
		else
			throw new RuntimeException("Internal error: What kind of schema do you load?");
	}

	public Object visit(AtomicType atomic, Object data) {
		return null;
	}

	/**
	 * Generator Lists generation does not depend on the order of fields. So
	 * every field is visited to collect meaningful information.
	 */
	public Object visit(RecordType rcdType, Object data) {
		Object arr[] = (Object[]) data;
		GeneratorList currGenList = (GeneratorList) arr[0];
		Expression currExp = (Expression) arr[1];
		AtomicLabel currLabel = (AtomicLabel) arr[2];
		Generator parentGen = (Generator) arr[3];
		Vector alrGenTblx = (Vector) arr[4];

		AssociativeArray fields = rcdType.getFields();

		// Records add no generator; each field is reached by projecting the current expression,
		// and the parent generator and path pass through unchanged.
		for (int i = 0; i < fields.size(); i++) {
			Object arg[] = new Object[arr.length];
			arg[0] = currGenList;
			AtomicLabel fieldLabel = (AtomicLabel) fields.keyAt(i);
			Expression fieldExp = new UnOpProj(currExp, fieldLabel);
			arg[1] = fieldExp;
			arg[2] = fieldLabel;
			arg[3] = parentGen;
			arg[4] = alrGenTblx;
			((Type) fields.elementAt(i)).accept(this, arg);
		}
		return null;
	}

	/**
	 * Always expand collections...
	 */
	public Object visit(SetType setType, Object data) {
		Object arr[] = (Object[]) data;
		GeneratorList currGenList = (GeneratorList) arr[0];
		Expression currExp = (Expression) arr[1];
		AtomicLabel currLabel = (AtomicLabel) arr[2];
		Generator parentGen = (Generator) arr[3];
		Vector alrGenTblx = (Vector) arr[4];

		// Every set gets a generator binding a fresh variable over the current expression. For a
		// schema S of set-of-record {a: set}, this yields [v0 in S], then under field a [v0 in S,
		// v1 in v0.a], plus the top tableau: three in all.
		SetGenerator newSetGenerator = new SetGenerator("v" + varcounter, currExp);
		Expression newexp = new ExpressionVariable("v" + varcounter);
		varcounter++;

		Object arg[] = new Object[arr.length];

		GeneratorList newGenList = new GeneratorList();
		for (int i = 0, imax = currGenList.size(); i < imax; i++) {
			newGenList.addGenerator(currGenList.getGenerator(i));
		}
		newGenList.addGenerator(newSetGenerator);

		alrGenTblx.add(new AtomicTableau(newGenList, new ConditionList()));

		// A fresh copy is rebuilt for the recursion so the tableau just recorded is not the list
		// object handed down.
		newGenList = new GeneratorList();
		for (int i = 0, imax = currGenList.size(); i < imax; i++) {
			newGenList.addGenerator(currGenList.getGenerator(i));
		}
		newGenList.addGenerator(newSetGenerator);

		arg[0] = newGenList;
		arg[1] = newexp;
		// Elements of a set have no label, and the new variable becomes the expression children
		// project from.
		arg[2] = new AtomicLabel("", false, false, false);
		arg[3] = newSetGenerator;
		arg[4] = alrGenTblx;

		setType.getCollectionType().accept(this, arg);

		return null;
	}

	/**
	 * For each tableau whose generators include 'contain', the same newGen instance (not a clone)
	 * is appended once; with a null 'contain' nothing is added.
	 */
	private void enhanceGens(Generator contain, Generator newGen, Vector tableauList) {
		tableauList.size();

		for (int ti = 0, timax = tableauList.size(); ti < timax; ti++) {
			AtomicTableau at = (AtomicTableau) tableauList.elementAt(ti);
			GeneratorList genList = at.getGenerators();

			if (contain != null) {
				for (int i = 0, imax = genList.size(); i < imax; i++) {
					Generator cand = genList.getGenerator(i);
					if (cand.equals(contain)) {
						genList.addGenerator(newGen);

						// Terminate the atomic tableau enhancement loop
						break;
					}
				}
			}
		}
	}
}
