/*
 * Tests how the engine's query list changes as value correspondences are added and removed. They
 * run between a source schema, loaded as src with number 1, and a target loaded as org with number
 * 2. Queries are read by index through the internal engine.
 */
package com.ibm.clio.nrengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.IEngine;
import com.ibm.clio.nrengine.ValueCorrespondence;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The query list ConstrainGroupGenerator keeps, as the covers and the GUI read it. */
public class QueryListTest {

  Engine e;
  IEngine ie;

  @Before
  public void setUp() throws Exception {
    e = Engine.createEngine();
    ie = e.getInternalEngine();
    for (String[] s : new String[][] { { "src.xsd", "src", "1" }, { "trg.xsd", "org", "2" } }) {
      String path = new File(getClass().getResource("/mappings/" + s[0]).toURI()).getPath();
      e.loadXSDSchema(e.openXSDSchema(path), s[1], Integer.parseInt(s[2]), null);
    }
  }

  /**
   * Adds a correspondence from the source paths to the target path, and fails the test if the
   * engine refuses it.
   */
  ValueCorrespondence add(String trg, String... src) {
    ValueCorrespondence vc = e.createCorrespondence(new Vector(Arrays.asList(src)), trg, null);
    assertTrue(e.addValueCorrespondence(vc));
    return vc;
  }

  /**
   * Returns the correspondences of query q as text, for comparing with a list.
   */
  String names(int q) {
    return ie.getQuerySkeleton(q).getValueCorrespondences().toString();
  }

  @Test
  public void aQueryLeftWithoutCorrespondencesGoesAndTheOthersAreRebuilt() {
    ValueCorrespondence dname = add("/org/unit/uname", "/src/dept/dname");
    ValueCorrespondence ename = add("/org/unit/member/@mname", "/src/dept/emp/ename");
    assertTrue(e.removeValueCorrespondence(dname));
    // Removing dname leaves a single query, holding only ename.
    assertEquals(1, ie.getNumOfQueries());
    assertEquals(Arrays.asList(ename).toString(), names(0));
    // the unmapped name: a Skolem term of nothing
    assertTrue(e.getQuerySkeleton(0).getMappingFor("/org/unit/uname").toString().matches("Sk\\d+\\(\\)"));
    assertEquals("/src/dept/emp/ename", e.getQuerySkeleton(0).getMappingFor("/org/unit/member/@mname").toString());
  }

  @Test
  public void anIndexOutsideTheListNamesNoQuery() {
    add("/org/unit/uname", "/src/dept/dname");
    // Indices past the end give a null graph and a skeleton with no correspondences rather than an
    // exception.
    assertNull(ie.getQueryGraph(1));
    assertEquals(0, ie.getQuerySkeleton(5).getValueCorrespondences().size());
  }
}
