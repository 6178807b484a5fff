package com.ibm.clio.nrengine.chase;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.AtomicValue;
import com.ibm.clio.nrengine.syntax.exp.BinOpEqual;
import com.ibm.clio.nrengine.syntax.exp.BinaryOperator;
import com.ibm.clio.nrengine.syntax.exp.BinaryOperatorArith;
import com.ibm.clio.nrengine.syntax.exp.ChoiceGenerator;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionFunCall;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.Generator;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.GenericFunction;
import com.ibm.clio.nrengine.syntax.exp.LocalVariable;
import com.ibm.clio.nrengine.syntax.exp.Null;
import com.ibm.clio.nrengine.syntax.exp.SchemaVariable;
import com.ibm.clio.nrengine.syntax.exp.SkolemFunction;
import com.ibm.clio.nrengine.syntax.exp.UnOpChoice;
import com.ibm.clio.nrengine.syntax.exp.UnOpProj;
import com.ibm.clio.nrengine.syntax.exp.UnaryOperator;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.CollectionType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.typecheck.typesVisitor;
import com.ibm.clio.nrengine.util.AssociativeArray;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The canonical database of a tableau: one QNode per distinct (sub)expression of its generators
 * and conditions, with the equivalence classes the equalities of the tableau induce.
 *
 * Nodes are told apart by a structural key made of variable indices, labels, names and values,
 * not by equals (variables of two tableaux may carry other names). A node of a record type gets a
 * projection node for every field, and so on through records (not into set members or union
 * branches), as deep as the recursion depth lets its type variables be opened. The classes are
 * closed under congruence: when a and b are equal, so are a.l and b.l, and a->l and b->l. The
 * representative of a class is its first member in creation order.
 */
public class CanDB {

	/**
	 * Every node of the database, grouped by the kind (class name) of its expression; each value
	 * is an AssociativeArray from structural key to QNode and each node appears exactly once
	 * overall.
	 */
	protected Hashtable Table;

	protected int _maxRecDepth;

	// the tableau this database was built from
	protected AtomicTableau _tableau;

	// every node, in creation order
	protected Vector _qnodes;

	// structural key -> node
	private Hashtable _index;
	// node of the variable of generator k, at position k
	private Vector _vars;
	// representatives, computed once
	private QNode[] _eqClasses;
	private Context _ctx;

	public CanDB() {
		Table = new Hashtable();
		_qnodes = new Vector();
		_index = new Hashtable();
		_vars = new Vector();
		_eqClasses = null;
	}

	/**
	 * Per generator k, the nodes of its expression and then the node of LocalVariable(k), bound
	 * to the node of the expression; per condition, the nodes of both sides, which are made equal
	 * when it is an equality. Then records are expanded and the classes closed under congruence.
	 */
	public void build(AtomicTableau tableau, Context ctx, int maxRecDepth) {
		_tableau = tableau;
		_ctx = ctx;
		_maxRecDepth = maxRecDepth;

		GeneratorList gens = tableau.getGenerators();
		for (int k = 0, kmax = gens.size(); k < kmax; k++) {
			Generator gen = gens.getGenerator(k);
			QNode set = addExpression(gen.getExpression());
			LocalVariable var = new LocalVariable(k);
			var.setName(gen.getVar());
			var.setType(variableType(gen, ctx));
			String key = key(var);
			QNode n = (QNode) _index.get(key);
			if (n == null) {
				n = addNode(key, var);
			}
			else {
				// met before its generator, in an expression
				n.setExp(var);
			}
			n.setBind(set);
			_vars.addElement(n);
		}

		Vector equalities = new Vector();
		ConditionList conds = tableau.getConditions();
		for (int i = 0, imax = conds.size(); i < imax; i++) {
			Expression cond = conds.getCondition(i);
			if (cond instanceof BinaryOperator) {
				if (((BinaryOperator) cond).getRight() instanceof Null) {
					// "?": the value is unknown, nothing is equal to it
					continue;
				}
				QNode left = addExpression(((BinaryOperator) cond).getLeft());
				QNode right = addExpression(((BinaryOperator) cond).getRight());
				if (cond instanceof BinOpEqual) {
					equalities.addElement(new QNode[] { left, right });
				}
			}
			else {
				addExpression(cond);
			}
		}

		// only the nodes of the tableau start an expansion, each with a fresh log
		for (int i = 0, imax = _qnodes.size(); i < imax; i++) {
			expandRecord((QNode) _qnodes.elementAt(i), new AssociativeArray());
		}

		for (int i = 0, imax = equalities.size(); i < imax; i++) {
			QNode[] pair = (QNode[]) equalities.elementAt(i);
			union(pair[0], pair[1]);
		}
		closeUnderCongruence();
		_eqClasses = null;
		getEqClasses();
	}

