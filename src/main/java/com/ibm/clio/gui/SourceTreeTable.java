/*
 * Tree table for the left-hand source schema, built from a SourceTreeTableModel and a left-side
 * renderer, with mouse input handled by a SourceMouseAdapter.
 */
package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;

import javax.swing.tree.DefaultTreeSelectionModel;

public class SourceTreeTable extends ClioTreeTable {

    public SourceTreeTable(ClioModel model, SchemaViewer viewer) {
        // Discontiguous selection lets several unrelated source nodes be selected together.
        super(model,new SourceTreeTableModel(model), new NestedTreeCellRenderer(
                model, LEFT_SIDE), LEFT_SIDE,viewer);
        // set the selection mode
        ((DefaultTreeSelectionModel) getTree().getSelectionModel())
                .setSelectionMode(DefaultTreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    }

    protected void setMouseListener() {
        addMouseListener(new SourceMouseAdapter(model, this));
    }

}
