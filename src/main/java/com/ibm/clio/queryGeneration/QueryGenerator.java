package com.ibm.clio.queryGeneration;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.QuerySkeleton;
import com.ibm.clio.nrengine.chase.QNode;
import com.ibm.clio.nrengine.core.QueryGraph;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.filters.XSDFilter;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.AtomicValue;
import com.ibm.clio.nrengine.syntax.exp.BinOpEqual;
import com.ibm.clio.nrengine.syntax.exp.BinaryOperatorArith;
import com.ibm.clio.nrengine.syntax.exp.ChoiceGenerator;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionFunCall;
import com.ibm.clio.nrengine.syntax.exp.Generator;
import com.ibm.clio.nrengine.syntax.exp.GenericFunction;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.LocalVariable;
import com.ibm.clio.nrengine.syntax.exp.NumberValue;
import com.ibm.clio.nrengine.syntax.exp.SchemaVariable;
import com.ibm.clio.nrengine.syntax.exp.SetGenerator;
import com.ibm.clio.nrengine.syntax.exp.SkolemFunction;
import com.ibm.clio.nrengine.syntax.exp.StringValue;
import com.ibm.clio.nrengine.syntax.exp.UnOpChoice;
import com.ibm.clio.nrengine.syntax.exp.UnOpProj;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.CollectionType;
import com.ibm.clio.nrengine.syntax.types.ComplexType;
import com.ibm.clio.nrengine.syntax.types.FreshType;
import com.ibm.clio.nrengine.syntax.types.Label;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeConstants;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.syntax.types.UnionType;
import com.ibm.clio.nrengine.typecheck.typesVisitor;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.writers.XMLWriter;
import com.ibm.clio.queryGeneration.QueryPlan.Element;
import com.ibm.clio.queryGeneration.QueryPlan.For;
import com.ibm.clio.queryGeneration.QueryPlan.Leaf;
import com.ibm.clio.queryGeneration.QueryPlan.Term;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns the queries (skeletons) of a mapping into the text of a query language. Each skeleton is
 * first read into a QueryPlan (getPlan); the subclasses print plans. A skeleton that cannot be
 * read gives a plan with an error, which the printers show as a comment.
 *
 * Element steps: a label "dummyN" (an anonymous model group) and the simple content label
 * (XSDFilter.VALUE) make no step, "@a" is an attribute. A variable over a set whose members are
 * records of one field stands for that field's element (the set dept*{...} is the set of records
 * {dept}), so the projection on that field makes no step either.
 */
public abstract class QueryGenerator {

	protected Engine _engine;

	// while one plan is read
	private QueryGraph _graph;
	private Context _ctx;
	private int _sourceCount;
	private QNode[] _eqClasses;
	private Expression[] _eqValues;
	// Integer variable -> its node
	private Hashtable _varNodes;
	// Integer variable of a set generator -> the label of the single field of its members
	private Hashtable _memberLabels;
	// set or choice node -> Object[] {Element, Integer position}
	private Hashtable _slots;
	private int _numbers;

	public QueryGenerator(Engine engine) {
		_engine = engine;
	}

	/** One query per skeleton, in the same order */
	public String[] getQueries(QuerySkeleton[] skeletons) {
		QueryPlan[] plans = getPlans(skeletons);
		String[] queries = new String[plans.length];
		for (int i = 0; i < plans.length; i++)
			queries[i] = getQuery(new QueryPlan[] {plans[i]});
		return queries;
	}

	/** One query for all skeletons */
	public String getUnionQueries(QuerySkeleton[] skeletons) {
		return getQuery(getPlans(skeletons));
	}

	/** The one query of the plans, in the language of the subclass */
	protected abstract String getQuery(QueryPlan[] plans);

	protected Context getContext() {
		return _engine.getInternalEngine().getContext();
	}

	/** The plans of the skeletons, in order */
	protected QueryPlan[] getPlans(QuerySkeleton[] skeletons) {
		QueryPlan[] plans = new QueryPlan[skeletons.length];
		for (int i = 0; i < skeletons.length; i++)
			plans[i] = getPlan(skeletons[i], i);
		return plans;
	}

