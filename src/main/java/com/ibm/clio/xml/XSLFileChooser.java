/*
 * A Swing file chooser limited to names ending in .xsl or .xslt that opens its dialog while it is
 * being constructed. Both constructors repeat the same setup and differ only in the start
 * directory and title.
 */
package com.ibm.clio.xml;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser for XSL files.
 */
public class XSLFileChooser extends JFileChooser {
	
	/**
	 * XSLFileChooser construnctor.
	 * @param file the starting directory path
	 */
	
	public XSLFileChooser(String file) {
		super(file);
		setDialogTitle("Assign XSL file");
		setFileSelectionMode(FILES_ONLY);
		// Directories are accepted so the user can still move through folders.
		FileFilter ff = new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory())
					{ return true; }
						String name = f.getName();
						// The name is lowercased first, so "STYLE.XSLT" also matches.
						if (name.toLowerCase().endsWith(".xsl")
							|| name.toLowerCase().endsWith(".xslt"))
							return true;
						return false;
					}
					public String getDescription() {
						return new String("XML Data File (*.xsl|*.xslt)");
					}
		};
		addChoosableFileFilter(ff);
		// Blocks until the dialog closes; the constructor returns the same way on cancel or
		// approve, so callers read the selection afterwards.
		int answer = showOpenDialog(this);
		if (answer == JFileChooser.CANCEL_OPTION) {
			return;
		}
	}
		
	/**
	 * Default XSLFileChooser constructor.
	 */
	public XSLFileChooser() {
		// Starts in the current working directory.
		super(".");
		setDialogTitle("Assign XML file");
		setFileSelectionMode(FILES_ONLY);
		FileFilter ff = new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory())
					{ return true; }
						String name = f.getName();
						if (name.toLowerCase().endsWith(".xsl")
							|| name.toLowerCase().endsWith(".xslt"))
							return true;
						return false;
					}
					public String getDescription() {
						return new String("XML Data File (*.xsl|*.xslt)");
					}
		};
		addChoosableFileFilter(ff);
		int answer = showOpenDialog(this);
		if (answer == JFileChooser.CANCEL_OPTION) {
			return;
		}
	}
}
