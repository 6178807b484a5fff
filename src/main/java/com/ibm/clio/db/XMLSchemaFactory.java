package com.ibm.clio.db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Builds an XML Schema (.xsd) from JDBC metadata for one database schema, and writes table rows as
 * XML data files. One instance holds a single output writer, connection and metadata at a time, so
 * calls must not overlap.
 */
public class XMLSchemaFactory
{
private static final boolean debug = false;

private static final String XML_FILE_PREFIX = "ClioSch";
private static final String XML_DB2_SCHEMA_FILE_HEADER = 
		"<?xml version='1.0' encoding='UTF-8'?>\n" +
		"<!-- Created by Clio from a DB2 schema -->";
private static final String XML_ORACLE_SCHEMA_FILE_HEADER = 
       "<?xml version='1.0' encoding='UTF-8'?>\n" +
       "<!-- Created by Clio from an Oracle schema -->";
private static final String XML_DB2_DATA_FILE_HEADER = 
       "<?xml version='1.0' encoding='UTF-8'?>\n" +
       "<!-- Created by Clio from a DB2 database -->";
private static final String XML_ORACLE_DATA_FILE_HEADER = 
       "<?xml version='1.0' encoding='UTF-8'?>\n" +
       "<!-- Created by Clio from an Oracle database -->";


/**
 * Prefix that tag() puts on every schema element. It must match the prefix bound to the XML Schema
 * namespace in XML_SCHEMA_HEADER.
 */
private static final String NS = "xs";

private static final String XML_SCHEMA_HEADER = 
   "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" elementFormDefault=\"qualified\">";	

/**
 * Slots in the String[8] arrays that carry one key column between createPrimaryConstraints,
 * createReferenceConstraints and createKeyConstraint.
 */
private static final int FK_NAME = 0;
private static final int PK_NAME = 1;
private static final int FKTABLE_SCHEM = 2;
private static final int FKTABLE_NAME = 3;
private static final int FKCOLUMN_NAME = 4;
private static final int PKTABLE_SCHEM = 5;
private static final int PKTABLE_NAME = 6;
private static final int PKCOLUMN_NAME = 7;

private transient PrintWriter outXML;
private transient Connection dbconn;
private transient DatabaseMetaData dbmd;
private transient String outFilename;
private transient java.util.Vector keyConstrs;

DocumentBuilder docBuilder;

public XMLSchemaFactory()
{
    try
    {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilder = docBuilderFactory.newDocumentBuilder();

        // Starts empty so the error dialog in createXMLSchemaFile has a name to print.
        outFilename = new String("");
    }
    catch (Throwable t)
    {
        t.printStackTrace();
    }
}

	// Writes an XML Schema file for the given DB schema and returns its file name
public String createXMLSchema
   (Connection theConn, SchemaWrapper schema) 
	throws SQLException
	{
		// Get the Meta data for the connection
	dbmd = theConn.getMetaData();
	// Both fields stay set after the call and are reused by the helper methods, so this must run
	// before any of them.
	dbconn = theConn;

	try {
	return createXMLSchemaFile (schema);
	} finally {
	if (outXML != null) outXML.close();
	}
}

