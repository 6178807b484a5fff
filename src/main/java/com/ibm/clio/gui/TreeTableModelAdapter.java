package com.ibm.clio.gui;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Shows a TreeTableModel as a table: the rows are the rows the tree currently shows, and the
 * columns those of the tree table model. The table is told to refresh whenever the tree expands,
 * collapses or its model changes.
 */
public class TreeTableModelAdapter extends AbstractTableModel {

    protected JTree tree;
    protected TreeTableModel treeTableModel;

    public TreeTableModelAdapter(TreeTableModel treeTableModel, JTree tree) {
        this.tree = tree;
        this.treeTableModel = treeTableModel;

        tree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent event) {
                delayedFireTableDataChanged();
            }
            public void treeCollapsed(TreeExpansionEvent event) {
                delayedFireTableDataChanged();
            }
        });

        // The rows are those of the tree, so the tree's own model is watched (for a header table
        // sharing the tree it is not the tree table model given here).
        tree.getModel().addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) {
                delayedFireTableDataChanged();
            }
            public void treeNodesInserted(TreeModelEvent e) {
                delayedFireTableDataChanged();
            }
            public void treeNodesRemoved(TreeModelEvent e) {
                delayedFireTableDataChanged();
            }
            public void treeStructureChanged(TreeModelEvent e) {
                delayedFireTableDataChanged();
            }
        });
    } // TreeTableModelAdapter


    public int getColumnCount() {
        return treeTableModel.getColumnCount();
    }


    public String getColumnName(int column) {
        return treeTableModel.getColumnName(column);
    }


    public Class getColumnClass(int column) {
        return treeTableModel.getColumnClass(column);
    }


    public int getRowCount() {
        return tree.getRowCount();
    }


    /**
     * @return the node shown in the row, null for a row the tree does not have
     */
    protected Object nodeForRow(int row) {
        TreePath treePath = tree.getPathForRow(row);
        if (treePath == null)
            return null;
        return treePath.getLastPathComponent();
    }


    public Object getValueAt(int row, int column) {
        Object node = nodeForRow(row);
        if (node == null)
            return null;
        return treeTableModel.getValueAt(node, column);
    }


    public boolean isCellEditable(int row, int column) {
        Object node = nodeForRow(row);
        if (node == null)
            return false;
        return treeTableModel.isCellEditable(node, column);
    }


    public void setValueAt(Object value, int row, int column) {
        Object node = nodeForRow(row);
        if (node == null)
            return;
        treeTableModel.setValueAt(value, node, column);
    }


    /**
     * The tree's listeners may not have updated its rows yet when the events above arrive, so the
     * table is told only after the pending events are handled.
     */
    protected void delayedFireTableDataChanged() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fireTableDataChanged();
            }
        });
    } // delayedFireTableDataChanged

} // TreeTableModelAdapter
