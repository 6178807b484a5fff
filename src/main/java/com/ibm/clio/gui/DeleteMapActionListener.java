/*
 * Handles the delete-mapping commands. REMOVEMAP confirms with the user and erases all mappings
 * through the main frame. Any other command first checks that the current query has
 * correspondences and that a target attribute is selected. It then finds the correspondence with
 * that target path and, after confirmation, deletes it on a DeleteThread. The thread holds the
 * model's exclusive lock, shows the working dialog, updates the cover and view, and registers an
 * undo action.
 */
package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;
import com.ibm.clio.nrengine.ValueCorrespondence;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Deletes the current query's value correspondence whose target is the selected target attribute,
 * or all mappings, after the user confirms.
 */
public class DeleteMapActionListener implements ActionListener{

  ClioModel clioModel;
  /**
   * Created in actionPerformed before the delete thread starts, so the thread always finds a
   * dialog to show and hide.
   */
  private JWorkingDialog wDialog; 
	
  private JTreeTable currentSource() {
      return clioModel.getSchemaViewer().getSourceTree();
  }

  private JTreeTable currentTarget() {
      return clioModel.getSchemaViewer().getTargetTree();
  }
	
  private void error(String mesg) {
      JOptionPane.showMessageDialog
         (clioModel.getSchemaViewer(),  mesg, "Cannot delete mapping", JOptionPane.ERROR_MESSAGE);
  }

  public DeleteMapActionListener(ClioModel model) {
    clioModel = model;
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals(ClioGUI.REMOVEMAP)) {
      deleteAll();
      return;
    }
    // check if there's anything to actually delete
  	if (clioModel.getMappingState().getTotalNumberOfQueries() == 0) {
  		error("Nothing to delete."); 
  		return; 
  	}
  	
  	int qindex = clioModel.getMappingState().getCurrentQueryGlobalIndex();
  	Collection allVCs = clioModel.getMappingState().getValueCorrespondencesFor(qindex);
  	if (allVCs == null || allVCs.size() == 0) {
  		error("Nothing to delete."); 
  		return; 
  	}

    JTree targetTree = currentTarget().getTree();
    // The target row comes from the schema viewer's selected row rather than the tree's lead
    // selection, and is then turned into a path in the target tree.
    int targetLead = clioModel.getSchemaViewer().getSelectedRow();
    if (targetLead < 0) {
      error("Please select an attribute from the target schema.");
      return;
    }

    TreePath targetPathToSelection = targetTree.getPathForRow(targetLead);
    NestedTreeNode targetNode = (NestedTreeNode)targetPathToSelection.getLastPathComponent();
    if (!targetNode.isLeaf()) {
     error("The target selection must be an attribute.");
     return;
    }
    String targetXPath = targetNode.getXPath();

    ValueCorrespondence vc = null; 
    // Linear search for the first correspondence whose target path equals the selected XPath. vc
    // is reset on every miss, so after the loop null means no match. With targets [/a, /b] and /b
    // selected, the second one is kept.
    for (Iterator i = allVCs.iterator(); i.hasNext(); ) {
    	vc = (ValueCorrespondence)i.next();
    	if (vc.getTargetPath().equals(targetXPath)) {
    		break;
    	}
    	else {
    		vc = null; 	// reset to flag below that this vc was not found.
    	}
    }
  	
    if (vc == null) {
    	error("Please select a value correspondence first.");
       return;   	 
    }
    
    int confirm = JOptionPane.showConfirmDialog(
      clioModel.getSchemaViewer(),
      "Are you sure you want to delete this mapping for " + targetNode.toGUI() + "?",
      "Confirm deletion", JOptionPane.YES_NO_OPTION);
    // Only Yes continues; No or closing the dialog cancels without changes.
    if (confirm != JOptionPane.YES_OPTION) return;
      wDialog = new JWorkingDialog((Frame)clioModel.getFrame());
      wDialog.setLabel("Deleting and Cleaning...");
      // The deletion runs on its own started thread, so this handler returns at once.
      Thread deleteMapThread = new DeleteThread (vc);
      deleteMapThread.start();
  }

  /**
   * "Delete entire mapping": every correspondence goes and the schemas stay, as with New's
   * "Erase mappings only".
   */
  private void deleteAll() {
    int confirm = JOptionPane.showConfirmDialog(
      clioModel.getSchemaViewer(), "Are you sure you want to delete all mappings?",
      "Confirm deletion", JOptionPane.YES_NO_OPTION);
    if (confirm != JOptionPane.YES_OPTION) return;
    // The dirty flag is set only if erasing succeeds; any exception becomes an error box.
    try {
      ((ClioGUI) clioModel.getFrame()).eraseMappingsOnly();
      clioModel.getMappingState().setDirtyFlag(true);
    } catch (Exception ioe) {
      error("Cannot delete the mappings: " + ioe);
    }
  }

  /**
   * Deletes one correspondence under the model's exclusive lock while the working dialog spins.
   */
  class DeleteThread extends Thread 
	{	 ValueCorrespondence vc;
	 public DeleteThread (ValueCorrespondence vc) 
   { this.vc = vc; }
   public void run() 
	 { 		
   		Object lockToken = null; 
   		wDialog.spinWheels();
      wDialog.setVisible(true);
      try {
         lockToken = clioModel.getLock().acquireExclusive();
  		   // When the mapping state reports no deletion, the view, cover, dirty flag and undo list
  		   // stay as they are, but the dialog is still hidden and the viewer repainted.
  		   boolean result = clioModel.getMappingState().deleteValueCorrespondence(vc);
  		   if (result) {
            clioModel.getSchemaViewer().eraseCorrespondence(vc);
            // The cover is recomputed with no new correspondence once this one is gone.
            clioModel.getMappingState().updateCover(null, true);
            clioModel.getMappingState().setDirtyFlag(true);
            // The deleted correspondence is recorded so the deletion can be undone.
            clioModel.registerUndoAction ("Delete Mapping", vc);
  		   } 
      } catch (InterruptedException ie) { 
        ie.printStackTrace(); 
      } finally {  
          clioModel.getLock().release(lockToken); 
      }
      wDialog.stopWheels();
      wDialog.setVisible(false);
      clioModel.getSchemaViewer().repaint();
	 }
  } 

}
