/*
 * Exercises Engine without any window. Each test loads src.xsd as side 1 and trg.xsd as side 2
 * into a fresh engine, then adds, edits, removes or batches value correspondences. It checks the
 * queries the engine builds, what each maps to a target leaf, covers, how functions print and
 * parse, and schema statistics. vc builds a correspondence from a target, a function and source
 * paths; add also registers it and asserts it was taken; query finds the skeleton holding exactly
 * a given set.
 */
package com.ibm.clio.nrengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.clio.statistics.SchemaCounterVisitor;
import com.ibm.clio.statistics.SchemaStats;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Correspondences through Engine as the application calls it. Source src: dept*{dno, dname,
 * emp*{ename}} and proj*{pname, pdept} with a keyref pdept -> dept/dno; target org:
 * unit*{uname, member*{@mname}} and flat*{fname, fdept?}.
 */
public class MappingTest {

  /**
   * Target leaves: UNAME and MNAME lie in the nested unit/member, FNAME and FDEPT in flat.
   */
  static final String UNAME = "/org/unit/uname", MNAME = "/org/unit/member/@mname";
  static final String FNAME = "/org/flat/fname", FDEPT = "/org/flat/fdept";

  Engine e;

  static String xsd(String name) throws Exception {
    return new File(MappingTest.class.getResource("/mappings/" + name).toURI()).getPath();
  }

  /**
   * Side 1 is the source and side 2 the target. The method is static so the batch test can build a
   * second engine.
   */
  static Engine load() throws Exception {
    Engine e = Engine.createEngine();
    assertNotNull(e.loadXSDSchema(e.openXSDSchema(xsd("src.xsd")), "src", 1, null));
    assertNotNull(e.loadXSDSchema(e.openXSDSchema(xsd("trg.xsd")), "org", 2, null));
    return e;
  }

  @Before
  public void setUp() throws Exception {
    e = load();
  }

  ValueCorrespondence vc(String trg, String function, String... src) {
    // A null function means the correspondence maps the plain source value.
    return e.createCorrespondence(new Vector(Arrays.asList(src)), trg, function);
  }

  ValueCorrespondence add(String trg, String... src) {
    ValueCorrespondence vc = vc(trg, null, src);
    assertTrue(e.addValueCorrespondence(vc));
    return vc;
  }

  /** The query holding exactly these correspondences. */
  QuerySkeleton query(ValueCorrespondence... vcs) {
    // A query matches only with equal size and full containment. With dname and ename both added,
    // query(dname) returns the query holding dname alone, not the one holding both.
    for (int i = 0; i < e.getQueryCount(); i++) {
      Collection held = e.getQuerySkeleton(i).getValueCorrespondences();
      if (held.size() == vcs.length && held.containsAll(Arrays.asList(vcs)))
        return e.getQuerySkeleton(i);
    }
    fail("no query holds exactly " + Arrays.asList(vcs));
    return null;
  }

  static String value(QuerySkeleton q, String target) {
    return q.getMappingFor(target).toString();
  }

  @Test
  public void aLastStepThatNamesNoFieldFindsNoTypes() {
    // dname's step resolves to three types; an unknown last step gives null rather than an empty
    // result.
    assertEquals(3, e._library.findTypesFor("/src/dept/dname", 1).size());
    assertNull(e._library.findTypesFor("/src/dept/nothing", 1));
  }

  @Test
  public void aCorrespondenceTheLibraryDoesNotHoldLeavesTheSummary() {
    // Adding through the internal engine bypasses the wrapper, so a query is built but lists no
    // correspondence and summary slot 2 prints empty.
    assertTrue(e.getInternalEngine().addValueCorrespondence(vc(UNAME, null, "/src/dept/dname").getVC()));
    assertEquals(1, e.getQueryCount());
    assertEquals(0, e.getQuerySkeleton(0).getValueCorrespondences().size());
    assertEquals("[]", e.getQuerySkeleton(0).getSummary()[2].toString());
  }

  @Test
  public void nestedCorrespondencesMapEachLeafOfTheirQuery() {
    ValueCorrespondence dname = add(UNAME, "/src/dept/dname");
    assertEquals(1, e.getQueryCount());
    ValueCorrespondence ename = add(MNAME, "/src/dept/emp/ename");
    // The nested correspondence leaves the first query as it was and adds a second query holding
    // both. In that first query MNAME has no mapping, which is kind -1.
    assertEquals(2, e.getQueryCount());
    // a new query is appended
    assertEquals(2, e.getQuerySkeleton(1).getValueCorrespondences().size());
    QuerySkeleton both = query(dname, ename);
    assertEquals("/src/dept/dname", value(both, UNAME));
    assertEquals("/src/dept/emp/ename", value(both, MNAME));
    assertEquals(-1, query(dname).getMappingFor(MNAME).getKind());
  }

