package com.ibm.clio.nrengine.parser;

/**
 * Turns the parse tree of a function body into an engine expression.
 * The overrides that build the expression come with the syntax classes;
 * until then every node keeps the print-and-descend of the default visitor.
 */
public class CodiTreeVisitor extends CodiParserVisitorImpl
{
	public CodiTreeVisitor() {
		super();
	}
}
