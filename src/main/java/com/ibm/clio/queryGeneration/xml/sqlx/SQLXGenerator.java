package com.ibm.clio.queryGeneration.xml.sqlx;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.QuerySkeleton;
import com.ibm.clio.queryGeneration.QueryGenerator;

/**
 * SQL/XML queries that build the target document from a relational source.
 */
public class SQLXGenerator extends QueryGenerator {

	public SQLXGenerator(Engine engine) {
		super(engine);
	}

	public String[] getQueries(QuerySkeleton[] skeletons) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getUnionQueries(QuerySkeleton[] skeletons) {
		throw new UnsupportedOperationException("not written yet");
	}
}