  @Test(expected = RuntimeException.class)
  public void aPathOutsideTheLoadedSchemasIsRefused() {
    // createCorrespondence itself throws for a path outside the loaded schemas.
    vc(UNAME, null, "/src/dept/nothing");
  }

  @Test
  public void pathsThroughTheKeyrefGiveAJoinedSource() {
    ValueCorrespondence fk = add(FNAME, "/src/proj/pname", "/src/dept/dname");
    assertEquals(1, e.getQueryCount());
    QuerySkeleton q = query(fk);
    // proj and dept are joined through the keyref, one equality class pairing pdept with dno; two
    // paths without a function map as functionOf.
    assertEquals("[[/src/proj/pdept, /src/dept/dno]]", q.getSourceEqClasses().toString());
    assertEquals("functionOf(/src/proj/pname, /src/dept/dname)", value(q, FNAME));
    // emp and proj are in no source tableau together: refused, not registered
    assertFalse(e.addValueCorrespondence(vc(FDEPT, null, "/src/dept/emp/ename", "/src/proj/pname")));
    assertEquals(1, e.getValueCorrespondences().size());
  }

  @Test
  public void aDefinedValueMapsTheConstant() {
    // A quoted source path is a constant, kind 1. After updateCovers, column 0 shows that constant
    // and an empty local label.
    ValueCorrespondence c = add(FDEPT, "\"2003/03/26\"");
    e.getCoverManager().updateCovers(c, false);
    assertEquals(1, query(c).getMappingFor(FDEPT).getKind());
    assertEquals("\"2003/03/26\"", value(query(c), FDEPT));
    // the query column: the constant is its value and names no record in its label
    assertEquals("\"2003/03/26\"", e.getCoverManager().getTargetElementValue(FDEPT, 0).toString());
    assertEquals("", e.getCoverManager().getLocalLabelAt(0));
  }

  @Test
  public void aFunctionReplacesTheValue() {
    ValueCorrespondence dname = add(UNAME, "/src/dept/dname");
    // $1 is replaced by the first source path. A body that does not parse throws and leaves both
    // the body and the mapping as they were.
    e.updateFunction(dname, "concat($1, \"-\")");
    assertEquals("concat(/src/dept/dname, \"-\")", value(query(dname), UNAME));
    try {
      e.updateFunction(dname, "concat($1,");
      fail("a body that does not parse was taken");
    } catch (RuntimeException expected) {
    }
    assertEquals("concat($1, \"-\")", dname.getFunctionBody());
    assertEquals("concat(/src/dept/dname, \"-\")", value(query(dname), UNAME));
  }

  /** The function as the engine prints it parses again to the same function. */
  @Test
  public void aPrintedFunctionParsesAgain() {
    ValueCorrespondence fk = add(FNAME, "/src/proj/pname", "/src/dept/dname");
    // Printing puts parentheses round each binary operation, so "$1 - 1.5 / 3" prints as "($1 -
    // (1.5 / 3))". Parsing the printed text prints the same again. A lone "?" keeps the query
    // count, "$3" is refused with two paths, and a correspondence without a function prints null.
    assertEquals("functionOf($1, $2)", printed(fk));
    int queries = e.getQueryCount();
    e.updateFunction(fk, "concat($2 * 2, \" \\\"\\n\", $1 - 1.5 / 3, true, ?)");
    assertEquals("an unknown value (?) lost the query", queries, e.getQueryCount());
    String printed = printed(fk);
    assertEquals("concat(($2 * 2), \" \\\"\\n\", ($1 - (1.5 / 3)), true, ?)", printed);
    e.updateFunction(fk, printed);
    assertEquals(printed, printed(fk));
    try {
      e.updateFunction(fk, "$3");
      fail("$3 of two source paths taken");
    } catch (RuntimeException expected) {
    }
    assertNull(printed(add(UNAME, "/src/dept/dname")));
  }

  String printed(ValueCorrespondence vc) {
    // Reads the function back from the internal engine's correspondence of the same name.
    return e.getInternalEngine().getValueCorrespondence(vc.getName()).getFunction();
  }

