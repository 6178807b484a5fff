/*
 * Tests Hom, the mapping between canonical databases. findLinearHoms lists mappings of one
 * database's variables into another's that keep its equalities, and applyHom rewrites an
 * expression through such a mapping.
 */
package com.ibm.clio.nrengine.chase;

import static com.ibm.clio.nrengine.chase.Fixture.at;
import static com.ibm.clio.nrengine.chase.Fixture.context;
import static com.ibm.clio.nrengine.chase.Fixture.db;
import static com.ibm.clio.nrengine.chase.Fixture.typed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.exp.Path;

import java.util.Vector;

import org.junit.Test;

public class HomTest {

  @Test
  public void aPathMapsOntoEachOfItsEmbeddings() throws Exception {
    Context ctx = context();
    Path path = (Path) typed(new Path("/S/orders/*/cid", 0), ctx);
    CanDB to = db(typed("a:S.orders b:S.customers c:S.orders", "", ctx), ctx, 1);
    // Of the target's three generators, only x0 and x2 range over S.orders, so the path maps in
    // two ways.
    Vector homs = Hom.findLinearHoms(db(path, ctx, 1), to);
    assertEquals(2, homs.size());
    assertEquals(at("x0.cid"), ((Hom) homs.get(0)).applyHom(path.getExpression()));
    assertEquals(at("x2.cid"), ((Hom) homs.get(1)).applyHom(path.getExpression()));
    assertNotNull(to.getQNode(((Hom) homs.get(1)).applyHom(path.getExpression())));
  }

  @Test
  public void anInjectiveHomGivesEachVariableItsOwnImage() {
    Context ctx = context();
    CanDB two = db(typed("a:S.orders b:S.orders", "", ctx), ctx, 1);
    CanDB one = db(typed("a:S.orders", "", ctx), ctx, 1);
    assertEquals(1, Hom.findLinearHoms(two, one).size());
    // Two variables cannot map injectively into one, so the search from two into one finds
    // nothing, while the search from one into two finds a result.
    assertEquals(0, Hom.findFirstInjectiveHom(new Hom(0), 0, two, one).size());
    assertEquals(1, Hom.findFirstInjectiveHom(new Hom(0), 0, one, two).size());
  }

  @Test
  public void aHomKeepsTheEqualitiesOfItsSource() {
    Context ctx = context();
    CanDB joined = db(typed("a:S.orders b:S.customers", "a.cid=b.id", ctx), ctx, 1);
    CanDB loose = db(typed("b:S.customers a:S.orders", "", ctx), ctx, 1);
    CanDB reversed = db(typed("b:S.customers a:S.orders", "b.id=a.cid", ctx), ctx, 1);
    // The join a.cid=b.id has no image in loose, which lacks it. Generator order and the sides of
    // an equality do not matter, and a target with more equalities still accepts a source with
    // fewer.
    assertEquals(0, Hom.findLinearHoms(joined, loose).size());
    assertEquals(1, Hom.findLinearHoms(joined, reversed).size());
    assertEquals(1, Hom.findLinearHoms(loose, joined).size());
  }

  @Test
  public void anUnmappedVariableCannotBeApplied() {
    try {
      new Hom(0).applyHom(at("x0.cid"));
      fail();
    } catch (UndefinedHomException e) {
    }
  }
}
