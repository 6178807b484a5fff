/*
 * Tests three de Bruijn index shifts. The global visitor moves schema and type indices in place,
 * Context.append renumbers the appended bindings' type references, and the local visitor renames
 * local variables on a copy.
 */
package com.ibm.clio.nrengine.chase;

import static com.ibm.clio.nrengine.chase.Fixture.at;
import static org.junit.Assert.assertEquals;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.deBruijn.TypeAbbBind;
import com.ibm.clio.nrengine.deBruijn.VarBind;
import com.ibm.clio.nrengine.syntax.exp.BinOpEqual;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.LocalVariable;
import com.ibm.clio.nrengine.syntax.exp.SchemaVariable;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.Visitors;

import org.junit.Test;

public class ShiftTest {

  /**
   * Makes a type variable with the given index, named after it so the cases can be told apart.
   */
  static TypeVariable tv(int index) {
    TypeVariable t = new TypeVariable("T" + index);
    t.setIndex(index);
    return t;
  }

  @Test
  public void theGlobalShiftMovesOnlyIndicesAtOrAboveTheCutoff() {
    SchemaVariable low = new SchemaVariable(1);
    SchemaVariable high = new SchemaVariable(5);
    TypeVariable below = tv(2), shared = tv(7);
    RecordType r = new RecordType();
    r.addField(new AtomicLabel("a"), below);
    r.addField(new AtomicLabel("b"), shared);
    low.setType(r);
    high.setType(new SetType(shared));
    LocalVariable local = new LocalVariable(4);
    BinOpEqual eq = new BinOpEqual(low, new BinOpEqual(high, local));

    // The arguments shift by 10 every index at or above 3. High 5 becomes 15, and shared 7 becomes
    // 17: it is reached from both low's record and high's set yet shifted once. Low 1 and below 2
    // stay, and the local variable is not touched.
    eq.accept(new shiftGlobalVisitorNoClone(), new Object[] { new Integer(10), new Integer(3) });
    assertEquals(1, low.getIndex());
    assertEquals(15, high.getIndex());
    assertEquals(2, below.getIndex());
    assertEquals(17, shared.getIndex());
    assertEquals(4, local.getIndex());
  }

  /** Appending a context moves its type references past the bindings already there, once. */
  @Test
  public void anAppendedContextPointsAtItsOwnTypes() {
    Context first = new Context();
    first.addBinding("A", new VarBind(new RecordType(), 1));
    first.addBinding("B", new VarBind(new RecordType(), 1));
    Context second = new Context();
    TypeVariable t = tv(0);
    second.addBinding("T", new TypeAbbBind(new RecordType(), 1));
    second.addBinding("r", new VarBind(new SetType(t), 1));
    second.addBinding("u", new TypeAbbBind(new SetType(t), 1));
    first.append(second);
    // Index 0 in second moves past first's two bindings to 2, naming T.
    assertEquals(2, t.getIndex());
    assertEquals("T", first.getName(t.getIndex()));
  }

  @Test
  public void theLocalShiftRenamesACopy() {
    Expression e = new BinOpEqual(at("x0.cid"), at("x1.id"));
    AssociativeArray map = new AssociativeArray();
    // Maps local index 1 to 3, leaving index 0 as it is.
    map.forceAddElement(new Integer(1), new Integer(3));
    Expression shifted = (Expression) e.accept(Visitors.ShiftLocalVisitorVar, map);
    assertEquals(new BinOpEqual(at("x0.cid"), at("x3.id")), shifted);
    // The original expression still reads x1.id, so the visitor returned a new tree.
    assertEquals(new BinOpEqual(at("x0.cid"), at("x1.id")), e);
  }
}
