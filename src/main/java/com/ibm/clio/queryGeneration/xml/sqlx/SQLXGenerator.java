package com.ibm.clio.queryGeneration.xml.sqlx;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.queryGeneration.QueryGenerator;
import com.ibm.clio.queryGeneration.QueryPlan;
import com.ibm.clio.queryGeneration.QueryPlan.Element;
import com.ibm.clio.queryGeneration.QueryPlan.Leaf;

import java.util.Hashtable;
import java.util.Vector;

/**
 * SQL/XML queries that build the target document from a relational source.
 *
 * One common table expression per target element path holds the rows of that element over all
 * mappings (the identity of the parent element, the element's identity, its leaves); the query
 * nests them with XMLELEMENT and XMLAGG, each element's children being the rows whose parent
 * identity is the element's identity, so equal elements of several mappings are one element.
 */
public class SQLXGenerator extends QueryGenerator {

	public SQLXGenerator(Engine engine) {
		super(engine);
	}

	protected String getQuery(QueryPlan[] plans) {
		String root = getTargetRootName(plans);
		if (root == null)
			return "";
		StringBuffer sb = new StringBuffer();
		// the element paths of all mappings, merged: path -> Element (its leaves are the columns)
		Element all = new Element(root, 0, null);
		Hashtable kinds = new Hashtable();
		kinds.put(all.getKey(), all);
		Vector order = new Vector();
		// path -> Vector of Object[] {Hashtable leaf -> value, parent id, id, from}
		Hashtable branches = new Hashtable();
		for (int i = 0; i < plans.length; i++) {
			QueryPlan p = plans[i];
			if (p._error != null) {
				sb.append("-- mapping ").append(p._index).append(": ").append(comment(p._error)).append("\n");
				continue;
			}
			if (!isRelational(p) || kinds.get(p._root.getKey()) == null) {
				sb.append("-- mapping ").append(p._index).append(": SQL/XML needs a relational source schema\n");
				continue;
			}
			Vector elements = getElements(p);
			for (int k = 0; k < elements.size(); k++) {
				Element e = (Element) elements.elementAt(k);
				Element kind = (Element) kinds.get(e.getKey());
				if (kind == null) {
					kind = new Element(e._name, e._pos, (Element) kinds.get(e._parent.getKey()));
					kind._optional = e._optional;
					kinds.put(e.getKey(), kind);
					order.addElement(kind);
					branches.put(kind, new Vector());
				}
				Hashtable values = new Hashtable();
				for (int l = 0; l < e._leaves.size(); l++) {
					Leaf leaf = (Leaf) e._leaves.elementAt(l);
					Leaf column = getColumn(kind, leaf);
					if (leaf._value != null)
						values.put(column, sqlValue(leaf._value));
				}
				((Vector) branches.get(kind)).addElement(new Object[] {values, sqlId(e._parent), sqlId(e), sqlFrom(p)});
			}
		}
		for (int i = 0; i < order.size(); i++) {
			Element kind = (Element) order.elementAt(i);
			kind._number = i + 1;
			sb.append(i == 0 ? "WITH " : ",\n").append("t").append(kind._number).append(" (pid, id");
			for (int c = 1; c <= kind._leaves.size(); c++)
				sb.append(", v").append(c);
			sb.append(") AS (");
			Vector kindBranches = (Vector) branches.get(kind);
			for (int b = 0; b < kindBranches.size(); b++) {
				Object[] branch = (Object[]) kindBranches.elementAt(b);
				sb.append(b == 0 ? "\n  SELECT " : "\n  UNION SELECT ").append(branch[1]).append(", ").append(branch[2]);
				for (int c = 0; c < kind._leaves.size(); c++) {
					String value = (String) ((Hashtable) branch[0]).get(kind._leaves.elementAt(c));
					sb.append(", ").append(value == null ? "NULL" : value);
				}
				sb.append(branch[3]);
			}
			sb.append(")");
		}
		sb.append(order.size() > 0 ? "\n" : "").append("SELECT ").append(getElement(all, null)).append("\n");
		return sb.toString();
	}

	/** The column of the merged element path for a leaf */
	private static Leaf getColumn(Element kind, Leaf leaf) {
		for (int i = 0; i < kind._leaves.size(); i++) {
			Leaf column = (Leaf) kind._leaves.elementAt(i);
			if (column._kind == leaf._kind && column._name.equals(leaf._name))
				return column;
		}
		Leaf column = new Leaf(leaf._name, leaf._kind, leaf._pos);
		column._optional = leaf._optional;
		kind._leaves.addElement(column);
		return column;
	}

	/** XMLELEMENT of an element path; row is the alias of its row (null for the root) */
	private static String getElement(Element kind, String row) {
		StringBuffer sb = new StringBuffer("XMLELEMENT(NAME \"").append(kind._name).append("\"");
		Vector attributes = new Vector();
		for (int i = 0; i < kind._leaves.size(); i++) {
			Leaf column = (Leaf) kind._leaves.elementAt(i);
			if (column._kind == Leaf.ATTRIBUTE)
				attributes.addElement(row + ".v" + (i + 1) + " AS \"" + column._name + "\"");
		}
		for (int i = 0; i < attributes.size(); i++)
			sb.append(i == 0 ? ", XMLATTRIBUTES(" : ", ").append(attributes.elementAt(i));
		if (attributes.size() > 0)
			sb.append(")");
		// the leaves and the child element paths, in schema order
		Vector items = new Vector();
		for (int i = 0; i < kind._leaves.size() + kind._kids.size(); i++) {
			Object item = i < kind._leaves.size() ? kind._leaves.elementAt(i) : kind._kids.elementAt(i - kind._leaves.size());
			int pos = getPos(item);
			int at = items.size();
			while (at > 0 && pos < getPos(items.elementAt(at - 1)))
				at--;
			items.insertElementAt(item, at);
		}
		for (int i = 0; i < items.size(); i++) {
			Object item = items.elementAt(i);
			if (item instanceof Element) {
				Element kid = (Element) item;
				String alias = "c" + kid._number;
				sb.append(", (SELECT XMLAGG(").append(getElement(kid, alias)).append(") FROM (SELECT DISTINCT * FROM t");
				sb.append(kid._number).append(" WHERE pid = ").append(row == null ? "'/'" : row + ".id").append(") ").append(alias).append(")");
				continue;
			}
			Leaf column = (Leaf) item;
			String value = row + ".v" + (kind._leaves.indexOf(column) + 1);
			if (column._kind == Leaf.TEXT)
				sb.append(", ").append(value);
			else if (column._kind == Leaf.ELEMENT && column._optional)
				sb.append(", XMLFOREST(").append(value).append(" AS \"").append(column._name).append("\")");
			else if (column._kind == Leaf.ELEMENT)
				sb.append(", XMLELEMENT(NAME \"").append(column._name).append("\", ").append(value).append(")");
		}
		return sb.append(")").toString();
	}

	private static int getPos(Object item) {
		return item instanceof Leaf ? ((Leaf) item)._pos : ((Element) item)._pos;
	}
}
