/*
 * Builds a Context by running Visitors.MainVisitorVar over source and target Statements, then
 * types tableaux, paths and a constraint with TypesVisitorVar. The checks cover generators
 * resolving to schema variables and numbered local variables, and a path's last projection keeping
 * the record's own label object. They also check that exposing type variables follows recursive
 * names back to the declared type, stops under cycle detection, and throws for a name that has no
 * type.
 */
package com.ibm.clio.nrengine.typecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.clio.nrengine.core.GeneratorListSchemaVisitor;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.deBruijn.VarBind;
import com.ibm.clio.nrengine.main.FunContainer;
import com.ibm.clio.nrengine.main.VCContainer;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.BinOpEqual;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.LocalVariable;
import com.ibm.clio.nrengine.syntax.exp.Path;
import com.ibm.clio.nrengine.syntax.exp.SchemaVariable;
import com.ibm.clio.nrengine.syntax.exp.SetGenerator;
import com.ibm.clio.nrengine.syntax.exp.StringValue;
import com.ibm.clio.nrengine.syntax.exp.UnOpProj;
import com.ibm.clio.nrengine.syntax.meta.ConstraintDeclaration;
import com.ibm.clio.nrengine.syntax.meta.SchemaDeclaration;
import com.ibm.clio.nrengine.syntax.meta.Statements;
import com.ibm.clio.nrengine.syntax.meta.TypeDeclaration;
import com.ibm.clio.nrengine.syntax.meta.TypeNameDeclaration;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.Visitors;

import java.util.Vector;

import org.junit.Test;

/** Typing over a Context that mainVisitor builds, as schema loading and compiling use it. */
public class TypesVisitorTest {

  /**
   * One shared label instance. The path test uses assertSame to prove typing returns this exact
   * object, not an equal copy.
   */
  static final AtomicLabel QTY = new AtomicLabel("qty", false, true, true);

  /**
   * Source: Item = Rcd[qty?#: int, sub: SetOf Item_ClioRecursiveType_], Orders : SetOf Rcd[name:
   * string, items: SetOf Item, copy: Orders_ClioRecursiveType_]. Target: Out : SetOf Rcd[full: string].
   */
  static Context context() {
    RecordType item = new RecordType();
    item.addField(QTY, new AtomicType(12));
    // sub holds a set of the recursive name, so Item refers back to itself through it.
    item.addField(new AtomicLabel("sub"), new SetType(new TypeVariable("Item_ClioRecursiveType_")));
    RecordType order = new RecordType();
    order.addField(new AtomicLabel("name"), new AtomicType(0));
    order.addField(new AtomicLabel("items"), new SetType(new TypeVariable("Item")));
    // copy points at a recursive name with no TypeDeclaration of its own; later checks show it
    // resolves to the Orders root.
    order.addField(new AtomicLabel("copy"), new TypeVariable("Orders_ClioRecursiveType_"));
    Statements src = new Statements();
    src.addElement(new TypeNameDeclaration("Item_ClioRecursiveType_"));
    src.addElement(new TypeNameDeclaration("Orders_ClioRecursiveType_"));
    // Missing is declared as a name only, with no TypeDeclaration, so exposing it must fail.
    src.addElement(new TypeNameDeclaration("Missing"));
    src.addElement(new TypeDeclaration("Item", item));
    src.addElement(new SchemaDeclaration("Orders", new SetType(order), 1));
    RecordType out = new RecordType();
    out.addField(new AtomicLabel("full"), new AtomicType(0));
    Statements trg = new Statements();
    trg.addElement(new SchemaDeclaration("Out", new SetType(out), 2));

    Context ctx = new Context();
    // Source is declared with kind 1, then target with kind 2, into the same context. The target's
    // SchemaDeclaration also carries 2.
    declare(ctx, src, 1);
    declare(ctx, trg, 2);
    return ctx;
  }

