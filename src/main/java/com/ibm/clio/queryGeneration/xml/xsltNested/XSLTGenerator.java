package com.ibm.clio.queryGeneration.xml.xsltNested;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.QuerySkeleton;
import com.ibm.clio.queryGeneration.QueryGenerator;
import com.ibm.clio.queryGeneration.QueryPlan;
import com.ibm.clio.queryGeneration.QueryPlan.Element;
import com.ibm.clio.queryGeneration.QueryPlan.For;
import com.ibm.clio.queryGeneration.QueryPlan.Leaf;
import com.ibm.clio.queryGeneration.QueryPlan.Term;

import java.util.Vector;

/**
 * Two XSLT scripts for all skeletons: the first builds the nested target, the second removes
 * duplicates.
 *
 * The first script makes, for each mapping and each binding of its for clauses, the target
 * elements of the mapping. An element that has children carries its identity (clio-id), the
 * identity of its parent element (clio-pid, "/" for the root) and its position in the parent
 * (clio-pos); a leaf element carries its position. The second script (MERGE_SCRIPT, the same for
 * every mapping) nests every element under its parent's identity, keeps one element per identity
 * and sorts the children into schema order.
 */
public class XSLTGenerator extends QueryGenerator {

	/** The second script: nests, merges and orders the output of the first */
	public static final String MERGE_SCRIPT =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
		+ "<xsl:output method=\"xml\" encoding=\"UTF-8\" indent=\"yes\"/>\n"
		+ "<xsl:key name=\"id\" match=\"*[@clio-id]\" use=\"@clio-id\"/>\n"
		+ "<xsl:key name=\"kids\" match=\"*[@clio-pid]\" use=\"@clio-pid\"/>\n"
		+ "<xsl:template match=\"/*\">\n"
		+ " <xsl:element name=\"{name()}\" namespace=\"{namespace-uri()}\">\n"
		+ "  <xsl:copy-of select=\"@*[not(starts-with(name(),'clio-'))]\"/>\n"
		+ "  <xsl:call-template name=\"content\"><xsl:with-param name=\"grp\" select=\".\"/></xsl:call-template>\n"
		+ " </xsl:element>\n"
		+ "</xsl:template>\n"
		+ "<xsl:template name=\"content\"><xsl:param name=\"grp\"/>\n"
		+ " <xsl:copy-of select=\"$grp[1]/text()\"/>\n"
		+ " <xsl:for-each select=\"$grp[1]/*[not(@clio-id)] | key('kids',$grp[1]/@clio-id)[generate-id()=generate-id(key('id',@clio-id)[1])]\">\n"
		+ "  <xsl:sort select=\"@clio-pos\" data-type=\"number\"/>\n"
		+ "  <xsl:choose>\n"
		+ "   <xsl:when test=\"@clio-id\">\n"
		+ "    <xsl:element name=\"{name()}\" namespace=\"{namespace-uri()}\">\n"
		+ "     <xsl:copy-of select=\"@*[not(starts-with(name(),'clio-'))]\"/>\n"
		+ "     <xsl:call-template name=\"content\"><xsl:with-param name=\"grp\" select=\"key('id',@clio-id)\"/></xsl:call-template>\n"
		+ "    </xsl:element>\n"
		+ "   </xsl:when>\n"
		+ "   <xsl:otherwise>\n"
		+ "    <xsl:element name=\"{name()}\" namespace=\"{namespace-uri()}\"><xsl:copy-of select=\"@*[not(starts-with(name(),'clio-'))]|node()\"/></xsl:element>\n"
		+ "   </xsl:otherwise>\n"
		+ "  </xsl:choose>\n"
		+ " </xsl:for-each>\n"
		+ "</xsl:template>\n"
		+ "</xsl:stylesheet>\n";

	/** The first script puts every element with an identity directly under the root */
	protected boolean _flat = false;

	public XSLTGenerator(Engine engine) {
		super(engine);
	}

	/** {first script, MERGE_SCRIPT} */
	public String[] getUnionQueriesWithDuplicateRemoval(QuerySkeleton[] skeletons) {
		return new String[] {getQuery(getPlans(skeletons)), MERGE_SCRIPT};
	}

