package com.ibm.clio.xml;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser for XML data files. It shows its open dialog when built; afterwards
 * getSelectedFile() gives the chosen file, or null when the dialog was cancelled.
 */
public class XMLFileChooser extends JFileChooser {
	
	/**
	 * XMLFileChooser constructor.
	 * @param file the starting directory path
	 * @param title the title of the dialog
	 */
	public XMLFileChooser(String file, String title) {
		super(file);
		setDialogTitle(title);
		setFileSelectionMode(FILES_ONLY);
		// Directories are accepted so the user can navigate into them. The extension check ignores
		// case.
		FileFilter ff = new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory())
					{ return true; }
				String name = f.getName();
				if (name.toLowerCase().endsWith(".xml"))
					return true;
				return false;
			}
			public String getDescription() {
				return new String("XML Data File (*.xml)");
			}
		};
		addChoosableFileFilter(ff);
		setFileFilter(ff);
		int answer = showOpenDialog(this);
		// Anything but an approved choice leaves no file selected.
		if (answer != JFileChooser.APPROVE_OPTION) {
			setSelectedFile(null);
		}
	}
}
