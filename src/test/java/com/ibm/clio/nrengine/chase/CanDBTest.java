/*
 * Checks the canonical database CanDB builds from a typed tableau. Each expression it holds is a
 * QNode, conditions merge nodes into equivalence classes whose representative find() returns, and
 * records are expanded through their types down to a given depth. Each test builds a database
 * through Fixture.db and looks nodes up with Fixture.at, where x0, x1 are the tableau's generators
 * in order and S is the schema root.
 */
package com.ibm.clio.nrengine.chase;

import static com.ibm.clio.nrengine.chase.Fixture.at;
import static com.ibm.clio.nrengine.chase.Fixture.context;
import static com.ibm.clio.nrengine.chase.Fixture.db;
import static com.ibm.clio.nrengine.chase.Fixture.typed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.StringValue;

import org.junit.Test;

public class CanDBTest {

  /**
   * Returns the representative of the class holding exp; the tests compare these representatives
   * with assertSame to tell whether two expressions were merged.
   */
  static QNode cls(CanDB db, String exp) {
    return db.getQNode(at(exp)).find();
  }

  @Test
  public void twoGeneratorsAndAnEqualityGiveTheirClassesAndValues() {
    Context ctx = context();
    CanDB db = db(typed("a:S.orders b:S.customers", "a.cid=b.id, b.name=\"acme\"", ctx), ctx, 1);

    assertSame(cls(db, "x0.cid"), cls(db, "x1.id"));
    assertNotSame(cls(db, "x0.cid"), cls(db, "x0.total"));
    // a field no expression names comes from the record's type
    assertNotNull(db.getQNode(at("x0.total")));
    assertSame(db.getQNode(at("S.orders")), db.getQNode(at("x0")).getBind());

    QNode[] classes = db.getEqClasses();
    // the same array each call, so that callers index the classes alike
    assertSame(classes, db.getEqClasses());
    // S, S.orders, x0, S.customers, x1, x0.cid, x1.id, x1.name, "acme", x0.total, in two merges
    assertEquals(10, db.getQNodes().size());
    // Ten nodes and two merges, each joining two classes, leave 10 - 2 = 8 classes.
    assertEquals(8, classes.length);

    // x1 is on the target side: a source path, then a constant before a path, then nothing
    Expression[] values = db.getEqClassValue(1, classes, ctx);
    assertSame(db.getQNode(at("x0.cid")).getExp(), value(db, classes, values, "x0.cid"));
    assertEquals(new StringValue("acme"), value(db, classes, values, "x1.name"));
    assertSame(db.getQNode(at("x0.total")).getExp(), value(db, classes, values, "x0.total"));
    assertNull(value(db, classes, values, "x1"));

    assertEquals("/S/customers/*/name", CanDB.qnode2XPath(db.getQNode(at("x1.name")), ctx));
  }

  /**
   * Finds the value for exp by matching its representative against the array by identity, so
   * classes and values must come from the same getEqClasses and getEqClassValue calls. A
   * representative missing from the array fails the test with an AssertionError.
   */
  static Expression value(CanDB db, QNode[] classes, Expression[] values, String exp) {
    for (int i = 0; i < classes.length; i++)
      if (classes[i] == cls(db, exp))
        return values[i];
    throw new AssertionError(exp + " has no class");
  }

  @Test
  public void equalNodesHaveEqualFields() {
    Context ctx = context();
    CanDB db = db(typed("a:S.orders b:S.orders", "a=b", ctx), ctx, 1);
    assertSame(cls(db, "x0.cid"), cls(db, "x1.cid"));
    assertSame(cls(db, "x0.total"), cls(db, "x1.total"));
    assertNotSame(cls(db, "x0.cid"), cls(db, "x1.total"));
  }

  @Test
  public void recordsAreExpandedAsDeepAsTheRecursionDepth() {
    Context ctx = context();
    AtomicTableau t = typed("p:R", "", ctx);
    CanDB db = db(t, ctx, 1);
    assertNotNull(db.getQNode(at("x0.sub")));
    // At depth 1 the recursive sub field is present but is not expanded into its own fields; depth
    // 2 adds one more level.
    assertNull(db.getQNode(at("x0.sub.name")));
    db = db(t, ctx, 2);
    assertNotNull(db.getQNode(at("x0.sub.name")));
    assertNull(db.getQNode(at("x0.sub.sub.name")));
  }

  @Test
  public void constantsAndSchemaPathsExistInEveryDatabase() {
    Context ctx = context();
    CanDB empty = db(new AtomicTableau(new GeneratorList(), new ConditionList()), ctx, 1);
    QNode global = empty.getQNode(at("S.customers"));
    assertEquals("/S/customers", CanDB.qnode2XPath(global, ctx));
    assertNotNull(empty.getQNode(new StringValue("42")));
    // Lookups of schema paths and constants succeed while getQNodes stays empty, so those nodes
    // are not among getQNodes.
    assertEquals(0, empty.getQNodes().size());
    assertNull(empty.getQNode(at("x0.name")));
  }
}
