package com.ibm.clio.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and XML files (*.xml) in the file chooser of Export.
 */
public class ExportFileFilter extends FileFilter {

    public boolean accept(File f) {
        if (f.isDirectory())
            return true;
        return f.getName().toLowerCase().endsWith(".xml");
    }


    public String getDescription() {
        return "Schema Mapping XML File (*.xml)";
    }

} // ExportFileFilter