	/**
	 * Reads one skeleton. Never throws: a skeleton without a graph, or one that cannot be read,
	 * gives a plan whose _error says why.
	 */
	protected QueryPlan getPlan(QuerySkeleton skeleton, int index) {
		QueryPlan p = new QueryPlan(index);
		try {
			if (skeleton == null || skeleton.getGraph() == null)
				p._error = "no query graph";
			else
				readPlan(p, skeleton.getGraph());
		}
		catch (RuntimeException e) {
			p._error = e.toString();
		}
		return p;
	}

	/**
	 * The name of the target root of the plans, or of the first target schema when no plan has
	 * one; null without a target schema.
	 */
	protected String getTargetRootName(QueryPlan[] plans) {
		for (int i = 0; i < plans.length; i++)
			if (plans[i]._root != null)
				return plans[i]._root._name;
		AssociativeArray roots = getContext().collectSchemaRoots(2, 0);
		if (roots.size() == 0)
			return null;
		return (String) roots.keyAt(0);
	}

	private void readPlan(QueryPlan p, QueryGraph g) {
		_graph = g;
		_ctx = getContext();
		_varNodes = new Hashtable();
		_memberLabels = new Hashtable();
		_slots = new Hashtable();
		_numbers = 0;
		QNode[] nodes = g.getQNodesAsArr();
		for (int i = 0; i < nodes.length; i++) {
			Expression exp = nodes[i].getExp();
			if (exp instanceof LocalVariable)
				_varNodes.put(new Integer(((LocalVariable) exp).getIndex()), nodes[i]);
		}
		_eqClasses = g.getEqClasses();
		_eqValues = g.getEqClassVal();

		AtomicConstraint c = g.getConstraint();
		AtomicTableau source = c.getFirstTableau();
		AtomicTableau target = c.getSecondTableau(0);
		GeneratorList gens = source.getGenerators();
		_sourceCount = gens.size();
		p._sourceCount = _sourceCount;
		for (int i = 0; i < gens.size(); i++)
			p._fors.addElement(readGenerator(gens.getGenerator(i), i));
		ConditionList conds = source.getConditions();
		for (int i = 0; i < conds.size(); i++) {
			Expression cond = conds.getCondition(i);
			if (cond instanceof BinOpEqual)
				p._wheres.addElement(new Term[] {term(((BinOpEqual) cond).getLeft()), term(((BinOpEqual) cond).getRight())});
		}
		gens = target.getGenerators();
		for (int i = 0; i < gens.size(); i++)
			p._exists.addElement(readGenerator(gens.getGenerator(i), _sourceCount + i));
		conds = target.getConditions();
		for (int i = 0; i < conds.size(); i++) {
			Expression cond = conds.getCondition(i);
			if (!(cond instanceof BinOpEqual))
				continue;
			Term left = term(((BinOpEqual) cond).getLeft());
			Term right = term(((BinOpEqual) cond).getRight());
			if (left._kind == Term.PATH && right._kind == Term.PATH && left.isTarget() && right.isTarget())
				p._targetWheres.addElement(new Term[] {left, right});
			else if (right.isTarget() && !left.isTarget())
				p._withs.addElement(new Term[] {right, left});
			else
				p._withs.addElement(new Term[] {left, right});
		}
		readTarget(p, target);
	}

	private For readGenerator(Generator gen, int var) {
		Term t = term(gen.getExpression());
		if (gen instanceof SetGenerator) {
			AtomicLabel member = null;
			Type type = getMemberType(var);
			if (type instanceof RecordType && ((RecordType) type).getFieldSize() == 1)
				member = (AtomicLabel) ((RecordType) type).getKey(0);
			if (member != null) {
				_memberLabels.put(new Integer(var), member);
				addStep(t, member);
			}
		}
		return new For(var, t, gen instanceof ChoiceGenerator);
	}

