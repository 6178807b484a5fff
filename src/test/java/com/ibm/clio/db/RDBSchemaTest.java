/*
 * Runs connection tests against a live PostgreSQL server. Class setup points the DB2Type
 * connection at that server through system properties, moves Clio.clioDir to a temporary history
 * directory, and creates a uniquely named database with dept, emp and a view; teardown drops the
 * database and restores clioDir. addRDBSchema opens a modal dialog, so it runs on a separate
 * thread while fill types into the dialog and presses the default button, and join then collects
 * the result. connectedSource combines these steps and registers dept and emp as the source; the
 * dump, foreign-key and validation tests build on it.
 */
package com.ibm.clio.db;

import static com.ibm.clio.GuiTests.button;
import static com.ibm.clio.GuiTests.click;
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
import com.ibm.clio.gui.ClioGUI;
import com.ibm.clio.gui.ClioNestedGUI;
import com.ibm.clio.gui.Dlg_ConnectToDB;
import com.ibm.clio.gui.Dlg_SelectSchema;
import com.ibm.clio.gui.NestedTreeNode;
import com.ibm.clio.nrengine.EngineCallBackInterface;
import com.ibm.clio.nrengine.QuerySkeleton;
import com.ibm.clio.nrengine.ValueCorrespondence;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Database > Connect on PostgreSQL, which serves as the menu's DB2 (through the properties
 * com.ibm.clio.driver and com.ibm.clio.urlPrefix). The tests create their own database with
 * dept(dno, dname) and emp(eno, ename, dno -> dept), fill the connection dialog as a user does
 * (they need a display) and drop the database at the end.
 */
public class RDBSchemaTest {

  /**
   * Every connection here, whether to the admin database or the test database, appends a database
   * name to this prefix. The same value is handed to the program as its urlPrefix.
   */
  static final String URL = "jdbc:postgresql://localhost:5432/";

  static String db;
  static File historyDir;
  static String clioDir;

  @BeforeClass
  public static void createDatabase() throws Exception {
    // GuiTests.seconds is a shared static, and each test class sets its own value before running.
    GuiTests.seconds = 30;
    System.setProperty("com.ibm.clio.driver", "org.postgresql.Driver");
    System.setProperty("com.ibm.clio.urlPrefix", URL);
    historyDir = Files.createTempDirectory("clio-db").toFile();
    // The previous clioDir is kept so that dropDatabase can restore it. Until then, the connection
    // history file goes under historyDir, where teardown deletes it.
    clioDir = Clio.clioDir;
    Clio.clioDir = historyDir.getPath() + File.separator;
    // capitals, as a database may have them: the dump must query schema.table, not db.schema.table
    db = "Clio_test_" + System.currentTimeMillis();
    // The statement connects to the existing clio database because the new one does not exist yet.
    // Quoting the name keeps its capitals, since PostgreSQL folds unquoted identifiers to
    // lowercase.
    execute("clio", "create database \"" + db + "\"");
    execute(db, "create table dept(dno int primary key, dname varchar(20), opened timestamp default '2003-03-26 10:00')");
    execute(db, "create table emp(eno int primary key, ename varchar(20), dno int references dept)");
    execute(db, "create view names as select ename from emp");
    execute(db, "insert into dept select g, 'd' || g from generate_series(1, 3) g");
    // Each of the 1000 employees gets department 1 + g % 3, so departments 1 to 3 are all
    // referenced. For example, g = 3 gives dno 1 and g = 4 gives dno 2.
    execute(db, "insert into emp select g, 'e' || g, 1 + g % 3 from generate_series(1, 1000) g");
  }

  @AfterClass
  public static void dropDatabase() throws Exception {
    // with (force) ends any connections the program still holds, so the drop can proceed.
    execute("clio", "drop database if exists \"" + db + "\" with (force)");
    // The dump files are named database.schema and sit in the working directory, the same place
    // the validation test reads the .xsd from.
    new File(db + ".public.xml").delete();
    new File(db + ".public.xsd").delete();
    new File(historyDir, Dlg_ConnectToDB.HISTORY_FILE).delete();
    historyDir.delete();
    Clio.clioDir = clioDir;
  }

