package com.ibm.clio.gui;

import java.io.File;

/**
 * Exports the mapping into the file the frame names (ClioGUI.exportFile) away from the event
 * thread.
 */
public class ExportThread extends Thread {

  protected ClioGUI gui;

  public ExportThread(ClioGUI gui) {
    super("Export");
    this.gui = gui;
  }

  public void run() {
    File exportFile = gui.exportFile;
    try {
      gui.getModel().export(exportFile);
      gui.message("The mapping was exported to\n   " + exportFile.getAbsolutePath());
    } catch (Exception e) {
      // export fails with an index error when no source or target schema is loaded
      e.printStackTrace();
      gui.error("Cannot export to '" + exportFile + "': " + e);
    }
  }
}
