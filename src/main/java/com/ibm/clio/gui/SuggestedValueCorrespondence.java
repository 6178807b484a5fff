/*
 * Holds a suggested value correspondence: the engine builds the wrapped ValueCorrespondence from
 * source paths, target path and function body, and this object adds a confidence score and review
 * state. Status starts at NOT_CONFIRMED and only accept or reject change it, so a later call
 * overwrites an earlier decision. Name and paths are read straight from the wrapped
 * correspondence.
 */
package com.ibm.clio.gui;

import com.ibm.clio.nrengine.Correspondence;
import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.ValueCorrespondence;

import java.util.Vector;

public class SuggestedValueCorrespondence implements Correspondence {

    /**
     * A fraction that NotConfirmedLinesInfo uses to shade lines and print them as a percentage.
     */
    private float confidence;

    private int status;

    private boolean isVisible;

    public static final int NOT_CONFIRMED = 0;

    public static final int ACCEPTED = 1;

    public static final int REJECTED = -1;

    /**
     * The constructor does not set this, so it starts false until setHasFocus is called.
     */
    protected boolean hasFocus;

    protected ValueCorrespondence vc;

    public SuggestedValueCorrespondence(Engine engine, Vector srcPaths,
            String trgPath, String fncBody, float confidence) {

        this.vc = engine.createCorrespondence(srcPaths, trgPath, fncBody);
        this.status = NOT_CONFIRMED;
        this.confidence = confidence;
        // New suggestions start hidden until setVisible(true) is called.
        this.isVisible = false;
    }

    public int getStatus() {
        return status;
    }

    public boolean wasAccepted() {
        if (status == ACCEPTED)
            return true;
        return false;
    }

    public boolean wasRejected() {
        if (status == REJECTED)
            return true;
        return false;
    }

    public void accept() {
        status = ACCEPTED;

    }

    public void reject() {
        status = REJECTED;
    }

    public float getConfidence() {
        return confidence;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    /**
     * 
     * @return true if this suggested correspondence "has the focus".
     */
    public boolean hasFocus() {
        return hasFocus;
    }

    /**
     * 
     * sets whether this suggested correspondence "has the focus".
     */
    public void setHasFocus(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }
    
    
    /**
     * 
     * @return the value correspondence associated with this suggested
     *         correspondence
     *  
     */
    public ValueCorrespondence getValueCorrespondence() {
        return vc;
    }

    public String getName(){
        return vc.getName();
    }
    
    /**
     * The wrapped correspondence's vector is returned here without being copied.
     */
    public Vector getSourcePaths() {
        return vc.getSourcePaths();
    }

    public String getTargetPath() {
        return vc.getTargetPath();
    }
    
}
