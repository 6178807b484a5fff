package com.ibm.clio.discover;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.util.AssociativeArray;

/**
 * Suggests source paths similar to a target path. Results map external source paths to a
 * confidence (Float in [0,1]), best first.
 */
public class AttributeMatcher {

	protected Engine engine;

	public AttributeMatcher(Engine engine) {
		this.engine = engine;
	}

	public void initialize() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isBayesInitialized(String targetPath) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void initSimilarity(int mode, String targetPath, int k) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AssociativeArray getSimilarNaiveBayes(String targetPath, int k) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AssociativeArray getSimilarByName(String targetPath, int k) {
		throw new UnsupportedOperationException("not written yet");
	}
}
