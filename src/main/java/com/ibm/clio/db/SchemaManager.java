package com.ibm.clio.db;

import com.ibm.clio.ClioModel;
import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.EngineCallBackInterface;
import com.ibm.clio.nrengine.EngineException;
import com.ibm.clio.util.OSet;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Manages the library of loaded schemas and their database connections,
 * tracks which schemas are used as source or target, and controls
 * instantiation (loading of data and creation of xsd schemas from DB) of all
 * in-use schemas.
 *  
 */
public final class SchemaManager {
    static final boolean debug = false;

    // ids for the uses of an entry: not assigned, source or target
    public static int NOT_ASSIGNED = 0;
    public static int SOURCE_SCHEMA = 1;
    public static int TARGET_SCHEMA = 2;

    public static final int DB2Type = 0;
    public static final int OracleType = 1;
    public static final int UnknownType = 2;

    public static final int NO_ERRORS = 0;
    public static final int ERRORS_DETECTED = 1;

    // this is used for non-halting issues such as:
    //  target data is being created, etc.
    public static final int MESSAGES_AWATING = 2;

	/**
	 * These descriptions are written into state dumps. reloadSchema maps "DB2" and "Oracle" back
	 * to type ids, so the strings must stay the same in both places.
	 */
	public static String getDBTypeDescription(int index)
	{
		if (index == DB2Type)
			return "DB2";
		if (index == OracleType)
			return "Oracle";
		return "UNKNOWN";
	}
	
    transient ConnectionFactory connMgr;

    Vector schemas = new Vector(); // List<SchemaWrapper>
    Vector schemaNameRegistry = new Vector();

    ClioModel model;

    // All our connections;
    Vector connections = new Vector(); // This is just our history

    // used internally for fast lookups (Set<SchemaWrapper>)
    Vector sourceSchemas = new Vector(2);
    Vector targetSchemas = new Vector(2);

    // flag to let us know we've run the schema manager
    private boolean haveInstances;

    /**
     * Creates a SchemaManager.
     * 
     * @param clioModel
     *            a ClioModel object
     * @param forChocolate
     *            a boolean
     */
    public SchemaManager(ClioModel clioModel, boolean forChocolate) {
        this(clioModel, null, forChocolate);
    }

    /**
     * Creates a SchemaManager.
     * 
     * @param clioModel
     *            ClioModel object.
     * @param connMgr
     *            ConnectionFactory to use for this SchemaManager
     * @param forChocolate
     *            a boolean
     */
    public SchemaManager(ClioModel clioModel, ConnectionFactory connMgr,
            boolean forChocolate) {
        model = clioModel;
        haveInstances = false;
        // With forChocolate true, connMgr stays null. The RDB connection methods and
        // refreshModel's connection refresh then must not be used.
        if (!forChocolate) {
            if (connMgr == null) {
                this.connMgr = new ConnectionFactory(clioModel);
            } else {
                this.connMgr = connMgr;
            }
        }
    }

    /**
     * refreshes clioModel reference to that given.
     * 
     * @param clioModel
     *            ClioModel object.
     * @param forChocolate
     *            a boolean
     */
    public void refreshModel(ClioModel clioModel, boolean forChocolate) {
        // Clears the schema list and both role lists. The connection history and the name registry
        // are kept.
        schemas = new Vector();
        sourceSchemas = new Vector(2);
        targetSchemas = new Vector(2);

        model = clioModel;
        if (!forChocolate) {
            connMgr.refreshModel(clioModel);
        }
    }

    /**
     * Creates a new connection to the RDB DB which stores the schema and the
     * data
     * 
     * @param dbType
     *            Db2Type or OracleType
     * @return {@code true} if success, {@code false} if fail
     */
    public boolean addRDBSchema(int dbType) {
        JDBCConnection connection = connMgr.createConnection(dbType);
        if (connection == null) {
            return false;
        }
        // store the db connection
        return addRDBSchema(connection);
    }

    protected JDBCConnection alreadyConnected(String dbName) {
        // Only a live connection is reused. The first one whose database name matches exactly
        // (case-sensitive) wins.
        for (int i = 0; i < connections.size(); ++i) {
            JDBCConnection conn = (JDBCConnection) connections.elementAt(i);
            if (conn.isConnected() && conn.getDatabaseName().equals(dbName)) {
                return conn;
            }
        }
        return null;
    }

    protected static int uniqueID = 1;

