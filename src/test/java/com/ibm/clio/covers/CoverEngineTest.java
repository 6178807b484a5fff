package com.ibm.clio.covers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.ValueCorrespondence;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.junit.Test;

/**
 * Covers on a loaded source (departments with nested employees) and target (people): the
 * employee name can only come from the query over departments and employees, the department
 * name also from the query over departments alone, so there are two covers.
 */
public class CoverEngineTest {

  static final String DNAME = "/src/dept/dname";
  static final String ENAME = "/src/dept/emp/ename";

  static Engine engine() throws Exception {
    Engine e = Engine.createEngine();
    String src = CoverEngineTest.class.getResource("/schemaview/depts.xsd").toString();
    String trg = CoverEngineTest.class.getResource("/schemaview/people.xsd").toString();
    assertNotNull(e.loadXSDSchema(e.openXSDSchema(src), "src", 1, null));
    assertNotNull(e.loadXSDSchema(e.openXSDSchema(trg), "trg", 2, null));
    return e;
  }

  /** Adds the correspondence and updates the covers, as the program does after a create. */
  static ValueCorrespondence add(Engine e, String src, String trg) {
    Vector sources = new Vector();
    sources.add(src);
    ValueCorrespondence vc = e.createCorrespondence(sources, trg, "");
    assertTrue(e.addValueCorrespondence(vc));
    e.getCoverManager().updateCovers(vc, false);
    return vc;
  }

  static Engine mapped() throws Exception {
    Engine e = engine();
    add(e, DNAME, "/trg/person/dept");
    add(e, ENAME, "/trg/person/name");
    return e;
  }

  /** The names of the correspondences the queries of the selected cover hold. */
  static HashSet covered(CoverManager cm) {
    HashSet names = new HashSet();
    for (int i = 0; i < cm.getNumberOfQueries(); i++)
      for (Iterator v = cm.getValueCorrespondencesFor(i).iterator(); v.hasNext();)
        names.add(((ValueCorrespondence)v.next()).getName());
    return names;
  }

  static HashSet names(Collection vcs) {
    HashSet names = new HashSet();
    for (Iterator v = vcs.iterator(); v.hasNext();)
      names.add(((ValueCorrespondence)v.next()).getName());
    return names;
  }

  @Test
  public void afterTheCorrespondencesTheSelectedCoverHoldsThemAll() throws Exception {
    Engine e = mapped();
    CoverManager cm = e.getCoverManager();
    assertNotNull(cm.getSelectedCover());
    assertEquals(2, e.getValueCorrespondences().size());
    assertEquals(names(e.getValueCorrespondences()), covered(cm));
    // the best cover is the one query over departments and employees
    assertEquals(1, cm.getNumberOfQueries());
    assertEquals("dept x emp", cm.getSelectedCover().getLabelAt(0));
    assertEquals(ENAME, cm.getTargetElementValue("/trg/person/name", 0).toString());
  }

  @Test
  public void oneSourceForTwoTargetLeavesShowsTheSourcePathInBothCells() throws Exception {
    Engine e = engine();
    add(e, ENAME, "/trg/person/name");
    add(e, ENAME, "/trg/person/dept");
    CoverManager cm = e.getCoverManager();
    assertEquals(ENAME, cm.getTargetElementValue("/trg/person/name", 0).toString());
    assertEquals(ENAME, cm.getTargetElementValue("/trg/person/dept", 0).toString());
  }

  @Test
  public void nextCoverGivesAnotherCompleteCoverThenTheFirstAgain() throws Exception {
    Engine e = mapped();
    CoverManager cm = e.getCoverManager();
    Cover first = cm.getSelectedCover();
    Cover second = cm.nextCover();
    assertNotNull(second);
    assertFalse(second.equals(first));
    assertEquals(names(e.getValueCorrespondences()), covered(cm));
    // the query over departments alone shows the unmapped name as a Skolem term of external paths
    assertEquals("dept", second.getLabelAt(1));
    assertTrue(cm.getTargetElementValue("/trg/person/name", 1).toString().endsWith("(" + DNAME + ")"));
    // the last cover: the next one is the first again (as the Next Cover button does)
    Cover c = second;
    while (c != null) c = cm.nextCover();
    assertEquals(first, cm.selectFirstCover());
    assertFalse(cm.hasPrevCover());
  }

  @Test
  public void deletingACorrespondenceUpdatesTheSelectedCover() throws Exception {
    Engine e = engine();
    ValueCorrespondence dept = add(e, DNAME, "/trg/person/dept");
    ValueCorrespondence name = add(e, ENAME, "/trg/person/name");
    assertTrue(e.removeValueCorrespondence(name));
    e.getCoverManager().updateCovers(null, true);
    CoverManager cm = e.getCoverManager();
    assertNotNull(cm.getSelectedCover());
    HashSet left = new HashSet();
    left.add(dept.getName());
    assertEquals(left, covered(cm));
  }

  @Test
  public void theSavedCoverIsSelectedAgainAfterLoading() throws Exception {
    Engine e = mapped();
    e.getCoverManager().nextCover();
    Cover saved = e.getCoverManager().getSelectedCover();
    StringWriter state = new StringWriter();
    e.getCoverManager().toFile(new PrintWriter(state, true));

    // read back in the order the program loads a state file
    Engine loaded = engine();
    Vector vcs = new Vector();
    for (Iterator v = e.getValueCorrespondences().iterator(); v.hasNext();)
      vcs.add(loaded.createCorrespondence(((ValueCorrespondence)v.next()).toFile()));
    CoverManager cm = loaded.getCoverManager();
    assertEquals(2 + e.getCoverManager().getNumberOfCovers(),
                 cm.fromFile(new BufferedReader(new StringReader(state.toString())), 0));
    loaded.addBatch(vcs);
    loaded.getCoverManager().updateCovers((ValueCorrespondence)vcs.lastElement(), false);
    cm.redoCover();
    assertEquals(saved, cm.getSelectedCover());
  }

  @Test
  public void noCoverToStepToBeforeTheFirstMapping() {
    CoverManager cm = Engine.createEngine().getCoverManager();
    assertFalse(cm.hasNextCover());
    assertNull(cm.nextCover());
    assertNull(cm.selectFirstCover());
    assertNull(cm.selectLastCover());
  }
}
