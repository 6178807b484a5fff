package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;

/**
 * The tree table model of the source schemas: the tree column alone.
 */
public class SourceTreeTableModel extends ClioTreeTableModel {

    static final String[] COLUMN_NAMES = { "Source" };


    public SourceTreeTableModel(ClioModel model) {
        super(model);
    }


    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }


    public String getColumnName(int column) {
        if (column < 0 || column >= COLUMN_NAMES.length)
            return "";
        return COLUMN_NAMES[column];
    }

} // SourceTreeTableModel
