package com.ibm.clio.db;

import java.util.Vector;

/**
 * A foreign key between two tables of a relational schema: the referring table and columns, and
 * the referred table and its key columns.
 */
public class RelationalFK {

    protected String fkName;
    protected String pkName;
    protected String fkTable;
    protected String pkTable;
    /** Vector of String */
    protected Vector fkColumns;
    /** Vector of String */
    protected Vector pkColumns;


    public RelationalFK(String fkName, String pkName, String fkTable, String pkTable,
            Vector fkColumns, Vector pkColumns) {
        this.fkName = fkName;
        this.pkName = pkName;
        this.fkTable = fkTable;
        this.pkTable = pkTable;
        this.fkColumns = fkColumns;
        this.pkColumns = pkColumns;
    }

} // End of class
