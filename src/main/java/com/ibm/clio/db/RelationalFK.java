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


    /** @return the name of the foreign key */
    public String getFKName() {
        return fkName;
    }

    /** @return the name of the referred key */
    public String getPKName() {
        return pkName;
    }

    /** @return the referring table */
    public String getFKTable() {
        return fkTable;
    }

    /** @return the referred table */
    public String getPKTable() {
        return pkTable;
    }

    /** @return the referring columns, a Vector of String */
    public Vector getFKColumns() {
        return fkColumns;
    }

    /** @return the referred key columns, a Vector of String */
    public Vector getPKColumns() {
        return pkColumns;
    }


    /** e.g. "FK_ORD: ORDERS(CUSTID) -> CUSTOMER(ID) [PK_CUST]" */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(fkName).append(": ").append(fkTable).append("(");
        appendColumns(sb, fkColumns);
        sb.append(") -> ").append(pkTable).append("(");
        appendColumns(sb, pkColumns);
        sb.append(") [").append(pkName).append("]");
        return sb.toString();
    }


    private void appendColumns(StringBuffer sb, Vector columns) {
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(columns.elementAt(i));
        }
    }

} // End of class