  @Test
  public void aDeletedCorrespondenceCanBeAddedAgain() {
    ValueCorrespondence dname = add(UNAME, "/src/dept/dname");
    ValueCorrespondence ename = add(MNAME, "/src/dept/emp/ename");
    assertTrue(e.removeValueCorrespondence(ename));
    assertEquals(1, e.getQueryCount());
    assertEquals(1, e.getValueCorrespondences().size());
    // A second remove of the same correspondence returns false; adding it again brings back the
    // second query.
    assertFalse(e.removeValueCorrespondence(ename));
    ename = add(MNAME, "/src/dept/emp/ename");
    assertEquals(2, e.getQueryCount());
    assertEquals("/src/dept/emp/ename", value(query(dname, ename), MNAME));
  }

  @Test
  public void savedCorrespondencesLoadBackInABatch() throws Exception {
    ValueCorrespondence dname = add(UNAME, "/src/dept/dname");
    e.updateFunction(dname, "concat($1, \"-\")");
    add(MNAME, "/src/dept/emp/ename");
    ValueCorrespondence fk = add(FNAME, "/src/proj/pname", "/src/dept/dname");
    e.updateFunction(fk, "concat($2, $1)");
    Vector lines = new Vector();
    for (Object vc : e.getValueCorrespondences())
      lines.add(((ValueCorrespondence) vc).toFile());
    // The last line is the emp-and-proj pair that cannot be joined, never registered; the batch on
    // a fresh engine must still end with three correspondences and the first engine's query count.
    lines.add(vc(FDEPT, "", "/src/dept/emp/ename", "/src/proj/pname").toFile());

    Engine saved = e;
    e = load();
    Vector batch = new Vector();
    for (Object line : lines)
      batch.add(e.createCorrespondence((String) line));
    e.addBatch(batch);
    assertEquals(saved.getQueryCount(), e.getQueryCount());
    assertEquals(3, e.getValueCorrespondences().size());
    assertEquals("concat(/src/dept/dname, \"-\")", value(query(dname), UNAME));
    assertEquals("concat(/src/dept/dname, /src/proj/pname)", value(query(fk), FNAME));
    e.getCoverManager().updateCovers(fk, false);
    assertNotNull(e.getCoverManager().getSelectedCover());
  }

  @Test
  public void aSchemaLoadedOnASideLaterJoinsTheMapping() throws Exception {
    ValueCorrespondence dname = add(UNAME, "/src/dept/dname");
    // extra.xsd joins the source side after a correspondence exists; the existing query stays and
    // a correspondence from it adds a second.
    assertNotNull(e.loadXSDSchema(e.openXSDSchema(xsd("extra.xsd")), "extra", 1, null));
    assertEquals(1, e.getQueryCount());
    ValueCorrespondence item = add(FDEPT, "/extra/item");
    assertEquals(2, e.getQueryCount());
    assertEquals("/extra/item", value(query(item), FDEPT));
    assertEquals("/src/dept/dname", value(query(dname), UNAME));
  }

  @Test
  public void aPathThroughAChoiceGivesBackItsInternalPath() throws Exception {
    assertNotNull(e.loadXSDSchema(e.openXSDSchema(xsd("pick.xsd")), "pick", 1, null));
    ValueCorrespondence x = add(FDEPT, "/pick/a/x");
    // the path the engine read in: no set step after the choice
    assertEquals("/pick/dummy2/#/a/dummy1/*/x", e.internalize("/pick/a/x", 1));
    // The registered correspondence keeps that internal path as its source path.
    assertEquals("[/pick/dummy2/#/a/dummy1/*/x]", e.getInternalEngine().getValueCorrespondence(x.getName()).getSourcePaths().toString());
  }

  @Test
  public void statisticsCountEachLoadedSchema() {
    // One SchemaStats per loaded schema, counted as nodes, atomic nodes, constraints and depth;
    // src, which holds the keyref, counts one constraint and org none.
    Vector stats = new SchemaCounterVisitor().analyzeContext(e.getInternalEngine().getContext());
    assertEquals(2, stats.size());
    for (Object o : stats) {
      SchemaStats s = (SchemaStats) o;
      String counts = s.nodes + " " + s.atomicNodes + " " + s.constraints + " " + s.maxDepth;
      assertEquals(s.name, s.name.equals("src") ? "12 5 1 2" : "11 4 0 2", counts);
    }
  }
}
