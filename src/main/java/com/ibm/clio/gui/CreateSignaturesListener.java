package com.ibm.clio.gui;

import com.ibm.clio.db.SchemaManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

/**
 * Database > Create Signatures: the matcher of the Schema View learns the values of the
 * source and target leaves from the assigned source and target data.
 */
public class CreateSignaturesListener implements ActionListener {

  protected ClioGUI gui;

  public CreateSignaturesListener(ClioGUI gui) {
    this.gui = gui;
  }

  public void actionPerformed(ActionEvent e) {
    SchemaManager sm = gui.getModel().getSchemaManager();
    File source = sm.getSourceData();
    File target = (sm.getTargetSchemas().size() > 0) ? sm.getTargetData() : null;
    if (source == null || target == null) {
      gui.message("Please assign source and target data first (Database > Assign Source Data... and Assign Target Data...).");
      return;
    }
    try {
      int leaves = gui.getModel().getSchemaViewer().getMatcher().createSignatures(source, target);
      gui.message("Signatures were created for " + leaves + " source and target attributes.");
    } catch (IOException ex) {
      gui.error(ex.toString());
    }
  }
}
