package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;
import com.ibm.clio.db.SchemaManager;
import com.ibm.clio.db.SchemaWrapper;
import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.EngineException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * The Source and the Target tab: lists the schemas of its side and loads new ones from XML
 * Schema or WSDL files or from a database. A loaded schema is given its root and then registered
 * for this side through the collection selection dialog (Dlg_SelectSchema).
 */
public class JSelSourcePanel extends JPanel {

  public static final String LOADXSD = "Load XML Schema...";
  public static final String LOADWSDL = "Load WSDL...";
  public static final String CONNECT = "Connect to DB...";
  public static final String SELECT = "Select...";
  public static final String NEXT = "Next >";

  protected ClioModel clioModel;
  protected ClioGUI gui;
  protected int side;
  // The tab shown by "Next >": the target panel after the source, the Schema View after the target.
  protected Component nextComponent;

  protected JList schemaList;
  protected JLabel titleLabel;

  public JSelSourcePanel(ClioModel model, ClioGUI gui, int side, Component next) {
    this.clioModel = model;
    this.gui = gui;
    this.side = side;
    this.nextComponent = next;

    setLayout(new BorderLayout(5, 5));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    setBackground(ClioGUI.bgColor);

    titleLabel = new JLabel(isSource() ? "Source schemas:" : "Target schemas:");
    titleLabel.setFont(ClioGUI.ARIAL_BOLD_FONT);
    titleLabel.setForeground(Color.black);
    add(titleLabel, BorderLayout.NORTH);

    schemaList = new JList();
    schemaList.setFont(ClioGUI.FIXED_FONT);
    add(new JScrollPane(schemaList), BorderLayout.CENTER);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.setOpaque(false);
    ActionListener listener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          buttonPressed(e.getActionCommand());
        }
      };
    String[] commands = {LOADXSD, LOADWSDL, CONNECT, SELECT, NEXT};
    for (int i = 0; i < commands.length; i++) {
      JButton button = new JButton(commands[i]);
      button.setActionCommand(commands[i]);
      button.addActionListener(listener);
      buttons.add(button);
    }
    add(buttons, BorderLayout.SOUTH);

    // The tabbed pane shows and hides its tabs: refresh the list whenever this one shows.
    addComponentListener(new ComponentAdapter() {
        public void componentShown(ComponentEvent e) {
          refreshList();
        }
      } );
    refreshList();
  }

  protected boolean isSource() {
    return side == SchemaManager.SOURCE_SCHEMA;
  }

  /**
   * Fills the list with the schemas registered for this side.
   */
  public void refreshList() {
    SchemaManager sm = clioModel.getSchemaManager();
    Vector schemas = (isSource() ? sm.getSourceSchemas() : sm.getTargetSchemas());
    Vector entries = new Vector();
    for (int i = 0; i < schemas.size(); i++) {
      SchemaWrapper schema = (SchemaWrapper) schemas.elementAt(i);
      entries.add(schema.toString() + "   (" + schema.getFile() + ")");
    }
    schemaList.setListData(entries);
  }

  protected void buttonPressed(String command) {
    if (command.equals(LOADXSD))
      loadSchemaFile(false);
    else if (command.equals(LOADWSDL))
      loadSchemaFile(true);
    else if (command.equals(CONNECT))
      connButtonPressed(0);
    else if (command.equals(SELECT))
      selectSchemas();
    else if (command.equals(NEXT))
      showNext();
  }

  /**
   * 0 connects to a database (the database menu's type) and offers its schemas; 1 disconnects
   * all databases. The connection runs on its own thread, as its dialogs are modal.
   */
  public void connButtonPressed(int what) {
    if (what == 0) {
      Thread connectThread = new Thread("Connect") {
          public void run() {
            connect(SchemaManager.DB2Type);
          }
        };
      connectThread.start();
    } else {
      clioModel.getSchemaManager().disconnectAll();
      gui.connectionDependencies(false);
    }
  }

  protected void connect(int dbType) {
    Engine.getEventManager().markAllHandled();
    boolean connected = false;
    try {
      connected = clioModel.getSchemaManager().addRDBSchema(dbType);
    } catch (RuntimeException e) {
      e.printStackTrace();
      if (!Engine.getEventManager().hasUnhandledEvents())
        gui.error(e);
    }
    if (Engine.getEventManager().hasUnhandledEvents())
      gui.displayEngineMessages();
    if (!connected)
      return;
    gui.connectionDependencies(true);
    selectSchemas();
  }

  /**
   * Lets the user pick an XML Schema (or WSDL) file and loads it.
   */
  protected void loadSchemaFile(boolean wsdl) {
    JFileChooser chooser = new JFileChooser(gui.rememberDir != null ? gui.rememberDir : new File("."));
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setDialogTitle(isSource() ? "Load Source Schema" : "Load Target Schema");
    chooser.setFileFilter(wsdl ? new SchemaFileFilter(new String[] {".wsdl"}, "WSDL (*.wsdl)")
                          : new SchemaFileFilter(new String[] {".xsd", ".xml"},
                                                 "XML Schema (*.xsd, *.xml)"));
    if (chooser.showOpenDialog(gui) != JFileChooser.APPROVE_OPTION)
      return;
    File file = chooser.getSelectedFile();
    if (file == null)
      return;
    gui.rememberDir = file.getAbsoluteFile().getParentFile();
    if (loadSchemaFile(file, wsdl) != null)
      selectSchemas();
  }

  /**
   * Opens the file as a schema of the model and settles its root (asking the user when there
   * are several). Engine messages are shown on failure.
   * @return the schema, or null if it could not be opened
   */
  public SchemaWrapper loadSchemaFile(File file, boolean wsdl) {
    SchemaManager sm = clioModel.getSchemaManager();
    SchemaWrapper schema = null;
    Engine.getEventManager().markAllHandled();
    try {
      String path = file.getAbsolutePath();
      if (wsdl)
        schema = sm.addWSDLSchema(path);
      else
        schema = sm.addXMLSchema(path);
    } catch (EngineException e) {
      e.printStackTrace();
      try {
        Engine.LOG(e);
      } catch (EngineException e1) {
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      try {
        Engine.LOG(EngineException.fatalError(e.toString(), file.getPath()));
      } catch (EngineException e1) {
      }
    }
    if (schema == null) {
      gui.displayEngineMessages();
      return null;
    }
    if (!chooseRoot(schema)) {
      sm.getSchemas().remove(schema);
      gui.displayEngineMessages();
      return null;
    }
    refreshList();
    return schema;
  }

  /**
   * Every schema gets a root: the only one, or the one the user picks (the first one if the
   * user declines).
   */
  protected boolean chooseRoot(SchemaWrapper schema) {
    List roots = null;
    try {
      roots = schema.getRootNames();
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    if (roots == null || roots.size() == 0) {
      try {
        Engine.LOG(EngineException.fatalError("No root element found in the schema.",
                                              schema.getFile()));
      } catch (EngineException e) {
      }
      return false;
    }
    String root = (String) roots.get(0);
    if (roots.size() > 1) {
      Object answer = JOptionPane.showInputDialog(gui,
                                                  "The schema has several root elements.\n"
                                                  + "Choose the root of the "
                                                  + (isSource() ? "source:" : "target:"),
                                                  "Schema Root",
                                                  JOptionPane.QUESTION_MESSAGE,
                                                  null,
                                                  roots.toArray(),
                                                  root);
      if (answer != null)
        root = (String) answer;
    }
    try {
      schema.setRootName(root);
    } catch (EngineException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * The collection dialog registers the chosen schema for this side on its own thread.
   */
  protected void selectSchemas() {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            selectSchemas();
          }
        } );
      return;
    }
    if (!clioModel.getSchemaManager().hasSchemas()) {
      gui.message("Load a schema first.");
      return;
    }
    new Dlg_SelectSchema(clioModel, side);
    refreshList();
  }

  /**
   * Shows the next step.
   */
  protected void showNext() {
    gui.getTabbedPane().setSelectedComponent(nextComponent);
  }

  /**
   * Schema files by ending, directories too.
   */
  static class SchemaFileFilter extends FileFilter {
    String[] endings;
    String description;

    SchemaFileFilter(String[] endings, String description) {
      this.endings = endings;
      this.description = description;
    }

    public boolean accept(File f) {
      if (f.isDirectory())
        return true;
      String name = f.getName().toLowerCase();
      for (int i = 0; i < endings.length; i++)
        if (name.endsWith(endings[i]))
          return true;
      return false;
    }

    public String getDescription() {
      return description;
    }
  }
}
