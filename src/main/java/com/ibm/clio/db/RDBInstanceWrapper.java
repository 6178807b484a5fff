package com.ibm.clio.db;

import java.io.File;

/**
 * The data of a relational schema: dumps the selected tables into an XML file, which then
 * becomes the schema's data file.
 */
public class RDBInstanceWrapper extends InstanceWrapper {

  protected RDBSchemaWrapper rdbSchema;

  public RDBInstanceWrapper(RDBSchemaWrapper schema) {
    super(schema);
    rdbSchema = schema;
  }

  /**
   * Writes the selected tables (a sample of them when sample is true) into fileName, or into
   * "<schema name>.xml" in the working directory when fileName is null.
   * @return the file written
   */
  public File createXMLFile(String fileName, boolean sample) throws Exception {
    File outFile;
    if (fileName == null)
      outFile = new File(rdbSchema.getActualSchemaName() + ".xml");
    else
      outFile = new File(fileName);
    XMLSchemaFactory factory = new XMLSchemaFactory();
    factory.createXMLFileFor(rdbSchema, outFile, sample);
    setFile(outFile);
    return outFile;
  }
}
