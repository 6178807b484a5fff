package com.ibm.clio.db;

import com.ibm.clio.nrengine.EngineCallBackInterface;
import com.ibm.clio.nrengine.EngineException;
import com.ibm.clio.nrengine.filters.XSDConstraintInfo;
import com.ibm.clio.nrengine.filters.XSDConstraintManager;
import com.ibm.clio.nrengine.filters.XSDForeignKeyInfo;
import com.ibm.clio.nrengine.filters.XSDKeyInfo;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.DuplicateException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * RDBSchemaWrapper is a wrapper class which establishes a connection to a
 * Database and create Schema and Instances accordingly.
 */
public class RDBSchemaWrapper extends SchemaWrapper {

    private final boolean debug = false;

    /**
     * JDBCConnection object to connect to a Database
     */
    JDBCConnection clioConn;

    /**
     * XMLSchemaFactory object to convert segments of a Database metadata into
     * xsd file
     */
    XMLSchemaFactory xmlFactory;

    /**
     * Database name String
     */
    String dbName;

    /**
     * Creates an instance of RDBSchemaWrapper object with given database and
     * schema name
     * 
     * @param dbName
     *            database name String
     * @param schemaName
     *            Schema name String
     * @param manager
     *            a reference back to the owning SchemaManager
     */
    public RDBSchemaWrapper(String dbName, String schemaName,
            SchemaManager manager) {
        super(schemaName, RDB_SCHEMA, manager);
        // This constructor opens no connection and builds no schema file. clioConn stays null, so
        // isConnected reports false.
        this.dbName = new String(dbName);
        actualSchemaName = new String(schemaName);
        clioConn = null;
    }

    /**
     * Creates an instance of RDBSchemaWrapper object with given JDBCConnection
     * object and schema name. The actual schema name used set to "db
     * name.schema name".
     * 
     * @param schemaName
     *            Schema name String
     * @param conn
     *            JDBCConnection object which should have established already.
     * @param manager
     *            a reference back to the owning SchemaManager
     * @throws SQLException
     *             If any errors occur during schema name creation.
     * @throws MalformedURLException
     *             If a filename cannot be turned into a URL.
     */
    public RDBSchemaWrapper(String schemaName, JDBCConnection conn,
            SchemaManager manager) throws SQLException, MalformedURLException {

        super(schemaName, RDB_SCHEMA, manager);

        dbName = conn.getDatabaseName();
        actualSchemaName = generateSchemaName(null, conn
                        .getDatabaseName(), schemaName);
        clioConn = conn;

        // The file name must be set before removeXSDFile runs, because that method does nothing on
        // a null name. It must also run before the name is turned into a URL below, since new File
        // on a "file:" string would point at a different path. The file stays readable for this
        // session and is deleted when the JVM exits.
        filename = createXSDFile();

        removeXSDFile();

        // From here on filename holds a URL in external form rather than a plain path, so later
        // readers get a "file:" URL string.
        URL fileURL = new URL("file:" + filename);
        filename = fileURL.toExternalForm();
    }

    /**
     * Create a schema name
     * 
     * @param dbType Database type: e.g. DB2,Oracle etc
     * @param dbName Database name
     * @param schemaName Schema name of the database
     * @return a Schema name String
     */
    public static String generateSchemaName(String dbType, String dbName,
            String schemaName) {
        // With a null type the prefix is left out, e.g. (null, "SAMPLE", "ADMIN") gives
        // "SAMPLE.ADMIN" and ("DB2", "SAMPLE", "ADMIN") gives "DB2:SAMPLE.ADMIN". The constructor
        // and containsSchema both pass null, so the two forms must stay in step for lookups to
        // match.
        return new String((dbType != null ? dbType + ":" : "") + dbName + "."
                + schemaName);
    }

