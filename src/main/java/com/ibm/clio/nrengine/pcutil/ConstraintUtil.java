package com.ibm.clio.nrengine.pcutil;

import com.ibm.clio.nrengine.chase.CanDB;
import com.ibm.clio.nrengine.chase.Hom;
import com.ibm.clio.nrengine.chase.UndefinedHomException;
import com.ibm.clio.nrengine.core.GeneratorListSchemaVisitor;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.ChoiceGenerator;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.Generator;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.LocalVariable;
import com.ibm.clio.nrengine.syntax.exp.SetGenerator;
import com.ibm.clio.nrengine.util.Pair;

import java.util.Vector;

/**
 * The chase of tableaux with compiled constraints.
 */
public class ConstraintUtil {

	/**
	 * Chases t with epcds, a Vector of Pair(name, CompiledEPCD). Returns Pair(Vector of
	 * AtomicTableau, Vector of CanDB), index-parallel.
	 *
	 * A step fires on a tableau when a constraint's premise maps into it by a hom that no
	 * conclusion extends; it replaces the tableau by one tableau per conclusion, extended with
	 * the conclusion's generators and conditions. A tableau on which no step fires is a result,
	 * with its canonical database; a tableau on which none fired is returned as it is. At most
	 * (maxRecDepth + 1) * |epcds| steps fire for t (tableaux still waiting then are results as they
	 * are), and at most GeneratorListSchemaVisitor._maxTableaux results are returned.
	 */
	public static Pair chase(AtomicTableau t, Context ctx, Vector epcds, int maxRecDepth) {
		Vector tableaux = new Vector();
		Vector dbs = new Vector();
		int maxSteps = (maxRecDepth + 1) * epcds.size();
		int steps = 0;

		// depth first, so the conclusions of one step come out in their order
		Vector work = new Vector();
		work.addElement(t);
		while (work.size() > 0 && tableaux.size() < GeneratorListSchemaVisitor._maxTableaux) {
			AtomicTableau at = (AtomicTableau) work.remove(0);
			CanDB db = new CanDB();
			db.build(at, ctx, maxRecDepth);
			Vector next = null;
			if (steps < maxSteps) {
				next = step(at, db, epcds);
			}
			if (next == null) {
				tableaux.addElement(at);
				dbs.addElement(db);
			}
			else {
				steps++;
				for (int i = next.size() - 1; i >= 0; i--) {
					work.insertElementAt(next.elementAt(i), 0);
				}
			}
		}
		return new Pair(tableaux, dbs);
	}

	/**
	 * The tableaux the first step that fires on at gives, or null when none fires.
	 */
	private static Vector step(AtomicTableau at, CanDB db, Vector epcds) {
		for (int e = 0, emax = epcds.size(); e < emax; e++) {
			CompiledEPCD epcd = (CompiledEPCD) ((Pair) epcds.elementAt(e)).getSecond();
			Vector homs = Hom.findHoms(epcd._premiseDB, db, new Hom(0));
			for (int i = 0, imax = homs.size(); i < imax; i++) {
				Hom h = (Hom) homs.elementAt(i);
				boolean satisfied = false;
				for (int c = 0, cmax = epcd._conclusionDBs.size(); c < cmax && !satisfied; c++) {
					CanDB conclusionDB = (CanDB) epcd._conclusionDBs.elementAt(c);
					satisfied = Hom.findHoms(conclusionDB, db, h).size() > 0;
				}
				if (!satisfied) {
					Vector next = new Vector();
					for (int c = 0, cmax = epcd._conclusionDBs.size(); c < cmax; c++) {
						next.addElement(extend(at, h, epcd, c));
					}
					return next;
				}
			}
		}
		return null;
	}

	/**
	 * at followed by the generators and conditions of conclusion c: a premise variable becomes its
	 * image under h, and the conclusion's variable n1+k (n1 premise generators) becomes
	 * LocalVariable(|at|+k).
	 */
	private static AtomicTableau extend(AtomicTableau at, Hom h, CompiledEPCD epcd, int c) {
		AtomicTableau second = epcd._constraint.getSecondTableau(c);
		CanDB conclusionDB = (CanDB) epcd._conclusionDBs.elementAt(c);
		GeneratorList oldGens = at.getGenerators();
		GeneratorList secondGens = second.getGenerators();
		int n1 = epcd._premise.getGenerators().size();
		int m = oldGens.size();

		Hom g = (Hom) h.clone();
		for (int k = 0, kmax = secondGens.size(); k < kmax; k++) {
			LocalVariable var = new LocalVariable(m + k);
			var.setName(secondGens.getGenerator(k).getVar());
			var.setType(conclusionDB.getQNode(new LocalVariable(n1 + k)).getExp().getType());
			g.set(n1 + k, var);
		}

		GeneratorList gens = new GeneratorList();
		for (int k = 0; k < m; k++) {
			gens.addGenerator((Generator) oldGens.getGenerator(k).clone());
		}
		ConditionList conds = new ConditionList();
		ConditionList oldConds = at.getConditions();
		for (int i = 0, imax = oldConds.size(); i < imax; i++) {
			conds.addCondition(oldConds.getCondition(i));
		}
		try {
			for (int k = 0, kmax = secondGens.size(); k < kmax; k++) {
				Generator gen = secondGens.getGenerator(k);
				Expression exp = g.applyHom(gen.getExpression());
				if (gen instanceof ChoiceGenerator) {
					gens.addGenerator(new ChoiceGenerator(gen.getVar(), exp));
				}
				else {
					gens.addGenerator(new SetGenerator(gen.getVar(), exp));
				}
			}
			ConditionList secondConds = second.getConditions();
			for (int i = 0, imax = secondConds.size(); i < imax; i++) {
				conds.addCondition(g.applyHom(secondConds.getCondition(i)));
			}
		}
		catch (UndefinedHomException e) {
			// every variable of the conclusion is mapped above
			throw new InternalError(e.toString());
		}
		return new AtomicTableau(gens, conds);
	}
}