  static Object[] declare(Context ctx, Statements stmts, int kind) {
    // State layout: context, VC container, function container, a Vector the visit fills, and the
    // kind. state[3] is passed on to backPatch, so the two calls must run in this order.
    Object[] state = { ctx, new VCContainer(), new FunContainer(), new Vector(), new Integer(kind) };
    stmts.accept(Visitors.MainVisitorVar, state);
    Visitors.MainVisitorVar.backPatch(ctx, (Vector) state[3], kind);
    return state;
  }

  static Object[] args(Context ctx, Integer kind) {
    // Arguments for one typing call: a clone of the context (tests later read the bindings from
    // args[0]), the context size before typing as the base index, a fresh Vector, and the kind.
    return new Object[] { ctx.clone(), new Integer(ctx.size()), new Vector(), kind };
  }

  static ExpressionVariable var(String name) {
    return new ExpressionVariable(name);
  }

  static UnOpProj proj(Expression e, String label) {
    return new UnOpProj(e, new AtomicLabel(label));
  }

  @Test
  public void typesTheSchemaTableauxWithLocalVariablesAndElementTypes() {
    Context ctx = context();
    // Finds the source tableaux, kind 1.
    Vector tableaux = new GeneratorListSchemaVisitor(1, true).findTableaux(ctx, 1, 0);
    AtomicTableau typed = null;
    Object[] args = null;
    // Every tableau is typed with its own fresh args. The one kept is Orders followed by items;
    // its args are kept too, because its bindings are read afterwards.
    for (int i = 0; i < tableaux.size(); i++) {
      Object[] a = args(ctx, new Integer(1));
      AtomicTableau t = (AtomicTableau) ((AtomicTableau) tableaux.elementAt(i)).accept(Visitors.TypesVisitorVar, a);
      if (t.getGenerators().size() == 2 && t.toString().endsWith(".items")) {
        typed = t;
        args = a;
      }
    }
    GeneratorList gens = typed.getGenerators();
    // The first generator becomes a SchemaVariable bound to Orders' index in the original context.
    assertEquals(new SchemaVariable(ctx.lookupVarBind("Orders", 1)), gens.getGenerator(0).getExpression());
    UnOpProj items = (UnOpProj) gens.getGenerator(1).getExpression();
    // items is projected from LocalVariable(0), the first generator's variable.
    assertEquals(new LocalVariable(0), items.getExp());
    assertTrue(items.getType() instanceof SetType);
    // the members of items are bound at base+1, typed Item, which stands for the record
    int base = ((Integer) args[1]).intValue();
    TypeVariable elem = (TypeVariable) ((VarBind) ((Context) args[0]).getBinding(base + 1)).getType();
    assertEquals(ctx.lookupTypeAbbBind("Item", 1), elem.getIndex());
    // Exposing elem reaches the record behind the Item name.
    assertTrue(typesVisitor.completelyExposeTypeVariable(elem, ctx) instanceof RecordType);

    // a path reaches the leaf with the record's own label
    Path p = (Path) new Path("/Orders/*/items/*/qty", 0).accept(Visitors.TypesVisitorVar, args(ctx, new Integer(1)));
    UnOpProj qty = (UnOpProj) p.getExpression();
    // qty is projected from LocalVariable(1), the member of items.
    assertEquals(new LocalVariable(1), qty.getExp());
    assertSame(QTY, qty.getLabel());
    assertEquals(new AtomicType(12), qty.getType());
    // "Define Value..." sends a quoted constant as a source path
    p = (Path) new Path("\"42\"", 0).accept(Visitors.TypesVisitorVar, args(ctx, new Integer(1)));
    assertEquals(new StringValue("42"), p.getExpression());
    try {
      // Orders' record has no price label, so typing must throw.
      new Path("/Orders/*/price", 0).accept(Visitors.TypesVisitorVar, args(ctx, new Integer(1)));
      fail("unknown label typed");
    } catch (RuntimeException e) {
    }
  }

