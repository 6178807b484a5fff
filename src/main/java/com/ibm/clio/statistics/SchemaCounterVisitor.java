/*
 * Gathers per-table schema statistics from a context in two passes. The first pass makes a
 * SchemaStats for each variable binding and walks its type with this visitor; the visit overloads
 * count nodes and atomic nodes and track set nesting depth in that stats object. The second pass
 * finds, for each constraint binding, the schema variable under its first generator and adds one
 * to the constraint count of each stats entry with the same name. The second pass relies on the
 * first having built every entry.
 */
package com.ibm.clio.statistics;

import com.ibm.clio.nrengine.deBruijn.Binding;
import com.ibm.clio.nrengine.deBruijn.ConstraintAbbBind;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.deBruijn.VarBind;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.Generator;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.SchemaVariable;
import com.ibm.clio.nrengine.syntax.exp.UnOpChoice;
import com.ibm.clio.nrengine.syntax.exp.UnOpProj;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.ComplexType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.util.AssociativeArray;

import java.util.Vector;

/**
 * Visitor for gathering simple schema statistics right now.
 * Can be used to gather information about number of 
 * atomic nodes and depth of our mapping scenarios
 */

public class SchemaCounterVisitor extends VisitorImpl {

	public SchemaCounterVisitor() {
		super();
	}
	
	/**
	 * Call this function to gather statistics about the context
	 * that is passed on
	 * 
	 * @param ctx
	 * @return  a vector of SchemaStats objects describing the
	 *          schema statistics of each table in the document
	 */
	public Vector analyzeContext(Context ctx) {
		Vector schemaStats = new Vector();
		int entries = ctx.size();
		for (int i=0; i<entries; i++) {
			// Index entries-i-1 walks the bindings from last to first, so with 3 entries it reads
			// 2, 1, 0, and the result vector follows that reverse order.
			String varName = ctx.getName(entries-i-1);
			Binding bind = ctx.getBinding(entries-i-1);
			if (bind instanceof VarBind) {
				VarBind vb = (VarBind) bind;
				vb.getSchemaType();
				SchemaStats schemaStat = new SchemaStats(varName, vb.getType());
				// Dispatches to the visit overload for the variable's type, which fills in the
				// counters of schemaStat.
				vb.getType().accept(this, schemaStat);
				schemaStats.add(schemaStat);
			} 
		}
		// Now have to gather the constraints...
		int constraintEntries = ctx.size();
		for (int i=0; i<constraintEntries; i++) {
			ctx.getName(constraintEntries-i-1);
			Binding bind = ctx.getBinding(constraintEntries-i-1);
			if (bind instanceof ConstraintAbbBind) {
				ConstraintAbbBind cb = (ConstraintAbbBind) bind;
				AtomicConstraint atc = cb.getAtomicConstraint();
				AtomicTableau Tr = atc.getFirstTableau();
				GeneratorList gens = Tr.getGenerators();
				// Only the first generator of the first tableau decides which table a constraint
				// is counted against.
				Generator gen = gens.getGenerator(0);
				SchemaVariable svar = getSchemaVar(gen);
				int kmax = schemaStats.size();
				// Every entry whose name matches is incremented, so duplicate names each gain one;
				// a constraint with no matching entry is not counted.
				for (int k=0; k<kmax; k++) {
					SchemaStats s = (SchemaStats) schemaStats.elementAt(k);
					if (s.name.equals(svar.getRealName(ctx))) {
						s.constraints++;
					}
				}
			}
		}
		return schemaStats;
	}
	
	/**
	 * Strips any mix of projections and choices down to the inner expression, e.g. proj(choice(S))
	 * gives choice(S), then S. If that inner expression is not a SchemaVariable, the cast throws
	 * ClassCastException.
	 */
	private SchemaVariable getSchemaVar(Generator gen) {
		Expression exp = gen.getExpression();
		while ((exp instanceof UnOpProj) || (exp instanceof UnOpChoice)) {
			if (exp instanceof UnOpChoice) {
				UnOpChoice choice = (UnOpChoice) exp;
				exp = choice.getExp();
			} else {
				UnOpProj proj = (UnOpProj) exp;
				exp = proj.getExp();
			}
		}
		return (SchemaVariable) exp;
	}
	
	public Object visit(AtomicType atomicType, Object data) {
		SchemaStats stats = (SchemaStats) data;
		// An atomic type counts both as an atomic node and as a node.
		stats.atomicNodes ++;
		stats.nodes ++;
	    return null;
	}

	/**
	 * A record counts as one node and visits each field type in order without changing the current
	 * depth.
	 */
	public Object visit(RecordType recType, Object data) {
		SchemaStats stats = (SchemaStats) data;
		stats.nodes++;
		
		AssociativeArray fields = recType.getFields();
		int maxi = fields.size();
		for (int i=0; i<maxi; i++) {
			Type childType = (Type)fields.elementAt(i);
			childType.accept(this, data);
		}
		return null;
	}

	public Object visit(SetType setType, Object data) {
		SchemaStats stats = (SchemaStats) data;
		stats.nodes++;
		
		int level = stats.currDepth;
		// A set's element type must be a ComplexType, or the cast throws ClassCastException.
		ComplexType recType = (ComplexType) setType.getCollectionType();
		stats.currDepth++;
		// setDepth is called after the increment, so it sees the set's inner level: a top-level
		// set at depth 0 moves its fields to depth 1, and a set nested inside them moves to depth
		// 2.
		stats.setDepth();
		AssociativeArray fields = recType.getFields();
		int maxi = fields.size();
		for (int i=0; i<maxi; i++) {
			// Each field starts again at this set's level plus one, so every sibling is visited at
			// the same depth.
			stats.currDepth = level+1;
			Type childType = (Type)fields.elementAt(i);
			childType.accept(this, data);
		}
		// Restores the caller's depth so the enclosing record or set goes on at its own level.
		stats.currDepth = level;
		return null;
	}

}
