/*
 * Starts the whole program through Clio.main, registers depts.xsd as the source and people.xsd as
 * the target, and drives the Schema View with frame buttons, menu items, option-pane answers and
 * real mouse input from Robot. The window and viewer are shared statics across tests.
 * eraseMappings therefore deletes every correspondence before each test, and noMessageLeft fails
 * any test that leaves a message box open. Actions that open a modal box are started with
 * invokeLater and answered from the test thread. Lines between the trees are checked by painting
 * the split pane into an image and counting blue pixels in the divider strip.
 */
package com.ibm.clio.gui;

import static com.ibm.clio.GuiTests.find;
import static com.ibm.clio.GuiTests.frameButton;
import static com.ibm.clio.GuiTests.idle;
import static com.ibm.clio.GuiTests.menuItem;
import static com.ibm.clio.GuiTests.showing;
import static com.ibm.clio.GuiTests.visibleGUI;
import static com.ibm.clio.GuiTests.waitFor;
import static com.ibm.clio.GuiTests.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.clio.Clio;
import com.ibm.clio.ClioModel;
import com.ibm.clio.GuiTests;
import com.ibm.clio.db.SchemaManager;
import com.ibm.clio.db.SchemaWrapper;
import com.ibm.clio.nrengine.ValueCorrespondence;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The Schema View of the running program (needs a display): departments with employees mapped
 * onto a list of people through the frame buttons, the dialogs they open and the mouse.
 */
public class SchemaViewTest {

  @Rule
  public Timeout timeout = Timeout.seconds(60);

  static ClioGUI gui;
  static ClioModel model;
  static SchemaViewer viewer;

  static final String DNAME = "/src/dept/dname", ENAME = "/src/dept/emp/ename";
  static final String DEPT = "/trg/person/dept", NAME = "/trg/person/name", KIND = "/trg/person/kind";

  @BeforeClass
  public static void start() throws Exception {
    GuiTests.seconds = 10;
    Clio.main(new String[0]);
    // Clio.main has already created the main window, and visibleGUI fetches it instead of building
    // a new one.
    gui = visibleGUI();
    model = gui.clioModel;
    // as the Done button of the schema dialog registers a loaded schema
    SchemaManager sm = model.getSchemaManager();
    SchemaWrapper source = sm.addXMLSchema(resource("depts.xsd"));
    source.setRootName("src");
    // Setup requires NO_ERRORS, which is stricter than the showStopper check used elsewhere.
    assertEquals(SchemaManager.NO_ERRORS, sm.registerSourceSchema(source, null));
    SchemaWrapper target = sm.addXMLSchema(resource("people.xsd"));
    target.setRootName("trg");
    assertEquals(SchemaManager.NO_ERRORS, sm.registerTargetSchema(target, null));
    ((ClioNestedGUI) gui).updateSchemas(1);
    ((ClioNestedGUI) gui).updateSchemas(2);
    viewer = model.getSchemaViewer();
    SwingUtilities.invokeAndWait(() -> {
        // Fixed 1000x600 bounds give the trees and the divider stable positions for the pixel and
        // mouse checks.
        gui.setBounds(0, 0, 1000, 600);
        gui.mainTabPane.setSelectedIndex(2);
      } );
  }

  static String resource(String name) {
    return SchemaViewTest.class.getResource("/schemaview/" + name).getPath();
  }

  /** Every test starts without mappings: "Delete entire mapping", confirmed. */
  @Before
  public void eraseMappings() throws Exception {
    // With a null text, the confirmation box is answered with its first button.
    answer(() -> menuItem(gui.getJMenuBar(), ClioGUI.REMOVEMAP).doClick(), null);
    waitFor(() -> model.getEngine().getValueCorrespondences().isEmpty());
    SwingUtilities.invokeAndWait(() -> {
        // Expands every row except type variables that need dynamic inlining; the inlining test
        // expands one of those itself. getRowCount is read again on each pass, so rows added by an
        // expansion are visited too.
        for (JTree t : new JTree[] {viewer.getSourceTree().getTree(), viewer.getTargetTree().getTree()})
          for (int i = 0; i < t.getRowCount(); i++)
            if (!((NestedTreeNode) t.getPathForRow(i).getLastPathComponent()).needsDynamicInlining())
              t.expandRow(i);
      } );
    idle();
  }

  /** An error shown in a message box fails the test. */
  @After
  public void noMessageLeft() throws Exception {
    idle();
    // showing returns the box or null. The box is disposed before the assertion so that the next
    // test starts without it.
    Window box = showing(JOptionPane.class);
    if (box != null)
      SwingUtilities.invokeAndWait(() -> box.dispose());
    assertNull("a message box was left open", box);
  }

