/*
 * Drives the nested Clio window end to end through Swing, as a user would. Each test builds a
 * fresh ClioModel and ClioNestedGUI on the event thread. It then loads schemas on the source and
 * target tabs, creates correspondences in the Schema View, runs queries, saves and restores state
 * files, exports, and opens options and help, checking the model or the files that result. The
 * helpers build on each other: load walks the tab, file chooser and schema dialogs in turn, mapped
 * calls load twice and then map. Clicks that open a modal dialog or chooser go through clickLater,
 * and the test then finds that window with window(...) and answers it.
 */
package com.ibm.clio.gui;

import static com.ibm.clio.GuiTests.button;
import static com.ibm.clio.GuiTests.click;
import static com.ibm.clio.GuiTests.clickLater;
import static com.ibm.clio.GuiTests.find;
import static com.ibm.clio.GuiTests.frameButton;
import static com.ibm.clio.GuiTests.idle;
import static com.ibm.clio.GuiTests.menuItem;
import static com.ibm.clio.GuiTests.visibleGUI;
import static com.ibm.clio.GuiTests.waitFor;
import static com.ibm.clio.GuiTests.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.clio.Clio;
import com.ibm.clio.ClioModel;
import com.ibm.clio.GuiTests;
import com.ibm.clio.db.Dlg_ShowQuery;
import com.ibm.clio.db.SchemaWrapper;
import com.ibm.clio.nrengine.ValueCorrespondence;

import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The window's own jobs, driven through its tabs, menus and dialogs (needs a display): loading
 * schemas, the Query tab, state files, export, options, help.
 */
public class WindowJobsTest {

  /**
   * Leaves of depts.xsd and staff.xsd. ENAME to NAME is the correspondence every mapped() test
   * starts from, and DNO to TITLE is the one-level-down second correspondence of the save test.
   */
  static final String ENAME = "/depts/emp/ename", NAME = "/staff/person/@name";
  static final String DNO = "/depts/emp/dno", TITLE = "/staff/person/job/@title";

  ClioModel model;
  ClioGUI gui;

  @Before
  public void open() throws Exception {
    GuiTests.seconds = 15;
    // Model and window are built and shown on the event thread; invokeAndWait returns only after
    // that, so the test body sees both fields set and the frame visible.
    SwingUtilities.invokeAndWait(() -> {
      model = new ClioModel();
      gui = new ClioNestedGUI(model);
      gui.setVisible(true);
    });
  }

