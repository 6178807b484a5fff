package com.ibm.clio.queryGeneration.relational.sql;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.QuerySkeleton;
import com.ibm.clio.queryGeneration.QueryGenerator;

/**
 * SQL queries over a relational source.
 */
public class SqlQueryGenerator extends QueryGenerator {

	public SqlQueryGenerator(Engine engine) {
		super(engine);
	}

	public String[] getQueries(QuerySkeleton[] skeletons) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getUnionQueries(QuerySkeleton[] skeletons) {
		throw new UnsupportedOperationException("not written yet");
	}
}
