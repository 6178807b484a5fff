package com.ibm.clio.gui;

/**
 * Loads the state file the frame names (ClioGUI.file) away from the event thread.
 */
public class LoadStateThread extends Thread {

  protected ClioGUI gui;

  public LoadStateThread(ClioGUI gui) {
    super("Load State");
    this.gui = gui;
  }

  public void run() {
    gui.loadFrom2(gui.file);
  }
}
