package com.ibm.clio.gui;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes also have values in columns. Column 0 holds the tree itself; its
 * column class is <code>TreeTableModel.class</code>, which selects the tree renderer and editor
 * of a JTreeTable.
 */
public interface TreeTableModel extends TreeModel {

    /**
     * @return the number of columns
     */
    public int getColumnCount();

    /**
     * @return the name of the column
     */
    public String getColumnName(int column);

    /**
     * @return the class of the column's values; TreeTableModel.class for the tree column
     */
    public Class getColumnClass(int column);

    /**
     * @return the value of the node in the column
     */
    public Object getValueAt(Object node, int column);

    /**
     * @return true, if the cell of the node in the column can be edited
     */
    public boolean isCellEditable(Object node, int column);

    /**
     * Sets the value of the node in the column.
     */
    public void setValueAt(Object aValue, Object node, int column);

} // TreeTableModel