	/** The type of the members of the set (or of the choice) a variable ranges over */
	private Type getMemberType(int var) {
		QNode n = (QNode) _varNodes.get(new Integer(var));
		if (n == null)
			return null;
		Type t = expose(n.getExp().getType());
		if (t instanceof CollectionType)
			t = expose(((CollectionType) t).getCollectionType());
		return t;
	}

	private Type expose(Type t) {
		if (t instanceof TypeVariable)
			return typesVisitor.completelyExposeTypeVariable((TypeVariable) t, _ctx);
		return t;
	}

	private void addStep(Term t, Label label) {
		String name = label.getName();
		if (name.startsWith("dummy") || name.equals(XSDFilter.VALUE))
			return;
		if (isAttribute(label) && !name.startsWith("@"))
			name = "@" + name;
		t._steps.addElement(name);
	}

	private static boolean isAttribute(Label label) {
		return label.getName().startsWith("@") || ((label instanceof AtomicLabel) && ((AtomicLabel) label).isAttribute());
	}

	/** The term of an expression of a tableau or of an equivalence class value */
	private Term term(Expression e) {
		if (e instanceof SchemaVariable) {
			int index = ((SchemaVariable) e).getIndex();
			Term t = Term.path(-1, _ctx.getSchemaType(index) == 2 ? 2 : 1);
			t._steps.addElement(((SchemaVariable) e).getRealName(_ctx));
			return t;
		}
		if (e instanceof LocalVariable) {
			int var = ((LocalVariable) e).getIndex();
			return Term.path(var, var < _sourceCount ? 1 : 2);
		}
		if (e instanceof UnOpProj) {
			Expression inner = ((UnOpProj) e).getExp();
			Label label = ((UnOpProj) e).getLabel();
			Term t = term(inner);
			if (inner instanceof LocalVariable && label.equals(_memberLabels.get(new Integer(((LocalVariable) inner).getIndex()))))
				return t;
			addStep(t, label);
			return t;
		}
		if (e instanceof UnOpChoice) {
			Term t = term(((UnOpChoice) e).getExp());
			addStep(t, ((UnOpChoice) e).getLabel());
			return t;
		}
		if (e instanceof SkolemFunction || e instanceof ExpressionFunCall) {
			Vector args = ((GenericFunction) e).getArgs();
			Vector terms = new Vector();
			for (int i = 0; i < args.size(); i++)
				terms.addElement(term((Expression) args.elementAt(i)));
			return Term.call(e instanceof SkolemFunction ? Term.SKOLEM : Term.FUN, ((GenericFunction) e).getName(), terms);
		}
		if (e instanceof BinaryOperatorArith) {
			BinaryOperatorArith op = (BinaryOperatorArith) e;
			Vector terms = new Vector();
			terms.addElement(term(op.getLeft()));
			terms.addElement(term(op.getRight()));
			return Term.call(Term.ARITH, op.op(), terms);
		}
		if (e instanceof StringValue) {
			// as StringValue.toString, without a leading @
			String value = ((StringValue) e).getValue();
			return Term.constant(value.startsWith("@") ? value.substring(1) : value, false);
		}
		if (e instanceof NumberValue)
			return Term.constant(((NumberValue) e).getValue(), true);
		if (e instanceof AtomicValue)
			return Term.constant(((AtomicValue) e).valueAsString(), false);
		// Null, or nothing a query can compute
		return new Term(Term.NULL);
	}

