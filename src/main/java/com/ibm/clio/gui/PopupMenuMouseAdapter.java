package com.ibm.clio.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTree;

/**
 * Shows a popup menu on the platform's popup gesture (press on some systems, release on
 * others), after selecting the row under the mouse of a tree table.
 */
public class PopupMenuMouseAdapter extends MouseAdapter {

  protected JPopupMenu popup;

  public PopupMenuMouseAdapter(JPopupMenu popup) {
    this.popup = popup;
  }

  public void mousePressed(MouseEvent e) {
    maybeShowPopup(e);
  }

  public void mouseReleased(MouseEvent e) {
    maybeShowPopup(e);
  }

  protected void maybeShowPopup(MouseEvent e) {
    if (!e.isPopupTrigger())
      return;
    if (e.getComponent() instanceof JTreeTable) {
      JTreeTable table = (JTreeTable) e.getComponent();
      int row = table.rowAtPoint(e.getPoint());
      JTree tree = table.getTree();
      if (row >= 0 && !tree.isRowSelected(row))
        tree.setSelectionRow(row);
    }
    popup.show(e.getComponent(), e.getX(), e.getY());
  }
}
