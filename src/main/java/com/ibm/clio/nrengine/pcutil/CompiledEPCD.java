package com.ibm.clio.nrengine.pcutil;

import com.ibm.clio.nrengine.chase.CanDB;
import com.ibm.clio.nrengine.chase.NoPCException;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.AtomicValue;
import com.ibm.clio.nrengine.syntax.exp.BinOpEqual;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.UnOpChoice;
import com.ibm.clio.nrengine.syntax.exp.UnOpProj;
import com.ibm.clio.nrengine.syntax.exp.UnaryOperator;

import java.util.Vector;

/**
 * A constraint "for each premise there is conclusion 1 or ... or conclusion n" compiled for the
 * chase: the premise with its canonical database, and for each conclusion i the premise followed
 * by the i-th second tableau, with its canonical database.
 */
public class CompiledEPCD {

	AtomicConstraint _constraint;
	AtomicTableau _premise;
	CanDB _premiseDB;
	// the databases of premise.append(second tableau i)
	Vector _conclusionDBs;

	/**
	 * Throws NoPCException when a generator ranges over something that is not a path, or a
	 * condition is not an equality of paths or constants.
	 */
	public CompiledEPCD(AtomicConstraint c, Context ctx, int maxRecDepth) throws NoPCException {
		_constraint = c;
		_premise = c.getFirstTableau();
		checkTableau(_premise);
		int n = c.getNumSecondTableaux();
		for (int i = 0; i < n; i++) {
			checkTableau(c.getSecondTableau(i));
		}

		_premiseDB = new CanDB();
		_premiseDB.build(_premise, ctx, maxRecDepth);
		_conclusionDBs = new Vector();
		for (int i = 0; i < n; i++) {
			AtomicTableau conclusion = _premise.append(c.getSecondTableau(i));
			CanDB db = new CanDB();
			db.build(conclusion, ctx, maxRecDepth);
			_conclusionDBs.addElement(db);
		}
	}

	private static void checkTableau(AtomicTableau t) throws NoPCException {
		GeneratorList gens = t.getGenerators();
		for (int i = 0, imax = gens.size(); i < imax; i++) {
			Expression exp = gens.getGenerator(i).getExpression();
			if (!isPath(exp)) {
				throw new NoPCException("Not a path: " + exp);
			}
		}
		ConditionList conds = t.getConditions();
		for (int i = 0, imax = conds.size(); i < imax; i++) {
			Expression cond = conds.getCondition(i);
			if (!(cond instanceof BinOpEqual)) {
				throw new NoPCException("Not an equality: " + cond);
			}
			BinOpEqual eq = (BinOpEqual) cond;
			if (!isPathOrConstant(eq.getLeft()) || !isPathOrConstant(eq.getRight())) {
				throw new NoPCException("Not an equality of paths or constants: " + cond);
			}
		}
	}

	private static boolean isPath(Expression exp) {
		while (exp instanceof UnOpProj || exp instanceof UnOpChoice) {
			exp = ((UnaryOperator) exp).getExp();
		}
		return exp instanceof ExpressionVariable;
	}

	private static boolean isPathOrConstant(Expression exp) {
		return (exp instanceof AtomicValue) || isPath(exp);
	}
}
