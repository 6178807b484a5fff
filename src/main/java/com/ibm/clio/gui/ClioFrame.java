package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;

/**
 * Class <code>ClioFrame</code>
 * GUI frame of actual physical application.
 * 
 */
public interface ClioFrame {

    /**
     * Repaints the GUI frame of the Clio application
     */
    public void repaint();

    /**
     * gets the current schema viewer
     * 
     * @return the current schema viewer
     */
    public SchemaViewer getCurrentSchemaViewer();
    
    /**
     * query button pressed
     * @param cm  the clio model
     */
    public void queryButtonPressed(ClioModel cm);

    /**
     * @return whether this frame is for an applet
     */
    public boolean isApplet();

} // ClioFrame
