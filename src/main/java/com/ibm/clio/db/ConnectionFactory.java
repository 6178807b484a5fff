package com.ibm.clio.db;

import com.ibm.clio.ClioModel;
import com.ibm.clio.gui.ClioFrame;
import com.ibm.clio.gui.ClioGUI;
import com.ibm.clio.gui.Dlg_ConnectToDB;
import com.ibm.clio.gui.JWorkingDialog;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.swing.JOptionPane;

//////////////////////////////////////////////////////////////////////////////////////////
/**
 * ConnectionFactory controls and manages all connections to various databases. This
 * class is also responsible for maintaining user history with various databases
 * (through the connection dialog) as well as establishing a good connection when so
 * requested. Currently supports DB2 and Oracle.
 */
public class ConnectionFactory
{
  private final static boolean debug = false;

  private static final String ENV_JDBC_DRIVER = "com.ibm.clio.driver";
  private static final String ENV_URL_PREFIX = "com.ibm.clio.urlPrefix";

  private static final String DEFAULT_DRIVER = "COM.ibm.db2.jdbc.app.DB2Driver";
  public final static String DEFAULT_URL_PREFIX = "jdbc:db2:";

  private static final String ENV_JDBC_DRIVER_ORACLE = "com.ibm.clio.driverOracle";
  private static final String ENV_URL_PREFIX_ORACLE = "com.ibm.clio.urlPrefixOracle";

  private static final String DEFAULT_DRIVER_ORACLE = "oracle.jdbc.driver.OracleDriver";
  public final static String DEFAULT_URL_PREFIX_ORACLE = "jdbc:oracle:thin:@";

  /**
   * These fields are static, so every factory shares them. Each constructor call overwrites them
   * for all instances.
   */
  private static String jdbcDriver;
  private static String jdbcDriverOracle;

  private static String urlPrefixDB2;

  private static String urlPrefixOracle;

  private static boolean noDriver;

  private static boolean noOracleDriver;

  ClioModel clioModel;

  Dlg_ConnectToDB connDlg;

  /**
   * loadJDBCDriver() loads the current JDBC driver used for a specific type of database.
   */
  private static void loadJDBCDriver()
    {
    try
    {
      // noDriver stays true until a load succeeds, so later connection attempts keep retrying the
      // load.
      Class.forName( jdbcDriver );

      // Only if we load the driver successfully is the DB2 driver
      // marked as available.
      noDriver = false;
    }
    catch( Exception loadExc )
    {
      // The failure message is printed only when this system property is set; otherwise the
      // failure is silent.
      if( System.getProperty( "chocolate.AlphaWorks" ) != null )
      {
        System.out.println( "Could not load '" + jdbcDriver +
            "'. Database services for DB2 will not be available." );
      }
      noDriver = true;
    }

    String oracleDriver = "oracle.jdbc.driver.OracleDriver";

    // Only a SQLException during registration sets noOracleDriver. A missing or uninstantiable
    // class leaves the flag unchanged.
    try
    {
      Class oracleDriverClass = Class.forName( oracleDriver );
      DriverManager.registerDriver( (Driver) oracleDriverClass.newInstance() );
    }
    catch( SQLException e )
    {
      System.out.println( "Could not load '" + jdbcDriverOracle +
          "'. Database services for Oracle will not be available." );
      noOracleDriver = true;
      }
    catch( ClassNotFoundException ex )
    {
    }
    catch( IllegalAccessException ex )
    {
    }
    catch( InstantiationException ex )
    {
    }
  }

  /**
   * setJDBCDriver() allows the system to dynamically load different driver for the
   * database connections even after startup.
   */
  public static void setJDBCDriver( String driver )
    {
    // The new driver applies to every factory and is loaded straight away, not at the next
    // connection.
    ConnectionFactory.jdbcDriver = driver;
    loadJDBCDriver();
  }

  public static void setURLPrefixDB2( String prefix )
    {
    ConnectionFactory.urlPrefixDB2 = prefix;
  }

  /**
   * The ConnectionFactory constructor tries to load the JDBC driver through reflection.
   * If it can't, it may issue a message to System.out. This will retry once more when
   * a connection is created without the dialog.
   */
  public ConnectionFactory( ClioModel model )
    {
    String driver = System.getProperty( ENV_JDBC_DRIVER );
    if( driver != null && driver.length() != 0 )
    {
      ConnectionFactory.jdbcDriver = new String( driver );
    }
    else
    {
      ConnectionFactory.jdbcDriver = DEFAULT_DRIVER;
    }

    String url = System.getProperty( ENV_URL_PREFIX );
    if( url != null && url.length() != 0 )
    {
      ConnectionFactory.urlPrefixDB2 = new String( url );
    }
    else
    {
      ConnectionFactory.urlPrefixDB2 = DEFAULT_URL_PREFIX;
    }

    // Forcing noDriver to true means the check below always reloads the driver during
    // construction.
    ConnectionFactory.noDriver = true;

    /* Getting the properties for Oracle */
    url = System.getProperty( ENV_URL_PREFIX_ORACLE );
    if( url != null && url.length() != 0 )
    {
      ConnectionFactory.urlPrefixOracle = new String( url );
    }
    else
    {
      ConnectionFactory.urlPrefixOracle = DEFAULT_URL_PREFIX_ORACLE;
    }
    
    driver = System.getProperty( ENV_JDBC_DRIVER_ORACLE );
    if( driver != null && driver.length() != 0 )
    {
      ConnectionFactory.jdbcDriverOracle = new String( driver );
    }
    else
    {
      ConnectionFactory.jdbcDriverOracle = DEFAULT_DRIVER_ORACLE;
    }

    // Each new factory resets the Oracle flag to available, whatever earlier loads reported.
    ConnectionFactory.noOracleDriver = false;

    clioModel = model;

    if( noDriver )
    {
      loadJDBCDriver();
    }
  }

