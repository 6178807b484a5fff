/*
 * Action listener that ignores the event's details and asks the help manager given at construction
 * to display its contents.
 */
package com.ibm.clio.gui;

import com.ibm.clio.help.HelpManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Help > Contents... : shows the help contents.
 */
public class HelpContentsListener implements ActionListener {

  protected HelpManager helpManager;

  public HelpContentsListener(HelpManager helpManager) {
    this.helpManager = helpManager;
  }

  public void actionPerformed(ActionEvent e) {
    helpManager.showContents();
  }
}
