package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.MapRepresentation;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.main.VCContainer;
import com.ibm.clio.nrengine.syntax.exp.VC;
import com.ibm.clio.nrengine.util.AssociativeArray;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps one query per non-redundant skeleton that holds VCs. The index of a query is its position
 * in _tuples; new queries are appended. A tuple whose query cannot be built stays out of _tuples
 * until a later rebuild succeeds.
 */
public class ConstrainGroupGenerator {

	// VcSkeletonTuple of every present query, in query order
	protected Vector _tuples;

	// every tuple, shown or not, in the order they were made
	protected Vector _allTuples;
	// Skeleton -> its VcSkeletonTuple (skeletons compare by identity)
	protected Hashtable _skeletonTuples;
	// tuples whose query must be built again
	protected HashSet _dirty;

	// the tableaux MappingEngine passed last; it always passes the same, growing objects
	protected Vector _srcT;
	protected Vector _trgT;
	protected Context _ctx;
	protected int _depth;

	public ConstrainGroupGenerator() {
		_tuples = new Vector();
		_allTuples = new Vector();
		_skeletonTuples = new Hashtable();
		_dirty = new HashSet();
	}

	private void remember(Vector srcTableaux, Vector trgTableaux, Context ctx, int maxRecDepth) {
		_srcT = srcTableaux;
		_trgT = trgTableaux;
		_ctx = ctx;
		_depth = maxRecDepth;
	}

	/**
	 * A new tuple with every VC at its first plan; it is dirty and not yet a query.
	 */
	private VcSkeletonTuple createTuple(Skeleton sk) {
		VcSkeletonTuple t = new VcSkeletonTuple();
		t.skeleton = sk;
		t.limit = new int[0];
		t.selection = new int[0];
		syncSelection(t);
		_skeletonTuples.put(sk, t);
		_allTuples.addElement(t);
		_dirty.add(t);
		return t;
	}

	/**
	 * Makes limit and selection follow the VCs of the skeleton: limit[i] is the number of plans of
	 * the i-th VC; positions already there keep their selection, new ones start at 0.
	 */
	private void syncSelection(VcSkeletonTuple t) {
		AssociativeArray vcs = t.skeleton.getVCs();
		int n = vcs.size();
		int[] limit = new int[n];
		int[] selection = new int[n];
		for (int i = 0; i < n; i++) {
			limit[i] = ((Vector) vcs.elementAt(i)).size();
			if (i < t.selection.length && t.selection[i] < limit[i]) {
				selection[i] = t.selection[i];
			}
		}
		t.limit = limit;
		t.selection = selection;
	}

	private void dropTuple(VcSkeletonTuple t) {
		_tuples.remove(t);
		_allTuples.remove(t);
		_skeletonTuples.remove(t.skeleton);
		_dirty.remove(t);
	}

	/**
	 * Builds the constraint and the query graph of the tuple from its selection. A tuple that
	 * fails is printed and hidden from the queries; one that succeeds for the first time is
	 * appended to them.
	 */
	private void rebuild(VcSkeletonTuple t) {
		_dirty.remove(t);
		syncSelection(t);
		try {
			t.constraint = t.skeleton.computeAtomicConstraint(t.selection, _srcT, _trgT);
			t.queryGraph = new QueryGraph(t.constraint, _ctx, _depth);
		} catch (RuntimeException e) {
			System.out.println("Query of " + t.skeleton + " could not be built:");
			e.printStackTrace();
			t.constraint = null;
			t.queryGraph = null;
			_tuples.remove(t);
			return;
		}
		if (!_tuples.contains(t)) {
			_tuples.addElement(t);
		}
	}

	private void rebuildDirty() {
		Vector all = (Vector) _allTuples.clone();
		for (int i = 0, imax = all.size(); i < imax; i++) {
			VcSkeletonTuple t = (VcSkeletonTuple) all.elementAt(i);
			if (_dirty.contains(t)) {
				rebuild(t);
			}
		}
	}

	private void rebuildAll(Vector tuples) {
		for (int i = 0, imax = tuples.size(); i < imax; i++) {
			rebuild((VcSkeletonTuple) tuples.elementAt(i));
		}
	}

	/**
	 * Called after a schema was compiled, before MappingEngine knows which skeletons are
	 * redundant. The skeletons from prevSkeletons on are new; the existing VCs they received can
	 * only be ones without source paths (constants), and the skeleton of the empty source tableau
	 * already holds those, so no new skeleton gets a query here. Later ones come through
	 * newVCadded and updateDeleteDirtySkeletons, which are called for skeletons that are not
	 * redundant.
	 */
	public void enhance(Vector skeletons, VCContainer vcc, int prevSkeletons,
						Vector srcTableaux, Vector trgTableaux, Context ctx, int maxRecDepth) {
		remember(srcTableaux, trgTableaux, ctx, maxRecDepth);
	}

