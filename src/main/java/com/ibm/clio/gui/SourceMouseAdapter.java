package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * The source tree's mouse: a press selects and gives the source the focus; dragging from a node
 * draws a dotted line, and releasing it over a target attribute creates the correspondence.
 */
public class SourceMouseAdapter extends ClioMouseAdapter implements MouseMotionListener {

  protected NestedTreeNode dragNode;
  protected TreePath[] pressedSelection;
  protected boolean dragging;

  public SourceMouseAdapter(ClioModel model, SourceTreeTable table) {
    super(model, table);
    table.addMouseMotionListener(this);
  }

  public void mousePressed(MouseEvent e) {
    clioModel.setSourceInFocus(true);
    dragging = false;
    dragNode = null;
    if (!SwingUtilities.isLeftMouseButton(e))
      return;
    dragNode = nodeAt(rowAt(e.getPoint()));
    pressedSelection = table.getTree().getSelectionPaths();
  }

  public void mouseDragged(MouseEvent e) {
    if (dragNode == null)
      return;
    SchemaViewer viewer = getSchemaViewer();
    if (viewer == null)
      return;
    dragging = true;
    Point p = SwingUtilities.convertPoint(table, e.getPoint(), viewer.getSplitPane());
    viewer.drawTentativeLine(dragNode, p);
  }

  public void mouseMoved(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
    if (!dragging || dragNode == null) {
      dragging = false;
      return;
    }
    dragging = false;
    NestedTreeNode sourceNode = dragNode;
    dragNode = null;
    SchemaViewer viewer = getSchemaViewer();
    if (viewer == null)
      return;
    viewer.eraseTentativeLine();

    // the target table under the mouse (the pinned column if there is one)
    TargetTreeTable targetTree = (TargetTreeTable) viewer.getTargetTree();
    JTable targetTable = targetTree;
    if (targetTree.hasFixedHeader())
      targetTable = targetTree.headerTable;
    Point p = SwingUtilities.convertPoint(table, e.getPoint(), targetTable);
    if (!targetTable.isShowing() || !targetTable.getVisibleRect().contains(p)) {
      if (targetTable == targetTree)
        return;
      // pinned: the data columns to its right also count
      targetTable = targetTree;
      p = SwingUtilities.convertPoint(table, e.getPoint(), targetTable);
      if (!targetTable.getVisibleRect().contains(p))
        return;
    }
    int row = targetTable.rowAtPoint(p);
    if (row < 0)
      return;
    JTree target = targetTree.getTree();
    TreePath targetPath = target.getPathForRow(row);
    if (targetPath == null || !((NestedTreeNode) targetPath.getLastPathComponent()).isLeaf())
      return;
    target.setSelectionRow(row);

    // the source selection as it was when the drag started, with the dragged node in it
    JTree source = table.getTree();
    TreePath sourcePath = new TreePath(sourceNode.getPath());
    if (pressedSelection != null)
      source.setSelectionPaths(pressedSelection);
    if (!source.isPathSelected(sourcePath))
      source.setSelectionPath(sourcePath);

    new CorrespondenceMaker(clioModel).actionPerformed(
      new ActionEvent(viewer, ActionEvent.ACTION_PERFORMED, ClioGUI.MAPADD));
  }
}