	/** The first script of the plans (getQueries: of each skeleton alone; getUnionQueries: of all) */
	protected String getQuery(QueryPlan[] plans) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n");
		sb.append("<xsl:output method=\"xml\" encoding=\"UTF-8\"/>\n");
		sb.append("<xsl:template match=\"/\">\n");
		String root = getTargetRootName(plans);
		if (root != null) {
			sb.append("<").append(root).append(" clio-id=\"/\">\n");
			for (int i = 0; i < plans.length; i++)
				appendPlan(sb, plans[i]);
			sb.append("</").append(root).append(">\n");
		}
		sb.append("</xsl:template>\n");
		sb.append("</xsl:stylesheet>\n");
		return sb.toString();
	}

	private void appendPlan(StringBuffer sb, QueryPlan p) {
		sb.append("<!-- mapping ").append(p._index);
		if (p._error != null) {
			sb.append(": ").append(comment(p._error)).append(" -->\n");
			return;
		}
		sb.append(" -->\n");
		String indent = " ";
		for (int i = 0; i < p._fors.size(); i++) {
			For f = (For) p._fors.elementAt(i);
			sb.append(indent).append("<xsl:for-each select=\"").append(xml(xpathPath(f._path, ""))).append("\">");
			sb.append("<xsl:variable name=\"x").append(f._var).append("\" select=\".\"/>\n");
			indent += " ";
		}
		if (p._wheres.size() > 0) {
			sb.append(indent).append("<xsl:if test=\"");
			for (int i = 0; i < p._wheres.size(); i++) {
				Term[] cond = (Term[]) p._wheres.elementAt(i);
				if (i > 0)
					sb.append(" and ");
				sb.append(xml(xpathValue(cond[0], false) + " = " + xpathValue(cond[1], false)));
			}
			sb.append("\">\n");
		}
		Vector elements = getElements(p);
		for (int i = 0; i < elements.size(); i++) {
			Element e = (Element) elements.elementAt(i);
			sb.append(indent).append("<xsl:variable name=\"i").append(e._number).append("\" select=\"");
			sb.append(xml(concat(getIdParts(e, getParentId(e, false), false)))).append("\"/>\n");
		}
		Vector top = _flat ? elements : p._root._kids;
		for (int i = 0; i < top.size(); i++)
			appendElement(sb, (Element) top.elementAt(i), indent);
		if (p._wheres.size() > 0)
			sb.append(indent).append("</xsl:if>\n");
		for (int i = p._fors.size() - 1; i >= 0; i--) {
			indent = indent.substring(1);
			sb.append(indent).append("</xsl:for-each>\n");
		}
	}

	private void appendElement(StringBuffer sb, Element e, String indent) {
		sb.append(indent).append("<").append(e._name).append(" clio-pid=\"");
		sb.append(e._parent._parent == null ? "/" : "{$i" + e._parent._number + "}");
		sb.append("\" clio-id=\"{$i").append(e._number).append("}\" clio-pos=\"").append(e._pos).append("\">\n");
		// attributes before the children
		Vector leaves = getLeavesAttributesFirst(e);
		for (int i = 0; i < leaves.size(); i++)
			appendLeaf(sb, (Leaf) leaves.elementAt(i), indent + " ");
		for (int i = 0; !_flat && i < e._kids.size(); i++)
			appendElement(sb, (Element) e._kids.elementAt(i), indent + " ");
		sb.append(indent).append("</").append(e._name).append(">\n");
	}

	private void appendLeaf(StringBuffer sb, Leaf l, String indent) {
		if (l._value == null && (l._optional || l._kind == Leaf.TEXT))
			return;
		String value = l._value == null ? "" : "<xsl:value-of select=\"" + xml(xpathValue(l._value, false)) + "\"/>";
		sb.append(indent);
		boolean test = l._optional && l._value._kind == Term.PATH;
		if (test)
			sb.append("<xsl:if test=\"").append(xml(xpathPath(l._value, ""))).append("\">");
		if (l._kind == Leaf.ELEMENT)
			sb.append("<").append(l._name).append(" clio-pos=\"").append(l._pos).append("\">").append(value).append("</").append(l._name).append(">");
		else if (l._kind == Leaf.ATTRIBUTE)
			sb.append("<xsl:attribute name=\"").append(l._name).append("\">").append(value).append("</xsl:attribute>");
		else
			sb.append(value);
		if (test)
			sb.append("</xsl:if>");
		sb.append("\n");
	}
}
