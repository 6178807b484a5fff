/*
 * Builds and runs Clio's main window: a tabbed pane with source, target, schema view and query
 * tabs, plus a tool bar, a status bar and the File, Database, Mappings and Help menus, all wired
 * to one shared ClioModel. Construction goes through initWith, which registers the frame with the
 * model and creates the schema viewer first, because the target and source panels are chained to
 * it. Menu and button listeners route into load, save, export, restart and query generation, which
 * read and write the model's mapping state. The file field is the state these share: it names the
 * current save file, feeds the status bar and decides whether Save asks for a name. Unsaved work
 * is checked through confirmOverwrite before New, Load, Exit and window closing.
 */
package com.ibm.clio.gui;

import com.ibm.clio.Clio;
import com.ibm.clio.ClioModel;
import com.ibm.clio.ClioOptions;
import com.ibm.clio.db.RDBSchemaWrapper;
import com.ibm.clio.db.SchemaManager;
import com.ibm.clio.db.SchemaWrapper;
import com.ibm.clio.help.HelpManager;
import com.ibm.clio.mappings.ClioState;
import com.ibm.clio.mappings.MappingState;
import com.ibm.clio.support.ClioResources;
import com.ibm.clio.xml.XMLFileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * <b>ClioGUI</b> sets up all of the graphical user interface components of
 * Clio and defines all of their behaviour (e.g., mouse handling, call backs).
 * <P>
 * Further organisation will need to separate this GUI into several classes.
 * <P>
 */
