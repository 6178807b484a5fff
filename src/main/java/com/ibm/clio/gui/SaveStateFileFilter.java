package com.ibm.clio.gui;

/**
 * Accepts directories and saved mapping states (*.clio) in the file chooser of Save As, as
 * Load State does.
 */
public class SaveStateFileFilter extends LoadStateFileFilter {

} // SaveStateFileFilter