  @Test
  public void secondTableauxGoOnFromTheLocalsOfTheFirst() {
    Context ctx = context();
    GeneratorList first = new GeneratorList();
    // The first tableau binds a to Orders. The two identical second tableaux each bind b from
    // a.items and compare b.qty with a.name.
    first.addGenerator(new SetGenerator("a", var("Orders")));
    Vector seconds = new Vector();
    for (int i = 0; i < 2; i++) {
      GeneratorList gens = new GeneratorList();
      gens.addGenerator(new SetGenerator("b", proj(var("a"), "items")));
      ConditionList conds = new ConditionList();
      conds.addCondition(new BinOpEqual(proj(var("b"), "qty"), proj(var("a"), "name")));
      seconds.addElement(new AtomicTableau(gens, conds));
    }
    Statements stmts = new Statements();
    stmts.addElement(new ConstraintDeclaration("c", new AtomicConstraint(new AtomicTableau(first, new ConditionList()), seconds), 1));
    // MainVisitorVar returns the processed Statements, and element 0 is the typed constraint.
    ConstraintDeclaration decl = (ConstraintDeclaration) ((Statements) stmts.accept(Visitors.MainVisitorVar,
        new Object[] { ctx, new VCContainer(), new FunContainer(), new Vector(), new Integer(1) })).getElement(0);
    AtomicConstraint c = (AtomicConstraint) decl.getConstraint();
    for (int i = 0; i < 2; i++) {
      BinOpEqual cond = (BinOpEqual) c.getSecondTableau(i).getConditions().getCondition(0);
      // In both second tableaux, b is LocalVariable(1) and a is LocalVariable(0). Numbering
      // continues from the first tableau's locals, and the second copy does not build on the first
      // copy's b.
      assertEquals(new LocalVariable(1), ((UnOpProj) cond.getLeft()).getExp());
      assertEquals(new LocalVariable(0), ((UnOpProj) cond.getRight()).getExp());
    }
  }

  @Test
  public void exposingARecursiveTypeStopsAtTheDepth() {
    Context ctx = context();
    // Exposing the recursive name gives Item's record.
    RecordType item = (RecordType) typesVisitor.completelyExposeTypeVariable(
        new TypeVariable("Item_ClioRecursiveType_"), ctx);
    TypeVariable rec = (TypeVariable) ((SetType) item.getFieldType(new AtomicLabel("sub"))).getCollectionType();
    // The element variable of sub carries Item's type abbreviation index.
    assertEquals(ctx.lookupTypeAbbBind("Item", 1), rec.getIndex());
    // The log is shared across the three calls, with a limit of 2.
    AssociativeArray log = new AssociativeArray();
    // The first two calls expose rec to item. The third returns rec unexposed: the shared log has
    // now seen it twice, which reaches the limit of 2.
    assertSame(item, typesVisitor.completelyExposeTypeVariableWithCycleDetection(rec, ctx, log, 2));
    assertSame(item, typesVisitor.completelyExposeTypeVariableWithCycleDetection(rec, ctx, log, 2));
    assertSame(rec, typesVisitor.completelyExposeTypeVariableWithCycleDetection(rec, ctx, log, 2));

    // a recursion cut off in a root with no type of its name stands for the root's type
    int orders = ctx.lookupVarBind("Orders", 1);
    SetType root = (SetType) ((VarBind) ctx.getBinding(orders)).getType();
    TypeVariable copy = (TypeVariable) ((RecordType) root.getCollectionType()).getFieldType(new AtomicLabel("copy"));
    // The copy variable carries Orders' variable binding index, not a type index.
    assertEquals(orders, copy.getIndex());
    // Exposing copy returns the root's own SetType object.
    assertSame(root, typesVisitor.completelyExposeTypeVariable(copy, ctx));

    TypeVariable missing = new TypeVariable("Missing");
    // The index comes from Missing's type variable binding, which has no type attached, so
    // exposing must throw.
    missing.setIndex(ctx.lookupTypeVarBind("Missing", 1));
    try {
      typesVisitor.completelyExposeTypeVariable(missing, ctx);
      fail("a type name without a type exposed");
    } catch (RuntimeException e) {
    }
  }
}
