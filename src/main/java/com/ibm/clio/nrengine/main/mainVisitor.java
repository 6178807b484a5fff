/*
 * Rebuilds a list of declaration statements in order, translating each one's type, constraint or
 * VC with Visitors.TypesVisitorVar and recording its name in a shared Context, VC container or
 * function container. Every visit method unpacks the same five-slot data array, so the caller must
 * supply the context, both containers, the back-patch Vector and the schema kind in that order.
 * Because bindings are added to the shared context as statements are visited, declaration order
 * decides what each later statement can see. backPatch then resolves leftover type variables by
 * looking their names up in that context.
 */
package com.ibm.clio.nrengine.main;

import com.ibm.clio.nrengine.deBruijn.ConstraintAbbBind;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.deBruijn.TypeAbbBind;
import com.ibm.clio.nrengine.deBruijn.TypeVarBind;
import com.ibm.clio.nrengine.deBruijn.VarBind;
import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.VC;
import com.ibm.clio.nrengine.syntax.meta.ConstraintDeclaration;
import com.ibm.clio.nrengine.syntax.meta.FunctionDeclaration;
import com.ibm.clio.nrengine.syntax.meta.SchemaDeclaration;
import com.ibm.clio.nrengine.syntax.meta.Statement;
import com.ibm.clio.nrengine.syntax.meta.Statements;
import com.ibm.clio.nrengine.syntax.meta.TypeDeclaration;
import com.ibm.clio.nrengine.syntax.meta.TypeNameDeclaration;
import com.ibm.clio.nrengine.syntax.meta.VCDeclaration;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.util.Visitors;

import java.util.Vector;

public class mainVisitor extends VisitorImpl {

	/**
	 * Fallback for any node type without its own overload; it fails at once, naming both the
	 * visitor and the node class.
	 */
	public Object visit(Node node, Object data) {
		throw new RuntimeException(new StringBuffer().append(getClass().getName()).append(":No visit method for ")
				.append(node.getClass().getName()).toString());
	}

	/**
	 * Statements are visited strictly in order and the returned statement replaces the original,
	 * so the result has the same length and order as the input.
	 */
	public Object visit(Statements stmts, Object data) {
		// data : Object[0] = Context, Object[1] = VCContainer vcc,
		// Object[2] = FunContainer fcc, Object[3] = back patch Vector,
		// Object[4] = Integer schema kind.
		Object[] params = (Object[]) data;
		Context ctx = (Context) params[0];
		VCContainer vcc = (VCContainer) params[1];
		FunContainer fcc = (FunContainer) params[2];
		Vector backPatch = (Vector) params[3];
		Integer schemaKind = (Integer) params[4];

		Statements newStmts = new Statements();
		for (int i = 0, imax = stmts.size(); i < imax; i++) {
			Statement stmt = stmts.getElement(i);
			stmt = (Statement) stmt.accept(this, data);
			newStmts.addElement(stmt);
		}
		return newStmts;
	}

	public Object visit(SchemaDeclaration schemaDecl, Object data) {
		// data : Object[0] = Context, Object[1] = VCContainer vcc,
		// Object[2] = FunContainer fcc, Object[3] = back patch Vector,
		// Object[4] = Integer schema kind.
		Object[] params = (Object[]) data;
		Context ctx = (Context) params[0];
		VCContainer vcc = (VCContainer) params[1];
		FunContainer fcc = (FunContainer) params[2];
		Vector backPatch = (Vector) params[3];
		Integer schemaKind = (Integer) params[4];
		Type t = schemaDecl.getType();
		Object[] args = new Object[4];
		args[0] = ctx;
		// The context size is read before this schema's binding is added at the end, so a context
		// holding three bindings passes 3 and the new schema is not counted.
		args[1] = new Integer(ctx.size());
		args[2] = backPatch;
		args[3] = schemaKind;
		// The type visitor takes a four-slot array (context, size, back-patch Vector, schema kind)
		// rather than the five-slot data array.
		Type newT = (Type) t.accept(Visitors.TypesVisitorVar, args);
		// The schema is bound as a variable together with its schema type, and a fresh declaration
		// carrying the translated type is returned.
		VarBind bind = new VarBind(newT, schemaDecl.getSchemaType());
		ctx.addBinding(schemaDecl.getName(), bind);
		return new SchemaDeclaration(schemaDecl.getName(), newT, schemaDecl.getSchemaType());
	}