public class ClioGUI 
       extends JFrame 
       implements ClioFrame, Serializable, ChangeListener {

  /**
   * When true, stateChanged prints the class of the newly selected tab to standard output.
   */
  private boolean debug = false;

  // All Fonts:
  public static final int NORMAL_FONT_SIZE = 12; // 12
  /**
   * Five of these fonts use NORMAL_FONT_SIZE (12), while the three SMALL_ fonts are fixed at 10,
   * so changing NORMAL_FONT_SIZE leaves the small ones as they are.
   */
  public static final Font ARIAL_BOLD_FONT =
    new Font("Arial", Font.BOLD, NORMAL_FONT_SIZE);  // Arial
  public static final Font FIXED_FONT =
    new Font("Courier", Font.PLAIN, NORMAL_FONT_SIZE);  // Courier
  public static final Font FIXED_FONT_BOLD =
    new Font("Courier", Font.BOLD, NORMAL_FONT_SIZE);
  public static final Font FIXED_FONT_ITALIC =
    new Font("Courier", Font.ITALIC, NORMAL_FONT_SIZE);
  public static final Font HELV_BOLD_FONT = 
    new Font("Helvetica", Font.BOLD, NORMAL_FONT_SIZE);  // Helvetica
  public static final Font SMALL_FONT =
    new Font("Courier", Font.PLAIN, 10);  // Small Courier
  public static final Font SMALL_ARIAL_FONT = 
    new Font("ArialNarrow", Font.PLAIN, 10);  // Small ArialNarrow
  public static final Font SMALL_ARIAL_BOLD_FONT = 
    new Font("ArialNarrow", Font.BOLD, 10);  // Small ArialNarrow

  
  // Default file ending:
  protected static String SAVE_FILE_ENDING = ".clio";

  // The main access point to all data structures:
  protected ClioModel clioModel;

  // The status bar information elements:
  protected JLabel connStatus;
  /**
   * fileStatus is rewritten by setStatusBar on every repaint of this frame.
   */
  protected JLabel fileStatus;

  // The main frame in which all contents is organized:
  protected Container cPane;

  // The schema viewer, which will ultimately be a JPanel that can be embedded.
  protected SchemaViewer schemaViewer;

  // The query panel:
  protected JQueryPanel queryPanel;

  // Tabbed frame in which all main components are displayed:
  public ClioTabbedPane mainTabPane;
  
  // The source/target panes:
  protected JSelSourcePanel sourcePane;
  /**
   * Both panels are JSelSourcePanel instances that differ in the schema kind and neighbour passed
   * in initWith; the Database menu's connect and disconnect items call the source panel.
   */
  protected JSelSourcePanel targetPane;

  // Its right-clickable menus:
  protected JPopupMenu popUp;
  // Source pane:
  protected JMenuItem connect;
  /**
   * Kept as fields so that connectionDependencies can later enable or disable disconnect,
   * loadSource and loadTarget; they stay null until setupDbMenu runs.
   */
  protected JMenuItem disconnect;
  protected JMenuItem loadSource;
  protected JMenuItem loadTarget;
  protected JMenuItem assignSourceData;
  protected JMenuItem assignTargetData;
  protected JMenuItem createSampleInstances;
  protected JMenuItem createInstances;
  protected JMenuItem createSignatures;
  protected JCheckBoxMenuItem xmlButton;
  
  // Listeners:
  private PopupMenuMouseAdapter leftPopUpListener;
  private PopupMenuMouseAdapter rightPopUpListener;

  // Some important components:
  protected JButton schemaBrowseButton;
  /**
   * Both the browse and the discover button are created in every mode, but they are added to the
   * tool bar only outside release mode.
   */
  protected JButton discoverButton;
  protected JButton queryButton;
  protected JButton matchAllSFAButton;

  // JavaMetal colors:
  protected Color javaMetalTreeBg;
  protected Color javaMetalTreeTableBg;
  protected Color javaMetalRendererBgNonSelected;
  protected Color javaMetalRendererBgSelected;
  protected Color javaMetalRendererBorder;

  // Debugging window:
  protected Dlg_DisplayEngineMessages engMsgDlg;

  /**
   * Null until a state file is loaded or a Save As name is chosen; while it is null, save() routes
   * through saveAs() and the status bar shows No File.
   */
  File file;   // for saving work.
  /**
   * Target of the most recent export, with .xml appended when the chosen name has no extension; it
   * is assigned before ExportThread starts.
   */
  File exportFile;
  public File rememberDir = null;

  /**
   * Modal dialog parented to this frame, so the calling thread waits until the user dismisses it.
   */
  protected void error(String mesg) {
    JOptionPane.showMessageDialog(this, mesg, "Operation Failed",
                                  JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Unlike error(String), the dialog is parented to the model's frame, so clioModel must already
   * be set; every exception gets the Schema Loading Error title, and its stack trace is printed as
   * well.
   */
  protected void error(Exception e) {
    JOptionPane.showMessageDialog((JFrame)clioModel.getFrame(), e.toString(),
      "Schema Loading Error", JOptionPane.ERROR_MESSAGE);
    e.printStackTrace();
  }


  /**
   * Plain information dialog, used for example to list the files written by Create XML files from
   * full RDB.
   */
  protected void message(String mesg) {
    JOptionPane.showMessageDialog(this, mesg);
  }

  // *** All of these constants used in multiple places ***

  // Button bar and menu items:
  public static final String MAPADD = "Create Mapping";
  /**
   * These strings serve as menu item labels, and because a JMenuItem's action command defaults to
   * its text, listeners shared between several items receive them as commands; JTCOVER is also
   * compared with the tool bar buttons' action commands in createToolBar.
   */
  public static final String MAPCONSTANT = "Define Value...";
  public static final String MAPDELALL = "Everywhere";
  public static final String MAPDELTHIS = "Only this one";
  public static final String MAPDEL = "Delete Mapping";
  public static final String MAPUNDO = "Undo";
  public static final String MAPREDO = "Redo";
  public static final String REMOVEMAP = "Delete entire mapping";

  public static final String MAPFUNC = "Expression Editor...";
  public static final String MAPDISPLAYALL = "Display All";
  public static final String MAPDISPLAYJT = "Display Join Term";

  // Join terms and covers:
  public static final String JTCOVER = "Next Cover";
  public static final String JTADD = "Add Join Term";
  public static final String JTDEL = "Delete Join Term";
  public static final String JTCLONE = "Clone Join Term";
  public static final String JTFILTER = "Edit filter/Join Condition...";

  /**
   * Shared background for the tool bar and its buttons, the menu bar with its top-level items, and
   * the tab pane after construction.
   */
  public static final Color bgColor = new Color(181,181,206);

  JWorkingDialog wDialog;

  private static final int MAX_COLUMNS = 13;

  /** Just creates the object.  Must be followed by a parameterized
   *  'initWith()'.
   */
  public  ClioGUI() {
    // The title comes from the resource table; clioModel stays null, so nothing that touches the
    // model may run until initWith has been called.
    super(ClioResources.getString(5));
  }

  /** By default, doesn't read an file.
   * @param clioModel the central source of data structures used by Clio
   */
  public ClioGUI(ClioModel clioModel) {
    
    // Chains to the no-arg constructor so that the title is set before initWith builds the
    // components.
    this();

    initWith(clioModel);

  }
   
  /**
   * Also resets file and rememberDir, so the status bar starts at No File.
   */
  protected void initWith(ClioModel clioModel) {

    this.clioModel = clioModel;
    // Done first so that error(Exception), and any code that asks the model for its frame, reach
    // this window.
    clioModel.setFrame(this);
    
    // Set up the icon:
    setIconImage(Toolkit.getDefaultToolkit().getImage(Clio.getImageURL("ClioIcon2.GIF")));

    cPane = this.getContentPane();
    cPane.setLayout(new BorderLayout());

    file = null;
    rememberDir = null;
    
    // Force Windows look-and-feel:
    try {
      // Set before any component is created, so everything built below picks up this
      // look-and-feel; if the class cannot be loaded the exception is ignored and the default
      // look-and-feel stays.
      UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
    } catch (Exception e) {}

    // Get a new schema viewer:
    initSchemaViewer(clioModel);

    // Create a tabbed frame:
    mainTabPane = new ClioTabbedPane(this.clioModel);
    // Put the tabs on top:
    mainTabPane.setTabPlacement(JTabbedPane.TOP);
    // Color:
    mainTabPane.setBackground(getBackground());
    // Make it opaque:
    mainTabPane.setOpaque(true);
    // Respond to changes in the state:
    mainTabPane.addChangeListener(this);

    // Add the target selection panel:
    targetPane = new JSelSourcePanel(clioModel,
                                     this,
                                     SchemaManager.TARGET_SCHEMA,
                                     schemaViewer);

    // Add the source selection panel:
    sourcePane = new JSelSourcePanel(clioModel,
                                     this,
                                     SchemaManager.SOURCE_SCHEMA,
                                     targetPane);
    

    // Get the necessary icons:
    ImageIcon sourceIcon = new ImageIcon(Clio.getImageURL("nvbpm.gif"));
    ImageIcon targetIcon = new ImageIcon(Clio.getImageURL("nvbpnm.gif"));
    ImageIcon mapIcon = new ImageIcon(Clio.getImageURL("nvtrig.gif"));
    ImageIcon queryIcon = new ImageIcon(Clio.getImageURL("genQuery.gif"));

    ImageIcon dataViewerIcon = new ImageIcon(Clio.getImageURL("DataViewer.gif"));

    // Tab indices follow the order of these calls: Source 0, Target 1, Schema View 2 and Query 3,
    // added below; loadFrom2 relies on index 2. The target panel was built before the source panel
    // because the source panel is handed the target panel, and the target panel is handed the
    // schema viewer, which is why initSchemaViewer runs first.
    mainTabPane.addTab("Source", sourceIcon, sourcePane);
    mainTabPane.addTab("Target", targetIcon, targetPane);
    mainTabPane.addTab("Schema View", mapIcon, schemaViewer);

    // Add the query pane:
    queryPanel = new JQueryPanel(clioModel);
    mainTabPane.addTab("Query", queryIcon, queryPanel);

    mainTabPane.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2,
                                                          Color.black));
    cPane.add(mainTabPane, "Center");
    cPane.setBackground(Color.white);

    // Create a tool bar
    JToolBar toolBar = createToolBar();
    cPane.add(toolBar, "North");

    /*************************************** Status bar at the bottom ***********/
    JPanel stBar = new JPanel();
    stBar.setLayout(new BoxLayout(stBar,BoxLayout.X_AXIS));
    stBar.add(Box.createHorizontalStrut(5));
    connStatus = new JLabel("No Connection");
    connStatus.setForeground(Color.black);
    connStatus.setFont( new Font("Helvetica", Font.BOLD, 11) );
    connStatus.setVisible(false);
    // A JLayeredPane has no layout manager, so the label needs this explicit 450 by 16 size to
    // take up any space once it is made visible; it starts hidden.
    connStatus.setSize(450, 16);
    JLayeredPane layers = new JLayeredPane();
    layers.add(connStatus);
    stBar.add(layers);
    // Glue takes the free width and pushes the file label to the right end of the bar.
    stBar.add(Box.createGlue());
    fileStatus = new JLabel("No File");
    fileStatus.setForeground(Color.black);
    fileStatus.setFont( new Font("Helvetica", Font.BOLD, 11) );
    stBar.add(fileStatus);
    stBar.add(Box.createHorizontalStrut(5));
    cPane.add(stBar, "South");
    setupMenus();
    // Fixed initial window of 975 by 650 pixels, placed 30 pixels in from the top-left corner of
    // the screen.
    Dimension d = new Dimension(975,650);
    this.setSize(d);
    this.setLocation(30,30);
    
    // Replaces the frame background given to the tab pane earlier with the shared bgColor.
    mainTabPane.setBackground(bgColor);

    // Debugging aid that reports the target tree size; never scheduled.
    Runnable t = new Runnable() {
        public void run () {
          System.out.println("Target size = " + getCurrentSchemaViewer().getTargetTree().getBounds());
        }
      };
  }

  /**
   * Overridable hook; initWith calls it before the panels exist, and both the target panel and the
   * tool bar take this viewer.
   */
  protected void initSchemaViewer(ClioModel clioModel) {
    schemaViewer = new SchemaViewer(clioModel);
  }
  
  
  public ClioModel getModel() {
    return clioModel;
  }
  
  
  /** Overall tool bar construction... invoking methods to do details
      of construction.
   */
  protected JToolBar createToolBar() {
    
    // Assembly order: New, Open and Save, then the schema viewer's buttons, then browse and
    // discover (outside release mode only), then Generate Query, which is always present.
    JToolBar toolBar = new JToolBar("Clio's Toolbar");
    toolBar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    Dimension separatorSpace = new Dimension(16, 1);
    toolBar.setFloatable(true);
    
    JButton newButton = createImageButton(Clio.loadImage("New16.gif"));
    newButton.setToolTipText("New Mapping");
    
    // New, Open and Save call the same methods as the matching File menu items, so both routes
    // behave the same way.
    newButton.addActionListener(new ActionListener() {
        
        public void actionPerformed(ActionEvent e) {
          restartState();
        }

      } );
    
    // open button
    JButton openButton = createImageButton(Clio.loadImage("Open16.gif"));
    openButton.setToolTipText("Read Mappings from File");
    
    openButton.addActionListener(new ActionListener() {
        
        public void actionPerformed(ActionEvent e) {
          load();
        }
        
      } );
    // save button
    JButton saveButton = createImageButton(Clio.loadImage("Save16.gif"));
    saveButton.setToolTipText("Save Mappings to File");
    
    saveButton.addActionListener(new ActionListener() {
        
        public void actionPerformed(ActionEvent e) {
          save();
        }
        
      } );
    
    toolBar.add(newButton);
    toolBar.add(openButton);
    toolBar.add(saveButton);
    toolBar.addSeparator(separatorSpace);
    // Add the rest from Schema Viewer:
    AbstractButton[] appButtons = schemaViewer.getFrameButtons();
    
    Dimension dim = new Dimension(20, 20);
    
    // Null entries in the viewer's array mark separator positions; each other button gets the
    // shared 20 by 20 size, the background and an etched border.
    for (int i = 0; i < appButtons.length; i++) {
      
      if (appButtons[i]==null)
        toolBar.addSeparator(separatorSpace);
      else {
        appButtons[i].setBackground(bgColor);
        appButtons[i].setSize(dim);
        appButtons[i].setPreferredSize(dim);
        appButtons[i].setBorder(BorderFactory.createEtchedBorder());
        toolBar.add(appButtons[i]);
        // The button whose action command equals JTCOVER is followed by an extra default-size
        // separator, which sets it apart from the next group.
        if (appButtons[i].getActionCommand().equals(JTCOVER)) {
          JMenuItem grpRotate = new JMenuItem(JTCOVER, KeyEvent.VK_N);
          grpRotate.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK, false));
          toolBar.addSeparator();
        }
      }
    }
    toolBar.addSeparator(separatorSpace);
    
    // Discover buttons:
    schemaBrowseButton = createImageButton(Clio.loadImage("discoverSmall.gif"));
    schemaBrowseButton.setToolTipText("Browse Schema");
    
    schemaBrowseButton.setEnabled(true);
    
    schemaBrowseButton.addActionListener(new ActionListener() {
        
        public void actionPerformed(ActionEvent e) {
          // Only the first source schema is examined: with no source schemas the click does
          // nothing, and a non-relational first schema only reports an error.
          Iterator s = clioModel.getSchemaManager().getSourceSchemas().iterator();
          
          if (!s.hasNext()) {
            return;
          }
          
          SchemaWrapper sourceSchema = (SchemaWrapper) s.next();
          
          if (!(sourceSchema instanceof RDBSchemaWrapper)) {
            error("Schema Browser can only be used on relational schemas.");
            return;
          }
          ((ClioTreeTable) schemaViewer.getSourceTree()).createBrowser().setVisible(true);
        }
        
      } );
    
    discoverButton = createImageButton(Clio.loadImage("minDepSmall.gif"));
    discoverButton.setToolTipText("Discover Dependencies");
    discoverButton.setEnabled(false);
    
    // releaseMode hides these two buttons, but both were created above, so the fields are set
    // either way.
    if (!Clio.releaseMode) {
      toolBar.add(schemaBrowseButton);
      toolBar.add(discoverButton);
      toolBar.addSeparator(separatorSpace);
    }
    
    queryButton = createImageButton(Clio.loadImage("genQuerySmall.gif"));
    queryButton.setToolTipText("Generate Query");
    
    queryButton.addActionListener(new ActionListener() {
        
        public void actionPerformed(ActionEvent e) {
          queryButtonPressed(clioModel);
        }
        
      } );
    toolBar.add(queryButton);
    
    toolBar.setBackground(bgColor);
    return toolBar;
    
  }

  /** Create a generic image button:
   */
  protected JButton createImageButton(ImageIcon image) {
    // Every image button gets the same 20 by 20 actual and preferred size, because the tool bar
    // lays its buttons out by preferred size.
    Dimension dim = new Dimension(20, 20);
    JButton button = new JButton(image);
    button.setSize(dim);
    button.setPreferredSize(dim);
    button.setBackground(bgColor);
    button.setBorder(BorderFactory.createEtchedBorder());
    return button;
  }

  /**
   * A divider below 10 pixels is treated as collapsed and replaced by a default: for example, 4
   * becomes SchemaViewer.DEMO_SOURCE_WIDTH in demo mode and SchemaViewer.SOURCE_WIDTH otherwise,
   * while 10 or more is set back to its own value; clioState is not read.
   */
  public void changeSource(ClioState clioState) {
    // Reset the size of the splitpane
    int dividerLocation = schemaViewer.getSplitPane().getDividerLocation();

    // Set width to something meaningful
    if (dividerLocation < 10) {
      dividerLocation = (Clio.inDemoMode ? SchemaViewer.DEMO_SOURCE_WIDTH : SchemaViewer.SOURCE_WIDTH);
    }
    schemaViewer.getSplitPane().setDividerLocation(dividerLocation);

    // And finally, ...
    repaint();
  }

  public void changeTarget(ClioState clioState) {
    // Columns are adjusted before the correspondences are erased, and the final repaint also
    // refreshes the file status label, because repaint is overridden.
    schemaViewer.adjustColumns();

    // Erase any correspondences because the target has just changed
    // directly and visually from the display (and so those
    // correspondences should be erased).
    schemaViewer.eraseCorrespondences();

    // And finally, ...
    repaint();
  }

  /**
   * Shows the two scripts from getUnionXSLTs, element 0 as the first and element 1 as the second,
   * then brings the query tab forward; it always returns true.
   */
  private boolean calculateXSLT(){
    MappingState map = clioModel.getMappingState();
    String[] query = map.getUnionXSLTs();
    String distinctQuery = null;
    
    writeRemDuplicatesQueryToFile(distinctQuery);
    queryPanel.showQuery(query[0],query[1],"First Script",
                         "Second Script");
    mainTabPane.setSelectedComponent(queryPanel);
    return true;
  }
  /**
   * Writes to distinct.xslt in the process's working directory and replaces any existing file; an
   * IOException is only printed and does not reach the caller.
   */
  private void writeRemDuplicatesQueryToFile(String query){
    File queryFile = new File("distinct.xslt");
    try{
      FileWriter writer = new FileWriter(queryFile);
      writer.write(query);
      writer.close();
    }catch(IOException e){System.out.println("Writing query file: "+e);}
  }
  /**
   * In this class it always returns true, so stateChanged does not take its early return; a
   * subclass can override it to report failure.
   */
  protected boolean calculateQuery() {
    queryButtonPressed(clioModel);
    return true;
  }


  /**
   * Reads the panel's query type on each press, so a type chosen in the query panel applies from
   * the next press on. Types 1 and 2 get both scripts from the panel itself, types 0 and 3 come
   * from the mapping state with an empty second pane, and any other value shows nothing new but
   * still switches tabs.
   */
  public void queryButtonPressed(ClioModel clioModel) {
    MappingState map = clioModel.getMappingState();
    String[] query = new String[2];

    // Query types: 0 = XQuery, 1 = XSLT, 2 = XSLT with MU, 3 = SQL
    if (queryPanel.queryType == 0) {
      query[0] = map.getUnionXQueries();
      queryPanel.showQuery(query[0],"","XQuery","Result");
    } else if (queryPanel.queryType == 1) {
      query = queryPanel.calculateXSLT();
      queryPanel.showQuery(query[0],query[1],"First Script","Second Script");
    } else if (queryPanel.queryType == 2) {
      query = queryPanel.calculateXSLTwMU();
      queryPanel.showQuery(query[0],query[1],"First Script","Second Script");
    } else if (queryPanel.queryType == 3) {
      query[0] = map.getUnionSQLQueries();
      queryPanel.showQuery(query[0],"","SQL 92","");
    }
    // When the query tab is already selected this does not re-enter stateChanged, because the
    // selection model fires only when the index actually changes.
    mainTabPane.setSelectedComponent(queryPanel);
  }


  /** Setup the menu bar
   */
  protected void setupMenus() {

    // Note: GuiActionListener used for Undo/Redo mappings.
    GuiActionListener mal = new GuiActionListener(clioModel);
    
    // The one GuiActionListener built above is shared by Undo, Redo and Expression Editor in the
    // Mappings menu.
    JMenu fileMenu = setupFileMenu();
    JMenu dbMenu = setupDbMenu();
    JMenu corrMenu = setupCorrMenu(mal);
    JMenu helpMenu = setupHelpMenu();

    JMenuBar menuBar = new JMenuBar();
    menuBar.add(fileMenu);
    menuBar.add(dbMenu);
    menuBar.add(corrMenu);
    menuBar.add(helpMenu);
    setJMenuBar(menuBar);

    menuBar.setBackground(bgColor);

    // Get the submenus:
    for (int j = 0; j < menuBar.getMenuCount(); j++) {
      // Only the top-level menus and their direct items are recoloured; the items inside the
      // nested Delete Mapping submenu keep the default background.
      menuBar.getMenu(j).setBackground(bgColor);
      for(int i = 0; i < menuBar.getMenu(j).getMenuComponentCount(); i++) {
        menuBar.getMenu(j).getMenuComponent(i).setBackground(bgColor);
      }
    }
  }

  /** Note: @see #SAVE_FILE_ENDING
   */
  protected JMenu setupFileMenu() {
    JMenu fileMenu = new JMenu("File");
    fileMenu.setMnemonic(KeyEvent.VK_F);

    JMenuItem newwork = new JMenuItem("New", KeyEvent.VK_N);
    newwork.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK, false));
    newwork.addActionListener(new ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          restartState();
        }
      } );
    JMenuItem openwork = new JMenuItem("Load State...", KeyEvent.VK_L);
    openwork.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK, false));
    openwork.addActionListener(new ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          load();
        }
      } );

    JMenuItem savework = new JMenuItem("Save State...", KeyEvent.VK_S);
    savework.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK, false));
    savework.addActionListener(new ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          save();
        }
      } );

    JMenuItem saveAsWork = new JMenuItem("Save State As...", KeyEvent.VK_A);
    saveAsWork.addActionListener(new ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          saveAs();
        }
      } );

    JMenuItem exportWork = new JMenuItem("Export...", KeyEvent.VK_E);
    exportWork.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK, false));
    exportWork.addActionListener(new ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          export();
        }
      } );

    // In release mode New is left out of the menu, but the tool bar's New button still calls
    // restartState.
    if (!Clio.releaseMode)
      fileMenu.add(newwork);
    fileMenu.add(openwork);
    fileMenu.add(savework);
    fileMenu.add(saveAsWork);
    fileMenu.addSeparator();
    fileMenu.add(exportWork);
    fileMenu.addSeparator();

    JMenuItem exit = new JMenuItem("Exit", 'x');
    exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK, false));
    exit.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          exit();
        }
      } );
    fileMenu.add(exit);

    return fileMenu;
  }


  protected JMenu setupDbMenu() {
    JMenu dbMenu = new JMenu("Database");
    dbMenu.setMnemonic(KeyEvent.VK_D);

    connect = new JMenuItem("Connect to DB2...", KeyEvent.VK_C);
    disconnect = new JMenuItem("Disconnect", KeyEvent.VK_C);
    loadSource = new JMenuItem("Select Sources...", KeyEvent.VK_S);
    loadTarget = new JMenuItem("Select Targets...", KeyEvent.VK_T);

    assignSourceData = new JMenuItem("Assign Source Data...", KeyEvent.VK_A);
    assignTargetData = new JMenuItem("Assign Target Data...", KeyEvent.VK_D);

    createSampleInstances = new JMenuItem("Create XML files from RDB sample");
    createInstances = new JMenuItem("Create XML files from full RDB");
    createSignatures = new JMenuItem("Create Signatures");


    // Mnemonics:
    connect.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK, false));
    // Add the menu items:

    if (!Clio.releaseMode)
      dbMenu.add(connect);
    connect.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // 0 requests a connection
          sourcePane.connButtonPressed(0);
        }
      } );


    // Disconnect, Select Sources and Select Targets start disabled; connectionDependencies
    // switches all three together.
    disconnect.setEnabled(false);
    if (!Clio.releaseMode)
      dbMenu.add(disconnect);
    disconnect.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // 1 closes the connections
          sourcePane.connButtonPressed(1);
        }
      } );

    if (!Clio.releaseMode)
      dbMenu.addSeparator();
    // Select elements:
    loadSource.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK, false));

    loadSource.setEnabled(false);
    if (!Clio.releaseMode)
      dbMenu.add(loadSource);
    loadSource.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // A fresh selection dialog is constructed on every click, and no reference to it is
          // kept.
          new Dlg_SelectSchema(clioModel, SchemaManager.SOURCE_SCHEMA);
        }
      } );


    loadTarget.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.ALT_MASK, false));

    loadTarget.setEnabled(false);
    loadTarget.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          new Dlg_SelectSchema(clioModel, SchemaManager.TARGET_SCHEMA);
        }
      } );

    if (!Clio.releaseMode) {
      dbMenu.add(loadTarget);
      dbMenu.addSeparator();
    }
    
    // Unlike the connection items, the data assignment and instance creation items are shown in
    // release mode too and are always enabled.
    assignSourceData.setEnabled(true);
    dbMenu.add(assignSourceData);
    assignSourceData.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          assignSourceInstance();
        }
      } );

    assignTargetData.setEnabled(true);
    dbMenu.add(assignTargetData);
    assignTargetData.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          assignTargetInstance();
        }
      } );

    // Create sample Instances
    createSampleInstances.setEnabled(true);
    dbMenu.add(createSampleInstances);
    createSampleInstances.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Passing true asks for files built from an RDB sample; the returned file list is
          // ignored here, unlike in the full variant below, which passes false.
          clioModel.getSchemaManager().createInstances(true, null);
        }
      } );
    
    // Create Full Instances
      createInstances.setEnabled(true);
      dbMenu.add(createInstances);
      createInstances.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            Vector files = clioModel.getSchemaManager().createInstances(false, null);
            
            // Builds one indented line per created file with its absolute path: two files give the
            // heading plus two lines, and an empty vector shows only the heading.
            String fileNames = "The data was stored as\n";
            
            for (int i=0; i < files.size(); i++)
              fileNames += "   " + ((File) files.elementAt(i)).getAbsoluteFile() + "\n";
            
            message(fileNames);
          }
        } );
      
      createSignatures.setEnabled(true);
      dbMenu.add(createSignatures);
      // This listener is given the frame rather than the model.
      createSignatures.addActionListener(new CreateSignaturesListener(this));
      
      return dbMenu;
  }

  /**
   * The chooser starts in the working directory; a null selection leaves the schema manager
   * untouched and returns false, otherwise the file is added as source data and true is returned.
   */
  public boolean assignSourceInstance() {
    XMLFileChooser chooser =
      new XMLFileChooser(".",
                         "Assign Source XML Instance");
    File source = chooser.getSelectedFile();
    if (source != null) {
      clioModel.getSchemaManager().addSourceData(source);
      return true;
    }
    return false;
  }

  /**
   * Same flow as assignSourceInstance, but the chosen file is added as target data.
   */
  protected boolean assignTargetInstance() {
    XMLFileChooser chooser =
      new XMLFileChooser(".",
                         "Assign Target XML Instance");
    File target = chooser.getSelectedFile();
    if (target != null) {
      clioModel.getSchemaManager().addTargetData(target);
      return true;
    }
    return false;
  }

  protected JMenu setupCorrMenu(ActionListener mal) {
    JMenu corrMenu = new JMenu("Mappings");
    corrMenu.setMnemonic(KeyEvent.VK_M);
    JMenuItem a2aAdd = new JMenuItem(MAPADD, KeyEvent.VK_C);
    a2aAdd.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.CTRL_MASK, false));
    corrMenu.add(a2aAdd);

    JMenu deleteMenu = new JMenu(MAPDEL);
            
    JMenuItem a2aDelAll = new JMenuItem(MAPDELALL);
    JMenuItem a2aDelThis = new JMenuItem(MAPDELTHIS);
    JMenuItem removeAllCorrespondences = new JMenuItem(REMOVEMAP);
            
    deleteMenu.add(a2aDelAll);
    deleteMenu.add(a2aDelThis);
    deleteMenu.add(removeAllCorrespondences);
    // One DeleteMapActionListener serves all three delete items; since a JMenuItem's action
    // command defaults to its label, it receives MAPDELALL, MAPDELTHIS or REMOVEMAP.
    DeleteMapActionListener deleteListener = new DeleteMapActionListener(clioModel);
    a2aDelAll.addActionListener(deleteListener);
    a2aDelThis.addActionListener(deleteListener);
    removeAllCorrespondences.addActionListener(deleteListener);
    // The delete submenu is attached only outside release mode, but its items and listener are
    // built in every mode.
    if (!Clio.releaseMode)
      corrMenu.add(deleteMenu);

    CorrespondenceMaker mapListener = new CorrespondenceMaker(clioModel);

    a2aAdd.addActionListener(mapListener);

    JMenuItem undo = new JMenuItem(MAPUNDO, KeyEvent.VK_U);
    // Ctrl+Z triggers undo; redo below has a mnemonic but no accelerator.
    undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK, false));
    undo.addActionListener(mal);
    corrMenu.add(undo);
    JMenuItem redo = new JMenuItem(MAPREDO, KeyEvent.VK_R);
      
    redo.addActionListener(mal);
    corrMenu.add(redo);

    JMenuItem vcEditFunction = new JMenuItem(MAPFUNC, KeyEvent.VK_F);
    vcEditFunction.addActionListener(mal);
    vcEditFunction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK, false));
    corrMenu.add(vcEditFunction);

    // Chasing mappings options:
    corrMenu.addSeparator();

    // Display options:
    JMenuItem a2aAll = new JMenuItem(MAPDISPLAYALL);
    JMenuItem a2aAllGroup = new JMenuItem(MAPDISPLAYJT);
      
    if (!Clio.releaseMode) {
        corrMenu.add(a2aAll);
        corrMenu.add(a2aAllGroup);
        corrMenu.addSeparator();
    }
    
    addOptionsMenuItem(corrMenu, mal);
    
    return corrMenu;
  }

  /**
   * Each click builds a new options dialog owned by this frame and shows it; no dialog instance is
   * kept between clicks.
   */
  protected void addOptionsMenuItem(JMenu corrMenu, ActionListener aListen) {
    JMenuItem options = new JMenuItem("Options", KeyEvent.VK_O);
    corrMenu.add(options);
    options.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JDialog optionsDialog = new Dlg_ClioOptions(ClioGUI.this, clioModel);
          optionsDialog.show();
        }
      });
  }

  protected JMenu setupHelpMenu() {
    JMenu helpMenu = new JMenu("Help");
    helpMenu.setMnemonic(KeyEvent.VK_H);

    // The help option is read once, while the menu is built, so changing it later does not add or
    // remove Contents and its separator until the menus are built again.
    if (getOptions().getEnableHelp()) {
      HelpManager helpManager = new HelpManager(this);
      JMenuItem contents = new JMenuItem("Contents...", KeyEvent.VK_C);
      contents.addActionListener(new HelpContentsListener(helpManager));
      helpMenu.add(contents);
      helpMenu.addSeparator();
    }

    JMenuItem about = new JMenuItem("About Clio...", KeyEvent.VK_A);
    about.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Dlg_AboutClio aboutClio = new Dlg_AboutClio(ClioGUI.this);
          aboutClio.show();
        }
      } );
    helpMenu.add(about);
    return helpMenu;
  }

  protected JQueryPanel getQueryPanel() {
    return queryPanel;
  }

  protected JTabbedPane getTabbedPane() {
    return mainTabPane;
  }
  
  public ClioOptions getOptions() {
    return clioModel.getOptions();
  }
  

  public MappingState getClioState() {
    return clioModel.getMappingState();
  }


  /**
   * Every repaint request refreshes the file label first, so code that changes the file field or
   * the saved flag only needs to call repaint.
   */
  public void repaint() {
    setStatusBar();
    super.repaint();
  }

  /**
   * The dialog is built once and reused; later calls hide it, refresh its contents from the model
   * and show it again, which brings it to the front.
   */
  protected void displayEngineMessages() {
    if (engMsgDlg == null) {
      engMsgDlg = new Dlg_DisplayEngineMessages(clioModel);
    } else {
      engMsgDlg.setVisible(false);
      engMsgDlg.refresh(clioModel);
    }
    engMsgDlg.setVisible(true);
  }

  /**
   * Get The Main SchemaViewer Object
   */
  public SchemaViewer getCurrentSchemaViewer() {
    return schemaViewer;
  }


  protected void connectionDependencies(boolean enabled) {
    try {
      disconnect.setEnabled(enabled);
      loadSource.setEnabled(enabled);
      loadTarget.setEnabled(enabled);
    } catch (Exception npe) {
      // NPE may be thrown when these menu items have not been created yet.
    }
  }
  
  
  
  /**
   * restart Main State
   */
  protected void restartState() {
    // Check for saved work first:
    if (clioModel.getMappingState().needsSaving() &&
        !confirmOverwrite()) {
      // Unsaved work plus a cancelled save prompt aborts the restart; answering No to saving lets
      // it continue.
      return;
    }

    String mesg = "Do you want to restart with no schemas loaded or "
      + "simply remove all mappings (schemas remain)?";
    Object[] options = {"Clean Restart", "Erase mappings only",
    "Cancel Restart" };
    // showOptionDialog returns the index of the clicked entry in options, so 0 is Clean Restart, 1
    // is Erase mappings only and 2 is Cancel Restart; closing the window yields CLOSED_OPTION.
    int answer = JOptionPane.showOptionDialog(this,
                                              mesg,
                                              "Restarting Clio",
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.QUESTION_MESSAGE,
                                              null, // icon
                                              options,
                                              options[0]);
    // Dialog closed or restart cancelled:
    if (answer == JOptionPane.CLOSED_OPTION ||
        answer == 2) {
      return;
    }

    if (answer == 0) {
      reboot();
    } else if (answer == 1) {
      try {
        // Errors while erasing go to standard error only; the user sees no dialog.
        eraseMappingsOnly();
      } catch (Exception ioe) {
        System.err.println("Cannot remove correspondence: " + ioe);
        ioe.printStackTrace();
      }
    }
  }

  /**
   * Removes all mappings; the schemas remain (New's "Erase mappings only", Delete entire mapping).
   */
  protected void eraseMappingsOnly() throws Exception {
    // Save to a temp file:
    String tempFilename = new String("__00delTemp.clio");
    // Mappings are dropped by a round trip: the state is saved without VCs to a temporary file in
    // the working directory and loaded back, so the model then holds only what saveStateWithoutVCs
    // wrote.
    File f = new File(tempFilename);
    clioModel.saveStateWithoutVCs(f);
    clioModel.loadState(f);
    // Remove the temp file and worry about repainting:
    f.delete();
    // The viewer is restarted after the reload so that it reflects the new state, and the repaint
    // also updates the status label.
    clioModel.getSchemaViewer().restartSchemaViewer(clioModel);
    clioModel.getFrame().repaint();
  }

  protected File load() {

    // Check for unsaved changes:
    if (clioModel.getMappingState().needsSaving() &&
        !confirmOverwrite()) {
      return null;
    }
    
    // Get the file to be loaded:
    JFileChooser fileChooser = new JFileChooser(new File("."));
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    FileFilter ff = new LoadStateFileFilter();
    FileFilter h = new LoadStateHelperFilter();
    fileChooser.addChoosableFileFilter(ff);

    int answer = fileChooser.showOpenDialog(this);
    if (answer == JFileChooser.CANCEL_OPTION)
      return null;

    File loadFile = fileChooser.getSelectedFile();

    // What was selected?
    if (loadFile == null || loadFile.isDirectory()) {
      return null;
    }

    if (!loadFile.exists()) {
      error("Cannot find file '" + loadFile + "'.");
      return null;
    }

    // Now we are ready to do something:
    clioModel.getSchemaViewer().eraseAllLines();
    // Existing lines are erased before the background load starts, and the file is returned at
    // once, before loading has finished.
    loadFrom(loadFile);

    return loadFile;
  }

  public void reboot() {
    Object lockToken = null;
    try {
      // The exclusive lock covers only the model reboot, and the viewer restart runs after the
      // release; unlike restartState, reboot neither asks about unsaved work nor touches the file
      // field.
      lockToken = clioModel.getLock().acquireExclusive();
      clioModel.reboot();
      clioModel.getLock().release(lockToken);
      // Get a new schema viewer:
      clioModel.getSchemaViewer().restartSchemaViewer(clioModel);
    } catch (InterruptedException e) {
      clioModel.getLock().release(lockToken);
    }
  }
  
  public void loadFrom2(File loadFile) {
    Object lockToken = null;
    // Set before loading; a load that fails clears it, so Save asks for a name and never writes
    // over the file that could not be read.
    file = loadFile;
    try {
      // Reads the state on the calling thread under the model's exclusive lock; the schema viewer
      // is restarted only after the lock has been released.
      lockToken = clioModel.getLock().acquireExclusive();
      clioModel.loadState(file);
      clioModel.getLock().release(lockToken);
      // Get a new schema viewer:
      clioModel.getSchemaViewer().restartSchemaViewer(clioModel);
    } catch (FileNotFoundException fnfe) {
      file = null;
      error("File '" + loadFile + "' not found.");
      System.err.println(fnfe);
      clioModel.getLock().release(lockToken);
      return;
    } catch (Exception ioe) {
      file = null;
      // Any failure other than a missing file is reported as a file from an earlier version,
      // whatever its cause, and the stack trace goes to standard error.
      error("File saved in earlier version of Clio and cannot be read.");
      System.err.println(ioe);
      ioe.printStackTrace();
      clioModel.getLock().release(lockToken);
      return;
    }
    // Index 2 is the Schema View tab, the third one added in initWith, so a successful load ends
    // on the mapping display; both error paths return before this and leave the current tab
    // selected.
    mainTabPane.setSelectedIndex(2);
    repaint();
  }

  /**
   * Load the mappings from a file in a background thread
   * @param loadFile to be loaded from
   */
  public void loadFrom(File loadFile) {
    // Assigned before the thread starts, because the thread receives only this frame. The field
    // stays set unless the load fails, and setStatusBar shows it.
    file = loadFile;

    // Runs asynchronously, so loadFrom returns before the state has been read.
    Thread t = new LoadStateThread(this);
    t.start();
  }

  
  /**
   * Save the mappings in file, asking for a file name if none is set yet
   * @return false if no file was chosen, true once the save has run
   */
  protected boolean save(){
    // A null file means nothing has been saved or loaded yet, so the user is asked for a name
    // first. True means the save has run, not that writing succeeded.
    if (file == null)
      return saveAs();
    else {
      Thread t = new SaveStateThread(this);
      // Calling run() rather than start() executes the save on the calling thread, so the save has
      // finished when this method returns and callers such as exit can terminate right after.
      t.run();
    }
    return true;
  }

  protected boolean saveAs(){
    JFileChooser fileChooser = new JFileChooser(new File("."));
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    FileFilter ff = new SaveStateFileFilter();
    fileChooser.addChoosableFileFilter(ff);

    int answer = fileChooser.showSaveDialog(this);
    if (answer == JFileChooser.CANCEL_OPTION)
      return false;

    File saveAs = fileChooser.getSelectedFile();

    // What was selected?
    if (saveAs == null || saveAs.isDirectory()) {
      // A missing or directory selection clears file, so the next save asks for a name again.
      file = null; // reset
      return false;
    }

    // Without ending?  If so, add the default file ending:
    String selectedName = saveAs.getName();
    // Only the last path element is checked, so a dot in a folder name does not count: work
    // becomes work.clio, while map.v2 is kept as it is.
    if (selectedName.indexOf(".") < 0) {
      saveAs = new File(saveAs.getPath() + SAVE_FILE_ENDING);
    }

    file = saveAs;

    // With file now non-null, this call goes straight to the save thread instead of coming back to
    // saveAs.
    return save();
  }

  protected boolean export(){
    JFileChooser fileChooser = new JFileChooser(new File("."));
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    FileFilter ff = new ExportFileFilter();
    fileChooser.addChoosableFileFilter(ff);

    int answer = fileChooser.showSaveDialog(this);
    if (answer == JFileChooser.CANCEL_OPTION)
      return false;

    File exportAs = fileChooser.getSelectedFile();

    // What was selected?
    if (exportAs == null || exportAs.isDirectory()) {
      return false;
    }

    // Without ending?  If so, add the default file ending:
    String selectedName = exportAs.getName();
    if (selectedName.indexOf(".") < 0) {
      // Same rule as in saveAs, but with .xml: report becomes report.xml, while data.txt stays
      // data.txt.
      exportAs = new File(exportAs.getPath() + ".xml");
    }

    exportFile = exportAs;

    Thread t = new ExportThread(this);
    // Unlike save, export runs on a new thread, so true is returned before the export has been
    // written.
    t.start();

    return true;
  }
  

  /** Has to pop up an input dialog for a file name to save to (in the
   * case of a new mapping being created). If a file name was given,
   * then save that file. If not, then don't change anything.
   */ 
  protected boolean confirmOverwrite(){
    // Yes saves and passes on save's result, so cancelling the Save As chooser also cancels the
    // caller; No returns true and lets the caller discard the work; Cancel returns false. Closing
    // the dialog gives CLOSED_OPTION, which matches neither test and so goes on to save.
    int answer = JOptionPane.showConfirmDialog(this,
                                               "Do you want to save your current work?",
                                               "Exit Requested",
                                               JOptionPane.YES_NO_CANCEL_OPTION);

    if(answer == JOptionPane.CANCEL_OPTION) {
      return false;
    }
    else if (answer == JOptionPane.NO_OPTION) {
      return true;
    }

    return save();
  }

  protected void setStatusBar(){
    // The trailing marker is (*) while the mapping state needs saving and four spaces otherwise;
    // for example, an unsaved edit to work.clio shows File: work.clio (*).
    if (file != null){
      fileStatus.setText("File: " + file+
                         (clioModel.getMappingState().needsSaving() ? " (*)" : "    ")
                         );
    }else{
      fileStatus.setText("No File"+
                         (clioModel.getMappingState().needsSaving() ? " (*)" : "    ")
                         );
    }
    fileStatus.repaint();
  }
  
  /**
   * Overriding the processing of window events. Here, we set up that
   * save work must be done if need be.
   */
  protected void processWindowEvent(WindowEvent e) {
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      // When the prompt returns false, the closing event is dropped without reaching the
      // superclass, so the window stays open; otherwise the superclass handles the close and
      // doexit stops the process.
      if (clioModel.getMappingState().needsSaving()) {
        if (!confirmOverwrite())
          return;
        super.processWindowEvent(e);
        doexit(0);
      }
      else {
        // so that we don't enter complaints on broadcasting the event.
        super.processWindowEvent(e);
        doexit(0);
      }
    } 
    // Reached for every event other than closing; with the default doexit, neither closing branch
    // comes back to this line.
    super.processWindowEvent(e); // Do now for sure
  }

  /** Apply modification upon different systems, like
      server version and stand-alone version. For example,
      the server version's call should not stop the system
  */  
  protected  boolean exit() {
    // Returns false only when the user backs out of saving; true is reached only if doexit
    // returns, since the default calls System.exit.
    if(clioModel.getMappingState().needsSaving()) {
      if (!confirmOverwrite())
        return false;
      doexit(0);
    } else
      doexit(0);
    return true;
  }
  
  // Stop the system: could be re-assigned dynamically
  void doexit(int eval) {
    // Package-private and not final, so a subclass in this package can override it; both exit and
    // processWindowEvent end the program through here.
    System.exit(eval);
  }

  
  // Reacts to tab changes of the main tabbed pane:
  public void stateChanged(ChangeEvent e) {
    
    if (debug)
      System.out.println("ClioGUI: Detected a state change for " +
                         mainTabPane.getSelectedComponent().getClass().getName());
    
    // Calculate the query for this knowledge:
    if (mainTabPane.getSelectedComponent() instanceof JQueryPanel) {
      // Opening the query tab recomputes the query for the panel's current type from the current
      // mappings before the tab is shown.
      if (!calculateQuery())
        return; // Don't change the state
    }
  }

  public boolean isApplet() {
    return false;
  }
  
}