  @After
  public void close() throws Exception {
    // Disposes every window, including dialogs and the second frame opened by Clio.main, so a
    // dialog left open by one test cannot be found by window(...) in the next.
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows())
        w.dispose();
    });
  }

  static void press(Container c, String text) throws Exception {
    click(button(c, text));
  }

  void menu(String menu, String item) {
    // Finds the top menu by its text, then the item inside it; the click is deferred because most
    // items open a modal dialog or chooser.
    clickLater(menuItem(menuItem(gui.getJMenuBar(), menu), item));
  }

  static void choose(File f) throws Exception {
    // The chooser must already be opening, which is why callers reach it after a clickLater;
    // selecting and approving on the event thread stands for typing a name and accepting.
    JFileChooser chooser = (JFileChooser) find(window(JFileChooser.class), JFileChooser.class);
    SwingUtilities.invokeAndWait(() -> {
      chooser.setSelectedFile(f);
      chooser.approveSelection();
    });
  }

  static File file(String name) throws Exception {
    // File(URI) accepts only file: URIs, so the /windowjobs resources must sit on disk, not inside
    // a jar.
    return new File(WindowJobsTest.class.getResource("/windowjobs/" + name).toURI());
  }

  /** Load XML Schema... on the tab, the file, the root when asked, Done; then the next tab shows. */
  void load(JSelSourcePanel pane, String name, String root) throws Exception {
    SwingUtilities.invokeAndWait(() -> gui.mainTabPane.setSelectedComponent(pane));
    // Done on the schema dialog advances the tab pane by one; if the pane is tab 0 the final
    // waitFor ends when tab 1 is selected.
    int next = gui.mainTabPane.getSelectedIndex() + 1;
    clickLater(button(pane, JSelSourcePanel.LOADXSD));
    choose(file(name));
    // Callers pass a root only when the schema makes the panel ask for one in a JOptionPane combo
    // box; depts.xsd is loaded with null, staff.xsd with "staff".
    if (root != null) {
      Window ask = window(JOptionPane.class);
      SwingUtilities.invokeAndWait(() -> ((JComboBox) find(ask, JComboBox.class)).setSelectedItem(root));
      press(ask, "OK");
    }
    // The schema selection dialog comes up after the root question, if any; its Done button is
    // pressed directly.
    Dlg_SelectSchema select = (Dlg_SelectSchema) window(Dlg_SelectSchema.class);
    click(select.doneButton);
    waitFor(() -> gui.mainTabPane.getSelectedIndex() == next);
  }

  /** Both schemas and one correspondence, made with Create Mapping. */
  void mapped() throws Exception {
    load(gui.sourcePane, "depts.xsd", null);
    load(gui.targetPane, "staff.xsd", "staff");
    map(ENAME, NAME);
  }

  /** Selects the leaves in the Schema View and clicks Create Mapping. */
  void map(String source, String target) throws Exception {
    SchemaViewer viewer = model.getSchemaViewer();
    // Create Mapping may add its correspondence after the click returns, so the count taken here
    // is what the final waitFor compares against.
    int before = model.getEngine().getValueCorrespondences().size();
    SwingUtilities.invokeAndWait(() -> {
      // Each tree gets the node of its own path, chosen by comparing the tree with the source tree
      // by identity.
      for (ClioTreeTable t : new ClioTreeTable[] {(ClioTreeTable) viewer.getSourceTree(),
                                                  (ClioTreeTable) viewer.getTargetTree()})
        t.getTree().setSelectionPath(new javax.swing.tree.TreePath(
          t.findNodeForXPath(t == viewer.getSourceTree() ? source : target).getPath()));
    });
    click(frameButton(viewer, ClioGUI.MAPADD));
    waitFor(() -> model.getEngine().getValueCorrespondences().size() == before + 1);
  }

  @Test
  public void schemasLoadedOnTheSourceAndTargetTabsShowInTheSchemaView() throws Exception {
    load(gui.sourcePane, "depts.xsd", null);
    load(gui.targetPane, "staff.xsd", "staff");
    // After both loads the Schema View trees hold the loaded leaves.
    assertNotNull(((ClioTreeTable) model.getSchemaViewer().getSourceTree()).findNodeForXPath(ENAME));
    assertNotNull(((ClioTreeTable) model.getSchemaViewer().getTargetTree()).findNodeForXPath(NAME));
    SwingUtilities.invokeAndWait(() -> gui.mainTabPane.setSelectedComponent(gui.sourcePane));
    // Going back to the source tab, its list shows the one loaded schema, and the target schema
    // keeps the root picked in load.
    waitFor(() -> gui.sourcePane.schemaList.getModel().getSize() == 1);
    assertEquals("staff", ((SchemaWrapper) model.getSchemaManager().getTargetSchemas().get(0)).getSelectedRoot());
    press(gui.sourcePane, JSelSourcePanel.NEXT);
    assertSame(gui.targetPane, gui.mainTabPane.getSelectedComponent());
  }

  @Test
  public void theQueryTabExplainsTheMissingQueryThenShowsEachLanguage() throws Exception {
    SwingUtilities.invokeAndWait(() -> gui.mainTabPane.setSelectedComponent(gui.queryPanel));
    // Before any mapping the first area holds an XQuery comment saying there is no query yet.
    assertTrue(gui.queryPanel.firstArea.getText().startsWith("(: No query yet"));
    mapped();
    // Four query types with two text areas each: type t fills shown[2t] and shown[2t+1]. Type 0
    // gives XQuery, types 1 and 2 give stylesheets in both areas (indices 2 to 5), and type 3
    // gives SQL in its first area.
    String[] shown = new String[8];
    for (int type = 0; type < 4; type++) {
      final int t = type;
      SwingUtilities.invokeAndWait(() -> {
        // The click and the reads share one event-thread task, so the areas are read after the
        // click has updated them.
        gui.queryPanel.typeButtons[t].doClick();
        shown[2 * t] = gui.queryPanel.firstArea.getText();
        shown[2 * t + 1] = gui.queryPanel.secondArea.getText();
      });
    }
    assertTrue(shown[0], shown[0].contains("LET $doc := document(\"input XML file goes here"));
    assertTrue(shown[0], shown[0].contains("person"));
    for (int i = 2; i < 6; i++)
      assertTrue(shown[i], shown[i].contains("<xsl:stylesheet"));
    assertTrue(shown[6], shown[6].contains("SELECT DISTINCT"));
    assertSame(gui.queryPanel, gui.mainTabPane.getSelectedComponent());
  }

  @Test
  public void runOnTheXsltTabWritesTheTargetInstanceOfTheSourceData() throws Exception {
    mapped();
    // The source instance is handed to the schema manager directly, not through the GUI.
    model.getSchemaManager().addSourceData(file("depts.xml"));
    File out = File.createTempFile("windowjobs", ".xml");
    out.deleteOnExit();
    // Type 1 is the XSLT view. Run asks for an output file and then shows a box, and the file then
    // holds one person per emp of depts.xml.
    click(gui.queryPanel.typeButtons[1]);
    clickLater(button(gui.queryPanel, "Run..."));
    choose(out);
    press(window(JOptionPane.class), "OK");
    String result = new String(java.nio.file.Files.readAllBytes(out.toPath()));
    assertTrue(result, result.contains("<person name=\"Ada\"/>") && result.contains("<person name=\"Bob\"/>"));
  }

  @Test
  public void runOnTheXQueryTabWithAQuipCommandThatCannotRunShowsTheEngineMessages() throws Exception {
    // The Quip command is put back in finally so a failed run leaves the option as it found it.
    String quip = model.getOptions().getQuipCommand();
    try {
      mapped();
      model.getSchemaManager().addSourceData(file("depts.xml"));
      model.getOptions().setQuipCommand("/no/such/quip");
      click(gui.queryPanel.typeButtons[0]);
      click(button(gui.queryPanel, "Run..."));
      // With a command that cannot be started, the engine message dialog opens and its text begins
      // with ERROR.
      waitFor(() -> gui.engMsgDlg != null && gui.engMsgDlg.isShowing());
      assertTrue(gui.engMsgDlg.messages.getText(), gui.engMsgDlg.messages.getText().startsWith("ERROR"));
    } finally {
      model.getOptions().setQuipCommand(quip);
    }
  }

  /** Loading threads switch the working dialog's wheels: the event thread, which paints them, does it. */
  @Test
  public void theWorkingDialogSwitchesItsWheelsOnTheEventThread() throws Exception {
    JWorkingDialog dialog = new JWorkingDialog(gui);
    // The latch keeps the event thread busy in a queued task. While it waits, spinWheels called
    // from this thread must not have changed the wheels yet. After countDown and idle the queued
    // switch has run.
    java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
    SwingUtilities.invokeLater(() -> {
      try {
        held.await();
      } catch (InterruptedException e) {
      }
    });
    dialog.spinWheels();
    assertFalse(dialog.wheels.isIndeterminate());
    held.countDown();
    idle();
    assertTrue(dialog.wheels.isIndeterminate());
  }

  @Test
  public void saveWritesAStateFileThatTheProgramRestoresAtStart() throws Exception {
    mapped();
    // a second correspondence one level down gives two covers; the second is saved
    map(DNO, TITLE);
    // The cover selected before the JTCOVER click, which moves the selection to the second cover.
    int[] first = model.getEngine().getCoverManager().getSelectedCover().getIndex();
    click(frameButton(model.getSchemaViewer(), ClioGUI.JTCOVER));
    File state = File.createTempFile("windowjobs", ".clio");
    state.deleteOnExit();
    // With gui.file set, Save State writes to it without asking for a name.
    gui.file = state;
    menu("File", "Save State...");
    // save waits for its thread, so the file is whole once the click has run
    idle();
    assertTrue(new String(java.nio.file.Files.readAllBytes(state.toPath())).contains(NAME));
    // A completed save clears the unsaved-changes flag.
    assertFalse(model.getMappingState().needsSaving());
    ValueCorrespondence vc = (ValueCorrespondence) model.getEngine().getValueCorrespondences().iterator().next();
    int[] cover = model.getEngine().getCoverManager().getSelectedCover().getIndex();
    assertFalse(java.util.Arrays.equals(first, cover));

    // Starting the program with the state file opens a second window; visibleGUI must return that
    // one, not gui.
    Clio.main(new String[] {state.getPath()});
    ClioGUI restored = visibleGUI();
    assertNotSame(gui, restored);
    ClioModel m = restored.getModel();
    // the load holds the model's lock until the saved cover is reapplied
    waitFor(() -> m.getEngine().getValueCorrespondences().size() == 2 && m.getLock().couldShare());
    // The restored model has one schema per side, the first correspondence with the same paths,
    // and the second cover selected again.
    assertEquals(1, m.getSchemaManager().getSourceSchemas().size());
    assertEquals(1, m.getSchemaManager().getTargetSchemas().size());
    ValueCorrespondence back = (ValueCorrespondence) m.getEngine().getValueCorrespondences().iterator().next();
    assertEquals(vc.getSourcePaths(), back.getSourcePaths());
    assertEquals(vc.getTargetPath(), back.getTargetPath());
    assertArrayEquals(cover, m.getEngine().getCoverManager().getSelectedCover().getIndex());
  }

  @Test
  public void exportWritesTheLogicalMappingsIntoAnXmlFile() throws Exception {
    mapped();
    // a constant ("Define Value...") is a quoted source path
    SwingUtilities.invokeAndWait(() -> model.getMappingState().addValueCorrespondence(
      new java.util.Vector(java.util.Arrays.asList("\"42\"")), NAME, null));
    // Creating then deleting the temp file gives an unused name; export writes to that name plus
    // .xml.
    File out = File.createTempFile("windowjobs", "");
    out.delete();
    menu("File", "Export...");
    choose(out);
    press(window(JOptionPane.class), "OK");
    File xml = new File(out.getPath() + ".xml");
    xml.deleteOnExit();
    Element mappings = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
      .getElementsByTagName("logicalMappings").item(0);
    assertTrue(mappings.getTextContent(), mappings.getTextContent().contains("person"));
    // Exactly one valueMapping source carries the quoted constant as its path.
    assertEquals("1", javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate(
      "count(//valueMapping/source[@path='\"42\"'])", mappings.getOwnerDocument()));
  }

  /** The schema section of a state file for depts.xsd (source) and staff.xsd (target) in dir. */
  static String schemas(File dir) {
    // One line per side, tab-separated: SOURCE or TARGET, XML, the schema path twice, then the
    // root.
    return "@@_schema:\nSOURCE\tXML\t" + new File(dir, "depts.xsd") + "\t" + new File(dir, "depts.xsd")
      + "\tdepts\nTARGET\tXML\t" + new File(dir, "staff.xsd") + "\t" + new File(dir, "staff.xsd") + "\tstaff\n";
  }

  @Test
  public void exportEscapesASchemaLocationWithAnAmpersand() throws Exception {
    // The & in the directory name ends up in schemaLocation; the DOM parse below fails unless
    // export escapes it, and the attribute must read back as the plain path.
    File dir = java.nio.file.Files.createTempDirectory("r&d").toFile();
    // The directory is registered before its files; deleteOnExit removes in reverse order of
    // registration, so the files go first and the emptied directory can then be deleted.
    dir.deleteOnExit();
    for (String name : new String[] {"depts.xsd", "staff.xsd", "state.clio", "export.xml"}) {
      new File(dir, name).deleteOnExit();
      if (name.endsWith(".xsd"))
        java.nio.file.Files.copy(file(name).toPath(), new File(dir, name).toPath());
    }
    java.nio.file.Files.write(new File(dir, "state.clio").toPath(), schemas(dir).getBytes());
    // State loading and export are called on the model directly, from the test thread, with no
    // dialogs.
    model.loadState(new File(dir, "state.clio"));
    model.export(new File(dir, "export.xml"));
    Element source = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new File(dir, "export.xml")).getElementsByTagName("source").item(0);
    assertEquals(new File(dir, "depts.xsd").getPath(), source.getAttribute("schemaLocation"));
  }

  @Test
  public void saveAfterAStateFileFailedToLoadAsksForANameAndLeavesThatFile() throws Exception {
    // the function of the correspondence does not parse
    String text = schemas(file("depts.xsd").getParentFile())
      + "@@_value correspondences:\n1\t" + ENAME + "\t" + NAME + "\t$1 +\n";
    File state = File.createTempFile("windowjobs", ".clio");
    state.deleteOnExit();
    java.nio.file.Files.write(state.toPath(), text.getBytes());
    gui.loadFrom(state);
    // The failed load reports in a box. Save State then opens a chooser instead of writing, and
    // the file still holds exactly the text written above.
    press(window(JOptionPane.class), "OK");
    menu("File", "Save State...");
    window(JFileChooser.class);
    assertEquals(text, new String(java.nio.file.Files.readAllBytes(state.toPath())));
  }

  @Test(timeout = 30000)
  public void aSaveThatCannotWriteItsFileShowsAnError() throws Exception {
    // A path inside a directory that does not exist, so the write fails and the save must show an
    // error box.
    gui.file = new File("/no/such/dir/state.clio");
    menu("File", "Save State...");
    Window box = window(JOptionPane.class);
    assertEquals(JOptionPane.ERROR_MESSAGE, ((JOptionPane) find(box, JOptionPane.class)).getMessageType());
    press(box, "OK");
  }

  @Test
  public void theOptionsDialogSetsTheAcceptanceRateTheMatcherReads() throws Exception {
    float rate = model.getOptions().getAcceptanceRate();
    try {
      menu("Mappings", "Options");
      Dlg_ClioOptions options = (Dlg_ClioOptions) window(Dlg_ClioOptions.class);
      // The spinner holds a Double and the option a float, hence the 1e-6 tolerance. OK applies
      // 0.8, and Cancel drops the later 0.3.
      SwingUtilities.invokeAndWait(() -> options.acceptanceSpinner.setValue(Double.valueOf(0.8)));
      press(options, "OK");
      assertEquals(0.8f, model.getOptions().getAcceptanceRate(), 1e-6);
      menu("Mappings", "Options");
      Dlg_ClioOptions again = (Dlg_ClioOptions) window(Dlg_ClioOptions.class);
      SwingUtilities.invokeAndWait(() -> again.acceptanceSpinner.setValue(Double.valueOf(0.3)));
      press(again, "Cancel");
      assertEquals(0.8f, model.getOptions().getAcceptanceRate(), 1e-6);
    } finally {
      model.getOptions().setAcceptanceRate(rate);
    }
  }

  @Test
  public void aSchemaFileThatDoesNotExistOrIsNoSchemaShowsTheEngineMessagesAndIsNotKept() throws Exception {
    // Two bad inputs: a path that does not exist and an XML instance that is no schema. For each,
    // loadSchemaFile returns null, the engine message dialog shows an ERROR text, and the manager
    // keeps no schema.
    for (File f : new File[] {new File("/no/such.xsd"), file("depts.xml")}) {
      SchemaWrapper[] loaded = new SchemaWrapper[1];
      SwingUtilities.invokeAndWait(() -> loaded[0] = gui.sourcePane.loadSchemaFile(f, false));
      assertNull(loaded[0]);
      assertTrue(gui.engMsgDlg.isShowing());
      assertTrue(gui.engMsgDlg.messages.getText(), gui.engMsgDlg.messages.getText().startsWith("ERROR"));
      assertFalse(model.getSchemaManager().hasSchemas());
    }
  }

  @Test
  public void fileNewCleanRestartDropsTheSchemas() throws Exception {
    load(gui.sourcePane, "depts.xsd", null);
    menu("File", "New");
    // New asks how to restart; the schemas are dropped after the click, so the test waits for it.
    press(window(JOptionPane.class), "Clean Restart");
    waitFor(() -> !model.getSchemaManager().hasSchemas());
  }

  @Test
  public void helpContentsAndAboutOpen() throws Exception {
    menu("Help", "Contents...");
    JEditorPane page = (JEditorPane) find(window(JEditorPane.class), JEditorPane.class);
    // The help window's editor pane shows the index page of the help directory.
    assertTrue(page.getPage().toString().endsWith("help/index.html"));
    menu("Help", "About Clio...");
    window(Dlg_AboutClio.class);
  }

  @Test
  public void showQueryShowsItsTextAndDismissCloses() throws Exception {
    String query = "FOR $e IN $doc/depts/emp RETURN $e";
    Dlg_ShowQuery[] dialog = new Dlg_ShowQuery[1];
    // The dialog shows itself from its constructor, so it is already showing once built; Dismiss
    // disposes it, which leaves it no longer displayable.
    SwingUtilities.invokeAndWait(() -> dialog[0] = new Dlg_ShowQuery(gui, model.getMappingState(), query, "XQuery"));
    assertTrue(dialog[0].isShowing());
    assertEquals(query, ((JTextArea) find(dialog[0], JTextArea.class)).getText());
    press(dialog[0], "Dismiss");
    assertFalse(dialog[0].isDisplayable());
  }
}