    /**
     * Check if this object is connected to the database through JDBC
     * connection
     * 
     * @return true if connected to a database through JDBC
     * @throws SQLException
     */
    public boolean isConnected() throws SQLException {
        return clioConn != null && clioConn.getJDBCConnection() != null
                && !clioConn.getJDBCConnection().isClosed();
    }

    /**
     * method to close current JDBC connection
     * 
     * @throws SQLException
     */
    public void reconnect(ConnectionFactory connFactory) throws SQLException {
        // Closes an open connection. An absent or already closed connection is left alone.
        if (isConnected()) {
        	clioConn.getJDBCConnection().close();
        }
    }

    /**
     * Create the xsd Schema representation of this RDB schema. Following
     * method produces an xml fragment of xsd representation that corresponds to
     * physical Database.
     * 
     * @return fileName of the schema fragment file
     */
    protected String createXSDFile() throws SQLException {
        xmlFactory = new XMLSchemaFactory();
        // Each generated schema file starts with a fresh list of available collections.
        availableCollections = new Vector();

        return xmlFactory.createXMLSchema(clioConn
                .getJDBCConnection(), this);
    }

    /**
     * Marks the generated xsd file for deletion when the JVM exits
     */
    protected void removeXSDFile() {
        if (filename == null) {
            return;
        }
        File f = new File(filename);
        f.deleteOnExit(); 
    }

    /**
     * Extracts an XMLSchema object from the XML fragment
     * 
     * @return 1 if a root element was found, -1 otherwise
     */
    public int openSchema() throws IOException, EngineException {
        super.openSchema();

        List roots = xsdSchema.getRootElements();
        if (roots == null || roots.size() == 0) {
            System.err
                    .println("Internal error: RDB generated XSD schema file does not have a root.");
            return -1;
        }

        // The first root element becomes the root name. Later roots are ignored.
        setRootName((String) roots.get(0));
        return 1;
    }

    /**
     * Overridden method from super class calls the super method and creates the
     * within RDB Instances.
     */
    public int loadSchema(int side, EngineCallBackInterface callBack) {
        // The instance wrapper is created only when loading did not stop. createXMLFile casts this
        // instance, so it needs a successful loadSchema first.
        int status = super.loadSchema(side, selectedRootName, callBack);
        if (SchemaManager.showStopper(status)) {
            return status;
        }
        instance = new RDBInstanceWrapper(this);
        return status;
    }

    /**
     * Creates a xml instance file (Dump a sample of Database)
     * 
     * @param sample
     *            true for sampling
     * @return File object of the generated xml instance File
     * @throws Exception
     */
    public File createXMLFile(boolean sample) throws Exception {
        return createXMLFile(null, sample);
    }

    /**
     * 
     * @param filename
     *            the name for the generated xml instance File
     * @param sample
     *            true if want to sample the tables from schema.
     * @throws Exception
     */
    public File createXMLFile(String filename, boolean sample)
            throws Exception {
        return ((RDBInstanceWrapper) instance).createXMLFile(filename, sample);
    }

