package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;

import java.awt.event.MouseEvent;

/**
 * The target tree's mouse (also on its pinned column): a click selects the row and gives the
 * target the focus; a click into a query column makes that query the current one.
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
    int column = table.columnAtPoint(e.getPoint());
    if (column < 0)
      return;
    int modelColumn = table.convertColumnIndexToModel(column);
    if (modelColumn > 0) {
      clioModel.getMappingState().setCurrentQuery(modelColumn - 1);
      viewer.drawLines();
    }
    viewer.getSplitPane().repaint();
  }
}
