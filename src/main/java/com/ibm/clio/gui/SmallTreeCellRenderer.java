package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;

/**
 * Renders the nodes of a schema tree like NestedTreeCellRenderer, with small icons, for the small
 * font of the schema browser.
 */
public class SmallTreeCellRenderer extends NestedTreeCellRenderer {

    /** Icon sizes */
    protected static final int SMALL_ICON_SIZE = 8;


    public SmallTreeCellRenderer(ClioModel model, int side) {
        super(model, side, SMALL_ICON_SIZE);
    }

} // SmallTreeCellRenderer
