package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/**
 * Mouse handling shared by the tree tables: finds the node under the mouse and keeps the lines
 * up to date after a click.
 */
public class ClioMouseAdapter extends MouseAdapter {

  protected ClioModel clioModel;
  protected JTreeTable table;

  public ClioMouseAdapter(ClioModel model, JTreeTable table) {
    this.clioModel = model;
    this.table = table;
  }

  protected SchemaViewer getSchemaViewer() {
    return clioModel.getSchemaViewer();
  }

  /**
   * @return the tree row under the point (in table coordinates), -1 if none
   */
  protected int rowAt(Point p) {
    return table.rowAtPoint(p);
  }

  /**
   * @return the node shown in the given row, null if none
   */
  protected NestedTreeNode nodeAt(int row) {
    if (row < 0)
      return null;
    TreePath path = table.getTree().getPathForRow(row);
    if (path == null)
      return null;
    return (NestedTreeNode) path.getLastPathComponent();
  }

  public void mouseClicked(MouseEvent e) {
    SchemaViewer viewer = getSchemaViewer();
    if (viewer != null)
      viewer.getSplitPane().repaint();
  }
}