	// Figure out the schema for all tables of a DB schema
private String createXMLSchemaFile(SchemaWrapper schema) 
	throws SQLException
	{
	String schemaName = schema.getSchemaName();
	String actualSchemaName = schema.getActualSchemaName();
	Vector tables = schema.getAvailableCollections ();

		// XML file
	try {
		// Only the bare name is kept, so the .xsd is written to the working directory, e.g. schema
		// "SALES" gives "SALES.xsd".
		File tempFile = new File(actualSchemaName + ".xsd");
        outFilename = tempFile.getName();
		tempFile.delete();
        outXML = new PrintWriter(new FileWriter(outFilename));
	}
	catch (IOException e)
	{
		JOptionPane.showMessageDialog(null,
			new String("Could not create file: " + outFilename), 
			"XML Schema File NOT Created!",
			JOptionPane.WARNING_MESSAGE);
	}
	
    // The schema must be an RDBSchemaWrapper or the cast throws. Type 1 gets the Oracle header and
    // every other type gets DB2.
    if (((RDBSchemaWrapper)schema).getDbType() == SchemaManager.OracleType)
    {
        outXML.println(XML_ORACLE_SCHEMA_FILE_HEADER);
	}
	else
	{
        outXML.println(XML_DB2_SCHEMA_FILE_HEADER);
	}
	outXML.println(XML_SCHEMA_HEADER);
	outXML.println ("  <" + tag ("element") +
					" name=\"" + actualSchemaName + "\">");
	outXML.println ("    <" + tag ("complexType") + ">");
	outXML.println ("      <" + tag ("sequence") + ">");

	ResultSet tableRS = 
	   dbmd.getTables(null, schemaName, null, new String[] {"TABLE", "VIEW"});

		// Loop through all the tables that belong to the schema
	try {
	while (tableRS.next())
	{

		String tableName = tableRS.getString("TABLE_NAME");
		String tableType = tableRS.getString("TABLE_TYPE");
		// Tables named CLIO_..._SMPL are skipped here and are also kept out of the tables list, so
		// they get no key or keyref constraints.
		if (tableName.toUpperCase().startsWith("CLIO_") &&
			tableName.toUpperCase().trim().endsWith("_SMPL"))
		{
			continue;
		}
		createElements (schemaName, tableName);
		// Tables are appended to the schema's own available collections, and the constraint passes
		// below walk that same list.
		tables.add (tableName);
	}
	} finally {
	tableRS.close();
	}
	outXML.println ("      </" + tag ("sequence") + ">");
	outXML.println ("    </" + tag ("complexType") + ">");

	// Generate the selectors and field constraints here
	createPrimaryConstraints (schemaName, tables);
	createReferenceConstraints (schemaName, tables);
	
	outXML.println ("  </" + tag ("element") + ">");
	outXML.println ("</" + tag ("schema") + ">");
		
	outXML.close();
	return (outFilename);
}

private String generateTypeName(String schemaName, String tableName)
{
	// String.valueOf turns a null schema into "null". For example, "S" and "ORDERS" give
	// "S_ORDERS_TYPE".
	return (new StringBuffer(String.valueOf(schemaName)).append("_").append(tableName).append("_TYPE")).toString();
}

private void createElements(String schemaName, String tableName) 
			throws SQLException
{
	String typeName = generateTypeName (schemaName, tableName);
	// Each table becomes an optional, repeatable element whose columns sit in xs:all, so column
	// order is not enforced.
	outXML.println ("\t\t<" + tag ("element") +
					" name=\"" + tableName + "\"" +
					" minOccurs=\"0\"" +
					" maxOccurs=\"unbounded\">");
	outXML.println ("\t\t  <" + tag ("complexType") +
					">");
	
	outXML.println ("\t\t    <" + tag ("all") + ">");
	
	ResultSet columnRS = 
		    dbmd.getColumns(null, schemaName, tableName, null);
	// Loop through all the columns
	while (columnRS.next())
	{

		String columnName = columnRS.getString("COLUMN_NAME");
		int columnSQLtype = columnRS.getInt("DATA_TYPE");
		int colIsNullable = columnRS.getInt("NULLABLE");
		outXML.print ("\t\t\t<" + tag ("element") +
						" name=\"" + columnName + "\"");
		switch(columnSQLtype)
		{
			case Types.LONGVARBINARY:
				outXML.print ("   type=\"" + tag ("string") + "\"");
			break;
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
				outXML.print ("   type=\"" + tag ("string") + "\"");
			break;
			case Types.DECIMAL:
				outXML.print ("    type=\"" + tag ("decimal") + "\"");
			break;
			default:
				outXML.print ("   type=\"" +
							  typeTag( columnSQLtype) + "\"");
		}
		// Only definitely nullable columns are nillable. The "unknown" nullability value writes
		// nillable="false".
		if (colIsNullable == ResultSetMetaData.columnNullable)
		{
			outXML.println ("   nillable=\"true\"/>");
		}
		else
		{
			outXML.println ("   nillable=\"false\"/>");
		}
	}
	
	outXML.println ("\t\t    </" + tag ("all") + ">");
	outXML.println ("\t\t  </" + tag ("complexType") + ">");
	outXML.println ("\t\t</" + tag ("element") + ">");
	
	
	columnRS.close();
}

// Still need to handle the Namespace qualification

private void createUniqueConstraints(String schemaName) 
	throws SQLException
{
	ResultSet tableRS = 
	                  dbmd.getTables(null, schemaName, null, null);
	// Loop through all the tables that belong to the schema
	while (tableRS.next())
	{
		String tableName = tableRS.getString("TABLE_NAME");

		String selector = schemaName + "/" + tableName;

		// unique=true, approximate=false. Rows with a null INDEX_NAME carry no column and are
		// skipped.
		ResultSet indexInfo = dbmd.getIndexInfo(
					null, schemaName, tableName, true, false);

		String prevIndexName = new String(""); 
							// To compare when fields of same index found
		String[] fields = new String[25];	// Fields are the column names
		int curPos = 0;						// Used to add a field name
		while (indexInfo.next ())
		{
			String indexName = 
				indexInfo.getString ("INDEX_NAME");
			if (indexName == null) continue;	// can be for non index col
			// go through the loop till a new index is found 
			if (!prevIndexName.equals(indexName))
			{
				if (!prevIndexName.equals(""))	// not the first index
				{
					// output values: selector, fields
					outXML.println ("\t<unique>");
					outXML.println ("\t\t<selector>" + 
							  selector + "</" + "selector" + ">");
					for (int i=0; i < curPos; i++)
					{
						outXML.println ("\t\t<field>" + 
							   fields[i] + "</" + "field" + ">");
					}
					outXML.println ("\t</unique>");
					
					// re-init values
					curPos = 0;
				}
			}
			// add the information to the current list 
			// for a particular index
			fields[curPos++] = indexInfo.getString ("COLUMN_NAME");;
			prevIndexName = indexName;
		}
		// Writes the last index, which the name-change check inside the loop never reaches.
		if (curPos != 0)	// at least one index found
		{
			outXML.println ("\t<unique>");
			outXML.println ("\t\t<selector>" + 
					  selector + "</" + "selector" + ">");
			for (int i=0; i < curPos; i++)
			{
				outXML.println ("\t\t<field>" + 
					   fields[i] + "</" + "field" + ">");
			}
			outXML.println ("\t</unique>");
		}
		indexInfo.close ();
	}
	tableRS.close ();
}

private void createPrimaryConstraints (String schemaName, 
									   java.util.Vector tables) 
		throws SQLException
{
	keyConstrs = new java.util.Vector ();	// contains the name of all the 
											// primary keys
	for (int k=0; k < tables.size (); k++)
	{
		String tableName = (String) tables.elementAt (k);
	
		String selector = new StringBuffer ("./").
				append (tableName).toString ();
		
		ResultSet PKInfo = dbmd.getPrimaryKeys 
	            (null, schemaName, tableName);
		java.util.Vector fields = new java.util.Vector ();
		String pkName = null;
		while (PKInfo.next())
		{
			// 1. PK NAME 
			pkName = PKInfo.getString ("PK_NAME");
			// 2. PK TABLE SCHEMA label (this is same as schemaName)
			String pkTableSchema = PKInfo.getString ("TABLE_SCHEM");
			// 3. PK TABLE NAME label
			String pkTableName = PKInfo.getString ("TABLE_NAME");
				
			// 4. pk column name
			String pkColumnName = PKInfo.getString ("COLUMN_NAME");

			// Key Sequence for multiple columns
			short keySeq = PKInfo.getShort ("KEY_SEQ");
			
				// Generate a name when the driver returns none
			if (pkName == null || pkName.equals ("")) 
			{
				pkName = new StringBuffer (String.valueOf(pkTableName)).
					append(pkColumnName).toString();
			}
			
			// KEY_SEQ is 1-based and rows may arrive in any order. Growing the vector to keySeq
			// lets slot keySeq-1 be set directly; for example, keySeq 3 arriving first gives size
			// 3 with slots 0 and 1 still null.
			fields.ensureCapacity (keySeq);
			if (keySeq > fields.size ())
			{
				fields.setSize (keySeq);
			}

			String info[] = new String[8];
			info[FK_NAME] 	  = null;
			info[PK_NAME] 	  = pkName;
			info[FKTABLE_SCHEM] = null;
			info[FKTABLE_NAME]  = null;
			info[FKCOLUMN_NAME] = null;
			info[PKTABLE_SCHEM] = pkTableSchema;
			info[PKTABLE_NAME] 	= pkTableName;
			info[PKCOLUMN_NAME] = pkColumnName;
			
			fields.setElementAt (info, keySeq-1); // index starts from 0
		}
		
		// A table with no primary key leaves fields empty, and nothing is written for it.
		createKeyConstraint (fields);
											  
		PKInfo.close ();
	}
}

/**
 * Writes one xs:key named after PK_NAME, selecting ./PKTABLE_NAME with one field per entry in key
 * order, and records the name in keyConstrs. Every entry must be non-null.
 */
private void createKeyConstraint (java.util.Vector fkInfo)
{
	for (int i=0; i < fkInfo.size (); i++)
	{
		String info[] = (String []) fkInfo.elementAt (i);
		
		// 0. FK NAME
		String fkName = info[FK_NAME]; // Currently no where to use it
		
		// 1. PK NAME
		String pkName = info[PK_NAME]; 
		
		// 2. FK TABLE SCHEMA
		String fkTableSchema = info[FKTABLE_SCHEM];
		
		// 3. FK TABLE NAME label
		String fkTableName = info[FKTABLE_NAME];
		
		// 4. fk column name
		String fkColumnName = info[FKCOLUMN_NAME];
		
		// 5. PK TABLE SCHEMA label
		String pkTableSchema = info[PKTABLE_SCHEM];
		
		// 6. PK TABLE NAME label
		String pkTableName = info[PKTABLE_NAME];
		
		// 7. pk column name
		String pkColumnName = info[PKCOLUMN_NAME];

		if (i == 0) // it's the first field value
		{
			String selector = 
				new StringBuffer ("./").append(pkTableName).toString();
			outXML.println ("\t<" + tag ("key") +
							" name=\"" + pkName + "\">");
			outXML.println ("\t\t<" + tag ("selector") +
							" xpath=\"" + selector + "\"/>");
			keyConstrs.add (pkName);
		}
		outXML.println ("\t\t<" + tag ("field") + 
			    " xpath=\"" + pkColumnName + "\"/>");
		if (i == fkInfo.size() - 1)
			outXML.println ("\t</" + tag ("key") + ">");
	}		
}

private void createReferenceConstraints (String schemaName,
								 java.util.Vector tables)  throws SQLException
{
	java.util.Vector allFkNames = new java.util.Vector (); 
					// stores the names of all the foreign keys
	for (int k=0; k < tables.size (); k++)
	{
		String tableName = (String) tables.elementAt (k);
	
		String selector = new StringBuffer ("./").append(tableName).toString();
		ResultSet FKInfo = dbmd.getImportedKeys (null, schemaName, tableName);
		// Groups the imported-key rows by foreign key name. Hashtable order is unspecified, so the
		// order of keyref output is not fixed.
		java.util.Hashtable refConstr = new java.util.Hashtable ();	
		while (FKInfo.next()) 
		{
			// 1. PK TABLE SCHEMA
			String pkTableSchema = FKInfo.getString("PKTABLE_SCHEM");
			
			// 2. PK TABLE NAME
			String pkTableName = FKInfo.getString("PKTABLE_NAME");
			
			// 3. pk column name
			String pkColumnName = FKInfo.getString("PKCOLUMN_NAME");
			
			// 4. FK TABLE SCHEMA label (this is same as schemaName)
			String fkTableSchema = FKInfo.getString("FKTABLE_SCHEM");
			
			// 5. FK TABLE NAME label
			String fkTableName = FKInfo.getString("FKTABLE_NAME");
				
			// 6. fk column name
			String fkColumnName = FKInfo.getString("FKCOLUMN_NAME");

			// Key Sequence for multiple columns
			short keySeq = FKInfo.getShort ("KEY_SEQ");
			
			// 7. pk name, referenced by the keyref
			String pkName = FKInfo.getString ("PK_NAME");
			
			// 8. fk name, used as the keyref name
			String fkName = FKInfo.getString ("FK_NAME");	 // may be null or empty, 
							// then we create a new one
			
			if (fkName == null || fkName.equals (""))
			{
				// The generated name has no separators, e.g. "S" + "ORDERS" + "CUST_ID" gives
				// "SORDERSCUST_ID".
				fkName = new StringBuffer (String.valueOf(fkTableSchema)).append (fkTableName).
						append(fkColumnName).toString();
			}
			java.util.Vector keyElms = (java.util.Vector) refConstr.get (fkName);
			if (keyElms == null)
			{
				keyElms = new java.util.Vector ();
				refConstr.put (fkName, keyElms);
			}
			
			keyElms.ensureCapacity (keySeq);
			if (keySeq > keyElms.size ())
			{
				keyElms.setSize (keySeq);
			}
			String [] info = new String[8];	
			info[XMLSchemaFactory.FK_NAME] 	   = fkName;
			info[XMLSchemaFactory.PK_NAME] 	   = pkName;
			info[XMLSchemaFactory.FKTABLE_SCHEM] = fkTableSchema;
			info[XMLSchemaFactory.FKTABLE_NAME]  = fkTableName;
			info[XMLSchemaFactory.FKCOLUMN_NAME] = fkColumnName;
			info[XMLSchemaFactory.PKTABLE_SCHEM] = pkTableSchema;
			info[XMLSchemaFactory.PKTABLE_NAME] 	= pkTableName;
			info[XMLSchemaFactory.PKCOLUMN_NAME] = pkColumnName;
			
			keyElms.setElementAt (info, keySeq-1); // index starts from 0
		}
		
		Enumeration e = refConstr.keys ();
		while (e.hasMoreElements ())
		{
			String fkName = (String) e.nextElement ();
			java.util.Vector fkInfo = (java.util.Vector) refConstr.get (fkName);
			boolean ignoreFK = false;			// used for checking if we 
							// should ignore this foreign keys
			for (int i=0; !ignoreFK && i < fkInfo.size (); i++)
			{
				String info[] = (String []) fkInfo.elementAt (i);
				
				// 1. PK NAME
				String pkName = info[XMLSchemaFactory.PK_NAME]; 
				
				// 2. FK TABLE SCHEMA label
				String fkTableSchema = info[XMLSchemaFactory.FKTABLE_SCHEM];
				
				// 3. FK TABLE NAME label
				String fkTableName = info[XMLSchemaFactory.FKTABLE_NAME];
				
				// 4. fk column name
				String fkColumnName = info[XMLSchemaFactory.FKCOLUMN_NAME];
				
				// 5. PK TABLE SCHEMA name
				String pkTableSchema = info[XMLSchemaFactory.PKTABLE_SCHEM];
				
				// 6. PK TABLE NAME label
				String pkTableName = info[XMLSchemaFactory.PKTABLE_NAME];
				
				// 7. pk column name
				String pkColumnName = info[XMLSchemaFactory.PKCOLUMN_NAME];
				
				// Keys that reference another schema are skipped with a warning. Self-references
				// are skipped without one.
				if ( !pkTableSchema.equals (fkTableSchema)) // across schemas, ignore
				{
					System.out.println ("Warning: Reference '" +
						fkName + "' from " +
						fkTableSchema + "." + fkTableName + " into " +
						pkTableSchema + "." + pkTableName + " ignored.");
					ignoreFK = true;
					break;
				}
				if ( pkTableName.equals (fkTableName)) // shouldn't reference itself
				{
					ignoreFK = true;
					break;
				}

				if (i == 0) // it's the first field value, create the fk
				{
					// A referenced key that was not yet written is created from these rows, using
					// their PK table and PK columns.
					if (!keyConstrs.contains (pkName))
					{
						// create the primary key's constraint, if not exists
						createKeyConstraint (fkInfo);
					}
					// Doubles the name until it is unique among keyrefs already written, e.g.
					// "FK1" becomes "FK1FK1".
					while (allFkNames.contains (fkName))
					{
						// generate a new fk name 
						fkName = new String (fkName + fkName);
					}
					allFkNames.add (fkName);
					
					outXML.println ("\t<" + 
						tag ("keyref") + " name=\"" + 
						fkName + "\" refer=\"" + pkName + "\">");
					outXML.println ("\t\t<" + tag ("selector") + 
									" xpath=\"" + selector + "\"/>");
				}
				outXML.println ("\t\t<" + tag ("field") + 
					" xpath=\"" + fkColumnName + "\"/>");
				if (i == fkInfo.size() - 1)
					outXML.println ("\t</" + tag ("keyref") + ">");
			}
		}
		FKInfo.close ();
	}	
}

// Writes a simple type for CLOB columns
private void createExtendedTypes ()
{
	outXML.println ("\t<simpleType name='clob'>");
	outXML.println ("\t\t<restriction base='string'>");
	// Limits clob values to 4096000 characters.
	outXML.println ("\t\t\t<maxLength value='4096000'/>");
	outXML.println ("\t\t</restriction>");
	outXML.println ("\t</simpleType>");
}

public void createXMLFileFor (RDBSchemaWrapper rdbWrapper,
							  File outFile,
							  boolean sample) 
	throws IOException, SQLException
{
	JDBCConnection conn = rdbWrapper.clioConn;

	PrintWriter pw = new PrintWriter(new FileOutputStream(outFile));
	// Print out the file header
    if (rdbWrapper.getDbType() == SchemaManager.OracleType)
    {
		pw.print(XML_ORACLE_DATA_FILE_HEADER + "\n");
	}
	else
	{
		pw.print(XML_DB2_DATA_FILE_HEADER + "\n");
	}
	// Print out the schema name
	pw.print(xmlTag(rdbWrapper.getActualSchemaName(), true) 
		+ "\n" );
	
	float sampleRate;
	try {
	for (int i=0; i < rdbWrapper.getSelectedCollections ().size(); i++)
	{
		String tableName = (String) rdbWrapper.getSelectedCollections ().elementAt (i);
		if (sample)
		{
			sampleRate = rdbWrapper.getSampleRate (tableName);
		}
		else
		{
			// A rate of 1.0 turns sampling off, because outputTable only adds a clause below 1.0.
			sampleRate = 1.0f;
		}
		outputTable (conn, rdbWrapper.getSchemaName(), tableName, pw, sampleRate, true);
	}
	
	pw.print(xmlTag(rdbWrapper.getActualSchemaName(), false) 
		+ "\n" );
	} finally {
	pw.close ();
	}
}

