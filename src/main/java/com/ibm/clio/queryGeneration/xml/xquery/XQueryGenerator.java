package com.ibm.clio.queryGeneration.xml.xquery;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.QuerySkeleton;
import com.ibm.clio.queryGeneration.QueryGenerator;
import com.ibm.clio.queryGeneration.QueryPlan;
import com.ibm.clio.queryGeneration.QueryPlan.Element;
import com.ibm.clio.queryGeneration.QueryPlan.For;
import com.ibm.clio.queryGeneration.QueryPlan.Leaf;
import com.ibm.clio.queryGeneration.QueryPlan.Term;

import java.io.File;
import java.util.Vector;

/**
 * XQuery queries that build the target document from a source document.
 *
 * The source document is bound by the QuiP line LET $doc := document("...") (QuipWrapper puts the
 * input file into it); the rest is XQuery 1.0. For each mapping and each binding of its for
 * clauses the query makes the target elements, each with its identity, its parent's identity and
 * its position (as the first XSLT script of XSLTGeneratorMU does), and local:content nests them,
 * keeps one element per identity and orders the children as the schema does.
 */
public class XQueryGenerator extends QueryGenerator {

	/** What the document line holds when there is no input file (QuipWrapper looks for it) */
	static final String NO_INPUT = "input XML file goes here";

	static final String CONTENT_FUNCTION =
		"declare function local:content($all as element()*, $grp as element()*) as node()* {\n"
		+ "  let $kids := $all[@clio-pid = $grp[1]/@clio-id]\n"
		+ "  let $first := for $k at $p in $kids\n"
		+ "                where not($k/@clio-id = subsequence($kids, 1, $p - 1)/@clio-id)\n"
		+ "                return $k\n"
		+ "  return ($grp[1]/text(),\n"
		+ "    for $n in ($grp[1]/*[empty(@clio-id)], $first)\n"
		+ "    stable order by number($n/@clio-pos)\n"
		+ "    return element { node-name($n) } {\n"
		+ "      $n/@*[not(starts-with(local-name(.), 'clio-'))],\n"
		+ "      if ($n/@clio-id) then local:content($all, $all[@clio-id = $n/@clio-id]) else $n/node() })\n"
		+ "};\n";

	public XQueryGenerator(Engine engine) {
		super(engine);
	}

	/** One query per skeleton; inputFileName is the source document */
	public String[] getQueries(QuerySkeleton[] skeletons, String inputFileName) {
		QueryPlan[] plans = getPlans(skeletons);
		String[] queries = new String[plans.length];
		for (int i = 0; i < plans.length; i++)
			queries[i] = getQuery(new QueryPlan[] {plans[i]}, inputFileName);
		return queries;
	}

	/** One query for all skeletons; inputFileName is the source document */
	public String getUnionQueries(QuerySkeleton[] skeletons, String inputFileName) {
		return getQuery(getPlans(skeletons), inputFileName);
	}

	/** The query without an input file */
	protected String getQuery(QueryPlan[] plans) {
		return getQuery(plans, null);
	}

	private String getQuery(QueryPlan[] plans, String inputFileName) {
		String file = NO_INPUT;
		if (inputFileName != null)
			file = new File(inputFileName).exists() ? new File(inputFileName).toURI().toString() : inputFileName;
		StringBuffer sb = new StringBuffer();
		sb.append(CONTENT_FUNCTION);
		sb.append("LET $doc := document(").append(xpathLiteral(file, true)).append(")\n");
		String root = getTargetRootName(plans);
		if (root == null)
			return sb.append("return ()\n").toString();
		sb.append("let $all := (\n");
		for (int i = 0; i < plans.length; i++)
			appendPlan(sb, plans[i]);
		sb.append("  ()\n)\n");
		sb.append("return element ").append(root).append(" { local:content($all, element ").append(root);
		sb.append(" { attribute clio-id {\"/\"} }) }\n");
		return sb.toString();
	}

	private void appendPlan(StringBuffer sb, QueryPlan p) {
		sb.append("  (: mapping ").append(p._index);
		if (p._error != null) {
			sb.append(": ").append(p._error.replaceAll("\\(:", "( :").replaceAll(":\\)", ": )").replace('\n', ' ')).append(" :)\n");
			return;
		}
		sb.append(" :)\n");
		boolean clauses = false;
		for (int i = 0; i < p._fors.size(); i++) {
			For f = (For) p._fors.elementAt(i);
			sb.append(i == 0 ? "  for " : ",\n      ");
			sb.append("$x").append(f._var).append(" in ").append(xpathPath(f._path, "$doc"));
			clauses = true;
		}
		if (clauses)
			sb.append("\n");
		Vector elements = getElements(p);
		for (int i = 0; i < elements.size(); i++) {
			Element e = (Element) elements.elementAt(i);
			sb.append("  let $i").append(e._number).append(" := ").append(concat(getIdParts(e, getParentId(e, true), true))).append("\n");
			clauses = true;
		}
		for (int i = 0; i < p._wheres.size(); i++) {
			Term[] cond = (Term[]) p._wheres.elementAt(i);
			sb.append(i == 0 ? "  where " : "\n    and ");
			sb.append(xpathValue(cond[0], true)).append(" = ").append(xpathValue(cond[1], true));
			if (i == p._wheres.size() - 1)
				sb.append("\n");
		}
		sb.append(clauses ? "  return (" : "  (");
		for (int i = 0; i < elements.size(); i++) {
			sb.append(i == 0 ? "\n    " : ",\n    ");
			appendElement(sb, (Element) elements.elementAt(i));
		}
		sb.append("),\n");
	}

	private void appendElement(StringBuffer sb, Element e) {
		sb.append("element ").append(e._name).append(" { attribute clio-pid {");
		sb.append(getParentId(e, true));
		sb.append("}, attribute clio-id {$i").append(e._number).append("}, attribute clio-pos {\"").append(e._pos).append("\"}");
		// attributes before the children
		Vector leaves = getLeavesAttributesFirst(e);
		for (int i = 0; i < leaves.size(); i++)
			appendLeaf(sb, (Leaf) leaves.elementAt(i));
		sb.append(" }");
	}

	private void appendLeaf(StringBuffer sb, Leaf l) {
		if (l._value == null && (l._optional || l._kind == Leaf.TEXT))
			return;
		String value = l._value == null ? "\"\"" : xpathValue(l._value, true);
		String leaf;
		if (l._kind == Leaf.ELEMENT)
			leaf = "element " + l._name + " { attribute clio-pos {\"" + l._pos + "\"}, " + value + " }";
		else if (l._kind == Leaf.ATTRIBUTE)
			leaf = "attribute " + l._name + " { " + value + " }";
		else
			leaf = "text { " + value + " }";
		if (l._optional && l._value._kind == Term.PATH)
			leaf = "if (exists(" + xpathPath(l._value, "$doc") + ")) then " + leaf + " else ()";
		sb.append(", ").append(leaf);
	}
}
