package com.ibm.clio.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and saved mapping states (*.clio) in the file chooser of Load State.
 */
public class LoadStateFileFilter extends FileFilter {

    public boolean accept(File f) {
        if (f.isDirectory())
            return true;
        return f.getName().toLowerCase().endsWith(ClioGUI.SAVE_FILE_ENDING);
    }


    public String getDescription() {
        return "Mapping State File (*" + ClioGUI.SAVE_FILE_ENDING + ")";
    }

} // LoadStateFileFilter