	/**
	 * The type of the variable of gen: the member type of the set, or the type of the choice.
	 */
	private static Type variableType(Generator gen, Context ctx) {
		Type t = gen.getExpression().getType();
		if (gen instanceof ChoiceGenerator) {
			return t;
		}
		if (t instanceof TypeVariable) {
			t = typesVisitor.completelyExposeTypeVariable((TypeVariable) t, ctx);
		}
		if (t instanceof CollectionType) {
			return ((CollectionType) t).getCollectionType();
		}
		return null;
	}

	private QNode addNode(String key, Expression exp) {
		QNode n = new QNode(exp);
		n._pos = _qnodes.size();
		n._key = key;
		_qnodes.addElement(n);
		_index.put(key, n);
		String kind = exp.getClass().getName();
		AssociativeArray group = (AssociativeArray) Table.get(kind);
		if (group == null) {
			group = new AssociativeArray();
			Table.put(kind, group);
		}
		group.forceAddElement(key, n);
		return n;
	}

	/**
	 * The node of exp, made (with the nodes of its parts) when missing.
	 */
	private QNode addExpression(Expression exp) {
		String key = key(exp);
		QNode n = (QNode) _index.get(key);
		if (n != null) {
			return n;
		}
		if (exp instanceof UnOpProj || exp instanceof UnOpChoice) {
			QNode parent = addExpression(((UnaryOperator) exp).getExp());
			n = addNode(key, exp);
			n.setParent1(parent);
			parent.addChild(labelOf(exp).getName(), n);
			return n;
		}
		// arguments and operands first; an unknown value ("?") is no node
		for (int i = 0, imax = exp.getNumChildren(); i < imax; i++) {
			Object child = exp.getChild(i);
			if (child instanceof Expression && !(child instanceof Null)) {
				addExpression((Expression) child);
			}
		}
		return addNode(key, exp);
	}

	/**
	 * Gives a node of a record type a projection node per field, recursively through records.
	 * recLog counts the type variables opened on the way down; each field gets its own copy.
	 */
	private void expandRecord(QNode n, AssociativeArray recLog) {
		Type t = n.getExp().getType();
		if (t instanceof TypeVariable) {
			t = typesVisitor.completelyExposeTypeVariableWithCycleDetection((TypeVariable) t, _ctx, recLog, _maxRecDepth);
			if (t instanceof TypeVariable) {
				// over the recursion depth
				return;
			}
		}
		if (!(t instanceof RecordType)) {
			return;
		}
		AssociativeArray fields = ((RecordType) t).getFields();
		for (int i = 0, imax = fields.size(); i < imax; i++) {
			AtomicLabel label = (AtomicLabel) fields.keyAt(i);
			QNode child = n.getProj(label);
			if (child == null) {
				UnOpProj proj = new UnOpProj(n.getExp(), label);
				proj.setType((Type) fields.elementAt(i));
				child = addNode(n._key + projKey(label.getName()), proj);
				child.setParent1(n);
				n.addChild(label.getName(), child);
			}
			expandRecord(child, (AssociativeArray) recLog.clone());
		}
	}

	/**
	 * Merges the classes of a and b; the earlier representative stays.
	 */
	private static void union(QNode a, QNode b) {
		QNode ra = a.find();
		QNode rb = b.find();
		if (ra == rb) {
			return;
		}
		if (ra._pos <= rb._pos) {
			ra.union(rb);
		}
		else {
			rb.union(ra);
		}
	}

