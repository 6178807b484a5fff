package com.ibm.clio.nrengine.syntax.types;

/**
 * Display names of the schema kinds: 0 global (VCs), 1 source, 2 target.
 */
public class SchemaTypeConstants {

	public static final String[] NAMES = { "Global", "Source", "Target" };
}