	/**
	 * The target elements: the content of the root (sets and choices are slots that generated
	 * elements fill), then one element per target generator with its content.
	 */
	private void readTarget(QueryPlan p, AtomicTableau target) {
		QNode rootNode = _graph.getTargetRoot();
		p._root = new Element(((SchemaVariable) rootNode.getExp()).getRealName(_ctx), 0, null);
		Type rootType = expose(rootNode.getExp().getType());
		if (rootType instanceof ComplexType)
			readContent(p._root, rootNode, (ComplexType) rootType, new int[1]);
		GeneratorList gens = target.getGenerators();
		for (int i = 0; i < gens.size(); i++) {
			int var = _sourceCount + i;
			Generator gen = gens.getGenerator(i);
			QNode n = (QNode) _varNodes.get(new Integer(var));
			if (n == null)
				continue;
			Object[] slot = (Object[]) _slots.get(n.getBind());
			if (slot == null)
				continue;
			Type type = getMemberType(var);
			String name;
			if (gen instanceof ChoiceGenerator) {
				name = ((UnOpChoice) gen.getExpression()).getLabel().getName();
			}
			else {
				AtomicLabel member = (AtomicLabel) _memberLabels.get(new Integer(var));
				if (member == null)
					continue;
				name = member.getName();
				type = expose(((ComplexType) type).getFieldType(member));
				n = n.getProj(member);
			}
			if (n == null || name.startsWith("dummy"))
				continue;
			Element e = new Element(name, ((Integer) slot[1]).intValue(), (Element) slot[0]);
			e._generated = true;
			e._var = var;
			e._number = ++_numbers;
			if (type instanceof ComplexType && !(type instanceof UnionType)) {
				readContent(e, n, (ComplexType) type, new int[1]);
			}
			else {
				Leaf text = new Leaf(name, Leaf.TEXT, 0);
				text._character = isCharacter(type);
				readValue(text, n, null);
				e._leaves.addElement(text);
			}
		}
		prune(p._root);
	}

	/**
	 * The fields of a record, in schema order, numbered by counter: a record without a name is
	 * part of the same element, a named record is a wrapper element, a set or choice is a slot for
	 * generated elements, anything else is a leaf (none under the root).
	 */
	private void readContent(Element e, QNode node, ComplexType record, int[] counter) {
		AssociativeArray fields = record.getFields();
		for (int i = 0; i < fields.size(); i++) {
			AtomicLabel label = (AtomicLabel) fields.keyAt(i);
			Type type = expose((Type) fields.elementAt(i));
			QNode child = node == null ? null : node.getProj(label);
			String name = label.getName();
			int pos = counter[0]++;
			if (type instanceof CollectionType) {
				if (child != null)
					_slots.put(child, new Object[] {e, new Integer(pos)});
			}
			else if (type instanceof UnionType) {
				AssociativeArray branches = ((UnionType) type).getFields();
				for (int k = 0; child != null && k < branches.size(); k++) {
					QNode branch = child.getProj((AtomicLabel) branches.keyAt(k));
					if (branch != null)
						_slots.put(branch, new Object[] {e, new Integer(pos)});
				}
			}
			else if (type instanceof RecordType) {
				if (child == null)
					continue;
				if (name.startsWith("dummy")) {
					counter[0]--;
					readContent(e, child, (RecordType) type, counter);
					continue;
				}
				Element w = new Element(name, pos, e);
				w._optional = label.isOptional();
				w._number = ++_numbers;
				readContent(w, child, (RecordType) type, new int[1]);
			}
			else if (e._parent != null) {
				int kind = Leaf.ELEMENT;
				if (name.equals(XSDFilter.VALUE))
					kind = Leaf.TEXT;
				else if (isAttribute(label)) {
					kind = Leaf.ATTRIBUTE;
					if (name.startsWith("@"))
						name = name.substring(1);
				}
				Leaf leaf = new Leaf(name, kind, pos);
				leaf._optional = label.isOptional();
				leaf._character = isCharacter(type);
				readValue(leaf, child, label);
				e._leaves.addElement(leaf);
			}
		}
	}

