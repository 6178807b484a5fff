/*
 * Opens a main window with emps as the source and members as the target, turns automatic matching
 * on, and checks which sibling correspondences are suggested after one mapping is created. map
 * selects a leaf in each tree and presses the first frame button, then waits for the event queue
 * to settle. suggested asks the viewer to focus a suggestion for each target leaf. choose and
 * mouse drive the double-click menu to accept or reject a suggestion, and mapped reads the
 * engine's correspondences back. close undoes the option changes, so the next test starts with
 * matching off and the original rate.
 */
package com.ibm.clio.discover;

import static com.ibm.clio.GuiTests.clickLater;
import static com.ibm.clio.GuiTests.find;
import static com.ibm.clio.GuiTests.idle;
import static com.ibm.clio.GuiTests.menuItem;
import static com.ibm.clio.GuiTests.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.clio.ClioModel;
import com.ibm.clio.ClioOptions;
import com.ibm.clio.GuiTests;
import com.ibm.clio.db.SchemaManager;
import com.ibm.clio.db.SchemaWrapper;
import com.ibm.clio.gui.ClioGUI;
import com.ibm.clio.gui.ClioNestedGUI;
import com.ibm.clio.gui.ClioTreeTable;
import com.ibm.clio.gui.JTreeTable;
import com.ibm.clio.gui.SchemaViewer;
import com.ibm.clio.gui.SuggestedValueCorrespondence;
import com.ibm.clio.nrengine.ValueCorrespondence;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Automatic matching in the main window (needs a display): employees (ename, eno, city) onto
 * members (name, @no, town). By name "no" resembles "eno" (2/3) and "town" resembles nothing;
 * by value the towns are cities.
 */
public class AttributeMatchingTest {

  static final String ENAME = "/emps/emp/ename", ENO = "/emps/emp/eno", CITY = "/emps/emp/city";
  static final String NAME = "/members/member/name", NO = "/members/member/@no",
    TOWN = "/members/member/town";

  ClioModel model;
  ClioGUI gui;
  SchemaViewer viewer;
  ClioOptions options = new ClioOptions();
  /**
   * The rate is read when the test object is built, before any test changes it, so close can
   * restore it.
   */
  float rate = options.getAcceptanceRate();

  static File file(String name) throws Exception {
    // The resource URL becomes a File through toURI, which decodes escaped characters such as
    // spaces in the path.
    return new File(AttributeMatchingTest.class.getResource("/matching/" + name).toURI());
  }

  @Before
  public void open() throws Exception {
    GuiTests.seconds = 10;
    // The model and window are created on the event thread, and tab 2 is selected before the
    // schemas are loaded into it.
    SwingUtilities.invokeAndWait(() -> {
      model = new ClioModel();
      gui = new ClioNestedGUI(model);
      gui.setVisible(true);
      gui.mainTabPane.setSelectedIndex(2);
    });
    viewer = model.getSchemaViewer();
    load(1, "emps.xsd", "emps");
    load(2, "members.xsd", "members");
    // Automatic matching is turned on only after both schemas are loaded, so loading itself
    // triggers no matching.
    options.setAutomaticMatching(true);
  }

  @After
  public void close() throws Exception {
    options.setAutomaticMatching(false);
    options.setAcceptanceRate(rate);
    SwingUtilities.invokeAndWait(() -> gui.dispose());
  }

  void load(int side, String name, String root) throws Exception {
    SchemaManager sm = model.getSchemaManager();
    SchemaWrapper schema = sm.addXMLSchema(file(name).getAbsolutePath());
    schema.setRootName(root);
    // side 1 registers the source and any other value registers the target. updateSchemas then
    // refreshes that side of the window.
    int status = (side == 1) ? sm.registerSourceSchema(schema, null) : sm.registerTargetSchema(schema, null);
    assertFalse(SchemaManager.showStopper(status));
    ((ClioNestedGUI) gui).updateSchemas(side);
  }

  static TreePath path(JTreeTable table, String xpath) {
    return new TreePath(((ClioTreeTable) table).findNodeForXPath(xpath).getPath());
  }

