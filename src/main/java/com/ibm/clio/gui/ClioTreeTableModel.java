package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;

import javax.swing.tree.DefaultTreeModel;

/**
 * The tree table model of a schema tree: a tree model of NestedTreeNodes below an invisible root,
 * with the tree in column 0. Subclasses name the columns and give the values of the further
 * columns.
 */
public abstract class ClioTreeTableModel extends DefaultTreeModel implements TreeTableModel {

    /** The Clio model */
    protected ClioModel model;


    public ClioTreeTableModel(ClioModel model) {
        super(new NestedTreeNode());
        this.model = model;
    } // ClioTreeTableModel


    /**
     * @return the root of the tree, the parent of the schema nodes
     */
    public NestedTreeNode getMyRoot() {
        return (NestedTreeNode) getRoot();
    } // getMyRoot


    public abstract int getColumnCount();


    public abstract String getColumnName(int column);


    public Class getColumnClass(int column) {
        if (column == 0)
            return TreeTableModel.class;
        return Object.class;
    } // getColumnClass


    /**
     * @return the node itself for the tree column
     */
    public Object getValueAt(Object node, int column) {
        if (column == 0)
            return node;
        return null;
    } // getValueAt


    /**
     * The tree column counts as editable so that the table hands its clicks to the tree (which
     * expands and selects); nothing is ever edited.
     */
    public boolean isCellEditable(Object node, int column) {
        return getColumnClass(column) == TreeTableModel.class;
    } // isCellEditable


    public void setValueAt(Object aValue, Object node, int column) {
    } // setValueAt

} // ClioTreeTableModel
