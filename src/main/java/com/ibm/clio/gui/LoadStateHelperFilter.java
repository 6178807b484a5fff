/*
 * Swing file chooser filter that hides nothing, offered as the all-files choice.
 */
package com.ibm.clio.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts every file and directory.
 */
public class LoadStateHelperFilter extends FileFilter {

    public boolean accept(File f) {
        // No test on name or kind, so directories stay listed and can still be opened.
        return true;
    }


    public String getDescription() {
        return "All Files (*.*)";
    }

} // LoadStateHelperFilter