	/**
	 * Makes equal the children with the same label of equal nodes, until nothing changes.
	 */
	private void closeUnderCongruence() {
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int i = 0, imax = _qnodes.size(); i < imax; i++) {
				QNode n = (QNode) _qnodes.elementAt(i);
				if (n.getParent() != null || n.eqclass().size() < 2) {
					continue;
				}
				Vector members = (Vector) n.eqclass().clone();
				Hashtable seen = new Hashtable();
				for (int k = 0, kmax = members.size(); k < kmax; k++) {
					QNode m = (QNode) members.elementAt(k);
					for (Enumeration e = m.getChildren().elements(); e.hasMoreElements();) {
						QNode child = (QNode) e.nextElement();
						String label = child._key.substring(m._key.length());
						QNode other = (QNode) seen.get(label);
						if (other == null) {
							seen.put(label, child);
						}
						else if (other.find() != child.find()) {
							union(other, child);
							changed = true;
						}
					}
				}
			}
		}
	}

	private static AtomicLabel labelOf(Expression exp) {
		if (exp instanceof UnOpProj) {
			return (AtomicLabel) ((UnOpProj) exp).getLabel();
		}
		return (AtomicLabel) ((UnOpChoice) exp).getLabel();
	}

	private static String projKey(String label) {
		return "." + label.length() + ":" + label;
	}

	private static String choiceKey(String label) {
		return "->" + label.length() + ":" + label;
	}

	/**
	 * The structural key of exp: indices, labels, names and values, so that two expressions
	 * denote one node exactly when their keys agree.
	 */
	static String key(Expression exp) {
		if (exp instanceof LocalVariable) {
			return "x" + ((LocalVariable) exp).getIndex();
		}
		if (exp instanceof SchemaVariable) {
			return "S" + ((SchemaVariable) exp).getIndex();
		}
		if (exp instanceof ExpressionVariable) {
			String name = ((ExpressionVariable) exp).getName();
			return "v" + ((ExpressionVariable) exp).getIndex() + ":" + String.valueOf(name).length() + ":" + name;
		}
		if (exp instanceof UnOpProj) {
			return key(((UnOpProj) exp).getExp()) + projKey(((UnOpProj) exp).getLabel().getName());
		}
		if (exp instanceof UnOpChoice) {
			return key(((UnOpChoice) exp).getExp()) + choiceKey(((UnOpChoice) exp).getLabel().getName());
		}
		if (exp instanceof AtomicValue) {
			String value = ((AtomicValue) exp).valueAsString();
			return exp.getClass().getName() + ":" + value.length() + ":" + value;
		}
		StringBuffer buf = new StringBuffer(exp.getClass().getName());
		if (exp instanceof GenericFunction) {
			String name = ((GenericFunction) exp).getName();
			buf.append(":").append(String.valueOf(name).length()).append(":").append(name);
		}
		else if (exp instanceof BinaryOperator) {
			buf.append(":").append(((BinaryOperator) exp).op());
		}
		buf.append("(");
		for (int i = 0, imax = exp.getNumChildren(); i < imax; i++) {
			Object child = exp.getChild(i);
			if (i > 0) {
				buf.append(",");
			}
			if (child instanceof Expression) {
				buf.append(key((Expression) child));
			}
		}
		buf.append(")");
		return buf.toString();
	}

	/**
	 * The node of exp, or null. A missing expression that holds no local variable (a constant, a
	 * path from a schema root) exists in every database: it gets a fresh node that belongs to
	 * none, linked to the node of its parent path.
	 */
	public QNode getQNode(Expression exp) {
		String key = key(exp);
		QNode n = (QNode) _index.get(key);
		if (n != null) {
			return n;
		}
		if (hasLocalVariable(exp)) {
			return null;
		}
		n = new QNode(exp);
		n._key = key;
		if (exp instanceof UnOpProj || exp instanceof UnOpChoice) {
			n.setParent1(getQNode(((UnaryOperator) exp).getExp()));
		}
		return n;
	}

	private static boolean hasLocalVariable(Expression exp) {
		if (exp instanceof LocalVariable) {
			return true;
		}
		for (int i = 0, imax = exp.getNumChildren(); i < imax; i++) {
			Object child = exp.getChild(i);
			if (child instanceof Expression && hasLocalVariable((Expression) child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The representative of the class of exp, or null when exp has no node. A projection or
	 * choice with no node of its own is looked up among the children of the members of its
	 * parent's class.
	 */
	QNode findClass(Expression exp) {
		QNode n = (QNode) _index.get(key(exp));
		if (n != null) {
			return n.find();
		}
		if (exp instanceof UnOpProj || exp instanceof UnOpChoice) {
			QNode parent = findClass(((UnaryOperator) exp).getExp());
			if (parent == null) {
				return null;
			}
			String label = labelOf(exp).getName();
			String suffix = (exp instanceof UnOpProj) ? projKey(label) : choiceKey(label);
			Vector members = parent.eqclass();
			for (int i = 0, imax = members.size(); i < imax; i++) {
				QNode m = (QNode) members.elementAt(i);
				QNode child = (QNode) m.getChildren().get(label);
				if (child != null && child._key.equals(m._key + suffix)) {
					return child.find();
				}
			}
		}
		return null;
	}

	/**
	 * Whether a = b holds in this database: the same expression, or nodes of one class.
	 */
	boolean isEqual(Expression a, Expression b) {
		if (key(a).equals(key(b))) {
			return true;
		}
		QNode ra = findClass(a);
		return ra != null && ra == findClass(b);
	}

	/**
	 * Whether the tableau has a condition with the same key as cond.
	 */
	boolean hasCondition(Expression cond) {
		String key = key(cond);
		ConditionList conds = _tableau.getConditions();
		for (int i = 0, imax = conds.size(); i < imax; i++) {
			if (key.equals(key(conds.getCondition(i)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The node of the variable of generator k.
	 */
	QNode getVarNode(int k) {
		return (QNode) _vars.elementAt(k);
	}

	/**
	 * Every node, in creation order.
	 */
	public Vector getQNodes() {
		return _qnodes;
	}

	/**
	 * The representatives of the classes, in creation order; the same array on every call.
	 */
	public QNode[] getEqClasses() {
		if (_eqClasses == null) {
			Vector reps = new Vector();
			for (int i = 0, imax = _qnodes.size(); i < imax; i++) {
				QNode n = (QNode) _qnodes.elementAt(i);
				if (n.getParent() == null) {
					reps.addElement(n);
				}
			}
			_eqClasses = new QNode[reps.size()];
			reps.copyInto(_eqClasses);
		}
		return _eqClasses;
	}

	/**
	 * Per class, the value of its first source member: a constant before a function call or
	 * arithmetic, and those before a path. Null for a class with no source member. A path is a
	 * source path when it starts at a source schema variable or at a local variable below
	 * sourceTargetBorder.
	 */
	public Expression[] getEqClassValue(int sourceTargetBorder, QNode[] eqClasses, Context ctx) {
		Expression[] values = new Expression[eqClasses.length];
		for (int i = 0; i < eqClasses.length; i++) {
			Vector members = eqClasses[i].eqclass();
			int best = 0;
			for (int k = 0, kmax = members.size(); k < kmax; k++) {
				QNode m = (QNode) members.elementAt(k);
				Expression exp = m.getExp();
				int rank;
				if (exp instanceof AtomicValue) {
					rank = 3;
				}
				else if (exp instanceof ExpressionFunCall || exp instanceof BinaryOperatorArith) {
					rank = 2;
				}
				else if (!(exp instanceof SkolemFunction) && isSourcePath(m, sourceTargetBorder, ctx)) {
					rank = 1;
				}
				else {
					rank = 0;
				}
				if (rank > best) {
					best = rank;
					values[i] = exp;
				}
			}
		}
		return values;
	}

	private static boolean isSourcePath(QNode n, int sourceTargetBorder, Context ctx) {
		while (n.getParent1() != null) {
			n = n.getParent1();
		}
		Expression root = n.getExp();
		if (root instanceof LocalVariable) {
			return ((LocalVariable) root).getIndex() < sourceTargetBorder;
		}
		if (root instanceof SchemaVariable) {
			return ctx.getSchemaType(((SchemaVariable) root).getIndex()) != 2;
		}
		return false;
	}

	public int getEqClassMembersSize(QNode rep) {
		return rep.eqclass().size();
	}

	/**
	 * The number of generators of the tableau.
	 */
	public int varSize() {
		return _tableau.getGenerators().size();
	}

	public AtomicTableau getTableau() {
		return _tableau;
	}

	/**
	 * Writes the database as a Graphviz graph: a node per QNode (with its set id, if any),
	 * projections and choices as labelled edges, bindings dashed, and a box per class of more
	 * than one member or with a value, linked to its members by dotted edges.
	 */
	public void printCanDB(String filename, QNode[] eqClasses, Expression[] eqClassVal, AssociativeArray setIds) {
		StringBuffer buf = new StringBuffer("digraph CanDB {\n");
		for (int i = 0, imax = _qnodes.size(); i < imax; i++) {
			QNode n = (QNode) _qnodes.elementAt(i);
			buf.append("  n").append(i).append(" [label=\"").append(escape(String.valueOf(n.getExp())));
			Object id = (setIds == null) ? null : setIds.getElement(n);
			if (id != null) {
				buf.append("\\n").append(escape(id.toString()));
			}
			buf.append("\"];\n");
			if (n.getParent1() != null) {
				buf.append("  n").append(n.getParent1()._pos).append(" -> n").append(i).append(" [label=\"")
						.append(escape(labelOf(n.getExp()).getName())).append("\"];\n");
			}
			if (n.getBind() != null) {
				buf.append("  n").append(n.getBind()._pos).append(" -> n").append(i).append(" [style=dashed];\n");
			}
		}
		for (int i = 0; i < eqClasses.length; i++) {
			Vector members = eqClasses[i].eqclass();
			Expression value = (eqClassVal == null) ? null : eqClassVal[i];
			if (members.size() < 2 && value == null) {
				continue;
			}
			buf.append("  c").append(i).append(" [shape=box,label=\"").append(escape(String.valueOf(value))).append("\"];\n");
			for (int k = 0, kmax = members.size(); k < kmax; k++) {
				buf.append("  c").append(i).append(" -> n").append(((QNode) members.elementAt(k))._pos).append(" [style=dotted];\n");
			}
		}
		buf.append("}\n");
		try {
			FileWriter out = new FileWriter(filename);
			out.write(buf.toString());
			out.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String escape(String s) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0, imax = s.length(); i < imax; i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				buf.append('\\');
			}
			if (c == '\n') {
				buf.append("\\n");
			}
			else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * The internal path of a node: "/root" for a schema variable, "/l" added for a projection,
	 * "/#/l" for a choice, "/*" for a variable over a set; a variable over a choice has the path
	 * of the choice. Other nodes (constants, calls) give their expression's text.
	 */
	public static String qnode2XPath(QNode n, Context ctx) {
		Expression exp = n.getExp();
		if (exp instanceof SchemaVariable) {
			return "/" + ((SchemaVariable) exp).getRealName(ctx);
		}
		if (exp instanceof UnOpProj && n.getParent1() != null) {
			return qnode2XPath(n.getParent1(), ctx) + "/" + labelOf(exp).getName();
		}
		if (exp instanceof UnOpChoice && n.getParent1() != null) {
			return qnode2XPath(n.getParent1(), ctx) + "/#/" + labelOf(exp).getName();
		}
		if (exp instanceof LocalVariable && n.getBind() != null) {
			QNode bind = n.getBind();
			if (bind.getExp() instanceof UnOpChoice) {
				return qnode2XPath(bind, ctx);
			}
			return qnode2XPath(bind, ctx) + "/*";
		}
		return String.valueOf(exp);
	}
}