    /**
     * Calculates the Sample rate of a table from DB Schema
     * 
     * @param table
     *            table name String
     * @return The sample rate (number of samples wanted / cardinality of the
     *         table)
     * @throws SQLException
     */
    public float getSampleRate(String table) throws SQLException {
        // Sample rate = NSAMPLES / cardinality
        float numSamples = manager.getModel().getOptions()
                .getDesiredSampleSize();

        // For DB2 the cached catalog cardinality is used instead of counting rows. A negative
        // value means no statistics exist; after the warnings the code falls through to the
        // count(*) query below.
        if (SchemaManager.DB2Type == getDbType()) {
            PreparedStatement stmt = null;
            try {
            // grab the cardinality
            String query = new String(
                    "select card from syscat.tables where ");
            query += " tabschema=? and tabname=?";
            stmt = clioConn.getJDBCConnection()
                    .prepareStatement(query);
            stmt.setString(1, schemaName);
            stmt.setString(2, table);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            long cardinality = rs.getLong(1);
            rs.close();
            stmt.close();

            if (cardinality < 0) {
                System.err
                        .println("WARNING: There are no statistics for table "
                                + table);
                System.err
                        .println("WARNING: Create statistics in DB2 by running the following command:");
                System.err.println("WARNING: db2 => reorgchk on table all");

            } else {
            	// An empty table returns rate 1 instead of dividing by zero, which in float
            	// arithmetic would give Infinity.
            	if (cardinality == 0) {
            		return 1;
            	}
                // E.g. a desired sample size of 100 over 400 rows gives 0.25. A table smaller than
                // the sample size gives a rate above 1, e.g. 100 / 40 = 2.5.
                return numSamples / new Float(cardinality).floatValue();
            }
            } catch (SQLException e) {
                // no DB2 catalog (another server serves as DB2): count the rows below
            } finally {
                if (stmt != null)
                    stmt.close();
            }
        }

        // Used for all non-DB2 types and for DB2 tables without statistics. It expects count(*) to
        // return exactly one row.
        String query = new String("select count(*) from " + schemaName + "."
                + table);

        Statement stmt = clioConn.getJDBCConnection()
                .createStatement();
        long cardinality;
        try {
            ResultSet rs = stmt.executeQuery(query);
            rs.next();
            cardinality = rs.getLong(1);
            rs.close();
        } finally {
            stmt.close();
        }
		if (cardinality == 0) {
			return 1;
		}
        return numSamples / (new Float(cardinality).floatValue());
    }

    public String toString() {
        if (clioConn.getDBType() == SchemaManager.DB2Type) {
            return new String("DB2: " + schemaName + "@" + clioConn.dbName);
        } else if (clioConn.getDBType() == SchemaManager.OracleType) {
            return new String("ORA: " + schemaName + "@" + clioConn.dbName);
        }

        return null;
    }
    
    public String getStateDump()
    {		
    	StringBuffer buf=new StringBuffer();
    	buf.append("RDB\t");
    	// Field order here must match what SchemaManager.reloadSchema reads back: RDB, schema
    	// name, db name, actual name, available, selected, db type description. The collections
    	// are written in Vector's "[a, b]" form, which SchemaManager.toVector strips and splits on
    	// commas.
    	buf.append(schemaName+"\t"+clioConn.dbName+"\t"+actualSchemaName+"\t");
    	buf.append( super.getAvailableCollections()+"\t"+getSelectedCollections() +"\t");
		buf.append( SchemaManager.getDBTypeDescription(getDbType()) );
    	return buf.toString();
    }

    public int getDbType() {
        return clioConn.getDBType();
    }

	/**
	 * Only the first root of theSchema is examined. It is expected to be a record whose set-typed
	 * fields each hold a record, keyed at 0 by the table name, with the table's record type as
	 * element 0. A non-record root or an empty schema gives an empty result.
	 */
	public AssociativeArray getSelectedTableNamesWithTypes() {
		AssociativeArray result = new AssociativeArray();
		AssociativeArray schemaRoots = theSchema;
		if (theSchema != null && theSchema.size() != 0) {
			Type rootType = (Type) schemaRoots.elementAt(0);
			if (!(rootType instanceof RecordType))
			{
				return result;
			}
			RecordType rcdType = (RecordType)rootType;
			// Get the record type for Table Set
			AssociativeArray fields = rcdType.getFields();
			int fieldCount = fields.size();
			for(int i = 0; i < fieldCount; i++)
			{
				Type field = (Type)fields.elementAt(i);
				if (field instanceof SetType)
				{
					Type iType = ((SetType)field).getCollectionType();
					if (iType instanceof RecordType)
					{
						RecordType iRcdType = (RecordType)iType;
						try
						{
							// get table name
							String iTableName = ((AtomicLabel)(iRcdType.getKey(0))).getName();
							// get element type
							RecordType iTableType =
								(RecordType)iRcdType.getElement(0);
							// check if the record is selected
							boolean isSelected = false;
							Vector selected = getSelectedCollections();
							for(int k=0; k < selected.size(); k++) {
								String selectedTable = (String)selected.elementAt(k);
								// use case insensitive comparison
								if (iTableName.toUpperCase().
										equals(selectedTable.toUpperCase())) {
									isSelected = true;
									break;
								}
							} 
							if (isSelected)
							{
								try {
									// When two tables share a name, the first one added is kept.
									result.addElement(iTableName, iTableType);
								} catch (DuplicateException e) {
									// a table already added is skipped
								}
							}
						}
						catch(ClassCastException cce)
						{
							// A field whose key or element is not of the expected type is skipped
							// rather than failing the whole listing.
							continue;
						}
					}
				}
			}
			return result;
		}
		return result;
	}
	