  /** Create Mapping from the selected source to the selected target, matching included. */
  void map(String source, String target) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      viewer.getSourceTree().getTree().setSelectionPath(path(viewer.getSourceTree(), source));
      viewer.getTargetTree().getTree().setSelectionPath(path(viewer.getTargetTree(), target));
      // Frame button 0 is the Create Mapping button. It acts on the two selections made just above
      // in the same event-thread task.
      viewer.getFrameButtons()[0].doClick();
    });
    // the correspondence, then the matching, each run later on the event thread
    idle();
  }

  /** The suggested lines: those a press on each target leaf focuses. */
  HashSet suggested() {
    HashSet lines = new HashSet();
    for (String target : new String[] {NAME, NO, TOWN}) {
      // focusSuggestion returns null when the leaf has no suggestion line. Only the line's first
      // source path is recorded.
      SuggestedValueCorrespondence s = viewer.focusSuggestion(target);
      if (s != null)
        lines.add(s.getSourcePaths().firstElement() + " -> " + target);
    }
    return lines;
  }

  static HashSet set(String... lines) {
    HashSet set = new HashSet();
    for (String line : lines)
      set.add(line);
    return set;
  }

  /** Clicks Database > Create Signatures and returns the message it shows, closing it. */
  String createSignatures() throws Exception {
    clickLater(menuItem(gui.getJMenuBar().getMenu(1), "Create Signatures"));
    Window w = window(JOptionPane.class);
    Object message = ((JOptionPane) find(w, JOptionPane.class)).getMessage();
    SwingUtilities.invokeAndWait(() -> w.dispose());
    return message.toString();
  }

  /** A press (clicks 1) or a double click (clicks 2) of the first button on a target row. */
  void mouse(String target, int id, int clicks) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      JTreeTable table = viewer.getTargetTree();
      Rectangle cell = table.getCellRect(table.getTree().getRowForPath(path(table, target)), 0, true);
      // The press is dispatched straight to the table at the row's first-column cell, 5 pixels in
      // and centred vertically. It has no modifiers and is not a popup trigger.
      table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), 0, cell.x + 5,
                                         cell.y + cell.height / 2, clicks, false, MouseEvent.BUTTON1));
    });
  }

  /** Focuses the suggestion into the target leaf and picks an item of its double-click menu. */
  SuggestedValueCorrespondence choose(String target, String item) throws Exception {
    SuggestedValueCorrespondence focused = viewer.focusSuggestion(target);
    // Focus is cleared right after the lookup, so the assertion below shows that the mouse press
    // itself refocused the suggestion.
    viewer.focusSuggestion(null);
    mouse(target, MouseEvent.MOUSE_PRESSED, 1);
    assertTrue(focused.hasFocus());
    mouse(target, MouseEvent.MOUSE_CLICKED, 2);
    // The double click opens a popup, which is the first element of the current menu selection
    // path. The item is picked from that popup by its text.
    SwingUtilities.invokeAndWait(() ->
      menuItem(MenuSelectionManager.defaultManager().getSelectedPath()[0], item).doClick());
    return focused;
  }

  HashSet mapped() {
    HashSet lines = new HashSet();
    for (Iterator i = model.getEngine().getValueCorrespondences().iterator(); i.hasNext();) {
      ValueCorrespondence vc = (ValueCorrespondence) i.next();
      // Each correspondence is recorded by its first source path only, in the same form that
      // suggested uses.
      lines.add(vc.getSourcePaths().firstElement() + " -> " + vc.getTargetPath());
    }
    return lines;
  }

  @Test
  public void byNameTheSiblingWithASimilarNameIsSuggested() throws Exception {
    map(ENAME, NAME);
    // Mapping ename onto name leaves eno -> @no as the only suggestion; town matches nothing by
    // name.
    assertEquals(set(ENO + " -> " + NO), suggested());
  }

  @Test
  public void noSuggestionBelowTheAcceptanceRate() throws Exception {
    // 0.7 is above the 2/3 (about 0.667) name similarity of no and eno, so even that suggestion is
    // dropped.
    options.setAcceptanceRate(0.7f);
    map(ENAME, NAME);
    assertEquals(set(), suggested());
  }

  @Test
  public void withSignaturesTheValuesMatchLeavesOfOtherNames() throws Exception {
    model.getSchemaManager().addSourceData(file("emps.xml"));
    model.getSchemaManager().addTargetData(file("members.xml"));
    // With data assigned on both sides, the reported signature count must appear as " 6 ". The
    // signatures let city match town by value in the suggestions below.
    assertTrue(createSignatures().contains(" 6 "));
    map(ENAME, NAME);
    assertEquals(set(ENO + " -> " + NO, CITY + " -> " + TOWN), suggested());
  }

  @Test
  public void signaturesNeedAssignedData() throws Exception {
    // Without assigned data, the message must ask for it.
    assertTrue(createSignatures().contains("assign"));
  }

  @Test
  public void acceptingASuggestionAddsItsCorrespondenceAndMapping() throws Exception {
    map(ENAME, NAME);
    SuggestedValueCorrespondence accepted = choose(NO, "Accept Suggestion");
    assertTrue(accepted.wasAccepted());
    // Accepting turns the suggestion into a real correspondence beside the one that map created.
    assertEquals(set(ENAME + " -> " + NAME, ENO + " -> " + NO), mapped());
    // The accepted correspondence also joins the correspondences of the current query.
    assertTrue(model.getMappingState().getValueCorrespondencesFor(
      model.getMappingState().getCurrentQueryGlobalIndex()).contains(accepted.getValueCorrespondence()));
    // Once its suggestion is accepted, no other suggestion is left.
    assertEquals(set(), suggested());
  }

  @Test
  public void rejectingASuggestionRemovesOnlyItsLine() throws Exception {
    map(ENAME, NAME);
    assertTrue(choose(NO, "Reject Suggestion").wasRejected());
    assertEquals(set(), suggested());
    // Rejecting removes only the suggestion; the ename -> name correspondence stays.
    assertEquals(set(ENAME + " -> " + NAME), mapped());
  }
}
