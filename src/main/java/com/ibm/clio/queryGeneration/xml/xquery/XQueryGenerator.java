package com.ibm.clio.queryGeneration.xml.xquery;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.QuerySkeleton;

/**
 * XQuery queries that build the target document from a source document.
 */
public class XQueryGenerator {

	protected Engine _engine;

	public XQueryGenerator(Engine engine) {
		_engine = engine;
	}

	/** One query per skeleton; inputFileName is the source document */
	public String[] getQueries(QuerySkeleton[] skeletons, String inputFileName) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** One query for all skeletons; inputFileName is the source document */
	public String getUnionQueries(QuerySkeleton[] skeletons, String inputFileName) {
		throw new UnsupportedOperationException("not written yet");
	}
}