	/**
	 * The skeleton (not redundant) took a VC: its tuple follows its VCs again and is rebuilt at
	 * once unless this is part of a batch.
	 */
	public void newVCadded(Skeleton sk, String name, Vector srcTableaux, Vector trgTableaux,
						   Context ctx, boolean batch, int maxRecDepth) {
		remember(srcTableaux, trgTableaux, ctx, maxRecDepth);
		VcSkeletonTuple t = (VcSkeletonTuple) _skeletonTuples.get(sk);
		if (t == null) {
			t = createTuple(sk);
		} else {
			syncSelection(t);
			_dirty.add(t);
		}
		if (!batch) {
			rebuild(t);
		}
	}

	/**
	 * Called while the skeleton still holds the VC: its position leaves limit and selection.
	 */
	public void deleteVCFromSkeleton(VC vc, Skeleton sk, Context ctx) {
		VcSkeletonTuple t = (VcSkeletonTuple) _skeletonTuples.get(sk);
		if (t == null) {
			return;
		}
		int pos = sk.getVCs().getKeyPosition(vc.getName());
		if (pos == -1) {
			return;
		}
		syncSelection(t);
		int n = t.limit.length - 1;
		int[] limit = new int[n];
		int[] selection = new int[n];
		for (int i = 0, k = 0; i <= n; i++) {
			if (i == pos) {
				continue;
			}
			limit[k] = t.limit[i];
			selection[k] = t.selection[i];
			k++;
		}
		t.limit = limit;
		t.selection = selection;
		_dirty.add(t);
	}

	/**
	 * After a VC was removed: queries whose skeleton has no VC left or is now subsumed go; every
	 * skeleton that holds VCs, is not subsumed and has no query yet gets one; the dirty ones are
	 * built again.
	 */
	public void updateDeleteDirtySkeletons(MappingEngine me, Vector srcTableaux, Vector trgTableaux,
										   Context ctx, int maxRecDepth) {
		remember(srcTableaux, trgTableaux, ctx, maxRecDepth);
		Vector all = (Vector) _allTuples.clone();
		for (int i = 0, imax = all.size(); i < imax; i++) {
			VcSkeletonTuple t = (VcSkeletonTuple) all.elementAt(i);
			if (t.skeleton.getVCs().size() == 0 || me.isSkeletonSubsumed(t.skeleton)) {
				dropTuple(t);
			}
		}
		Vector skeletons = me._skeletons;
		for (int i = 0, imax = skeletons.size(); i < imax; i++) {
			Skeleton sk = (Skeleton) skeletons.elementAt(i);
			if (sk.getVCs().size() > 0 && _skeletonTuples.get(sk) == null && !me.isSkeletonSubsumed(sk)) {
				createTuple(sk);
			}
		}
		rebuildDirty();
	}

	/**
	 * The function of the VC changed: every query holding it is built again (later in a batch).
	 */
	public void updateVCExpr(VC vc, Context ctx, Vector srcTableaux, Vector trgTableaux,
							 boolean batch, int maxRecDepth) {
		remember(srcTableaux, trgTableaux, ctx, maxRecDepth);
		Vector touched = new Vector();
		for (int i = 0, imax = _allTuples.size(); i < imax; i++) {
			VcSkeletonTuple t = (VcSkeletonTuple) _allTuples.elementAt(i);
			if (t.skeleton.getVCs().getElement(vc.getName()) != null) {
				_dirty.add(t);
				touched.addElement(t);
			}
		}
		if (!batch) {
			rebuildAll(touched);
		}
	}

	public void updateDirtySkeletons(Vector srcTableaux, Vector trgTableaux, Context ctx, int maxRecDepth) {
		remember(srcTableaux, trgTableaux, ctx, maxRecDepth);
		rebuildDirty();
	}

	/**
	 * Steps to the next interpretation: an odometer over every VC position of every query, each
	 * running through its plans; after the last one all selections are 0 again.
	 */
	public void next(Vector srcTableaux, Vector trgTableaux, Context ctx, int maxRecDepth) {
		remember(srcTableaux, trgTableaux, ctx, maxRecDepth);
		Vector changed = new Vector();
		Vector queries = (Vector) _tuples.clone();
		boolean carry = true;
		for (int q = 0, qmax = queries.size(); q < qmax && carry; q++) {
			VcSkeletonTuple t = (VcSkeletonTuple) queries.elementAt(q);
			for (int i = 0; i < t.selection.length && carry; i++) {
				if (!changed.contains(t)) {
					changed.addElement(t);
				}
				t.selection[i]++;
				if (t.selection[i] < t.limit[i]) {
					carry = false;
				} else {
					t.selection[i] = 0;
				}
			}
		}
		rebuildAll(changed);
	}

