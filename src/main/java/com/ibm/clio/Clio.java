/*
 * Starts the application: main builds an instance from the command-line arguments, and the
 * protected constructor reads the working directory, the file separator and the demo and release
 * system properties into shared static fields. start then prints the release line and shows a
 * banner window while setup builds the model and its nested GUI, optionally loads a saved state
 * file named by the first argument, and makes the GUI visible; the banner is hidden afterwards
 * either way. The static helpers resolve images and other files through the system class loader
 * and throw an Error when a resource is missing.
 */
package com.ibm.clio;

import com.ibm.clio.gui.ClioBannerWindow;
import com.ibm.clio.gui.ClioGUI;
import com.ibm.clio.gui.ClioNestedGUI;
import com.ibm.clio.mappings.MappingState;

import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;

/***************************************************************/
/**
 * Clio Application Main Class
 * 
 * Creates the Clio Model (mapping state)
 * Creates the Clio GUI
 * Loads the Model with state provided in the arguments
 *
 **************************************************************/
public class Clio {
  public static final String RELEASEID = "YML-03-26-2003";
  public static final String ENV_DEMO_MODE = "com.ibm.clio.demo";
  public static boolean inDemoMode = false;
  public static boolean releaseMode = false;
  public static boolean useAttributeDistance = false;
  /**
   * Set by the constructor to the working directory plus a trailing separator, so callers can
   * append a file name directly.
   */
  public static String clioDir;                                           
  public static String fileSep;
  protected ClioBannerWindow banner;
  protected String cmdLineArgs[];
  public Clio(String argv[]) {
    this();
    cmdLineArgs = argv;
  }
  protected Clio() {
    File dir = new File(System.getProperty("user.dir"));
    fileSep = System.getProperty("file.separator");
    clioDir = new String(dir + fileSep);

    String demoMode = System.getProperty(ENV_DEMO_MODE);
    // Demo mode is on only when the property, trimmed and lower-cased, equals "true": " TRUE "
    // enables it, "yes" or an unset property does not.
    inDemoMode = (demoMode!=null&&demoMode.trim().toLowerCase().equals("true"));
    // Release mode depends only on the property being present, so any value, even an empty one,
    // turns it on.
    releaseMode = (System.getProperty("clio.ReleaseMode")!=null);
  }
  protected void start() {
    // The order matters: the banner is shown before setup does the slow model and GUI
    // construction, and it is removed only after setup returns.
    whoami();
    showBanner();
    setup();
    hideBanner();
  }
  
  protected void whoami(){
    System.out.print("Clio - Release "+RELEASEID);
    if(!releaseMode)
      System.out.println(" - DEVELOPMENT mode.");
    else
      System.out.println(" - Release mode.");
    System.out.println("Example Research Center, Springfield");
  }
  /**
   * If loading the state file throws, the stack trace is printed and the GUI is never made
   * visible, although start still hides the banner.
   */
  protected void setup() {
    ClioModel model = initModel();
    ClioGUI clioGUI = initGUI(model);
    String file = null;
    String[] args = cmdLineArgs;
    // Only the first argument is used as a state file; any further arguments are ignored.
    if(args.length>0)
      file = args[0];
    try {
      if(file!=null) {
        File savedstateFile = new File(file);
        clioGUI.loadFrom(savedstateFile);
      }
    }
    catch(Exception e) { e.printStackTrace(); return; }
    clioGUI.setVisible(true);
  }
  protected void showBanner() {
    banner = new ClioBannerWindow();
    banner.setVisible(true);
  }
  protected void hideBanner() {
    banner.setVisible(false);
    banner.dispose();
  }
  protected ClioModel initModel() {
    return new ClioModel();
  }
  protected MappingState initMappingState(ClioModel model) {
    return new MappingState(model);
  }
  protected ClioGUI initGUI(ClioModel model) {
    return new ClioNestedGUI(model);
  }
  protected void usage() {
    System.err.println("java com.ibm.clio.Clio [ statefile ]");
  }
  public static void main(String argv[]) {
    Clio clio = new Clio(argv);
    clio.start();
  }
  public static URL getImageURL(String name) {
    ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
    // Images are looked up under "images/" on the class path, so a name such as "x.gif" resolves
    // to "images/x.gif".
    URL imgURL = systemClassLoader.getSystemResource("images/"+name);
    if(imgURL==null)
      throw new Error("Image file '"+name+"' not found.");
    return imgURL;
  }
  public static URL getFileURL(String filename) {
    URL fileURL = ClassLoader.getSystemResource(filename);
    if(fileURL==null)
      throw new Error("Schema file '"+filename+"' not found.");
    return fileURL;
  }
  public static URL getResourceURL(String filename) {
    return getFileURL(filename);
  }
  public static ImageIcon loadImage(String name) {
    URL imgURL = getImageURL(name);
    return new ImageIcon(imgURL);
  }
}
