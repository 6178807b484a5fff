package com.ibm.clio.gui;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * Saves the state into the file the frame names (ClioGUI.file). ClioGUI.save runs it to the end
 * (so that exit never cuts the file); a failure is shown once the save has returned.
 */
public class SaveStateThread extends Thread {

  protected ClioGUI gui;

  public SaveStateThread(ClioGUI gui) {
    super("Save State");
    this.gui = gui;
  }

  public void run() {
    final File saveFile = gui.file;
    try {
      gui.clioModel.saveState(saveFile);
      gui.clioModel.getMappingState().setDirtyFlag(false);
      gui.repaint();
    } catch (IOException e) {
      e.printStackTrace();
      final String mesg = "Cannot save to '" + saveFile + "': " + e.getMessage();
      SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            gui.error(mesg);
          }
        } );
    }
  }
}