	public void reset(Vector srcTableaux, Vector trgTableaux, Context ctx, int maxRecDepth) {
		remember(srcTableaux, trgTableaux, ctx, maxRecDepth);
		Vector changed = new Vector();
		for (int q = 0, qmax = _tuples.size(); q < qmax; q++) {
			VcSkeletonTuple t = (VcSkeletonTuple) _tuples.elementAt(q);
			for (int i = 0; i < t.selection.length; i++) {
				if (t.selection[i] != 0) {
					t.selection[i] = 0;
					if (!changed.contains(t)) {
						changed.addElement(t);
					}
				}
			}
		}
		rebuildAll(changed);
	}

	/**
	 * The number of interpretations: the product of all limits, at most Integer.MAX_VALUE.
	 */
	public int getNumOfMapInterpretations() {
		long product = 1;
		for (int q = 0, qmax = _tuples.size(); q < qmax; q++) {
			VcSkeletonTuple t = (VcSkeletonTuple) _tuples.elementAt(q);
			for (int i = 0; i < t.limit.length; i++) {
				product *= t.limit[i];
				if (product > Integer.MAX_VALUE) {
					return Integer.MAX_VALUE;
				}
			}
		}
		return (int) product;
	}

	public int getNumOfQueries() {
		return _tuples.size();
	}

	/**
	 * Null for an index that names no query.
	 */
	public QueryGraph getQueryGraphForQuery(int index) {
		if (index < 0 || index >= _tuples.size()) {
			return null;
		}
		return ((VcSkeletonTuple) _tuples.elementAt(index)).queryGraph;
	}

	public QueryGraph[] getQueryGraphs() {
		QueryGraph[] graphs = new QueryGraph[_tuples.size()];
		for (int i = 0; i < graphs.length; i++) {
			graphs[i] = ((VcSkeletonTuple) _tuples.elementAt(i)).queryGraph;
		}
		return graphs;
	}

	/**
	 * The graphs of the given queries, in the given order.
	 */
	public QueryGraph[] getQueryGraphs(int[] indexes) {
		QueryGraph[] graphs = new QueryGraph[indexes.length];
		for (int i = 0; i < graphs.length; i++) {
			graphs[i] = getQueryGraphForQuery(indexes[i]);
		}
		return graphs;
	}

	/**
	 * The names of the VCs of a query; an empty Vector for an index that names no query.
	 */
	public Vector getVCNamesForQuery(int index) {
		Vector names = new Vector();
		if (index < 0 || index >= _tuples.size()) {
			return names;
		}
		Skeleton sk = ((VcSkeletonTuple) _tuples.elementAt(index)).skeleton;
		for (int i = 0, imax = sk.getVCs().size(); i < imax; i++) {
			names.addElement(sk.getVCs().keyAt(i));
		}
		return names;
	}

	public Collection getValueCorrespondences(int index) {
		return ((VcSkeletonTuple) _tuples.elementAt(index)).skeleton.getValueCorrespondences();
	}

	/**
	 * The value the query gives the target node at the path: the first match that has a value,
	 * else the first match. No value without a query.
	 */
	public MapRepresentation getValueForElement(Vector steps, String targetXPath, int index, Context ctx) {
		QueryGraph g = getQueryGraphForQuery(index);
		if (g == null) {
			return new MapRepresentation(null, -1, 0, false, true);
		}
		MapRepresentation[] reps = g.evaluate(steps, ctx);
		for (int i = 0; i < reps.length; i++) {
			if (reps[i].getKind() != -1) {
				return reps[i];
			}
		}
		return reps[0];
	}

	public void dumpQueryGraphs(String prefix) {
		for (int i = 0, imax = _tuples.size(); i < imax; i++) {
			((VcSkeletonTuple) _tuples.elementAt(i)).queryGraph.toFile(prefix + i + ".dot");
		}
	}

	public void toString(int indent, StringBuffer buf, Context ctx) {
		for (int q = 0, qmax = _tuples.size(); q < qmax; q++) {
			VcSkeletonTuple t = (VcSkeletonTuple) _tuples.elementAt(q);
			for (int k = 0; k < indent; k++) {
				buf.append("    ");
			}
			buf.append("Query ").append(q).append(": source U").append(t.skeleton.getUi())
				.append(" target U").append(t.skeleton.getUj()).append(" selection [");
			for (int i = 0; i < t.selection.length; i++) {
				if (i > 0) {
					buf.append(", ");
				}
				buf.append(t.selection[i]).append("/").append(t.limit[i]);
			}
			buf.append("]\n");
			t.constraint.toString(indent + 1, buf, ctx);
			buf.append("\n");
		}
	}
}
