package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.MapRepresentation;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.main.VCContainer;
import com.ibm.clio.nrengine.syntax.exp.VC;

import java.util.Collection;
import java.util.Vector;

/**
 * Keeps one query per non-redundant skeleton that holds VCs. The index of a query is its position
 * in _tuples; new queries are appended.
 */
public class ConstrainGroupGenerator {

	// VcSkeletonTuple of every present query, in query order
	protected Vector _tuples;

	public ConstrainGroupGenerator() {
		_tuples = new Vector();
	}

	public void enhance(Vector skeletons, VCContainer vcc, int prevSkeletons,
						Vector newSrcTableaux, Vector newTrgTableaux, Context ctx, int maxRecDepth) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void newVCadded(Skeleton sk, String name, Vector srcTableaux, Vector trgTableaux,
						   Context ctx, boolean batch, int maxRecDepth) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void deleteVCFromSkeleton(VC vc, Skeleton sk, Context ctx) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void updateDeleteDirtySkeletons(MappingEngine me, Vector srcTableaux, Vector trgTableaux,
										   Context ctx, int maxRecDepth) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void updateVCExpr(VC vc, Context ctx, Vector srcTableaux, Vector trgTableaux,
							 boolean batch, int maxRecDepth) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void updateDirtySkeletons(Vector srcTableaux, Vector trgTableaux, Context ctx, int maxRecDepth) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void next(Vector srcTableaux, Vector trgTableaux, Context ctx, int maxRecDepth) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void reset(Vector srcTableaux, Vector trgTableaux, Context ctx, int maxRecDepth) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getNumOfMapInterpretations() {
		throw new UnsupportedOperationException("not written yet");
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

	public MapRepresentation getValueForElement(Vector steps, String targetXPath, int index, Context ctx) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void dumpQueryGraphs(String prefix) {
		for (int i = 0, imax = _tuples.size(); i < imax; i++) {
			((VcSkeletonTuple) _tuples.elementAt(i)).queryGraph.toFile(prefix + i + ".dot");
		}
	}

	public void toString(int indent, StringBuffer buf, Context ctx) {
		throw new UnsupportedOperationException("not written yet");
	}
}
