/*
 * Tests ConstraintUtil.chase, which adds to a tableau the generators and conditions that compiled
 * constraints (CompiledEPCD) demand. It returns a Pair of the resulting tableaux and their
 * canonical databases. One test takes the constraint from a loaded XML Schema keyref, and the
 * others write it with Fixture. The depth argument bounds how often a constraint that feeds itself
 * fires, and a constraint whose generators range over something other than a path is refused when
 * compiled.
 */
package com.ibm.clio.nrengine.chase;

import static com.ibm.clio.nrengine.chase.Fixture.at;
import static com.ibm.clio.nrengine.chase.Fixture.constraint;
import static com.ibm.clio.nrengine.chase.Fixture.context;
import static com.ibm.clio.nrengine.chase.Fixture.tableau;
import static com.ibm.clio.nrengine.chase.Fixture.typed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.core.GeneratorListSchemaVisitor;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.pcutil.CompiledEPCD;
import com.ibm.clio.nrengine.pcutil.ConstraintUtil;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.BinOpAdd;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.SetGenerator;
import com.ibm.clio.nrengine.util.Pair;

import java.util.Vector;

import org.junit.Test;

public class ChaseTest {

  /**
   * Keeps only the first half of the chase result, the vector of chased tableaux.
   */
  static Vector chase(AtomicTableau t, Context ctx, Vector epcds, int depth) {
    return (Vector) ConstraintUtil.chase(t, ctx, epcds, depth).getFirst();
  }

  /**
   * Wraps one constraint as the vector chase expects: a Pair of a name and a CompiledEPCD built
   * from the typed constraint with depth 1.
   */
  static Vector epcds(AtomicConstraint c, Context ctx) throws Exception {
    Vector v = new Vector();
    v.add(new Pair("c", new CompiledEPCD((AtomicConstraint) typed(c, ctx), ctx, 1)));
    return v;
  }

  /**
   * orders.xsd: every order refers to a customer. The keyref becomes a constraint of the loaded
   * source, and the source tableaux are chased with it as compileSchema does.
   */
  @Test
  public void aForeignKeyJoinsTheReferencedSet() throws Exception {
    Engine e = Engine.createEngine();
    String xsd = ChaseTest.class.getResource("/chase/orders.xsd").toString();
    assertNotNull(e.loadXSDSchema(e.openXSDSchema(xsd), "db", 1, null));
    Context ctx = e.getInternalEngine().getContext();
    Vector epcds = ctx.collectConstraints(1, 1);
    assertEquals(1, epcds.size());

    // The source tableaux come back with customers first and orders second, which the two casts
    // below rely on.
    Vector tableaux = new GeneratorListSchemaVisitor(1, true).findTableaux(ctx, 1, 0);
    AtomicTableau customers = (AtomicTableau) typed((AtomicTableau) tableaux.get(0), ctx);
    AtomicTableau orders = (AtomicTableau) typed((AtomicTableau) tableaux.get(1), ctx);

    Pair p = ConstraintUtil.chase(orders, ctx, epcds, 1);
    Vector out = (Vector) p.getFirst();
    assertEquals(1, out.size());
    AtomicTableau joined = (AtomicTableau) out.get(0);
    assertEquals(2, joined.getGenerators().size());
    // The added generator ranges over the same set as the customers tableau's generator.
    assertEquals(customers.getGenerators().getGenerator(0).getExpression(),
        joined.getGenerators().getGenerator(1).getExpression());
    assertEquals(1, joined.getConditions().size());
    CanDB db = (CanDB) ((Vector) p.getSecond()).get(0);
    // The keyref's equality is in the canonical database: the order's cid and the customer's id
    // share a class.
    assertSame(db.getQNode(at("x0.order.cid")).find(), db.getQNode(at("x1.customer.id")).find());

    // what already holds is left as it is
    assertSame(joined, chase(joined, ctx, epcds, 1).get(0));
  }

  /** An order refers to an order: the chase stops after (depth+1) steps per constraint. */
  @Test
  public void aCyclicConstraintFiresAsOftenAsTheDepthAllows() throws Exception {
    Context ctx = context();
    Vector epcds = epcds(constraint(tableau("a:S.orders", ""), tableau("b:S.orders", "a.total=b.cid")), ctx);
    AtomicTableau t = typed("a:S.orders", "", ctx);
    // With one orders generator to start, depth 0 lets the constraint fire once, giving 2
    // generators, and depth 1 lets it fire twice, giving 3.
    assertEquals(2, ((AtomicTableau) chase(t, ctx, epcds, 0).get(0)).getGenerators().size());
    assertEquals(3, ((AtomicTableau) chase(t, ctx, epcds, 1).get(0)).getGenerators().size());
  }

  /** A constraint with two conclusions gives one tableau per conclusion. */
  @Test
  public void eachConclusionGivesATableau() throws Exception {
    Context ctx = context();
    Vector epcds = epcds(constraint(tableau("a:S.orders", ""),
        tableau("b:S.customers", "a.cid=b.id"), tableau("b:S.customers", "a.cid=b.name")), ctx);
    Vector out = chase(typed("a:S.orders", "", ctx), ctx, epcds, 1);
    assertEquals(2, out.size());
    // The second conclusion's b becomes generator x1 after the premise's x0, so its condition ends
    // with x1.name.
    assertEquals(at("x1.name"), ((AtomicTableau) out.get(1)).getConditions().getCondition(0).getChild(1));
  }

  @Test
  public void aGeneratorOverAnythingButAPathIsRefused() throws Exception {
    Context ctx = context();
    GeneratorList gens = new GeneratorList();
    // The generator ranges over a sum of two paths, which CompiledEPCD rejects with NoPCException.
    gens.addGenerator(new SetGenerator("a", new BinOpAdd(at("S.orders"), at("S.orders"))));
    AtomicConstraint c = constraint(new AtomicTableau(gens, new ConditionList()), tableau("", ""));
    try {
      new CompiledEPCD(c, ctx, 1);
      fail();
    } catch (NoPCException e) {
    }
  }
}