  // ---------------------------------------------------------------- helpers

  static ClioTreeTable tree(boolean source) {
    return (ClioTreeTable) (source ? viewer.getSourceTree() : viewer.getTargetTree());
  }

  static void select(String sourcePath, String targetPath) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
        // A null source path keeps the current source selection, so a target-only action can be
        // prepared.
        if (sourcePath != null)
          tree(true).getTree().setSelectionPath(new TreePath(tree(true).findNodeForXPath(sourcePath).getPath()));
        tree(false).getTree().setSelectionPath(new TreePath(tree(false).findNodeForXPath(targetPath).getPath()));
      } );
  }

  /** Clicks the frame button with the command (a message box it opens fails the test). */
  static void press(String command) throws Exception {
    // The click is queued with invokeLater, so a modal box it opens cannot block the test thread.
    // idle then lets the queue settle.
    SwingUtilities.invokeLater(() -> press0(command));
    idle();
  }

  static void press0(String command) {
    frameButton(viewer, command).doClick();
  }

  /**
   * Starts the action on the event thread and answers the option pane it opens: types the text
   * if there is one and presses the first button (Yes, OK); with "close" closes the box instead.
   */
  static void answer(Runnable action, String text) throws Exception {
    // The action must be queued rather than run in place, because the modal option pane would
    // block a synchronous call.
    SwingUtilities.invokeLater(action);
    Window box = window(JOptionPane.class);
    SwingUtilities.invokeAndWait(() -> {
        if ("close".equals(text)) {
          // Closing the window answers with the closed option instead of pressing a button.
          box.dispatchEvent(new WindowEvent(box, WindowEvent.WINDOW_CLOSING));
          return;
        }
        if (text != null)
          ((JTextField) find(box, JTextField.class)).setText(text);
        ((JButton) find(box, JButton.class)).doClick();
      } );
    waitFor(() -> !box.isShowing());
  }

  static ValueCorrespondence create(String sourcePath, String targetPath) throws Exception {
    int before = model.getEngine().getValueCorrespondences().size();
    select(sourcePath, targetPath);
    press(ClioGUI.MAPADD);
    // Waits for the count to grow by exactly one. mappingOf then returns the first correspondence
    // whose target matches.
    waitFor(() -> model.getEngine().getValueCorrespondences().size() == before + 1);
    return mappingOf(targetPath);
  }

  static ValueCorrespondence mappingOf(String targetPath) {
    for (Iterator i = model.getEngine().getValueCorrespondences().iterator(); i.hasNext();) {
      ValueCorrespondence vc = (ValueCorrespondence) i.next();
      if (vc.getTargetPath().equals(targetPath))
        return vc;
    }
    return null;
  }

  /** The value the first query column shows for the target leaf. */
  static Object column1(String targetPath) throws Exception {
    Object[] value = new Object[1];
    SwingUtilities.invokeAndWait(() -> {
        ClioTreeTable t = tree(false);
        int row = t.getTree().getRowForPath(new TreePath(t.findNodeForXPath(targetPath).getPath()));
        // Column 1 exists only while a query is shown; with a single column the result is null.
        value[0] = t.getColumnCount() > 1 ? t.getValueAt(row, 1) : null;
      } );
    return value[0];
  }

  /** The split pane as painted now. */
  static BufferedImage shot() {
    JDrawableSplitPane pane = viewer.getSplitPane();
    // The image has the pane's current size, and the pane paints into it on the event thread.
    BufferedImage image = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_RGB);
    try {
      SwingUtilities.invokeAndWait(() -> pane.paint(image.getGraphics()));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return image;
  }

  /** Lines cross the divider: the blue (correspondence) pixels there. */
  static int bluePixels(BufferedImage image) {
    int count = 0;
    int from = viewer.getSplitPane().getDividerLocation();
    // Only the divider strip, from its location across its size, is scanned, because that is where
    // lines cross between the trees.
    for (int x = from; x < from + viewer.getSplitPane().getDividerSize(); x++)
      for (int y = 0; y < image.getHeight(); y++) {
        int rgb = image.getRGB(x, y);
        // A pixel counts as blue when its blue channel is above 150 and red and green are both
        // below 100. For example, 0x2040ff (32, 64, 255) counts, and gray 0x808080 does not.
        if ((rgb & 0xff) > 150 && (rgb >> 16 & 0xff) < 100 && (rgb >> 8 & 0xff) < 100)
          count++;
      }
    return count;
  }

  static boolean sameDivider(BufferedImage a, BufferedImage b) {
    int from = viewer.getSplitPane().getDividerLocation();
    for (int x = from; x < from + viewer.getSplitPane().getDividerSize(); x++)
      for (int y = 0; y < a.getHeight(); y++)
        if (a.getRGB(x, y) != b.getRGB(x, y))
          return false;
    return true;
  }

  // ---------------------------------------------------------------- jobs

  @Test
  public void createMappingAddsTheCorrespondenceDrawsItsLineAndFillsTheQueryColumn() throws Exception {
    // Before any mapping, no line crosses the divider.
    assertEquals(0, bluePixels(shot()));
    ValueCorrespondence vc = create(DNAME, DEPT);
    assertNotNull(vc);
    assertEquals(DNAME, vc.getSourcePaths().firstElement());
    assertTrue(bluePixels(shot()) > 0);
    assertEquals(DNAME, column1(DEPT));
  }

  @Test
  public void defineValueMapsAConstantToTheTargetLeaf() throws Exception {
    select(null, KIND);
    // MAPCONSTANT opens an input box. The typed 42 is stored as the quoted literal "42" in place
    // of a source path.
    answer(() -> press0(ClioGUI.MAPCONSTANT), "42");
    waitFor(() -> mappingOf(KIND) != null);
    assertEquals("\"42\"", mappingOf(KIND).getSourcePaths().firstElement());
    assertEquals("\"42\"", column1(KIND));
    assertTrue(bluePixels(shot()) > 0);
  }

  @Test
  public void deleteRemovesLineAndMappingAndUndoRedoRestoreEach() throws Exception {
    create(DNAME, DEPT);
    select(null, DEPT);
    // MAPDEL asks for confirmation, which is answered with Yes.
    answer(() -> press0(ClioGUI.MAPDEL), null);
    waitFor(() -> mappingOf(DEPT) == null);
    // The repaint may lag behind the model, so the pixel check waits as well.
    waitFor(() -> bluePixels(shot()) == 0);
    assertFalse(DNAME.equals(column1(DEPT)));

    // press returns after idle, so undo and redo are checked without waiting.
    press(ClioGUI.MAPUNDO);
    assertNotNull(mappingOf(DEPT));
    assertTrue(bluePixels(shot()) > 0);
    assertEquals(DNAME, column1(DEPT));

    press(ClioGUI.MAPREDO);
    assertNull(mappingOf(DEPT));
    assertEquals(0, bluePixels(shot()));
  }

  @Test
  public void theExpressionEditorRefusesABadFunctionAndTakesAGoodOne() throws Exception {
    create(DNAME, DEPT);
    select(null, DEPT);
    // "$1 +" is refused. The second answer dismisses the box that reports the refusal; its action
    // is empty because the box is already open.
    answer(() -> press0(ClioGUI.MAPFUNC), "$1 +");
    answer(() -> {}, null);
    assertEquals(DNAME, column1(DEPT));
    answer(() -> press0(ClioGUI.MAPFUNC), "upper($1)");
    // $1 stands for the first source, so the column shows it replaced by the source path.
    assertEquals("upper($1)", mappingOf(DEPT).getFunctionBody());
    assertEquals("upper(" + DNAME + ")", column1(DEPT));
  }

  @Test
  public void closingTheConfirmBoxDeletesNothing() throws Exception {
    create(DNAME, DEPT);
    select(null, DEPT);
    // "close" answers the confirm box by closing its window rather than pressing a button.
    answer(() -> menuItem(gui.getJMenuBar(), ClioGUI.MAPDELTHIS).doClick(), "close");
    // a deletion would run in its own thread under the model lock: wait until none runs
    waitFor(() -> model.getLock().couldShare() && Thread.getAllStackTraces().keySet().stream()
      .noneMatch(t -> t instanceof DeleteMapActionListener.DeleteThread));
    assertNotNull(mappingOf(DEPT));
  }

  @Test
  public void twoUndosOfCreateAreRedoneByTwoRedos() throws Exception {
    create(DNAME, DEPT);
    create(ENAME, NAME);
    press(ClioGUI.MAPUNDO);
    press(ClioGUI.MAPUNDO);
    assertTrue(model.getEngine().getValueCorrespondences().isEmpty());
    assertEquals(0, bluePixels(shot()));
    press(ClioGUI.MAPREDO);
    press(ClioGUI.MAPREDO);
    assertNotNull(mappingOf(DEPT));
    assertNotNull(mappingOf(NAME));
    assertTrue(bluePixels(shot()) > 0);
  }

  @Test
  public void afterDeletingTheEntireMappingThereIsNothingToRedo() throws Exception {
    create(DNAME, DEPT);
    create(ENAME, NAME);
    press(ClioGUI.MAPUNDO);
    // The entire mapping is deleted while a redo is still pending from the undo above.
    eraseMappings();
    assertTrue(model.getEngine().getValueCorrespondences().isEmpty());
    assertNotNull(tree(true).findNodeForXPath(DNAME));
    // Redo now opens a message box. It is answered here so that noMessageLeft does not fail the
    // test.
    answer(() -> press0(ClioGUI.MAPREDO), null);
    assertTrue(model.getEngine().getValueCorrespondences().isEmpty());
  }

  @Test
  public void nextCoverChangesTheColumnsAndAClickPicksTheCurrentQuery() throws Exception {
    create(DNAME, DEPT);
    create(ENAME, NAME);
    // Two columns: the tree column and one query column.
    assertEquals(2, tree(false).getColumnCount());
    press(ClioGUI.JTCOVER);
    // Next Cover switches to a cover of two queries, one column each, which makes three columns.
    waitFor(() -> tree(false).getColumnCount() == 3);
    int[] queries = model.getMappingState().getSelectedCoverIndexes();
    assertEquals(queries[0], model.getMappingState().getCurrentQueryGlobalIndex());

    Point[] p = new Point[1];
    SwingUtilities.invokeAndWait(() -> {
        ClioTreeTable t = tree(false);
        int row = t.getTree().getRowForPath(new TreePath(t.findNodeForXPath(DEPT).getPath()));
        // Column 2 belongs to the cover's second query, queries[1].
        Rectangle cell = t.getCellRect(row, 2, true);
        p[0] = new Point(cell.x + 5, cell.y + cell.height / 2);
        // Robot needs screen coordinates, so the cell point is converted from table coordinates.
        SwingUtilities.convertPointToScreen(p[0], t);
      } );
    click(new Robot(), p[0]);
    waitFor(() -> model.getMappingState().getCurrentQueryGlobalIndex() == queries[1]);
    assertEquals(2, tree(false).getSelectedColumn());

    // after the last cover Next Cover shows the first again
    for (int i = 0; i < 5 && tree(false).getColumnCount() == 3; i++)
      press(ClioGUI.JTCOVER);
    // At most five more presses are made; once the covers wrap around to the first one, a single
    // query column remains.
    assertEquals(2, tree(false).getColumnCount());
  }

  @Test
  public void draggingASourceLeafOntoATargetLeafCreatesACorrespondence() throws Exception {
    BufferedImage before = shot();
    Point[] p = new Point[2];
    SwingUtilities.invokeAndWait(() -> {
        p[0] = labelOnScreen(tree(true), ENAME);
        p[1] = labelOnScreen(tree(false), NAME);
      } );
    Robot robot = new Robot();
    // Each Robot event is followed by a 20 ms pause, giving the window time to react.
    robot.setAutoDelay(20);
    robot.mouseMove(p[0].x, p[0].y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    // Ten steps of a tenth each make the movement register as a drag. Integer division gives the
    // points, so i = 5 is halfway.
    for (int i = 1; i <= 10; i++)
      robot.mouseMove(p[0].x + (p[1].x - p[0].x) * i / 10, p[0].y + (p[1].y - p[0].y) * i / 10);
    idle();
    // While the button is held, the dragged dotted line must change the divider strip.
    assertFalse("no dotted line while dragging", sameDivider(before, shot()));
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    waitFor(() -> mappingOf(NAME) != null);
    assertEquals(ENAME, mappingOf(NAME).getSourcePaths().firstElement());
  }

  @Test
  public void aCtrlClickSelectsASecondSourceLeafAndCreateMappingTakesBoth() throws Exception {
    Point[] p = new Point[2];
    SwingUtilities.invokeAndWait(() -> {
        p[0] = labelOnScreen(tree(true), DNAME);
        p[1] = labelOnScreen(tree(true), ENAME);
      } );
    Robot robot = new Robot();
    robot.setAutoDelay(20);
    click(robot, p[0]);
    // Control is held only for the second click, so that click adds to the selection instead of
    // replacing it.
    robot.keyPress(KeyEvent.VK_CONTROL);
    click(robot, p[1]);
    robot.keyRelease(KeyEvent.VK_CONTROL);
    idle();
    assertEquals(2, tree(true).getTree().getSelectionCount());
    select(null, NAME);
    press(ClioGUI.MAPADD);
    waitFor(() -> mappingOf(NAME) != null);
    assertEquals(2, mappingOf(NAME).getSourcePaths().size());
  }

  @Test
  public void theExpandHandleWorksInThePinnedTargetColumnAfterACreate() throws Exception {
    TargetTreeTable t = (TargetTreeTable) tree(false);
    // The tree column is pinned into a header table. The finally block removes it so later tests
    // see the normal layout.
    SwingUtilities.invokeAndWait(() -> t.createFixedHeader(viewer.targetScrollPane));
    try {
      create(ENAME, NAME);
      TreePath person = new TreePath(t.findNodeForXPath(NAME).getPath()).getParentPath();
      Point[] p = new Point[1];
      SwingUtilities.invokeAndWait(() -> {
          Rectangle r = t.getTree().getPathBounds(person);
          // The point is the row's x minus the right child indent plus 1, centred vertically,
          // which is on the expand handle left of the label. It is converted from headerTable,
          // where the pinned column is drawn.
          p[0] = new Point(r.x - ((BasicTreeUI) t.getTree().getUI()).getRightChildIndent() + 1, r.y + r.height / 2);
          SwingUtilities.convertPointToScreen(p[0], t.headerTable);
        } );
      // eraseMappings expanded person before the test, so the click must collapse it.
      assertTrue(t.getTree().isExpanded(person));
      click(new Robot(), p[0]);
      waitFor(() -> !t.getTree().isExpanded(person));
    } finally {
      SwingUtilities.invokeAndWait(() -> t.removeFixedHeader(viewer.targetScrollPane));
    }
  }

  static void click(Robot robot, Point p) {
    robot.mouseMove(p.x, p.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
  }

  static Point labelOnScreen(ClioTreeTable t, String path) {
    Rectangle r = t.getTree().getPathBounds(new TreePath(t.findNodeForXPath(path).getPath()));
    // The label's centre is converted to screen coordinates for Robot.
    Point p = new Point(r.x + r.width / 2, r.y + r.height / 2);
    SwingUtilities.convertPointToScreen(p, t);
    return p;
  }

  @Test
  public void aSuggestedCorrespondenceIsDrawn() throws Exception {
    BufferedImage before = shot();
    // A suggestion scored 0.9 changes the divider strip but is not added to the engine.
    SwingUtilities.invokeAndWait(() -> viewer.addSuggestedCorrespondence(
        model.getMappingState().createValueCorrespondence(ENAME, NAME, null), 0.9f));
    assertFalse(sameDivider(before, shot()));
    assertTrue(model.getEngine().getValueCorrespondences().isEmpty());
  }

  @Test
  public void expandingATypeVariableInlinesItsTypeAndALoadedLeafInsideDrawsItsLineToTheType() throws Exception {
    String inner = "/src/part/pname";
    // The inner leaf has no node until its type variable is expanded.
    assertNull(tree(true).findNodeForXPath(inner));
    JTree t = tree(true).getTree();
    int[] row = {-1};
    SwingUtilities.invokeAndWait(() -> {
        // The last row that needs dynamic inlining is the one expanded.
        for (int i = 0; i < t.getRowCount(); i++)
          if (((NestedTreeNode) t.getPathForRow(i).getLastPathComponent()).needsDynamicInlining())
            row[0] = i;
        t.expandRow(row[0]);
      } );
    idle();
    NestedTreeNode pname = tree(true).findNodeForXPath(inner);
    assertNotNull(pname);
    // the inlined part stands where the type variable stood, its fields shown below it
    assertEquals(pname.getParent(), t.getPathForRow(row[0]).getLastPathComponent());
    // The first field of the inlined type appears on the row just below it.
    assertEquals(row[0] + 1, t.getRowForPath(new TreePath(pname.getPath())));

    // after Load State the type is collapsed again: the line ends at its row
    create(inner, NAME);
    File state = File.createTempFile("schemaview", ".clio");
    state.deleteOnExit();
    model.saveState(state);
    // Saving and loading the state rebuilds the trees, and the loaded type variable comes back
    // collapsed.
    gui.loadFrom2(state);
    idle();
    assertNull(tree(true).findNodeForXPath(inner));
    // The line is still drawn, ending at the collapsed type's row.
    assertTrue(bluePixels(shot()) > 0);
  }

  @AfterClass
  public static void close() {
    // The window is shared by all tests, so it is disposed once, after the last one.
    gui.dispose();
  }
}
