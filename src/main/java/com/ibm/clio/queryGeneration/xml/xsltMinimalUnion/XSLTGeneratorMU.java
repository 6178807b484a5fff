package com.ibm.clio.queryGeneration.xml.xsltMinimalUnion;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.QuerySkeleton;

/**
 * Two XSLT scripts for all skeletons: the first emits the target elements, the second nests and
 * merges them (minimal union).
 */
public class XSLTGeneratorMU {

	protected Engine _engine;

	public XSLTGeneratorMU(Engine engine) {
		_engine = engine;
	}

	public String[] getUnionXSLTs(QuerySkeleton[] skeletons) {
		throw new UnsupportedOperationException("not written yet");
	}
}
