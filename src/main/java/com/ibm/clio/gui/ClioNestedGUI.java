package com.ibm.clio.gui;

import com.ibm.clio.Clio;
import com.ibm.clio.ClioModel;

/**
 * Clio's GUI subclass for nested values
 */
public class ClioNestedGUI extends ClioGUI {

  /**
   * Constructor to create Clio's GUI
   */
  public ClioNestedGUI() {
    super();
  } // ClioNestedGUI


  /**
   * Constructor to create Clio's GUI with an existing clioModel
   * @param clioModel
   */
  public ClioNestedGUI( ClioModel clioModel ) {
    super(clioModel);
  } // ClioNestedGUI


  /**
   * Reads the schemas again and display it 
   */
  public void updateSchemas( int side ) {

    // Side 1 is the source and 2 the target, the same values as ClioTreeTable.LEFT_SIDE and
    // RIGHT_SIDE; any other value does nothing.
    switch( side ) {

      case 1 :
        updateSourceSchema();
        break;
      
      case 2 :
        updateTargetSchema();
        break;

    }
  } // updateSchemas


  /**
   * Uses the same side numbering as updateSchemas; other values are ignored.
   */
  public void updateSelectedCollections( int side ) {

    switch( side ) {

      case 1 :
        clioModel.getSchemaViewer().updateSelectedSourceCollections();
        break;
      
      case 2 :
        clioModel.getSchemaViewer().updateSelectedTargetCollections();
        break;

    }
  } // updateSelectedCollections
  

  /**
   * Updates display of source tree, after the clio model has changed
   */
  protected void updateSourceSchema() {
    int divider = schemaViewer.getSplitPane().getDividerLocation();
    if (divider < 10) {
      divider = Clio.inDemoMode ? SchemaViewer.DEMO_SOURCE_WIDTH : SchemaViewer.SOURCE_WIDTH;
    }
    schemaViewer.getSplitPane().setDividerLocation(divider);
    clioModel.getSchemaViewer().updateSourceModel( clioModel );
  }


  /**
   * Updates display of target tree, after the clio model has changed
   */
  protected void updateTargetSchema() {
    clioModel.getSchemaViewer().updateTargetModel( clioModel );
  }

} // ClioNestedGUI
