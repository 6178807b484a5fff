package com.ibm.clio.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Clio is designed to be capable of connecting to different types of databases, as
 * well as XML instances. This class stores a JDBC connections to the database, and some
 * other information about the database, like the type of the database and the schema
 * names.
 */
public class JDBCConnection
{
  Connection jdbcConnection;

  String dbName;

  String userName;

  Vector schemaNames;

  int dbType;

  /**
   * Schema names are read only when conn is non-null; otherwise getSchemaNames returns null.
   * Metadata errors propagate as SQLException.
   */
  public JDBCConnection( Connection conn, String dbName, String userName, int myDbType )
      throws SQLException
    {
    jdbcConnection = conn;
    this.dbName = dbName;
    this.userName = userName;
    this.dbType = myDbType;

    if( conn != null )
    {
      readSchemaNames();
    }
  }

  public Vector getSchemaNames()
    {
    return schemaNames;
  }

  public void close() throws SQLException
    {
    // This requires a non-null connection.
    getJDBCConnection().close();
  }

  public boolean isConnected()
    {
    Connection conn = getJDBCConnection();

    if( conn == null )
    {
      return false;
    }

    try
    {
      // A closed connection, or any error while checking, counts as not connected.
      return !conn.isClosed();
    }
    catch( SQLException sqle )
    {
      return false;
    }
  }

  public Connection getJDBCConnection()
    {
    return jdbcConnection;
  }

  public int getDBType()
    {
    return dbType;
  }

  public String getDatabaseName()
    {
    return dbName;
  }

  private void readSchemaNames() throws SQLException
    {
    ResultSet schemaRS = getJDBCConnection().getMetaData().getSchemas();
    schemaNames = new Vector();

    while( schemaRS.next() )
    {
      String schemaName = schemaRS.getString( "TABLE_SCHEM" );

      /*
       * If this is a DB2 database (type 0), then all schemas with the prefix "SYS" are
       * system schemas. Ignore them. Same for the Oracle database (type 1), except for
       * the capitalization. PostgreSQL's system schemas (pg_*, information_schema) are
       * skipped for every type.
       */
      if( ((schemaName.startsWith( "SYS" )) && (dbType == SchemaManager.DB2Type))
          || ((dbType == SchemaManager.OracleType) && schemaName.toLowerCase()
              .startsWith( "sys" ))
          || schemaName.startsWith( "pg_" ) || schemaName.equals( "information_schema" ) )
      {
        continue;
      }

      schemaNames.add( schemaName );

    }

    // The result set is closed only if reading completes without an exception.
    schemaRS.close();
  }
}