	/**
	 * Query XSDConstraintManager to obtain constraints, find
	 * FK constraints that are included here from selected tables. 
	 * @return Vector of RelationalFK objects 
	 */
	public Vector getFKsForSelectedTables() {
		Vector result = new Vector();
		Vector selectedTables = this.getSelectedCollections();
		XSDConstraintManager constraintsMgr = this.getConstraintManager();
		Iterator constraintIter = constraintsMgr.getConstraints().iterator();
		while (constraintIter.hasNext()) {
			XSDConstraintInfo cInfo = (XSDConstraintInfo)
				constraintIter.next();
			if (! constraintsMgr.isForeignKeyInfo(cInfo))
				continue;
			XSDForeignKeyInfo fkInfo = (XSDForeignKeyInfo)cInfo;
			XSDKeyInfo keyInfo = (XSDKeyInfo)
				constraintsMgr.getReferredKey(fkInfo);
			// get FK column names:
			Vector fkColumns = new Vector(); // Vector of String
			Vector pkColumns = new Vector(); // Vector of String
			Iterator fkFieldIter = fkInfo.getFields().iterator();
			while (fkFieldIter.hasNext()) {
				String field = (String)fkFieldIter.next();
				fkColumns.add(field);
			}
			Iterator pkFieldIter = keyInfo.getFields().iterator();
			while (pkFieldIter.hasNext()) {
				String field = (String)pkFieldIter.next();
				pkColumns.add(field);
			}
			// get table names
			String fkName = fkInfo.getName();
			String pkName = keyInfo.getName();
			String fkSelector = fkInfo.getSelectorXPath();
			// The table name is the last step of the selector XPath, e.g. ".//ORDERS" gives
			// "ORDERS". With no "/" at all, lastIndexOf gives -1 and the whole selector is used.
			int idx = fkSelector.lastIndexOf("/");
			String fkTableName = fkSelector.substring(idx+1);
			String pkSelector = keyInfo.getSelectorXPath();
			idx = pkSelector.lastIndexOf("/");
			String pkTableName = pkSelector.substring(idx+1);
			boolean isSelectedFKTable = false;
			boolean isSelectedPKTable = false;
			int imax = selectedTables.size();
			for (int i = 0; i < imax; i++) {
				String selectedTable = (String)selectedTables.elementAt(i);
				// use case insensitive comparison
				if (fkTableName.toUpperCase().
						equals(selectedTable.toUpperCase())) {
					isSelectedFKTable = true;
				}
				if (pkTableName.toUpperCase().
						equals(selectedTable.toUpperCase())) {
					isSelectedPKTable = true;
				}
				if (isSelectedFKTable && isSelectedPKTable) break;
			} 
			// A foreign key is reported only when both the referring and the referred table are
			// selected. Matching ignores case.
			if (isSelectedFKTable && isSelectedPKTable) {
				RelationalFK relFK = new RelationalFK(fkName,
						pkName,
						fkTableName,
						pkTableName,
						fkColumns,
						pkColumns);
				result.addElement(relFK);
			}
		}
		return result;
	}

}