  static void execute(String database, String sql) throws Exception {
    // Each call opens its own connection as user clio and runs in JDBC's default autocommit mode.
    // PostgreSQL requires this for create database and drop database.
    Connection c = DriverManager.getConnection(URL + database, "clio", "clio");
    Statement s = c.createStatement();
    s.execute(sql);
    c.close();
  }

  /**
   * Collects text components depth-first in component order and does not descend into a text
   * component. fill relies on that order being database, user, password.
   */
  static void textFields(Container c, Vector fields) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component child = c.getComponent(i);
      if (child instanceof JTextComponent)
        fields.add(child);
      else if (child instanceof Container)
        textFields((Container) child, fields);
    }
  }

  /**
   * Fills the connection dialog (database, user, password; null keeps what it offers) and
   * presses Connect.
   */
  static Dlg_ConnectToDB fill(final String database, final String user, final String passwd)
      throws Exception {
    final Dlg_ConnectToDB dlg = (Dlg_ConnectToDB) window(Dlg_ConnectToDB.class);
    // The fields are set and the default button is clicked on the event thread. invokeAndWait
    // returns after doClick has run the button's listeners synchronously.
    SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          Vector fields = new Vector();
          textFields(dlg.getContentPane(), fields);
          String[] values = {database, user, passwd};
          // Index i of values pairs with the i-th text field found. A null value leaves what the
          // dialog already shows.
          for (int i = 0; i < 3; i++)
            if (values[i] != null)
              ((JTextComponent) fields.elementAt(i)).setText(values[i]);
          dlg.getRootPane().getDefaultButton().doClick();
        }
      } );
    return dlg;
  }

  /** Database > Connect to DB2...: the program's call, on its own thread as the dialog is modal. */
  static Thread connect(final SchemaManager sm, final boolean[] result) {
    Thread t = new Thread() {
        public void run() {
          // addRDBSchema does not return while the modal dialog is open. That is why this call
          // must not run on the test thread that fills the dialog.
          result[0] = sm.addRDBSchema(SchemaManager.DB2Type);
        }
      };
    t.start();
    return t;
  }

  /** A model connected to the test database, its schema loaded as the source. */
  static ClioModel connectedSource() throws Exception {
    ClioModel model = new ClioModel();
    SchemaManager sm = model.getSchemaManager();
    boolean[] result = new boolean[1];
    Thread t = connect(sm, result);
    fill(db, "clio", "clio");
    // join waits for the connection attempt to finish after the dialog has been filled and
    // submitted.
    t.join();
    assertTrue(result[0]);
    assertEquals(1, sm.getSchemas().size());
    RDBSchemaWrapper schema = (RDBSchemaWrapper) sm.getSchemas().elementAt(0);
    // The view names is listed with the tables, but only the two tables are selected below, so the
    // view never reaches the source schema.
    assertEquals(Arrays.asList(new String[] {"dept", "emp", "names"}),
                 schema.getAvailableCollections());
    schema.getSelectedCollections().add("dept");
    schema.getSelectedCollections().add("emp");
    // showStopper judges the status that registration returns; false means the source schema was
    // accepted.
    assertFalse(SchemaManager.showStopper(sm.registerSourceSchema(schema, null)));
    return model;
  }

  static void paths(TreeModel m, Object node, Vector paths) {
    // Records a node's XPath and then recurses over each child in model order, so the vector ends
    // up with every node's path, root first.
    paths.add(((NestedTreeNode) node).getXPath());
    for (int i = 0; i < m.getChildCount(node); i++)
      paths(m, m.getChild(node, i), paths);
  }

  /**
   * Database > Connect to DB2..., the dialog, all tables selected, then Browse Schema opens
   * the source tree with the tables and their columns.
   */
  @Test(timeout = 60000)
  public void theMenuConnectsAndBrowseSchemaShowsTablesAndColumns() throws Exception {
    ClioModel model = new ClioModel();
    ClioGUI gui = new ClioNestedGUI(model);
    gui.setVisible(true);
    // Menu 1, item 0 is expected to be the connect item. The text assertion fails if the menu
    // order changes.
    JMenuItem connect = gui.getJMenuBar().getMenu(1).getItem(0);
    assertEquals("Connect to DB2...", connect.getText());
    click(connect);
    fill(db, "clio", "clio");
    Window select = window(Dlg_SelectSchema.class);
    // The >> button moves every available table into the selection before Done.
    click(button(select, ">>"));
    click(button(select, "Done"));
    JTabbedPane tabs = (JTabbedPane) gui.getContentPane().getComponent(0);
    // Switching to tab 1 shows the schema was loaded; Browse Schema is pressed only after that.
    waitFor(() -> tabs.getSelectedIndex() == 1);
    click(button(gui.getContentPane(), "Browse Schema"));
    JFrame browser = null;
    // The browser is taken to be any showing frame other than the main window. If several qualify,
    // the last one in the array wins.
    Frame[] frames = Frame.getFrames();
    for (int i = 0; i < frames.length; i++)
      if (frames[i].isShowing() && !(frames[i] instanceof ClioGUI))
        browser = (JFrame) frames[i];
    assertNotNull("no browser", browser);
    JTree tree = (JTree) ((JScrollPane) browser.getContentPane().getComponent(0)).getViewport().getView();
    Vector paths = new Vector();
    paths(tree.getModel(), tree.getModel().getRoot(), paths);
    // Tree paths begin with the database.schema root, for example
    // /Clio_test_<millis>.public/dept/dno.
    String root = "/" + db + ".public/";
    String[] columns = {"dept/dno", "dept/dname", "emp/eno", "emp/ename", "emp/dno"};
    for (int i = 0; i < columns.length; i++)
      assertTrue(paths.toString(), paths.contains(root + columns[i]));
    browser.dispose();
    gui.dispose();
  }

  static int count(File file, String table) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    // The dump's root element is named database.schema, the same name the tree root carries.
    assertEquals(db + ".public", doc.getDocumentElement().getTagName());
    return doc.getElementsByTagName(table).getLength();
  }

  @Test(timeout = 60000)
  public void fullDumpHoldsEveryRowAndTheSampleASubset() throws Exception {
    ClioModel model = connectedSource();
    SchemaManager sm = model.getSchemaManager();
    EngineCallBackInterface progress = new EngineCallBackInterface() {
        public void progressReport(String message) {
        }
      };
    // false asks for the full dump. Its first file must also become the manager's source data.
    Vector files = sm.createInstances(false, progress);
    File full = (File) files.elementAt(0);
    assertEquals(full, sm.getSourceData());
    assertEquals(3, count(full, "dept"));
    assertEquals(1000, count(full, "emp"));
    File sample = (File) sm.createInstances(true, progress).elementAt(0);
    int emps = count(sample, "emp");
    // The sample (true) must keep some but not all of the 1000 emp rows, while the 3 dept rows are
    // all kept.
    assertTrue("" + emps, emps > 0 && emps < 1000);
    assertEquals(3, count(sample, "dept"));
  }

  @Test(timeout = 60000)
  public void disconnectClosesAndReconnectingOffersTheSavedNames() throws Exception {
    final SchemaManager sm = connectedSource().getSchemaManager();
    RDBSchemaWrapper schema = (RDBSchemaWrapper) sm.getSchemas().elementAt(0);
    assertTrue(schema.isConnected());
    sm.disconnectAll();
    assertFalse(schema.isConnected());
    final boolean[] result = new boolean[1];
    Thread t = new Thread() {
        public void run() {
          // This overload receives the database name, and fill below leaves database and user
          // null. The assertions then prove the dialog offered the names saved from the earlier
          // connection.
          result[0] = sm.addRDBSchema(db, SchemaManager.DB2Type);
        }
      };
    t.start();
    Dlg_ConnectToDB dlg = fill(null, null, "clio");
    t.join();
    assertEquals(db, dlg.getDatabaseName());
    assertEquals("clio", dlg.getUser());
    assertTrue(result[0]);
    // Reconnecting adds a second schema instead of reusing the disconnected one.
    assertEquals(2, sm.getSchemas().size());
  }

  /** Waits for the connection error and closes it. */
  static void closeConnectionError() throws Exception {
    // The error box is looked up through its JOptionPane content and cast to the JDialog that
    // holds it. It is disposed on the event thread so that the blocked connection call can return.
    final JDialog error = (JDialog) window(JOptionPane.class);
    assertEquals("Connection Error", error.getTitle());
    SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          error.dispose();
        }
      } );
  }

  @Test(timeout = 60000)
  public void aWrongPasswordShowsTheError() throws Exception {
    SchemaManager sm = new ClioModel().getSchemaManager();
    // result starts as true, so the final assertion proves the call really returned false.
    boolean[] result = {true};
    Thread t = connect(sm, result);
    fill(db, "clio", "wrong");
    closeConnectionError();
    t.join();
    assertFalse(result[0]);
    // A failed connection leaves the schema list empty.
    assertEquals(0, sm.getSchemas().size());
  }

  /** The DB2 properties point at PostgreSQL; an Oracle connection keeps the Oracle URL. */
  @Test(timeout = 60000)
  public void theDb2PropertiesLeaveTheOracleUrl() throws Exception {
    final ConnectionFactory factory = new ClioModel().getSchemaManager().getConnectionFactory();
    final JDBCConnection[] result = new JDBCConnection[1];
    Thread t = new Thread() {
        public void run() {
          // Only the DB2Type takes the urlPrefix property. The expected error box and the null
          // result show that the Oracle connection did not reach the test server.
          result[0] = factory.createConnection(db, "clio", "clio", SchemaManager.OracleType);
        }
      };
    t.start();
    closeConnectionError();
    t.join();
    assertNull(result[0]);
  }

  @Test(timeout = 60000)
  public void aTimestampColumnIsADateTimeAndTheDumpValidates() throws Exception {
    // Passing null means no progress callback is given for this dump.
    File full = (File) connectedSource().getSchemaManager().createInstances(false, null).elementAt(0);
    // Validates the full dump against the XSD generated beside it. The dept.opened timestamp
    // values must fit the type the schema gives that column.
    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(db + ".public.xsd"))
        .newValidator().validate(new StreamSource(full));
  }

  @Test
  public void withoutATargetSchemaThereIsNoTargetData() {
    assertNull(new ClioModel().getSchemaManager().getTargetData());
  }

  @Test
  public void sourceDataFromAFileUrlWithASpaceIsTheFile() throws Exception {
    SchemaManager sm = new ClioModel().getSchemaManager();
    SchemaWrapper staff = sm.addXMLSchema(getClass().getResource("/db/staff.xsd").toString());
    assertFalse(SchemaManager.showStopper(sm.registerSourceSchema(staff, null)));
    // The file name contains a space, which toURI encodes as %20. getSourceData must still return
    // the plain File.
    File data = new File(historyDir, "staff data.xml");
    assertTrue(sm.addSourceData(data.toURI().toURL()));
    assertEquals(data, sm.getSourceData());
  }

  static ValueCorrespondence map(ClioModel model, String source, String target) {
    Vector sources = new Vector();
    sources.add(source);
    // Adds one correspondence from a single source path with an empty third argument, then updates
    // the cover with false.
    ValueCorrespondence vc = model.getMappingState().addValueCorrespondence(sources, target, "");
    model.getMappingState().updateCover(vc, false);
    return vc;
  }

  @Test(timeout = 120000)
  public void theForeignKeyJoinsTheQueryOfBothCorrespondences() throws Exception {
    ClioModel model = connectedSource();
    SchemaManager sm = model.getSchemaManager();
    SchemaWrapper staff = sm.addXMLSchema(getClass().getResource("/db/staff.xsd").toString());
    assertFalse(SchemaManager.showStopper(sm.registerTargetSchema(staff, null)));
    String root = "/" + db + ".public/";
    ValueCorrespondence ename = map(model, root + "emp/ename", "/staff/person/name");
    ValueCorrespondence dname = map(model, root + "dept/dname", "/staff/person/dept");
    // After both correspondences, the selected cover holds a single query. That query must contain
    // both ename and dname, so emp and dept are joined through dno.
    int[] queries = model.getEngine().getCoverManager().getSelectedCover().getIndex();
    assertEquals(1, queries.length);
    QuerySkeleton qs = model.getEngine().getQuerySkeleton(queries[0]);
    assertTrue(qs.getValueCorrespondences().contains(ename));
    assertTrue(qs.getValueCorrespondences().contains(dname));
    String join = qs.getJoinConditions((Vector) qs.getSourceEqClasses());
    // The order of the join's two sides is not fixed, so either order is accepted.
    assertTrue(join, join.equals("emp/dno = dept/dno") || join.equals("dept/dno = emp/dno"));
  }
}
