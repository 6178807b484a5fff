package com.ibm.clio.queryGeneration.relational.sql;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.queryGeneration.QueryGenerator;
import com.ibm.clio.queryGeneration.QueryPlan;
import com.ibm.clio.queryGeneration.QueryPlan.Element;
import com.ibm.clio.queryGeneration.QueryPlan.Leaf;
import com.ibm.clio.queryGeneration.QueryPlan.Term;

import java.util.Hashtable;
import java.util.Vector;

/**
 * SQL queries over a relational source.
 *
 * A relational target (root.TABLE, columns as leaves) gets one INSERT ... SELECT DISTINCT per
 * target table, the branches of all mappings joined by UNION; columns a branch does not set are
 * NULL in it. Any other target gets one SELECT DISTINCT per target element path, with the
 * identity of the parent element, the element's identity, its position and its leaves (the rows
 * the SQL/XML query nests). A value the engine invented (a Skolem term) is a string built from
 * its arguments; it is left out where nothing else uses it.
 */
public class SqlQueryGenerator extends QueryGenerator {

	public SqlQueryGenerator(Engine engine) {
		super(engine);
	}

	protected String getQuery(QueryPlan[] plans) {
		StringBuffer sb = new StringBuffer();
		// statement key (table or element path) -> Vector of branches, in first-seen order
		Vector keys = new Vector();
		Hashtable branches = new Hashtable();
		Hashtable columns = new Hashtable();
		Hashtable inserts = new Hashtable();
		// key -> Vector of the keys whose statements go first
		Hashtable before = new Hashtable();
		for (int i = 0; i < plans.length; i++) {
			QueryPlan p = plans[i];
			if (p._error != null) {
				sb.append("-- mapping ").append(p._index).append(": ").append(comment(p._error)).append("\n");
				continue;
			}
			if (!isRelational(p)) {
				sb.append("-- mapping ").append(p._index).append(": SQL needs a relational source schema\n");
				continue;
			}
			boolean insert = isRelationalTarget(p);
			Vector elements = getElements(p);
			Hashtable varKeys = new Hashtable();
			for (int k = 0; k < elements.size(); k++) {
				Element e = (Element) elements.elementAt(k);
				String key = insert ? p._root._name + "." + e._name : e.getKey();
				varKeys.put(new Integer(e._var), key);
				Hashtable values = new Hashtable();
				Vector names = new Vector();
				if (!insert) {
					values.put("PID", sqlId(e._parent));
					values.put("ID", sqlId(e));
					values.put("POS", String.valueOf(e._pos));
					names.addElement("PID");
					names.addElement("ID");
					names.addElement("POS");
				}
				for (int l = 0; l < e._leaves.size(); l++) {
					Leaf leaf = (Leaf) e._leaves.elementAt(l);
					if (leaf._value == null)
						continue;
					if (leaf._value._kind == Term.SKOLEM && insert && !leaf._shared)
						continue;
					if (leaf._value._kind == Term.SKOLEM && insert && !leaf._character) {
						sb.append("-- mapping ").append(p._index).append(": ").append(key).append(".").append(leaf._name);
						sb.append(" gets NULL, an invented value is no number\n");
						continue;
					}
					String name = leaf._kind == Leaf.TEXT ? "text" : leaf._name;
					values.put(name, sqlValue(leaf._value));
					names.addElement(name);
				}
				if (values.size() == 0)
					continue;
				if (!branches.containsKey(key)) {
					keys.addElement(key);
					branches.put(key, new Vector());
					columns.put(key, new Vector());
					inserts.put(key, Boolean.valueOf(insert));
				}
				Vector all = (Vector) columns.get(key);
				for (int l = 0; l < names.size(); l++)
					if (!all.contains(names.elementAt(l)))
						all.addElement(names.elementAt(l));
				((Vector) branches.get(key)).addElement(new Object[] {values, sqlFrom(p)});
			}
			// a target join: the chase added the later generator for a foreign key of the
			// earlier one, so its table is filled first
			for (int k = 0; insert && k < p._targetWheres.size(); k++) {
				Term[] cond = (Term[]) p._targetWheres.elementAt(k);
				Object later = varKeys.get(new Integer(Math.max(cond[0]._var, cond[1]._var)));
				Object earlier = varKeys.get(new Integer(Math.min(cond[0]._var, cond[1]._var)));
				if (later == null || earlier == null || later.equals(earlier))
					continue;
				if (!before.containsKey(earlier))
					before.put(earlier, new Vector());
				((Vector) before.get(earlier)).addElement(later);
			}
		}
		keys = getOrder(keys, before);
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			Vector all = (Vector) columns.get(key);
			Vector keyBranches = (Vector) branches.get(key);
			if (((Boolean) inserts.get(key)).booleanValue()) {
				sb.append("INSERT INTO ").append(key).append(" (");
				for (int c = 0; c < all.size(); c++)
					sb.append(c > 0 ? ", " : "").append(all.elementAt(c));
				sb.append(")\n");
			}
			else {
				sb.append("-- target set ").append(key).append("\n");
			}
			for (int b = 0; b < keyBranches.size(); b++) {
				Object[] branch = (Object[]) keyBranches.elementAt(b);
				Hashtable values = (Hashtable) branch[0];
				sb.append(b == 0 ? "  SELECT DISTINCT " : "  UNION SELECT DISTINCT ");
				for (int c = 0; c < all.size(); c++) {
					String value = (String) values.get(all.elementAt(c));
					sb.append(c > 0 ? ", " : "").append(value == null ? "NULL" : value);
					if (!((Boolean) inserts.get(key)).booleanValue())
						sb.append(" AS \"").append(all.elementAt(c)).append("\"");
				}
				sb.append(branch[1]).append(b == keyBranches.size() - 1 ? ";\n" : "\n");
			}
		}
		return sb.toString();
	}

	/** The keys, each after those it must follow (in the given order where nothing says) */
	private static Vector getOrder(Vector keys, Hashtable before) {
		Vector left = (Vector) keys.clone();
		Vector ordered = new Vector();
		while (left.size() > 0) {
			int k = 0;
			while (k < left.size() && !isReady(left.elementAt(k), left, before))
				k++;
			// a cycle: keep the given order
			if (k == left.size())
				k = 0;
			ordered.addElement(left.elementAt(k));
			left.removeElementAt(k);
		}
		return ordered;
	}

	private static boolean isReady(Object key, Vector left, Hashtable before) {
		Vector first = (Vector) before.get(key);
		for (int i = 0; first != null && i < first.size(); i++)
			if (left.contains(first.elementAt(i)))
				return false;
		return true;
	}

	/** A relational target: the root holds only tables, rows of columns */
	private static boolean isRelationalTarget(QueryPlan p) {
		Vector kids = p._root._kids;
		for (int i = 0; i < kids.size(); i++) {
			Element e = (Element) kids.elementAt(i);
			if (!e._generated || e._kids.size() > 0)
				return false;
			for (int l = 0; l < e._leaves.size(); l++)
				if (((Leaf) e._leaves.elementAt(l))._kind != Leaf.ELEMENT)
					return false;
		}
		return kids.size() > 0;
	}
}