	/**
	 * The value of a leaf is the value of its equivalence class. A Skolem value of a fresh, optional
	 * or not materialized node is no value (as QueryGraph.evaluate decides).
	 */
	private void readValue(Leaf leaf, QNode n, AtomicLabel label) {
		if (n == null)
			return;
		QNode rep = n.find();
		int j = 0;
		while (j < _eqClasses.length && _eqClasses[j] != rep)
			j++;
		if (j == _eqClasses.length || _eqValues[j] == null)
			return;
		Expression value = _eqValues[j];
		leaf._shared = rep.eqclass().size() > 1;
		if (value instanceof SkolemFunction) {
			Type type = expose(n.getExp().getType());
			if (type instanceof FreshType || (label != null && label.isOptional()) || !_graph.isMaterialized(n))
				return;
		}
		Term t = term(value);
		if (value instanceof SkolemFunction)
			t._value = getSkolemName(rep, t._value);
		if (!t.isTarget())
			leaf._value = t;
	}

	/**
	 * An invented value is named after the least position id of the target nodes of its class
	 * (the engine's names come from a counter), so the same value of the same target node is the
	 * same string in every mapping.
	 */
	private String getSkolemName(QNode rep, String name) {
		String least = null;
		Vector members = rep.eqclass();
		for (int i = 0; i < members.size(); i++) {
			QNode m = (QNode) members.elementAt(i);
			QNode root = m;
			while (root.getParent1() != null || root.getBind() != null)
				root = root.getParent1() != null ? root.getParent1() : root.getBind();
			if (!(root.getExp() instanceof SchemaVariable) || _ctx.getSchemaType(((SchemaVariable) root.getExp()).getIndex()) != 2)
				continue;
			String id = _graph.getIdForQNode(m, _ctx);
			if (least == null || id.compareTo(least) < 0)
				least = id;
		}
		return least == null ? name : "Sk_" + least;
	}

	private static boolean isCharacter(Type type) {
		if (!(type instanceof AtomicType))
			return true;
		int id = ((AtomicType) type).getTypeID();
		return id <= 2 || (id >= 31 && id <= 44) || id == TypeConstants.ANY;
	}

	/** Drops the optional wrappers that hold nothing */
	private void prune(Element e) {
		for (int i = e._kids.size() - 1; i >= 0; i--) {
			Element k = (Element) e._kids.elementAt(i);
			prune(k);
			if (!k._generated && k._optional && k._kids.size() == 0 && k.getIdLeaves().size() == 0)
				e._kids.removeElementAt(i);
		}
	}

	//////////////////////////////////////////////////////////////////////
	/////  Printing, shared by the languages                          /////
	//////////////////////////////////////////////////////////////////////

	/** The elements of a plan below the root, parents before their kids */
	protected static Vector getElements(QueryPlan p) {
		Vector v = new Vector();
		if (p._root != null)
			collectElements(p._root, v);
		return v;
	}

	private static void collectElements(Element e, Vector v) {
		for (int i = 0; i < e._kids.size(); i++) {
			Element k = (Element) e._kids.elementAt(i);
			v.addElement(k);
			collectElements(k, v);
		}
	}

	/** The leaves of an element, its attributes first (they go before the children) */
	protected static Vector getLeavesAttributesFirst(Element e) {
		Vector v = new Vector();
		int attributes = 0;
		for (int i = 0; i < e._leaves.size(); i++) {
			Leaf l = (Leaf) e._leaves.elementAt(i);
			if (l._kind == Leaf.ATTRIBUTE)
				v.insertElementAt(l, attributes++);
			else
				v.addElement(l);
		}
		return v;
	}

	/** The path of a term in XPath (XSLT) or XQuery; doc is the document ("" in XSLT) */
	protected static String xpathPath(Term t, String doc) {
		StringBuffer sb = new StringBuffer(t._var < 0 ? doc : "$x" + t._var);
		for (int i = 0; i < t._steps.size(); i++)
			sb.append('/').append(t._steps.elementAt(i));
		return sb.toString();
	}