	// Output a table to a file as XML
private void outputTable (JDBCConnection conn,
						  String schemaName,
						  String tableName,
						  PrintWriter pw,
						  float sampleRate,
						  boolean withData)
	throws SQLException
	{
	// Schema and table names go straight into the SQL text.
	String query = "SELECT * FROM " + schemaName + "." + tableName;
	if (sampleRate < 1.0f)
	{
		if (conn.getDBType() == SchemaManager.OracleType)
		{
			// use sampling here
			query += " sample(" + sampleRate*100.0f + ")";
		}
		else if (conn.getJDBCConnection().getMetaData().getDatabaseProductName().equals("PostgreSQL"))
		{
			query += " WHERE random() < ?";
		}
		else
		{
			// DB2: filter rows randomly
			query += " WHERE rand() < ";
			query += sampleRate;
		}
	}
	
	PreparedStatement stmt = conn.getJDBCConnection().prepareStatement(query);
	try {
	if (query.endsWith("?"))
		stmt.setFloat(1, sampleRate);
	ResultSet rs = stmt.executeQuery();
	ResultSetMetaData rsmd = rs.getMetaData();
	while (rs.next()) {
	   pw.print ("  " + xmlTag (tableName, true) + "\n");
	
	    pw.print ("    ");
	    for (int c = 1;c <= rsmd.getColumnCount(); c++) {
	    	String columnName= rsmd.getColumnName(c);
	    	String value = rs.getString(c);
	    	// A timestamp is written as an xs:dateTime, e.g. 2003-03-26T10:00:00.0
	    	if (value != null && rsmd.getColumnType(c) == Types.TIMESTAMP)
	    		value = rs.getTimestamp(c).toString().replace(' ', 'T');
	    	if (value != null)
	    	{
	    	   // Markup characters and backslashes become spaces, so values can be written as
	    	   // element text without entity escaping.
	    	   value = value.replace ('<', ' ');
	           value = value.replace ('>', ' ');
	           value = value.replace ('&', ' ');
	           value = value.replace ('\\', ' ');
	           value = value.trim();
   	           value = removeNonAsciiChars (value);
   	        }
    		// SQL NULL is written as an empty element.
    		if (value == null)
    		{
	    		value = "";
	    	}
	    	if(withData)
	    	{
	    		// Column names are used as tag names exactly as the driver returns them.
	    		pw.print(xmlTag(columnName, true) + value + xmlTag(columnName, false));
	    	}
	    	else
	    	{
	    		pw.print(xmlTag(columnName, true) + xmlTag(columnName, false));
	    	}
	    }
	    pw.print("\n");
	   pw.print ("  " + xmlTag (tableName, false) + "\n");
	}
	
	rs.close();
	} finally {
	stmt.close();
	}

	}

