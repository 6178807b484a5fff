package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;

import javax.swing.JTabbedPane;

/**
 * The tabbed pane of the main window; it keeps the model whose parts its tabs show.
 */
public class ClioTabbedPane extends JTabbedPane {

    /** The Clio model */
    protected ClioModel clioModel;


    public ClioTabbedPane(ClioModel model) {
        super();
        this.clioModel = model;
    }

} // ClioTabbedPane
