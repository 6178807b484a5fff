package com.ibm.clio.queryGeneration.xml.xsltMinimalUnion;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.QuerySkeleton;
import com.ibm.clio.queryGeneration.xml.xsltNested.XSLTGenerator;

/**
 * Two XSLT scripts for all skeletons: the first emits the target elements, the second nests and
 * merges them (minimal union).
 *
 * The first script puts every element with an identity directly under the root, its leaves inside;
 * the second is the merge script of XSLTGenerator, which rebuilds the nesting from the parent
 * identities. Both generators therefore give the same target instance.
 */
public class XSLTGeneratorMU extends XSLTGenerator {

	public XSLTGeneratorMU(Engine engine) {
		super(engine);
		_flat = true;
	}

	/** {first script, merge script} */
	public String[] getUnionXSLTs(QuerySkeleton[] skeletons) {
		return getUnionQueriesWithDuplicateRemoval(skeletons);
	}
}
