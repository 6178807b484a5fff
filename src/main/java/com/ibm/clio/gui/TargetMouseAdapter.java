package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * The target tree's mouse (also on its pinned column): a click selects the row and gives the
 * target the focus; a click into a query column makes that query the current one. A suggested
 * line into the clicked leaf gets the focus; a double click accepts or rejects it.
 */
public class TargetMouseAdapter extends ClioMouseAdapter {

  public TargetMouseAdapter(ClioModel model, JTreeTable table) {
    super(model, table);
  }

  public void mousePressed(MouseEvent e) {
    clioModel.setSourceInFocus(false);
    SchemaViewer viewer = getSchemaViewer();
    if (viewer == null)
      return;
    int row = rowAt(e.getPoint());
    if (row >= 0)
      viewer.setSelectedRow(row);
    NestedTreeNode node = nodeAt(row);
    viewer.focusSuggestion(node == null ? null : node.getXPath());
    int column = table.columnAtPoint(e.getPoint());
    if (column < 0)
      return;
    if (table instanceof ClioTreeTable)
      ((ClioTreeTable) table).setSelectedColumn(column);
    int modelColumn = table.convertColumnIndexToModel(column);
    if (modelColumn > 0) {
      clioModel.getMappingState().setCurrentQuery(modelColumn - 1);
      viewer.drawLines();
    }
    viewer.getSplitPane().repaint();
  }

  /**
   * A double click on a target leaf with a suggested line offers to accept or reject it.
   */
  public void mouseClicked(MouseEvent e) {
    super.mouseClicked(e);
    if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && getSchemaViewer() != null)
      getSchemaViewer().showSuggestionMenu(e.getComponent(), e.getX(), e.getY());
  }
}