  /**
   * This method returns a database connection for use. Returns null if no connection
   * was established. Requires user to enter dtabase name, user and password. Old
   * history with databases are automatically saved and loaded as per the
   * Dlg_ConnectToDB class.
   */
  public JDBCConnection createConnection( int dbType )
    {
    String url = null;

    connDlg = new Dlg_ConnectToDB( (ClioGUI) clioModel.getFrame(), dbType );
    // A negative exit from the dialog means no connection is attempted. The caller gets null.
    if( connDlg.exit < 0 )
    {
      connDlg.dispose();
      return null;
    }

    // 0 = DB2, 1 = Oracle
    if( dbType == SchemaManager.DB2Type )
    {
      url = urlPrefixDB2 + connDlg.getDatabaseName();
    }
    else if( dbType == SchemaManager.OracleType )
    {
      url = urlPrefixOracle + connDlg.getDatabaseName();
    }

    ConnectionThread connThread = new ConnectionThread( this, clioModel.getFrame(),
        url, connDlg.getDatabaseName(), connDlg.getUser(), connDlg.getPasswd(), dbType );
    connThread.start();

    try
    {
      // The caller blocks until the thread finishes. If the wait is interrupted, the result is
      // read while the thread may still be running, and it can be null.
      connThread.join();
    }
    catch( InterruptedException e )
    {
    }
    return connThread.getConnection();
  }

  /**
   * Re-establishes a connection previously used. This connection is reestablished even
   * in the absense of the respective JDBCConnection due to the closing of the connected.
   * This is done by initializing the login dialog with the given database name.
   */
  public JDBCConnection reestablishConnection( String dbName, int dbType )
    {
    String url = null;

    // The dialog is pre-filled with the given database name, so the user only re-enters
    // credentials.
    connDlg = new Dlg_ConnectToDB( (ClioGUI) clioModel.getFrame(), dbName, null,
        dbType );
    if( connDlg.exit < 0 )
    {
      connDlg.dispose();
      return null;
    }

    if( dbType == SchemaManager.DB2Type )
    {
      url = urlPrefixDB2 + connDlg.getDatabaseName();
    }
    else if( dbType == SchemaManager.OracleType )
    {
      url = urlPrefixOracle + connDlg.getDatabaseName();
    }

    ConnectionThread connThread = new ConnectionThread( this, clioModel.getFrame(),
        url, connDlg.getDatabaseName(), connDlg.getUser(), connDlg.getPasswd(), dbType );
    connThread.start();

    try
    {
      connThread.join();
    }
    catch( InterruptedException e )
    {
    }
    return connThread.getConnection();
  }

  /**
   * createConnection() creates a connection without requiring user intervention.
   */
  public JDBCConnection createConnection( String databaseName, String userName,
      String passwd, int dbType )
    {
    String url = null;

    if( dbType == SchemaManager.DB2Type )
    {
      url = urlPrefixDB2 + databaseName;
    }
    else if( dbType == SchemaManager.OracleType )
    {
      url = urlPrefixOracle + databaseName;
    }

    // A non-interactive connection retries the DB2 driver load if no earlier load succeeded.
    if( noDriver )
    {
      loadJDBCDriver();
    }

    ConnectionThread connThread = new ConnectionThread( this, clioModel.getFrame(),
        url, databaseName, userName, passwd, dbType );
    connThread.start();
    try
    {
      connThread.join();
    }
    catch( InterruptedException e )
    {
    }
    return connThread.getConnection();
  }

  /**
   * Saves the connection histories kept by the connection dialog, if a dialog
   * has been shown.
   */
  public void saveConnectionHistory()
    {
    // connDlg is replaced on every interactive connection, so only the most recent dialog's
    // history is saved.
    if( connDlg != null )
    {
      connDlg.saveConnHistory();
    }
  }

  public void refreshModel( ClioModel model )
    {
    clioModel = model;
  }

  /**
   * ConnectionThread establishes the connection to a database on its own thread.
   */
  static class ConnectionThread extends Thread
  {
    JWorkingDialog wDialog;

    ClioFrame guiFrame;

    JDBCConnection connection;

    private transient String url;

    private transient String dbName;

    private transient String user;

    private transient String passwd;

    private int dbType;

    private final ConnectionFactory factory;

    public ConnectionThread( ConnectionFactory factory, ClioFrame frame, String url,
        String dbName, String user, String passwd, int myDBType )
      {
      this.factory = factory;
      this.guiFrame = frame;
      this.dbName = dbName;
      this.url = url;
      this.user = user;
      this.passwd = passwd;
      this.dbType = myDBType;
    }

    public void run()
      {
      connection = null;

      try
      {
        // Only the URL and the user name are printed; the password is not.
        System.out.println( "Connecting to : " + url + ", name = " + user );

        // The JDBCConnection constructor reads schema names and can throw SQLException. Then the
        // connection is closed, the error is caught below, and connection stays null.
        Connection conn = DriverManager.getConnection( url, user, passwd );

        if( conn != null )
        {
          try
          {
            connection = new JDBCConnection( conn, dbName, user, this.dbType );
          }
          catch( SQLException e )
          {
            conn.close();
            throw e;
          }
          System.out.println( "Connected!" );
        }
      }
      catch( SQLException sqle )
      {
        System.out.println( sqle );
        // The error dialog is modal with no parent and is shown from this worker thread.
        JOptionPane.showMessageDialog( null, sqle.toString(), "Connection Error",
            JOptionPane.ERROR_MESSAGE );
      }
    }

    public JDBCConnection getConnection()
      {
      return connection;
    }
  }
}