    /**
     * Always returns true. The actual schema name is stored unchanged.
     */
    protected boolean addSchema(SchemaWrapper schema) {
        String schemaName = schema.getActualSchemaName();

        schemaNameRegistry.contains(schemaName);
        schema.setActualSchemaName(schemaName);
        schemaNameRegistry.add(schemaName);
        schemas.add(schema);
        return true;
    }
    
    /**
     * Adds the schemas of the named database, reusing an open connection to it
     * or reestablishing one.
     * @param dbName database to connect to
     * @param dbType type of DB
     * @return true on success
     */
    public boolean addRDBSchema(String dbName, int dbType) {
    	JDBCConnection connection = alreadyConnected(dbName);
    	if (connection == null) {
    		connection = connMgr.reestablishConnection(dbName,dbType);
    	}
        if (connection == null) {
            return false;
        }
        // store the db connection
        return addRDBSchema(connection);
    }

    /**
     * Given an already established connection, add in any collections into the
     * schema list
     * 
     * @param connection
     *            an open JDBC connection
     * @return {@code true} if success, {@code false} if fail
     */
    public boolean addRDBSchema(JDBCConnection connection) {
        RDBSchemaWrapper schema = null;
        if (connection != null) {
            if (connection.isConnected()) {
                Vector loadedSchemas = connection.getSchemaNames();
                for (int i = 0; i < loadedSchemas.size(); i++) {
                    String schemaName = (String) loadedSchemas.elementAt(i);
                    // A schema that fails to load is logged and skipped, so the remaining schemas
                    // of the same database still get added.
                    try {
                        schema = loadRDBSchema(connection, schemaName);
                        addSchema(schema);
                    } catch (Exception e) {
                        try {
                            Engine.LOG(EngineException.fatalError(e
                                    .toString(), ""));
                        } catch (EngineException e1) {

                        }
                    }
                }
                // save the db connection
                connections.add(connection);
                connMgr.saveConnectionHistory();
                return true;
            }
        }
        return false;
    }

