package com.ibm.clio.queryGeneration.xml.xsltNested;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.QuerySkeleton;

/**
 * Two XSLT scripts for all skeletons: the first builds the nested target, the second removes
 * duplicates.
 */
public class XSLTGenerator {

	protected Engine _engine;

	public XSLTGenerator(Engine engine) {
		_engine = engine;
	}

	public String[] getUnionQueriesWithDuplicateRemoval(QuerySkeleton[] skeletons) {
		throw new UnsupportedOperationException("not written yet");
	}
}
