/*
 * Checks three behaviours of the syntax types. A VisitorImpl subclass that overrides only
 * visit(Type) must be reached when SetType and AtomicType accept it. Adding the same attribute
 * label twice must leave it an attribute. A cloned SetType must have a child list of its own.
 */
package com.ibm.clio.nrengine.syntax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;

import org.junit.Test;

public class VisitorDispatchTest {

  /** Overrides only visit(Type): every kind of type must reach it through the delegation chain. */
  static class TypeOnly extends VisitorImpl {
    public Object visit(Type t, Object data) {
      return "type";
    }
  }

  @Test
  public void aClassWithoutItsOwnOverloadReachesItsSuperclasses() {
    // The numbers given to AtomicType are type IDs, and any ID serves here.
    SetType set = new SetType(new AtomicType(0));
    assertEquals("type", set.accept(new TypeOnly(), null));
    assertEquals("type", new AtomicType(21).accept(new TypeOnly(), null));
  }

  @Test
  public void anAttributeAddedTwiceStaysAnAttribute() {
    RecordType r = new RecordType();
    r.addField(new AtomicLabel("id", true, false, true), new AtomicType(0));
    // The second add uses an equal but separate label with the same flags.
    r.addField(new AtomicLabel("id", true, false, true), new AtomicType(0));
    AtomicLabel id = (AtomicLabel) r.getFields().keyAt(0);
    assertTrue(id.isAttribute());
    // The kept label prints as "id?" and reports occurrences 0..1.
    assertEquals("id? 0..1", id + " " + id.getMinOccurs() + ".." + id.getMaxOccurs());
  }

  @Test
  public void aCloneKeepsItsOwnChildrenList() {
    AtomicType elem = new AtomicType(0);
    SetType set = new SetType(elem);
    SetType copy = (SetType) set.clone();
    // Replacing and appending children on the copy must leave the original with the same element
    // object and a single child.
    copy.setChild(0, new AtomicType(12));
    copy.addChild(new AtomicType(21));
    assertSame(elem, set.getChild(0));
    assertEquals(1, set.getNumChildren());
  }
}