	/** The string value of a term in XPath 1.0 (XSLT) or XQuery */
	protected static String xpathValue(Term t, boolean xquery) {
		switch (t._kind) {
		case Term.PATH:
			if (xquery)
				return "string((" + xpathPath(t, "$doc") + ")[1])";
			return "string(" + xpathPath(t, "") + ")";
		case Term.CONST:
			return xpathLiteral(t._value, xquery);
		case Term.ARITH:
			String op = t._value.equals("/") ? " div " : " " + t._value + " ";
			return "string(number(" + xpathValue((Term) t._args.elementAt(0), xquery) + ")" + op + "number("
					+ xpathValue((Term) t._args.elementAt(1), xquery) + "))";
		case Term.FUN:
		case Term.SKOLEM:
			StringBuffer sb = new StringBuffer("concat(");
			boolean concat = t._kind == Term.FUN && t._value.equalsIgnoreCase("concat");
			if (!concat)
				sb.append(xpathLiteral(t._value + "(", xquery));
			for (int i = 0; i < t._args.size(); i++) {
				if (i > 0 || !concat)
					sb.append(", ");
				if (i > 0 && !concat)
					sb.append(xpathLiteral(",", xquery)).append(", ");
				sb.append(xpathValue((Term) t._args.elementAt(i), xquery));
			}
			if (!concat)
				sb.append(", ").append(xpathLiteral(")", xquery));
			// concat takes two arguments at least
			if (concat && t._args.size() < 2)
				sb.append(t._args.size() == 0 ? "'', ''" : ", ''");
			return sb.append(")").toString();
		default:
			return "''";
		}
	}

