package com.ibm.clio.gui;

import java.io.File;
import java.io.IOException;

/**
 * Saves the state into the file the frame names (ClioGUI.file) away from the event thread.
 */
public class SaveStateThread extends Thread {

  protected ClioGUI gui;

  public SaveStateThread(ClioGUI gui) {
    super("Save State");
    this.gui = gui;
  }

  public void run() {
    File saveFile = gui.file;
    try {
      gui.clioModel.saveState(saveFile);
      gui.clioModel.getMappingState().setDirtyFlag(false);
      gui.repaint();
    } catch (IOException e) {
      e.printStackTrace();
      gui.error("Cannot save to '" + saveFile + "': " + e.getMessage());
    }
  }
}
