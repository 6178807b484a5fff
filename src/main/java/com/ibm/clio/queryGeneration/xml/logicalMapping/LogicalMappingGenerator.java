package com.ibm.clio.queryGeneration.xml.logicalMapping;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.QuerySkeleton;

/**
 * The logical mappings (for / where / exists / with) of the skeletons, as XML elements.
 */
public class LogicalMappingGenerator {

	protected Engine _engine;

	public LogicalMappingGenerator(Engine engine) {
		_engine = engine;
	}

	/** Every line starts with leadingWhiteSpace */
	public String getLogicalMappingTerms(QuerySkeleton[] skeletons, String leadingWhiteSpace) {
		throw new UnsupportedOperationException("not written yet");
	}
}
