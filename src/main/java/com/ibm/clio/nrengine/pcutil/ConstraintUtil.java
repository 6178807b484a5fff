package com.ibm.clio.nrengine.pcutil;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.util.Pair;

import java.util.Vector;

/**
 * The chase of tableaux with compiled constraints.
 */
public class ConstraintUtil {

	/**
	 * Chases t with epcds, a Vector of Pair(name, CompiledEPCD). Returns Pair(Vector of
	 * AtomicTableau, Vector of CanDB), index-parallel.
	 */
	public static Pair chase(AtomicTableau t, Context ctx, Vector epcds, int maxRecDepth) {
		throw new UnsupportedOperationException("not written yet");
	}
}
