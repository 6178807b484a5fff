package com.ibm.clio.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Database > Create Signatures.
 */
public class CreateSignaturesListener implements ActionListener {

  protected ClioGUI gui;

  public CreateSignaturesListener(ClioGUI gui) {
    this.gui = gui;
  }

  public void actionPerformed(ActionEvent e) {
    throw new UnsupportedOperationException("not written yet");
  }
}
