package com.ibm.clio.queryGeneration.xml.logicalMapping;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.QuerySkeleton;
import com.ibm.clio.queryGeneration.QueryGenerator;
import com.ibm.clio.queryGeneration.QueryPlan;
import com.ibm.clio.queryGeneration.QueryPlan.For;
import com.ibm.clio.queryGeneration.QueryPlan.Term;

import java.util.Vector;

/**
 * The logical mappings (for / where / exists / with) of the skeletons, as XML elements.
 *
 * For example:
 * <pre>
 * &lt;logicalMapping id="0"&gt;
 * 	&lt;for&gt;x0 in S/dept, x1 in x0/emp&lt;/for&gt;
 * 	&lt;exists&gt;y2 in T/proj, y3 in y2/member&lt;/exists&gt;
 * 	&lt;with&gt;y2/pname = x0/dname, y3/name = x1/ename&lt;/with&gt;
 * &lt;/logicalMapping&gt;
 * </pre>
 * A where element follows the for element when the source has conditions, and the exists element
 * when target paths are equal.
 */
public class LogicalMappingGenerator extends QueryGenerator {

	public LogicalMappingGenerator(Engine engine) {
		super(engine);
	}

	/** Every line starts with leadingWhiteSpace */
	public String getLogicalMappingTerms(QuerySkeleton[] skeletons, String leadingWhiteSpace) {
		return getTerms(getPlans(skeletons), leadingWhiteSpace);
	}

	/** One logicalMapping element per plan */
	protected String getQuery(QueryPlan[] plans) {
		return getTerms(plans, "");
	}

	private String getTerms(QueryPlan[] plans, String indent) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < plans.length; i++)
			appendMapping(sb, plans[i], indent);
		return sb.toString();
	}

	private void appendMapping(StringBuffer sb, QueryPlan p, String indent) {
		sb.append(indent).append("<logicalMapping id=\"").append(p._index).append("\">\n");
		if (p._error != null) {
			sb.append(indent).append("\t<!-- ").append(comment(p._error)).append(" -->\n");
		}
		else {
			appendPart(sb, indent, "for", getGenerators(p, p._fors));
			appendPart(sb, indent, "where", getConditions(p, p._wheres));
			appendPart(sb, indent, "exists", getGenerators(p, p._exists));
			appendPart(sb, indent, "where", getConditions(p, p._targetWheres));
			appendPart(sb, indent, "with", getConditions(p, p._withs));
		}
		sb.append(indent).append("</logicalMapping>\n");
	}

	private void appendPart(StringBuffer sb, String indent, String name, String text) {
		if (text.length() > 0)
			sb.append(indent).append("\t<").append(name).append(">").append(xml(text)).append("</").append(name).append(">\n");
	}

	private String getGenerators(QueryPlan p, Vector generators) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < generators.size(); i++) {
			For f = (For) generators.elementAt(i);
			sb.append(i > 0 ? ", " : "").append(getVariable(p, f._var)).append(" in ").append(getText(p, f._path));
		}
		return sb.toString();
	}

	private String getConditions(QueryPlan p, Vector conditions) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < conditions.size(); i++) {
			Term[] cond = (Term[]) conditions.elementAt(i);
			sb.append(i > 0 ? ", " : "").append(getText(p, cond[0])).append(" = ").append(getText(p, cond[1]));
		}
		return sb.toString();
	}

	private static String getVariable(QueryPlan p, int var) {
		return (var < p._sourceCount ? "x" : "y") + var;
	}

	/** A path relative to its variable (or from the root), a quoted constant, f(a, b), (a + b) */
	private String getText(QueryPlan p, Term t) {
		StringBuffer sb = new StringBuffer();
		switch (t._kind) {
		case Term.PATH:
			if (t._var >= 0)
				sb.append(getVariable(p, t._var));
			for (int i = 0; i < t._steps.size(); i++)
				sb.append(i > 0 || t._var >= 0 ? "/" : "").append(t._steps.elementAt(i));
			return sb.toString();
		case Term.CONST:
			return t._numeric ? t._value : "\"" + t._value + "\"";
		case Term.ARITH:
			return "(" + getText(p, (Term) t._args.elementAt(0)) + " " + t._value + " " + getText(p, (Term) t._args.elementAt(1)) + ")";
		case Term.FUN:
		case Term.SKOLEM:
			sb.append(t._value).append("(");
			for (int i = 0; i < t._args.size(); i++)
				sb.append(i > 0 ? ", " : "").append(getText(p, (Term) t._args.elementAt(i)));
			return sb.append(")").toString();
		default:
			return "null";
		}
	}
}
