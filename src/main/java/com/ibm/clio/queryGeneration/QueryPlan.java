package com.ibm.clio.queryGeneration;

import java.util.Vector;

/**
 * What every query language needs of one mapping (one query skeleton), read off its query graph by
 * QueryGenerator.getPlan: the for clauses and conditions over the source, the logical mapping's
 * exists and with parts, and the target elements made for each binding of the for clauses, with
 * the value of each of their leaves. A plan can also be built by hand.
 *
 * Variables are numbered as in the tableaux: source generators first (0..sourceCount-1), then the
 * target generators.
 */
public class QueryPlan {

	/** position of the mapping in the generated text */
	public int _index;

	/** why the mapping could not be read, or null */
	public String _error;

	/** number of source generators */
	public int _sourceCount;

	/** source generators (For), each over the document or an earlier variable */
	public Vector _fors = new Vector();

	/** source conditions: Term[] {left, right}, left = right */
	public Vector _wheres = new Vector();

	/** target generators (For) */
	public Vector _exists = new Vector();

	/** conditions between target paths: Term[] {left, right} */
	public Vector _targetWheres = new Vector();

	/** target path = value: Term[] {targetPath, value} */
	public Vector _withs = new Vector();

	/** the target root; its kids are the elements the mapping makes */
	public Element _root;

	public QueryPlan(int index) {
		_index = index;
	}

	/**
	 * A value: a path (a variable or the document, then XML steps: element names, "@attribute"),
	 * a constant, a function call, arithmetic, a Skolem term or null.
	 */
	public static class Term {
		public static final int PATH = 0;
		public static final int CONST = 1;
		public static final int FUN = 2;
		public static final int ARITH = 3;
		public static final int SKOLEM = 4;
		public static final int NULL = 5;

		public int _kind;
		/** PATH: the variable, or -1 for the document (then the first step is the root element) */
		public int _var = -1;
		/** PATH: 1 source, 2 target */
		public int _side = 1;
		/** PATH: the steps (String) */
		public Vector _steps = new Vector();
		/** CONST: the text; FUN, SKOLEM: the name; ARITH: the operator (+ - * /) */
		public String _value;
		/** CONST: a number, written without quotes */
		public boolean _numeric;
		/** FUN, SKOLEM, ARITH: the arguments (Term) */
		public Vector _args = new Vector();

		public Term(int kind) {
			_kind = kind;
		}

		public static Term path(int var, int side) {
			Term t = new Term(PATH);
			t._var = var;
			t._side = side;
			return t;
		}

		public static Term constant(String value, boolean numeric) {
			Term t = new Term(CONST);
			t._value = value;
			t._numeric = numeric;
			return t;
		}

		/** FUN, SKOLEM or ARITH */
		public static Term call(int kind, String name, Vector args) {
			Term t = new Term(kind);
			t._value = name;
			t._args = args;
			return t;
		}

		/** true if a path in this term starts at a target variable or the target root */
		public boolean isTarget() {
			if (_kind == PATH)
				return _side == 2;
			for (int i = 0; i < _args.size(); i++)
				if (((Term) _args.elementAt(i)).isTarget())
					return true;
			return false;
		}
	}

	/** A generator: variable var ranges over the elements at path (a choice: 0 or 1 element) */
	public static class For {
		public int _var;
		public Term _path;
		public boolean _choice;

		public For(int var, Term path, boolean choice) {
			_var = var;
			_path = path;
			_choice = choice;
		}
	}

	/**
	 * A target element with children: the root, an element made by a target generator (one per
	 * binding), or an element of a record that is neither (a wrapper). A generated element is
	 * identified by its parent and the values of its leaves (those of its wrapper descendants
	 * included); a wrapper by its parent and its name.
	 */
	public static class Element {
		public String _name;
		/** position among the children of the parent element, in schema order */
		public int _pos;
		public boolean _optional;
		/** made by a target generator */
		public boolean _generated;
		/** the target generator's variable, or -1 */
		public int _var = -1;
		public Element _parent;
		/** Leaf */
		public Vector _leaves = new Vector();
		/** Element: wrappers and generated elements below this one */
		public Vector _kids = new Vector();
		/** numbers the elements of one plan (names of id variables) */
		public int _number;

		public Element(String name, int pos, Element parent) {
			_name = name;
			_pos = pos;
			_parent = parent;
			if (parent != null)
				parent._kids.addElement(this);
		}

		/** the element path from the root, e.g. "/T/proj/member" */
		public String getKey() {
			if (_parent == null)
				return "/" + _name;
			return _parent.getKey() + "/" + _name;
		}

		/**
		 * The leaves whose values identify a generated element, in document order: its own and
		 * those of wrappers below it. Leaves without a value are left out.
		 */
		public Vector getIdLeaves() {
			Vector v = new Vector();
			collectIdLeaves(v);
			return v;
		}

		private void collectIdLeaves(Vector v) {
			for (int i = 0; i < _leaves.size(); i++) {
				Leaf l = (Leaf) _leaves.elementAt(i);
				if (l._value != null)
					v.addElement(l);
			}
			for (int i = 0; i < _kids.size(); i++) {
				Element k = (Element) _kids.elementAt(i);
				if (!k._generated)
					k.collectIdLeaves(v);
			}
		}
	}

	/** An atomic part of an element: a child element, an attribute or the text */
	public static class Leaf {
		public static final int ELEMENT = 0;
		public static final int ATTRIBUTE = 1;
		public static final int TEXT = 2;

		/** the element or attribute name (no "@") */
		public String _name;
		public int _kind;
		public int _pos;
		public boolean _optional;
		/** the value, or null for none */
		public Term _value;
		/** the value is shared with another target leaf (key, foreign key) */
		public boolean _shared;
		/** the leaf holds characters (a Skolem term can be stored in it) */
		public boolean _character = true;

		public Leaf(String name, int kind, int pos) {
			_name = name;
			_kind = kind;
			_pos = pos;
		}
	}
}