	public Object visit(TypeDeclaration typeDecl, Object data) {
		// data : Object[0] = Context, Object[1] = VCContainer vcc,
		// Object[2] = FunContainer fcc, Object[3] = back patch Vector,
		// Object[4] = Integer schema kind.

		Object[] params = (Object[]) data;
		Context ctx = (Context) params[0];
		VCContainer vcc = (VCContainer) params[1];
		FunContainer fcc = (FunContainer) params[2];
		Vector backPatch = (Vector) params[3];
		Integer schemaKind = (Integer) params[4];

		// The type is translated against a clone, so the original context only gains the single
		// abbreviation binding added afterwards.
		Context newCtx = (Context) ctx.clone();

		Type t = typeDecl.getType();
		Object[] args = new Object[4];
		args[0] = newCtx;
		args[1] = new Integer(newCtx.size());
		args[2] = backPatch;
		args[3] = schemaKind;
		Type newT = (Type) t.accept(Visitors.TypesVisitorVar, args);
		// Unlike schema and constraint bindings, a type abbreviation is tagged with the current
		// schema kind, which is what backPatch matches on when it looks names up.
		TypeAbbBind bind = new TypeAbbBind(newT, schemaKind);

		ctx.addBinding(typeDecl.getName(), bind);

		return new TypeDeclaration(typeDecl.getName(), newT);
	}

	public Object visit(TypeNameDeclaration typeNameDecl, Object data) {
		// data : Object[0] = Context, Object[1] = VCContainer vcc,
		// Object[2] = FunContainer fcc, Object[3] = back patch Vector,
		// Object[4] = Integer schema kind.
		Object[] params = (Object[]) data;
		Context ctx = (Context) params[0];
		VCContainer vcc = (VCContainer) params[1];
		FunContainer fcc = (FunContainer) params[2];
		Vector backPatch = (Vector) params[3];
		Integer schemaKind = (Integer) params[4];
		// Only the name is recorded, with no type, so backPatch can resolve references to it as a
		// type variable when no abbreviation of that name exists.
		TypeVarBind bind = new TypeVarBind(schemaKind);
		ctx.addBinding(typeNameDecl.getName(), bind);
		return new TypeNameDeclaration(typeNameDecl.getName());
	}

	public Object visit(ConstraintDeclaration constrDecl, Object data) {
		// data : Object[0] = Context, Object[1] = VCContainer vcc,
		// Object[2] = FunContainer fcc, Object[3] = back patch Vector,
		// Object[4] = Integer schema kind.

		Object[] params = (Object[]) data;
		Context ctx = (Context) params[0];
		VCContainer vcc = (VCContainer) params[1];
		FunContainer fcc = (FunContainer) params[2];
		Vector backPatch = (Vector) params[3];
		Integer schemaKind = (Integer) params[4];
		// As with type declarations, the constraint is translated in a cloned context and then
		// bound by name in the original one.
		Context newCtx = (Context) ctx.clone();
		AtomicConstraint ac = constrDecl.getConstraint();
		Object[] args = new Object[4];
		args[0] = newCtx;
		args[1] = new Integer(newCtx.size());
		args[2] = backPatch;
		args[3] = schemaKind;
		AtomicConstraint newAc = (AtomicConstraint) ac.accept(Visitors.TypesVisitorVar, args);
		ConstraintAbbBind bind = new ConstraintAbbBind(newAc, constrDecl.getSchemaType());
		ctx.addBinding(constrDecl.getName(), bind);
		return new ConstraintDeclaration(constrDecl.getName(), newAc, constrDecl.getSchemaType());
	}

