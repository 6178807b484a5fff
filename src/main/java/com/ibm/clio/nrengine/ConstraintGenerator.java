package com.ibm.clio.nrengine;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.deBruijn.TypeAbbBind;
import com.ibm.clio.nrengine.deBruijn.VarBind;
import com.ibm.clio.nrengine.filters.XPathEngineOld;
import com.ibm.clio.nrengine.filters.XSDConstraintInfo;
import com.ibm.clio.nrengine.filters.XSDFilter;
import com.ibm.clio.nrengine.filters.XSDForeignKeyInfo;
import com.ibm.clio.nrengine.support.EngineResources;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.BinOpEqual;
import com.ibm.clio.nrengine.syntax.exp.ChoiceGenerator;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.SetGenerator;
import com.ibm.clio.nrengine.syntax.exp.UnOpChoice;
import com.ibm.clio.nrengine.syntax.exp.UnOpProj;
import com.ibm.clio.nrengine.syntax.meta.ConstraintDeclaration;
import com.ibm.clio.nrengine.syntax.meta.Statements;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.ComplexType;
import com.ibm.clio.nrengine.syntax.types.Label;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.syntax.types.UnionType;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.OSet;
import com.ibm.clio.nrengine.util.Pair;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Turns the identity constraints of a schema into constraint declarations of the engine. Every
 * foreign key becomes one constraint: for each element its selector reaches there exists an
 * element the referred key's selector reaches, with equal fields. Keys and uniques are only
 * looked up as the targets of foreign keys.
 */
public class ConstraintGenerator
{
	public ConstraintGenerator()
	{
	}

	/**
	 * @param constraints [0] keys and [1] uniques (XSDKeyInfo), [2] foreign keys
	 *        (XSDForeignKeyInfo), as made by Dom2ApiSchemaTranslator.createSchemaConstraints;
	 *        their paths are external paths starting with the schema root
	 * @param ctx the context that holds the schema just declared: its root and its named types
	 * @param schemaType 1 for a source, 2 for a target schema
	 * @return one ConstraintDeclaration, named after the root and the foreign key, per foreign key
	 *         whose paths can be followed in the schema; the others are logged and left out
	 * @throws EngineException
	 */
	public Statements generateStatements(Vector[] constraints, Context ctx, int schemaType) throws EngineException
	{
		Statements stmts = new Statements();
		OSet names = new OSet();

		for (int i = 0; i < constraints[2].size(); i++) {
			XSDForeignKeyInfo fk = (XSDForeignKeyInfo) constraints[2].elementAt(i);
			String refer = (String) fk.getRefersTo();
			XSDConstraintInfo key = findKey(refer, constraints);
			if (key == null) {
				Engine.LOG(EngineException.warning(EngineResources.getString(17, refer), EngineResources.getString(9)));
				continue;
			}

			Vector contextSteps = steps(fk.getContext());
			if (contextSteps.size() == 0) {
				Engine.LOG(EngineException.warning(EngineResources.getString(38, new Object[]{fk.getSelectorXPath(), fk.getName()}), EngineResources.getString(10)));
				continue;
			}
			String rootName = (String) contextSteps.elementAt(0);

			// a selector "a|b" gives one constraint per alternative
			Vector alternatives = XPathEngineOld.splitAlternatives(fk.getSelector());
			for (int j = 0; j < alternatives.size(); j++) {
				AtomicConstraint ac = createConstraint(fk, (String) alternatives.elementAt(j), key, ctx, schemaType);
				if (ac == null)
					continue;

				String name = new StringBuffer(rootName).append(".").append(fk.getName()).toString();
				// a name met twice (a constraint of a type used in two places) is numbered
				String newName = name;
				for (int k = 2; names.contains(newName); k++)
					newName = new StringBuffer(name).append("_").append(k).toString();
				names.add(newName);

				stmts.addElement(new ConstraintDeclaration(newName, ac, schemaType));
			}
		}
		return stmts;
	}

