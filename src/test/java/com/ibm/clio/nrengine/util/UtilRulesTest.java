/*
 * Checks, through assertions, that AssociativeArray rejects a second addElement of a key with
 * DuplicateException, while setElement overwrites or appends and keeps insertion order. It also
 * checks that both OSet classes drop repeated elements and keep the order in which elements first
 * appear.
 */
package com.ibm.clio.nrengine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/** The rules of AssociativeArray and the two OSets that callers rely on. */
public class UtilRulesTest {

  @Test
  public void associativeArrayRefusesDuplicatesAndKeepsOrder() throws Exception {
    AssociativeArray a = new AssociativeArray();
    a.addElement("b", "1");
    a.addElement("a", "2");
    try {
      a.addElement("b", "3");
      fail("duplicate key accepted");
    } catch (DuplicateException e) {
    }
    // Key b already exists, so setElement replaces its value in place; c is new and is appended,
    // giving values 4, 2, 5 in key order b, a, c.
    a.setElement("b", "4");
    a.setElement("c", "5");
    assertEquals(Arrays.asList("4", "2", "5"), a.getValues());
    assertEquals("a", a.keyAt(1));
    assertEquals(-1, a.getKeyPosition("x"));
    assertNull(a.getElement("x"));
    a.removeElement("a");
    assertEquals(Arrays.asList("4", "5"), a.getValues());
  }

  @Test
  public void oSetsSkipDuplicatesAndKeepOrder() {
    OSet s = new OSet();
    s.add("b");
    // Of a, b, c, a only a and c are new after b, so the set ends as b, a, c.
    s.addAll(Arrays.asList("a", "b", "c", "a"));
    assertEquals(Arrays.asList("b", "a", "c"), s);
    com.ibm.clio.util.OSet t = new com.ibm.clio.util.OSet(2);
    t.add("y");
    t.add("x");
    t.add("y");
    assertEquals(Arrays.asList("y", "x"), t);
  }
}
