/*
 * Static helpers that take query skeletons chosen by index from an Engine and turn them into text:
 * XQuery, SQL92, SQL/XML, logical mapping terms or XSLT. Others also run the generated XSLT on an
 * input file. Each method first maps its index array to skeletons through getSkeletonsByIndexes,
 * then passes them to a new generator built for that engine. The methods that run XSLT hand the
 * first two generated scripts to XSLTTransformer and, on failure, print the stack trace and throw
 * a RuntimeException.
 */
package com.ibm.clio.mappings;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.QuerySkeleton;
import com.ibm.clio.queryGeneration.QueryGenerator;
import com.ibm.clio.queryGeneration.relational.sql.SqlQueryGenerator;
import com.ibm.clio.queryGeneration.xml.logicalMapping.LogicalMappingGenerator;
import com.ibm.clio.queryGeneration.xml.sqlx.SQLXGenerator;
import com.ibm.clio.queryGeneration.xml.xquery.XQueryGenerator;
import com.ibm.clio.queryGeneration.xml.xsltMinimalUnion.XSLTGeneratorMU;
import com.ibm.clio.queryGeneration.xml.xsltMinimalUnion.XSLTTransformer;
import com.ibm.clio.queryGeneration.xml.xsltNested.XSLTGenerator;

public final class EngineQueryHelper  {

	//	Returns array of the XQueries in engine e
	public static String[] getXQueries(Engine e, String inputFileName) {

		//	Create array containing index of each query 
		//	in engine
		int[] qIndexes = new int[e.getQueryCount()];
		// Selects every query in turn; with 3 queries the array is {0, 1, 2}.
		for (int i = 0; i < qIndexes.length; i++)
			qIndexes[i] = i;

		return getXQueries(e, qIndexes, inputFileName);
	}
	
		/**
		 * inputFileName is passed unchanged to the XQuery generator.
		 */
		public static String[] getXQueries(Engine e, int[] qIndexes, String inputFileName) {
		XQueryGenerator qGen = new XQueryGenerator(e);
		QuerySkeleton[] qTerms = getSkeletonsByIndexes(e, qIndexes);
		return qGen.getQueries(qTerms, inputFileName);
	}

	/**
	 * leadingWhiteSpace is passed to the generator, which produces one combined string.
	 */
	public static String getLogicalMappingTerms(Engine e, int[] qIndexes, String leadingWhiteSpace) {
		LogicalMappingGenerator lGen = new LogicalMappingGenerator(e);
		QuerySkeleton[] qTerms = getSkeletonsByIndexes(e, qIndexes);
		return lGen.getLogicalMappingTerms (qTerms, leadingWhiteSpace);
	}
	/**
	 * Unlike getXQueries, this returns a single union string.
	 */
	public static String getUnionXQueries(
		Engine e,
		int[] qIndexes,
		String inputFileName) {
			XQueryGenerator qGen = new XQueryGenerator(e);
			QuerySkeleton[] qTerms = getSkeletonsByIndexes(e, qIndexes);
			return qGen.getUnionQueries(qTerms,inputFileName);
	}
	
	/**
	 * Uses the generator through the QueryGenerator interface; no input file name is involved.
	 */
	public static String getUnionSQLXQueries(Engine e, int[] qIndexes){
		QueryGenerator qGen = new SQLXGenerator(e);
		QuerySkeleton[] qTerms = getSkeletonsByIndexes(e, qIndexes);
		return qGen.getUnionQueries(qTerms);
	}
	//	Returns array of the SQL92Queries in engine e
		public static String[] getSQL92Queries(Engine e, int[] qIndexes) 
		{
			
			QueryGenerator qGen = new SqlQueryGenerator(e);
			QuerySkeleton[] qTerms = getSkeletonsByIndexes(e, qIndexes);
			return qGen.getQueries(qTerms);
		}
	
	public static String getUnionSQL92Queries(Engine e, int[] qIndexes) {
		QueryGenerator qGen = new SqlQueryGenerator(e);
		QuerySkeleton[] qTerms = getSkeletonsByIndexes(e, qIndexes);
		return qGen.getUnionQueries(qTerms);
	}
	
	
	/**
	 * Returns the script array from the minimal-union generator; executeXSLTwMU uses its first two
	 * entries.
	 */
	public static String[] getMUXSLTQueries(Engine e, int[] qIndexes) {
		XSLTGeneratorMU qGen = new XSLTGeneratorMU(e);
		QuerySkeleton[] qTerms = getSkeletonsByIndexes(e, qIndexes);
		return qGen.getUnionXSLTs(qTerms);
	}
	
	
	/**
	 * Uses the nested generator's duplicate-removal union output.
	 */
	public static String[] getXSLTQueries(Engine e, int[] qIndexes) {
		XSLTGenerator qGen = new XSLTGenerator(e);
		QuerySkeleton[] qTerms = getSkeletonsByIndexes(e, qIndexes);
		return qGen.getUnionQueriesWithDuplicateRemoval(qTerms);
	}
	
	
	/**
	 * Returns the transformer's output. Reading scripts[0] and scripts[1] happens before the try,
	 * so an array with fewer than two entries throws without being wrapped.
	 */
	public static String executeXSLTwMU(Engine e,int[] qIndexes, String inputFileName, String storageFile){
		XSLTGeneratorMU qGen= new XSLTGeneratorMU(e);
		QuerySkeleton[] qTerms = getSkeletonsByIndexes(e, qIndexes);
		String scripts[]=qGen.getUnionXSLTs(qTerms);
		XSLTTransformer trans= new XSLTTransformer();
		String o=null;
		try{
			o=trans.transform(inputFileName,scripts[0],scripts[1],storageFile);
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException("XSLT Transformation Failed");
		}
		return o;
	}
	
	
	/**
	 * Works like executeXSLTwMU but with the nested generator, and the transformer's return value
	 * is not kept.
	 */
	public static void executeXSLT(Engine e, int[] qIndexes, String inputFileName, String storageFileName) {
		XSLTGenerator qGen= new XSLTGenerator(e);
		QuerySkeleton[] qTerms = getSkeletonsByIndexes(e, qIndexes);
		String XSLTscripts[]= qGen.getUnionQueriesWithDuplicateRemoval(qTerms);
		XSLTTransformer trans= new XSLTTransformer();
		try{
			trans.transform(inputFileName,XSLTscripts[0],XSLTscripts[1],storageFileName);
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException("XSLT Transformation Failed");
		}
	}
	
	
	// Returns array of QuerySkeleton objects specified by
	// the given array of indexes
	public static QuerySkeleton[] getSkeletonsByIndexes(Engine e, int[] qIndexes) {
		// The result has one slot per index in the same order: an empty index array gives an empty
		// result, and a repeated index fetches the same skeleton again.
		QuerySkeleton[] skeletons = new QuerySkeleton[qIndexes.length];
		for (int i = 0; i < qIndexes.length; i++)
			skeletons[i] = e.getQuerySkeleton(qIndexes[i]);
		return skeletons;
	}

}