	/** The key or unique named refer (a namespace prefix is dropped), or null. */
	private XSDConstraintInfo findKey(String refer, Vector[] constraints)
	{
		if (refer == null)
			return null;
		if (refer.indexOf(':') >= 0)
			refer = refer.substring(refer.indexOf(':') + 1);
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < constraints[k].size(); i++) {
				XSDConstraintInfo key = (XSDConstraintInfo) constraints[k].elementAt(i);
				if (refer.equals(key.getName()))
					return key;
			}
		}
		return null;
	}

	/**
	 * Builds forall x in (members of the fk selector) exists y in (members of the key selector)
	 * with x.f_i = y.k_i. When the key has the context of the foreign key, the key's members are
	 * looked for within the same context element.
	 *
	 * @return the constraint, or null (logged) when a path cannot be followed
	 */
	private AtomicConstraint createConstraint(XSDForeignKeyInfo fk, String fkSelector, XSDConstraintInfo key, Context ctx, int schemaType) throws EngineException
	{
		int[] counter = new int[1];

		// the root of the schema
		Vector contextSteps = steps(fk.getContext());
		String rootName = (String) contextSteps.elementAt(0);
		int pos = ctx.lookupVarBind(rootName, schemaType);
		if (pos == -1) {
			Engine.LOG(EngineException.warning(EngineResources.getString(38, new Object[]{fk.getSelectorXPath(), fk.getName()}), EngineResources.getString(10)));
			return null;
		}
		Type rootType = ((VarBind) ctx.getBinding(pos)).getType();

		// the premise: the context, then the selector, then the fields of the foreign key
		GeneratorList fkGens = new GeneratorList();
		Object[] fkContext = follow(new ExpressionVariable(rootName), rootType, restOf(fk.getContext()), true, fkGens, counter, ctx, schemaType);
		Object[] fkSelected = null;
		if (fkContext != null)
			fkSelected = follow((Expression) fkContext[0], (Type) fkContext[1], fkSelector, true, fkGens, counter, ctx, schemaType);
		if (fkSelected == null) {
			Engine.LOG(EngineException.warning(EngineResources.getString(38, new Object[]{fk.getSelectorXPath(), fk.getName()}), EngineResources.getString(10)));
			return null;
		}
		Vector fkFields = fields(fk, fkSelected, fkGens, counter, ctx, schemaType);
		if (fkFields == null)
			return null;

		// the conclusion: the members of the key's selector, within the same context element
		// when the key has the context of the foreign key
		GeneratorList keyGens = new GeneratorList();
		Object[] keyContext;
		if (fk.getContext().equals(key.getContext()))
			keyContext = fkContext;
		else {
			Vector keySteps = steps(key.getContext());
			if (keySteps.size() == 0 || !rootName.equals(keySteps.elementAt(0)))
				keyContext = null;
			else
				keyContext = follow(new ExpressionVariable(rootName), rootType, restOf(key.getContext()), true, keyGens, counter, ctx, schemaType);
		}
		Object[] keySelected = null;
		if (keyContext != null) {
			Vector alternatives = XPathEngineOld.splitAlternatives(key.getSelector());
			// the first alternative that can be followed is taken
			for (int j = 0; j < alternatives.size() && keySelected == null; j++) {
				GeneratorList gens = (GeneratorList) keyGens.clone();
				int[] keyCounter = new int[]{counter[0]};
				keySelected = follow((Expression) keyContext[0], (Type) keyContext[1], (String) alternatives.elementAt(j), true, gens, keyCounter, ctx, schemaType);
				if (keySelected != null) {
					keyGens = gens;
					counter[0] = keyCounter[0];
				}
			}
		}
		if (keySelected == null) {
			Engine.LOG(EngineException.warning(EngineResources.getString(38, new Object[]{key.getSelectorXPath(), key.getName()}), EngineResources.getString(10)));
			return null;
		}
		Vector keyFields = fields(key, keySelected, keyGens, counter, ctx, schemaType);
		if (keyFields == null)
			return null;

		// the field equalities; a foreign key and its key have as many fields
		if (fkFields.size() != keyFields.size()) {
			Engine.LOG(EngineException.warning(EngineResources.getString(37, new Object[]{fk.getFields(), fk.getName()}), EngineResources.getString(10)));
			return null;
		}
		ConditionList conds = new ConditionList();
		for (int i = 0; i < fkFields.size(); i++)
			conds.addCondition(new BinOpEqual((Expression) fkFields.elementAt(i), (Expression) keyFields.elementAt(i)));

		Vector seconds = new Vector();
		seconds.add(new AtomicTableau(keyGens, conds));
		return new AtomicConstraint(new AtomicTableau(fkGens, new ConditionList()), seconds);
	}

	/**
	 * The field expressions of a constraint, each from the element its selector reached.
	 *
	 * @return a Vector of Expression, or null (logged) when a field cannot be followed
	 */
	private Vector fields(XSDConstraintInfo constraint, Object[] selected, GeneratorList gens, int[] counter, Context ctx, int schemaType) throws EngineException
	{
		Vector result = new Vector();
		Object[] fields = constraint.getFields().toArray();
		for (int i = 0; i < fields.length; i++) {
			String field = (String) fields[i];
			Object[] reached = follow((Expression) selected[0], (Type) selected[1], field, false, gens, counter, ctx, schemaType);
			if (reached != null && steps(field).size() == 0) {
				// the field "." of an element with text and attributes is its text
				Type t = expose((Type) reached[1], ctx, schemaType);
				if (t instanceof RecordType && ((RecordType) t).getFieldType(new AtomicLabel(XSDFilter.VALUE)) != null)
					reached[0] = new UnOpProj((Expression) reached[0], new AtomicLabel(XSDFilter.VALUE));
			}
			if (reached == null) {
				Engine.LOG(EngineException.warning(EngineResources.getString(37, new Object[]{field, constraint.getName()}), EngineResources.getString(10)));
				return null;
			}
			result.add(reached[0]);
		}
		return result;
	}

	/**
	 * Follows the external path xpath down from exp, of type t: adds a generator to gens for
	 * every set and choice passed, and, with members set, for the set the path ends at.
	 *
	 * @return {Expression, Type} of the element reached, or null when the path leads nowhere
	 */
	private Object[] follow(Expression exp, Type t, String xpath, boolean members, GeneratorList gens, int[] counter, Context ctx, int schemaType)
	{
		Vector steps = new Vector();
		Vector descendant = new Vector();
		XPathEngineOld.parseSteps(xpath, true, steps, descendant);

		Pair reached = walk(t, steps, descendant, 0, new Vector(), ctx, schemaType);
		if (reached == null)
			return null;
		String internalPath = (String) reached.getFirst();
		Type type = (Type) reached.getSecond();

		if (members) {
			// the elements of a set-valued element are its members
			for (type = expose(type, ctx, schemaType); type instanceof SetType; type = expose(type, ctx, schemaType)) {
				internalPath = internalPath + "/*";
				type = ((SetType) type).getCollectionType();
			}
		}

		StringTokenizer tokens = new StringTokenizer(internalPath, "/");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if (token.equals("*")) {
				String var = "x" + counter[0]++;
				gens.addGenerator(new SetGenerator(var, exp));
				exp = new ExpressionVariable(var);
			} else if (token.equals("#")) {
				String var = "x" + counter[0]++;
				exp = new UnOpChoice(exp, new AtomicLabel(tokens.nextToken()));
				gens.addGenerator(new ChoiceGenerator(var, exp));
				exp = new ExpressionVariable(var);
			} else
				exp = new UnOpProj(exp, new AtomicLabel(token));
		}
		return new Object[]{exp, type};
	}

	/**
	 * Finds the steps from i on below type t, the way TransformXPathsVisitor does: "dummy" fields
	 * are passed through, a set adds "*", a choice "#".
	 *
	 * @param exposed names of the type variables opened since the last step was taken; a name
	 *        met again would open it forever
	 * @return Pair(internal path of the steps, type reached) or null
	 */
	private Pair walk(Type t, Vector steps, Vector descendant, int i, Vector exposed, Context ctx, int schemaType)
	{
		if (i == steps.size())
			return new Pair("", t);

		if (t instanceof TypeVariable) {
			String name = ((TypeVariable) t).getName();
			if (exposed.contains(name))
				return null;
			Type body = expose(t, ctx, schemaType);
			if (body == null || body instanceof TypeVariable)
				return null;
			exposed.add(name);
			Pair p = walk(body, steps, descendant, i, exposed, ctx, schemaType);
			exposed.remove(name);
			return p;
		}

		if (t instanceof SetType) {
			Pair p = walk(((SetType) t).getCollectionType(), steps, descendant, i, exposed, ctx, schemaType);
			if (p == null)
				return null;
			return new Pair("/*" + p.getFirst(), p.getSecond());
		}

		if (t instanceof ComplexType) {
			String prefix = (t instanceof UnionType) ? "/#/" : "/";
			String step = (String) steps.elementAt(i);
			boolean desc = ((Boolean) descendant.elementAt(i)).booleanValue();
			AssociativeArray fields = ((ComplexType) t).getFields();
			for (int k = 0; k < fields.size(); k++) {
				String fieldName = ((Label) fields.keyAt(k)).getName();
				Type fieldType = (Type) fields.elementAt(k);
				Pair p = null;
				if (fieldName.startsWith("dummy"))
					p = walk(fieldType, steps, descendant, i, exposed, ctx, schemaType);
				else {
					if (XPathEngineOld.stepMatches(step, fieldName))
						p = walk(fieldType, steps, descendant, i + 1, new Vector(), ctx, schemaType);
					if (p == null && desc && !fieldName.startsWith("@"))
						p = walk(fieldType, steps, descendant, i, exposed, ctx, schemaType);
				}
				if (p != null)
					return new Pair(prefix + fieldName + p.getFirst(), p.getSecond());
			}
		}
		return null;
	}

	/** The body of a named type (by its name in ctx), t itself if t is no type variable. */
	private Type expose(Type t, Context ctx, int schemaType)
	{
		if (!(t instanceof TypeVariable))
			return t;
		int pos = ctx.lookupTypeAbbBind(((TypeVariable) t).getName(), schemaType);
		if (pos == -1)
			return null;
		return ((TypeAbbBind) ctx.getBinding(pos)).getType();
	}

	/** The steps of a context path such as "/db/dept": the root name first. */
	private Vector steps(String path)
	{
		Vector steps = new Vector();
		XPathEngineOld.parseSteps(path, true, steps, new Vector());
		return steps;
	}

	/** A context path without its root step: "/db/dept" gives "dept". */
	private String restOf(String path)
	{
		Vector steps = steps(path);
		StringBuffer buf = new StringBuffer();
		for (int i = 1; i < steps.size(); i++) {
			if (i > 1)
				buf.append("/");
			buf.append(steps.elementAt(i));
		}
		return buf.toString();
	}
}
