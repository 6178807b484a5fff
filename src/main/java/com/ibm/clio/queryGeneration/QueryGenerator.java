package com.ibm.clio.queryGeneration;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.QuerySkeleton;

/**
 * Turns the queries (skeletons) of a mapping into the text of a query language.
 */
public abstract class QueryGenerator {

	protected Engine _engine;

	public QueryGenerator(Engine engine) {
		_engine = engine;
	}

	/** One query per skeleton, in the same order */
	public abstract String[] getQueries(QuerySkeleton[] skeletons);

	/** One query for all skeletons */
	public abstract String getUnionQueries(QuerySkeleton[] skeletons);
}
