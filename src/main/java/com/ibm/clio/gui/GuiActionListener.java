/*
 * Single action listener that dispatches on the action command, compared against ClioGUI's
 * constants. Undo and redo delegate to the model and report when there is nothing to do. The
 * function command edits the function of the value correspondence behind the selected target
 * attribute. Each successful change goes through changed, which marks the mapping dirty, resizes
 * the viewer's columns, redraws the correspondence lines and repaints the frame. Message and error
 * dialogs are parented on the schema viewer.
 */
package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;
import com.ibm.clio.nrengine.ValueCorrespondence;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Undo, Redo and the Expression Editor of the Mappings menu and the frame buttons.
 */
public class GuiActionListener implements ActionListener {

  protected ClioModel clioModel;

  public GuiActionListener(ClioModel model) {
    clioModel = model;
  }

  protected void message(String mesg) {
    JOptionPane.showMessageDialog(clioModel.getSchemaViewer(), mesg);
  }

  protected void error(String mesg) {
    JOptionPane.showMessageDialog(clioModel.getSchemaViewer(), mesg, "Cannot change mapping",
                                  JOptionPane.ERROR_MESSAGE);
  }

  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();
    if (command.equals(ClioGUI.MAPUNDO)) {
      // doUndo returns false when there is nothing to undo; in that case no refresh is done and
      // the dirty flag is left as it was.
      if (!clioModel.doUndo()) {
        message("Nothing to undo.");
        return;
      }
      changed();
    } else if (command.equals(ClioGUI.MAPREDO)) {
      if (!clioModel.doRedo()) {
        message("Nothing to redo.");
        return;
      }
      changed();
    } else if (command.equals(ClioGUI.MAPFUNC)) {
      editFunction();
    }
  }

  protected void changed() {
    clioModel.getMappingState().setDirtyFlag(true);
    SchemaViewer viewer = clioModel.getSchemaViewer();
    viewer.adjustColumns();
    viewer.drawLines();
    clioModel.getFrame().repaint();
  }

  /**
   * The correspondence of the selected target attribute: the current query's first, else any.
   */
  protected ValueCorrespondence findSelectedCorrespondence() {
    SchemaViewer viewer = clioModel.getSchemaViewer();
    JTree targetTree = viewer.getTargetTree().getTree();
    // A negative row means nothing is selected. Otherwise the row is turned into a path of the
    // target tree to reach its node.
    int targetLead = viewer.getSelectedRow();
    if (targetLead < 0) {
      error("Please select an attribute from the target schema.");
      return null;
    }
    TreePath targetPath = targetTree.getPathForRow(targetLead);
    NestedTreeNode targetNode = (NestedTreeNode) targetPath.getLastPathComponent();
    // Only leaves are attributes, so selecting an element is refused.
    if (!targetNode.isLeaf()) {
      error("The target selection must be an attribute.");
      return null;
    }
    String targetXPath = targetNode.getXPath();
    // The current query's correspondences are searched first, so an attribute mapped in several
    // queries resolves to the one in the query on screen. All engine correspondences are searched
    // only when none matches there.
    int qindex = clioModel.getMappingState().getCurrentQueryGlobalIndex();
    ValueCorrespondence vc = findFor(clioModel.getMappingState().getValueCorrespondencesFor(qindex),
                                     targetXPath);
    if (vc == null)
      vc = findFor(clioModel.getEngine().getValueCorrespondences(), targetXPath);
    // Each failing branch shows its own error before returning null, so callers simply stop when
    // they get null.
    if (vc == null)
      error("Please select a value correspondence first.");
    return vc;
  }

  protected ValueCorrespondence findFor(Collection vcs, String targetXPath) {
    // A null collection is treated as empty, and the first correspondence with an equal target
    // path wins.
    if (vcs == null)
      return null;
    for (Iterator i = vcs.iterator(); i.hasNext(); ) {
      ValueCorrespondence vc = (ValueCorrespondence) i.next();
      if (vc.getTargetPath().equals(targetXPath))
        return vc;
    }
    return null;
  }

  /**
   * Lets the user rewrite the function of the selected correspondence ($1, $2, ... stand for its
   * source values).
   */
  protected void editFunction() {
    ValueCorrespondence vc = findSelectedCorrespondence();
    if (vc == null)
      return;
    String body = vc.getFunctionBody();
    StringBuffer prompt = new StringBuffer("Function for ").append(vc.getTargetPath())
      .append("\n");
    // Source paths are numbered from 1; for example, two sources give the lines $1 and $2,
    // matching the placeholders used in the body.
    for (int i = 0; i < vc.getSourcePaths().size(); i++)
      prompt.append("  $").append(i + 1).append(" = ").append(vc.getSourcePaths().elementAt(i))
        .append("\n");
    // With no selection values, the dialog shows a text field prefilled with the current body. It
    // returns null on Cancel.
    Object answer = JOptionPane.showInputDialog(clioModel.getSchemaViewer(), prompt.toString(),
                                                ClioGUI.MAPFUNC, JOptionPane.PLAIN_MESSAGE,
                                                null, null, (body == null ? "" : body));
    if (answer == null)
      return;
    String newBody = answer.toString().trim();
    // An empty answer or an unchanged body is ignored, so nothing is marked dirty.
    if (newBody.length() == 0 || newBody.equals(body))
      return;
    Object lockToken = null;
    try {
      // Both the function update and the cover update happen while the single exclusive hold is in
      // place.
      lockToken = clioModel.getLock().acquireExclusive();
      clioModel.getMappingState().updateFunction(vc, newBody);
      clioModel.getMappingState().updateCover(vc, false);
    } catch (InterruptedException ie) {
      ie.printStackTrace();
      return;
    } catch (RuntimeException re) {
      re.printStackTrace();
      clioModel.getLock().release(lockToken);
      lockToken = null;
      error("The function was refused: " + re.getMessage());
      return;
    } finally {
      clioModel.getLock().release(lockToken);
    }
    changed();
  }
}