	public Object visit(FunctionDeclaration funcDecl, Object data) {
		// data : Object[0] = Context, Object[1] = VCContainer vcc,
		// Object[2] = FunContainer fcc, Object[3] = back patch Vector,
		// Object[4] = Integer schema kind.

		Object[] params = (Object[]) data;
		Context ctx = (Context) params[0];
		VCContainer vcc = (VCContainer) params[1];
		FunContainer fcc = (FunContainer) params[2];
		Vector backPatch = (Vector) params[3];
		Integer schemaKind = (Integer) params[4];

		// Function names must be unique within the container, and a repeated name throws.
		if (fcc.getFun(funcDecl.getName()) != null)
			throw new RuntimeException(new StringBuffer().append("Function ").append(funcDecl.getName())
					.append(" is already defined").toString());
		FunContainer newFcc = (FunContainer) fcc.clone();
		// The body is stored untranslated and the same declaration object is returned unchanged.
		fcc.insert(funcDecl.getName(), funcDecl.getBody());
		return funcDecl;
	}

	public Object visit(VCDeclaration vcDecl, Object data) {
		// data : Object[0] = Context, Object[1] = VCContainer vcc,
		// Object[2] = FunContainer fcc, Object[3] = back patch Vector,
		// Object[4] = Integer schema kind.

		Object[] params = (Object[]) data;
		Context ctx = (Context) params[0];
		VCContainer vcc = (VCContainer) params[1];
		FunContainer fcc = (FunContainer) params[2];
		Vector backPatch = (Vector) params[3];
		Integer schemaKind = (Integer) params[4];

		Context newCtx = (Context) ctx.clone();

		// A duplicate VC name throws before any translation happens.
		if (vcc.getVC(vcDecl.getName()) != null)
			throw new RuntimeException(new StringBuffer().append("VC ").append(vcDecl.getName()).append(" already exists")
					.toString());

		VC vc = vcDecl.getVC();
		Object[] args = new Object[4];
		args[0] = newCtx;
		args[1] = new Integer(newCtx.size());
		args[2] = backPatch;
		args[3] = schemaKind;
		VC newVc = (VC) vc.accept(Visitors.TypesVisitorVar, args);
		VCDeclaration newVCDecl = new VCDeclaration(vcDecl.getName(), newVc);
		// The translated VC goes into the VC container rather than the context, so later
		// statements cannot look it up by name.
		vcc.insert(newVCDecl);
		return newVCDecl;
	}

	/* BackPatching */

	public void backPatch(Context ctx, Vector candidates, int schemaKind) {
		// Candidates are always taken from the front and removed once handled, so the Vector is
		// empty on normal return; when an exception is thrown, the failing entry and everything
		// after it stay in the Vector.
		while (candidates.size() != 0) {
			Object v = candidates.elementAt(0);
			if (!(v instanceof TypeVariable)) {
				throw new RuntimeException(new StringBuffer().append("In BackPatch: Cannot handle ").append(
						v.getClass().getName()).toString());
			}
			TypeVariable tv = (TypeVariable) v;
			String name = tv.getName();
			// Names with this suffix are dropped from the list without being given an index.
			if (name.endsWith("_ClioRecursiveType_")) {
				// clio internal recursive type variables are not resolved
				candidates.removeElementAt(0);
				continue;
			}
			// A type abbreviation of the given schema kind wins over a type-name declaration with
			// the same name; -1 from both lookups means the name is undefined.
			int typePos = ctx.lookupTypeAbbBind(name, schemaKind);
			if (typePos == -1)
				typePos = ctx.lookupTypeVarBind(name, schemaKind);
			if (typePos == -1) {
				throw new RuntimeException(new StringBuffer().append("Type ").append(name).append(
						" is undefined").toString());
			}
			// The looked-up position is written into the variable itself, so the change is seen
			// wherever that same TypeVariable object is referenced.
			tv.setIndex(typePos);
			candidates.removeElementAt(0);
		}
	}

}