	/** A string literal of XPath 1.0 (XSLT) or XQuery */
	protected static String xpathLiteral(String s, boolean xquery) {
		if (xquery)
			s = s.replaceAll("&", "&amp;");
		// XSLT puts the expression into a double-quoted attribute: single quotes read better there
		if (!xquery && s.indexOf('\'') < 0)
			return "'" + s + "'";
		if (s.indexOf('"') < 0)
			return "\"" + s + "\"";
		if (s.indexOf('\'') < 0)
			return "'" + s + "'";
		if (xquery)
			return "\"" + s.replaceAll("\"", "\"\"") + "\"";
		// XPath 1.0 has no escapes: join the parts around the double quotes
		StringBuffer sb = new StringBuffer("concat(\"");
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '"')
				sb.append("\", '\"', \"");
			else
				sb.append(ch);
		}
		return sb.append("\")").toString();
	}

	/** Escapes text for XML content and attribute values */
	protected static String xml(String s) {
		return XMLWriter.escape(s);
	}

	/** The text of a comment: no "--" in it */
	protected static String comment(String s) {
		return s.replaceAll("-(?=-)", "- ").replace('\n', ' ');
	}

	/**
	 * The identity of an element, as the parts of an XPath or XQuery string concatenation: the
	 * parent's identity (parentId), "|" and the name and, for a generated element, "|" and the
	 * value of each of its identifying leaves.
	 */
	protected static Vector getIdParts(Element e, String parentId, boolean xquery) {
		Vector parts = new Vector();
		parts.addElement(parentId);
		parts.addElement(xpathLiteral("|" + e._name, xquery));
		if (e._generated) {
			Vector leaves = e.getIdLeaves();
			for (int i = 0; i < leaves.size(); i++) {
				parts.addElement(xpathLiteral("|", xquery));
				parts.addElement(xpathValue(((Leaf) leaves.elementAt(i))._value, xquery));
			}
		}
		return parts;
	}

	/** The parent's identity in XPath (XSLT) or XQuery: "/" below the root, else its variable */
	protected static String getParentId(Element e, boolean xquery) {
		return e._parent._parent == null ? xpathLiteral("/", xquery) : "$i" + e._parent._number;
	}

	/** "concat(a, b, ...)" of XPath/XQuery parts (at least two) */
	protected static String concat(Vector parts) {
		StringBuffer sb = new StringBuffer("concat(");
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(parts.elementAt(i));
		}
		return sb.append(")").toString();
	}

	//////////////////////////////////////////////////////////////////////
	/////  SQL                                                         /////
	//////////////////////////////////////////////////////////////////////

	/**
	 * A relational plan: every for clause ranges over a table (the root's set) and every path is
	 * a column of a variable.
	 */
	protected static boolean isRelational(QueryPlan p) {
		if (p._error != null)
			return false;
		for (int i = 0; i < p._fors.size(); i++) {
			For f = (For) p._fors.elementAt(i);
			if (f._choice || f._path._var >= 0 || f._path._steps.size() != 2)
				return false;
		}
		for (int i = 0; i < p._wheres.size(); i++) {
			Term[] cond = (Term[]) p._wheres.elementAt(i);
			if (!isColumns(cond[0]) || !isColumns(cond[1]))
				return false;
		}
		Vector elements = getElements(p);
		for (int i = 0; i < elements.size(); i++) {
			Vector leaves = ((Element) elements.elementAt(i))._leaves;
			for (int k = 0; k < leaves.size(); k++) {
				Term t = ((Leaf) leaves.elementAt(k))._value;
				if (t != null && !isColumns(t))
					return false;
			}
		}
		return true;
	}

	private static boolean isColumns(Term t) {
		if (t._kind == Term.PATH)
			return t._var >= 0 && t._steps.size() == 1;
		for (int i = 0; i < t._args.size(); i++)
			if (!isColumns((Term) t._args.elementAt(i)))
				return false;
		return true;
	}

	/** The identity of an element in SQL, made as getIdParts makes it */
	protected static String sqlId(Element e) {
		if (e._parent == null)
			return "'/'";
		StringBuffer sb = new StringBuffer(sqlId(e._parent)).append(" || ").append(sqlLiteral("|" + e._name));
		if (e._generated) {
			Vector leaves = e.getIdLeaves();
			for (int i = 0; i < leaves.size(); i++)
				sb.append(" || '|' || ").append(sqlString(((Leaf) leaves.elementAt(i))._value));
		}
		return sb.toString();
	}

	/** " FROM S.T x0, ... WHERE ..." of a relational plan */
	protected static String sqlFrom(QueryPlan p) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < p._fors.size(); i++) {
			For f = (For) p._fors.elementAt(i);
			sb.append(i == 0 ? " FROM " : ", ");
			sb.append(f._path._steps.elementAt(0)).append('.').append(f._path._steps.elementAt(1)).append(" x").append(f._var);
		}
		for (int i = 0; i < p._wheres.size(); i++) {
			Term[] cond = (Term[]) p._wheres.elementAt(i);
			sb.append(i == 0 ? " WHERE " : " AND ");
			sb.append(sqlValue(cond[0])).append(" = ").append(sqlValue(cond[1]));
		}
		return sb.toString();
	}

	/** The SQL value of a term of a relational plan */
	protected static String sqlValue(Term t) {
		switch (t._kind) {
		case Term.PATH:
			return "x" + t._var + "." + t._steps.elementAt(0);
		case Term.CONST:
			return t._numeric ? t._value : sqlLiteral(t._value);
		case Term.ARITH:
			return "(" + sqlValue((Term) t._args.elementAt(0)) + " " + t._value + " " + sqlValue((Term) t._args.elementAt(1)) + ")";
		case Term.FUN:
		case Term.SKOLEM:
			boolean concat = t._kind == Term.FUN && t._value.equalsIgnoreCase("concat");
			StringBuffer sb = new StringBuffer("(");
			if (!concat)
				sb.append(sqlLiteral(t._value + "(")).append(" || ");
			for (int i = 0; i < t._args.size(); i++) {
				if (i > 0)
					sb.append(concat ? " || " : " || ',' || ");
				sb.append(sqlString((Term) t._args.elementAt(i)));
			}
			if (!concat)
				sb.append(t._args.size() > 0 ? " || ')'" : "')'");
			else if (t._args.size() == 0)
				sb.append("''");
			return sb.append(")").toString();
		default:
			return "NULL";
		}
	}

	/** The value as a string that is never null (a null value is the empty string) */
	protected static String sqlString(Term t) {
		return "COALESCE(CAST(" + sqlValue(t) + " AS VARCHAR(254)),'')";
	}

	protected static String sqlLiteral(String s) {
		return "'" + s.replaceAll("'", "''") + "'";
	}
}