	// Generates XML tag.
private String tag(String xmlTag)
	{	
		return (NS + ":" + xmlTag);
	}


	// Generates XML tag.
private String xmlTag(String tag, boolean openTag)
	{	
		if (openTag) 
		{
			return ("<" + tag + ">");
		} else {
			return ("</" + tag + ">");
		}
	}


// Maps a JDBC SQL type to an XML Schema type
private String typeTag( int columnSQLType)
{
	String type = null;

	switch( columnSQLType)
	{
	case Types.INTEGER:
		type = tag("int");
		break;
	case Types.DATE:
		type = tag("date");
		break;
	case Types.BIGINT:
		type = tag("long");
		break;
	case Types.SMALLINT:
		type = tag("short");
		break;
	case Types.TIME:
		type = tag("time");
		break;
	case Types.REAL:
		type = tag("float");
		break;
	case Types.TIMESTAMP:
		type = tag("dateTime");
		break;
	case Types.TINYINT:
		type = tag("byte");
		break;
	case Types.FLOAT:
	case Types.DOUBLE:
		type = tag("double");
		break;
	default:
		type = tag("string");
	}

	return type;
}

// Strips characters above 128 and control characters
private String removeNonAsciiChars (String str)
{
	StringBuffer sb = new StringBuffer (str);
	for (int i=0; i < sb.length (); i++)
	{
		char c = sb.charAt (i);
		// Removes characters above 128 and control characters such as tab and newline.
		if (c < 0 || c > 128 || Character.isISOControl (c)) 
        {
			sb.deleteCharAt (i);
			// Steps back so the character that shifted into position i is checked too.
			--i;
		}
	}
	return sb.toString ();		
}

}
