package com.ibm.clio.db;

import java.io.File;

/**
 * The instance data of a schema: the XML data file assigned to it.
 */
public class InstanceWrapper {

    /** The schema the data belongs to */
    protected SchemaWrapper schema;

    /** The data file, null until one is assigned */
    protected File file;


    public InstanceWrapper(SchemaWrapper schema) {
        this.schema = schema;
        this.file = null;
    }


    /**
     * @return the data file, null if none is assigned
     */
    public File getFile() {
        return file;
    }


    /**
     * Assigns the data file; the schema then names it as the source of its instance data.
     * @return false for a null file, true otherwise
     */
    public boolean setFile(File f) {
        if (f == null)
            return false;
        file = f;
        schema.setExtractionSource(f.getPath());
        return true;
    }

} // End of class