    /**
     * Tell the SchemaManager it can disconnect all DB connections.
     */
    public void disconnectAll() {
        // Connections stay in the history list after closing. A failed close is printed and the
        // loop moves on to the next one.
        for (int i = 0; i < connections.size(); ++i) {
            JDBCConnection conn = (JDBCConnection) connections.elementAt(i);
            if (conn.isConnected()) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    System.err.println(sqle);
                }
            }
        }
    }

    /**
     * Create an XMLSchema object from the schema fragment and add it to the
     * schema list
     * 
     * @param uri
     *            the location of the XSD schema fragment as either http:// or
     *            file://
     * @return XMLSchemaWrapper object which contains the XMLSchema
     */
    public SchemaWrapper addXMLSchema(String uri) throws EngineException {
        XMLSchemaWrapper schema;
        // An IOException is logged and null is returned. An EngineException from loading passes to
        // the caller.
        try {
            schema = loadXMLSchema(uri);
            addSchema(schema);
            return schema;
        } catch (IOException e) {
            Engine.LOG(EngineException.fatalError(e.toString(), ""));
        }
        return null;
    }

    /**
     * Create a WSDLSchema from the schema fragment and add it to the schema
     * list.
     * 
     * @throws EngineException
     */
    public SchemaWrapper addWSDLSchema(String uri) throws EngineException {
        WSDLSchemaWrapper schema;
        try {
            schema = loadWSDLSchema(uri);
            addSchema(schema);
            return schema;
        } catch (IOException e) {
            Engine.LOG(EngineException.fatalError(e.toString(), ""));
        }
        return null;
    }

    /** True if there are schemas to select from for other operations */
    public boolean hasSchemas() {
        if (schemas.size() > 0) {
            return true;
        }
        return false;
    }

    /** All loaded schemas */
    public Vector /** List<SchemaWrapper> */
    getSchemas() {
        return schemas;
    }

    /**
     * searches for a schema with the provided name.
     */
    public SchemaWrapper getSchema(String name) {
        for (int i = 0; i < schemas.size(); i++) {
            SchemaWrapper currentSchema = (SchemaWrapper) schemas.elementAt(i);
            if (currentSchema.getActualSchemaName().equals(name)) {
                return currentSchema;
            }
        }
        return null;
    }

    /**
     * Registers the newly opened SchemaWrapper with this class so that the
     * machine will know how to interpret input from the GUI representing
     * mappings. Use the SchemaWrapper.loadSchema method to do this. This method
     * exists so we can maintain consistency in the state of registered source
     * schemas during various ScreenPanel selections.
     */
    public int registerSourceSchema(SchemaWrapper schema,
            EngineCallBackInterface callBack) {
    	// Loading runs before registration. A stopping status leaves the schema unregistered.
    	// Other statuses register it and are returned so the caller can show messages.
    	int status = schema.loadSchema(SOURCE_SCHEMA, callBack);
    	if (showStopper(status)) {
    		return status;
    	}
        // If no errors, then we add the schema.
        sourceSchemas.add(schema);
        return status;
    }

    /**
     * Registers the newly opened SchemaWrapper with this class so that the
     * machine will know how to interpret input from the GUI representing
     * mappings. Use the SchemaWrapper.loadSchema method to do this. This method
     * exists so we can maintain consistency in the state of registered target
     * schemas during various ScreenPanel selections.
     */
    public int registerTargetSchema(SchemaWrapper schema,
            EngineCallBackInterface callBack) throws EngineException {
    	// Same rule as registerSourceSchema, for the target side.
    	int status = schema.loadSchema(TARGET_SCHEMA, callBack);
    	if (showStopper(status)) {
    		return status;
    	}
        // If no errors, then we add the schema.
        targetSchemas.add(schema);
        return status;
    }

    /**
     * translates the status results to a true/false response telling UI if
     * status is stopper or not.
     */
    public static final boolean showStopper(int statusID) {
        // Starts as true, so any status other than the three known ones counts as a stopper.
        // MESSAGES_AWATING does not stop.
        boolean result = true;
        switch (statusID) {
        case NO_ERRORS:
            result = false;
            break;
        case ERRORS_DETECTED:
            result = true;
            break;
        case MESSAGES_AWATING:
            result = false;
            break;
        default:
        }
        return result;
    }

    /**
     * Creates instances of all created schemas.
     * 
     * @param sample
     *            a boolean
     * @param callBack
     *            an EngineCallBackInterface object
     * @return a Vector
     */
    public Vector createInstances(boolean sample,
            EngineCallBackInterface callBack)
    {
        File theFile = null;
        Vector files = new Vector(2); // list<File>
        for (int i = 0; i < schemas.size(); i++) {
            SchemaWrapper schema = (SchemaWrapper) schemas.elementAt(i);
            // only instantiate those schemas used.
            if (isSourceSchema(schema) || isTargetSchema(schema)) {
                if (callBack != null)
                    callBack.progressReport(schema.getSchemaName());
                try {
                    if (schema instanceof RDBSchemaWrapper){
                    	RDBSchemaWrapper rdbSchema = (RDBSchemaWrapper)schema;
                        theFile = rdbSchema.createXMLFile(sample);
                        files.add(theFile);
                    }
                } catch (Exception e) {
                	System.err.println(e);
                	e.printStackTrace();
                }
            }
        }
        // Instances count as created only for a sampled run.
        if (sample)
            haveInstances = true;
        return files;
    }

    /** Is this an source schema */
    public boolean isSourceSchema(SchemaWrapper schema) {
        return sourceSchemas.contains(schema);
    }

    /** Is this an target schema */
    public boolean isTargetSchema(SchemaWrapper schema) {
        return targetSchemas.contains(schema);
    }

    /** Is this an NOT assigned */
    public boolean isNotAssigned(SchemaWrapper schema) {
        return !(isSourceSchema(schema) || isTargetSchema(schema));
    }

    public boolean instancesCreated() {
        return haveInstances;
    }

    /** provide list of all source schemas */
    public Vector getSourceSchemas() {
        return sourceSchemas;
    }

    /** provide list of all target schemas */
    public Vector getTargetSchemas() {
        return targetSchemas;
    }

    // ------------------- Protected Methods -------------------//
    /**
     * loads a relational DB schema over the given connection.
     */
    protected RDBSchemaWrapper loadRDBSchema(JDBCConnection connection,
            String schemaName) throws EngineException, IOException,
            MalformedURLException, SQLException {
        RDBSchemaWrapper schema = new RDBSchemaWrapper(schemaName, connection,
                this);

        schema.openSchema();

        return schema;
    }

    /**
     * loads anXml file as a schema
     */
    protected XMLSchemaWrapper loadXMLSchema(String filename)
            throws EngineException, IOException {
        XMLSchemaWrapper schema = new XMLSchemaWrapper(filename, this);

        schema.openSchema();

        return schema;
    }

    /**
     * loads a WSDL file as a schema
     */
    protected WSDLSchemaWrapper loadWSDLSchema(String filename)
            throws EngineException, IOException {
        WSDLSchemaWrapper schema = new WSDLSchemaWrapper(filename, this);

        schema.openSchema();

        return schema;
    }

    /**
     * Retrieve source data.
     */
    public File getSourceData() {
        // Only the first source schema is consulted.
        if ((sourceSchemas.size() == 0)
                || (sourceSchemas.elementAt(0) == null)) {
            System.out
                    .println("SchemaManager: could not find source schema number 0!");

            return null;
        }

        return ((SchemaWrapper) sourceSchemas.elementAt(0)).getDataFile();
    }

    /**
     * Adds the source data file to the source schema. This will be used to
     * reinstantiate the schema at some later point.
     */
    public boolean addSourceData(File file) {
        if (sourceSchemas.size() > 0) {
            return ((SchemaWrapper) sourceSchemas.elementAt(0))
                    .setDataFile(file);
        }
        return false;
    }

    /**
     * Adds the URL for source data to the source schema. This will be used to
     * reinstantiate the schema at some later point.
     */
    public boolean addSourceData(URL url) {
        if (url == null) {
            return false;
        }
        // The path is decoded (%20 is a space); a URL that is no valid URI keeps its path as it is.
        try {
            return addSourceData(new File(url.toURI().getSchemeSpecificPart()));
        } catch (URISyntaxException e) {
            return addSourceData(new File(url.getFile()));
        }
    }

    /**
     * Retrieve target data.
     */
    public File getTargetData() {
        if (targetSchemas.size() == 0) {
            return null;
        }
        return ((SchemaWrapper) targetSchemas.elementAt(0)).getDataFile();
    }

    /**
     * Adds the target data file to the target schema. This will be used to
     * reinstantiate the schema at some later point.
     */
    public boolean addTargetData(File file) {
        if (targetSchemas.size() > 0) {
            return ((SchemaWrapper) targetSchemas.elementAt(0))
                    .setDataFile(file);
        }
        return false;
    }

    protected ClioModel getModel() {
        return model;
    }

    // Accessor Methods---------------------------------------//
    /**
     * Returns a reference to the connection factory used with this SchemaManager.
     */
    public ConnectionFactory getConnectionFactory() {
        return connMgr;
    }

    /**
     * provides a string representation of the state of all schemas. Each row in
     * the returned string is for one schema, with tab separated fields. We
     * support the checkpoint/restart feature through this.
     */
    public String toString() {
        // One row per schema, "side<TAB>state dump", separated by "\n" with no trailing newline.
        // reloadSchema reads each row back, so the side words and field order must stay in step
        // with it.
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < getSchemas().size(); ++i) {
            SchemaWrapper schema = (SchemaWrapper) getSchemas().elementAt(i);
            if (buf.length() > 0) {
                buf.append("\n");
            }

            if (isSourceSchema(schema)) {
                buf.append("SOURCE\t");
            } else if (isTargetSchema(schema)) {
                buf.append("TARGET\t");
            } else {
                buf.append("NONE\t");
            }

            buf.append(schema.getStateDump());
        }

        return buf.toString();
    }

    /**
     * Internal cleanout method. Does not default all schemas (it can't...), but
     * it does clean out all state-dependent references. Used for RESTART (from
     * checkpoint) support.
     */
    public void resetState(ClioModel clioModel) {
        schemas = new Vector(); // no schemas
        connections = new Vector(); // no connection history
        // The role lists are rebuilt as OSet here, while other paths use plain Vectors.
        sourceSchemas = new OSet(2);
        targetSchemas = new OSet(2);
        model = clioModel;
        haveInstances = false;
        // When running as an applet, the existing connection factory is kept.
        if (!clioModel.runningAsApplet())
            connMgr = new ConnectionFactory(clioModel);
    }

    /**
     * One-stop shopping method which recreates a schema loaded in a previous
     * session by reconnecting to a db or finding a local file and adding that
     * schema. Also extracts information about which collection/tables were
     * previously selected from the passed schemaDescLine, and adds that info
     * back to the schema. So if you call this method several times you've
     * recreated the collections, use the representation to regenerate the view
     * panes, etc.
     * 
     * @arg schemaDescLine one line worth of info from the ClioModel 'stashfile'
     */
    public boolean reloadSchema(String schemaDescLine) throws Exception {
        // Expected tokens: RDB rows are side, "RDB", schema, db, actual name, available, selected,
        // db type. XML rows are side, "XML", name, file, and an optional root. WSDL rows are side,
        // "WSDL", name, uri. A missing token throws NoSuchElementException out of this method.
        // StringTokenizer skips empty fields, so an empty field shifts all later ones.
        StringTokenizer st = new StringTokenizer(schemaDescLine, "\t");
        String sideID, type, schemaName, dbName, availColls, selColls, dbType, uri;
        sideID = st.nextToken();
        type = st.nextToken();

        SchemaWrapper schema;
        if (type.equals("RDB")) {
            schemaName = st.nextToken();
            dbName = st.nextToken();
            // The actual name is rebuilt by generateSchemaName with a null type, matching what the
            // RDB constructor produces.
            st.nextToken(); //ignore the actual schema name, will be regenerated
            availColls = st.nextToken();
            selColls = st.nextToken();
            dbType = st.nextToken();

            // reconnect
            schema = containsSchema(null, dbName,
                    schemaName);
            if (schema == null) {
                if (dbType.equals("DB2")) {
                    if (!addRDBSchema(dbName, DB2Type)) {
                        return false;
                    }
                    schema = containsSchema(null, dbName, schemaName);
                } else if (dbType.equals("Oracle")) {
                    if (!addRDBSchema(dbName, OracleType)) {
                        return false;
                    }
                    schema = containsSchema(null, dbName, schemaName);
                } else {
                    System.out
                            .println("Tried to reconnect to unknown DB type "
                                    + dbType);
                    return false;
                }
            }

            if (schema == null) {
                return false;
            }

            schema.getAvailableCollections().removeAllElements();
            schema.getAvailableCollections().addAll(toVector(availColls));
            schema.getSelectedCollections().removeAllElements();
            schema.getSelectedCollections().addAll(toVector(selColls));

        } else if (type.equals("XML")) {
            String name;
            String filename; 
            String rootElementName = null;
            name = st.nextToken();
            filename = st.nextToken();
            
            if (st.hasMoreTokens()) {
            	rootElementName = st.nextToken();
            }

            schema = addXMLSchema(filename);
            if (schema == null) {
                return false; // error already reported to user
            }
            // A saved root element name takes precedence. Without one, the schema name token is
            // used as the root.
            schema.setRootName((rootElementName == null)? name : rootElementName);

        } else if (type.equals("WSDL")) {
          schemaName = st.nextToken();
          uri = st.nextToken();

          schema = addWSDLSchema(uri);
          if (schema == null) {
            return false; // error already reported to user
          }
        } else {
            System.out.println("Could not read line: " + schemaDescLine);
            return false;
        }

        // A side other than SOURCE or TARGET, such as NONE, leaves the schema unassigned. The
        // registration status is not checked, so true is returned either way.
        if (sideID.equals("SOURCE")) {
            registerSourceSchema(schema, null);
        } else if (sideID.equals("TARGET")) {
            registerTargetSchema(schema, null);
        }
        return true;
    }

    /**
     * Checks if we already have the passed DB schema and returns it. Useful
     * when restoring from checkpoint/restart to check if we the user already
     * reconnected to the schema.
     * 
     * @param dbType
     *            'DB2' or 'Oracle' or null (for don't care).
     */
    public SchemaWrapper containsSchema(String dbType, String dbName,
            String schemaName) {
        // Pass the same type used at creation. RDB schemas are created with a null type, so null
        // must be passed for a match.
        String actualName = RDBSchemaWrapper.generateSchemaName(dbType,
                dbName, schemaName);

        int s = getSchemas().size();
        for (int i = 0; i < s; ++i) {
            SchemaWrapper schema = (SchemaWrapper) getSchemas().elementAt(i);
            if (schema.getActualSchemaName().equals(actualName)) {
                return schema;
            }
        }

        return null;
    }

    protected void error(Exception e) {
        JOptionPane.showMessageDialog((JFrame) model.getFrame(), e.toString(),
                "Schema Loading Error", JOptionPane.ERROR_MESSAGE);
        e.printStackTrace();
    }

    /**
     * transforms a string reprentation of a vector to an actual vector.
     */
    Vector toVector(String strRep) {
        Vector list = new Vector();
        // Expects Vector's bracketed form, e.g. "[EMP, DEPT]" gives EMP and DEPT, and "[]" gives
        // an empty list. A string shorter than two characters makes substring throw.
        StringTokenizer st = new StringTokenizer(strRep.substring(1, strRep
                .length() - 1), ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            list.add(token);
        }

        return list;
    }
}
