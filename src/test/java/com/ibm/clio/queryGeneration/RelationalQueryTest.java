/*
 * Creates a new PostgreSQL database for each run, with source tables S.DEPT and S.EMP filled with
 * the rows below and empty target tables R.PROJ and R.MEMBER, and runs generated queries against
 * it. One test executes the union SQL92 statements and reads the target tables back. The other
 * runs the union SQL/XML query and compares its single XML value, after canon, with the XSLT
 * output over rs.xml. The database is dropped after all tests.
 */
package com.ibm.clio.queryGeneration;

import static com.ibm.clio.queryGeneration.QueryGenerationTest.canon;
import static com.ibm.clio.queryGeneration.QueryGenerationTest.cover;
import static com.ibm.clio.queryGeneration.QueryGenerationTest.engine;
import static com.ibm.clio.queryGeneration.QueryGenerationTest.res;
import static com.ibm.clio.queryGeneration.QueryGenerationTest.temp;
import static org.junit.Assert.assertEquals;

import com.ibm.clio.mappings.EngineQueryHelper;
import com.ibm.clio.nrengine.Engine;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL and SQL/XML queries of mappings from the relational source rs.xsd, run on PostgreSQL
 * (localhost, role clio) in a database of their own that holds the rows of rs.xml: department CS
 * comes twice (numbers 1 and 3).
 */
public class RelationalQueryTest {

  static final String URL = "jdbc:postgresql://localhost:5432/";
  /**
   * The current time in the name gives each run a different database.
   */
  static String database = "clio_querygen_" + System.currentTimeMillis();
  static Connection db;

  @BeforeClass
  public static void createTables() throws Exception {
    // The new database does not exist yet, so the setup connects to the database named clio to
    // create it and later to drop it.
    Connection c = DriverManager.getConnection(URL + "clio", "clio", "clio");
    c.createStatement().execute("CREATE DATABASE " + database);
    c.close();
    db = DriverManager.getConnection(URL + database, "clio", "clio");
    // R.MEMBER references R.PROJ, so rows can enter R.MEMBER only for a PNAME already in R.PROJ.
    db.createStatement().execute("CREATE SCHEMA S; CREATE SCHEMA R;"
        + " CREATE TABLE S.DEPT (DNO INT NOT NULL PRIMARY KEY, DNAME VARCHAR(20));"
        + " CREATE TABLE S.EMP (ENAME VARCHAR(20), DNO INT REFERENCES S.DEPT);"
        + " CREATE TABLE R.PROJ (PNAME VARCHAR(20) NOT NULL PRIMARY KEY);"
        + " CREATE TABLE R.MEMBER (PNAME VARCHAR(20) REFERENCES R.PROJ, NAME VARCHAR(20))");
    PreparedStatement dept = db.prepareStatement("INSERT INTO S.DEPT VALUES (?, ?)");
    String[] depts = {"CS", "EE", "CS"};
    for (int i = 0; i < depts.length; i++) {
      // DNO comes from the loop index, so CS is 1 and 3 and EE is 2.
      dept.setInt(1, i + 1);
      dept.setString(2, depts[i]);
      dept.execute();
    }
    PreparedStatement emp = db.prepareStatement("INSERT INTO S.EMP VALUES (?, ?)");
    String[] emps = {"ann", "bob", "dan", "ann", "cy"};
    // ann and bob go to CS 1, dan to EE 2, and ann and cy to CS 3, so ann works in both CS
    // departments.
    int[] dnos = {1, 1, 2, 3, 3};
    for (int i = 0; i < emps.length; i++) {
      emp.setString(1, emps[i]);
      emp.setInt(2, dnos[i]);
      emp.execute();
    }
  }

  @AfterClass
  public static void dropDatabase() throws Exception {
    db.close();
    Connection c = DriverManager.getConnection(URL + "clio", "clio", "clio");
    // FORCE ends any sessions still connected, which would otherwise make DROP DATABASE fail.
    c.createStatement().execute("DROP DATABASE " + database + " WITH (FORCE)");
    c.close();
  }

  /**
   * Each row becomes its first column, plus a comma and the second column when the result has more
   * than one column; further columns are ignored.
   */
  static Vector rows(String query) throws Exception {
    Vector rows = new Vector();
    ResultSet rs = db.createStatement().executeQuery(query);
    while (rs.next())
      rows.add(rs.getString(1) + (rs.getMetaData().getColumnCount() > 1 ? "," + rs.getString(2) : ""));
    return rows;
  }

  @Test
  public void theUnionSqlFillsTheTargetTables() throws Exception {
    Engine e = engine("rs.xsd", "S", "rt.xsd", "R", new String[] {"/S/DEPT/DNAME", "/R/PROJ/PNAME",
        "/S/EMP/ENAME", "/R/MEMBER/NAME", "/S/DEPT/DNAME", "/R/MEMBER/PNAME"});
    // The test expects one SQL92 statement per mapping in the cover.
    assertEquals(cover(e).length, EngineQueryHelper.getSQL92Queries(e, cover(e)).length);
    // R.MEMBER references R.PROJ: the statements must fill R.PROJ first
    db.createStatement().execute(EngineQueryHelper.getUnionSQL92Queries(e, cover(e)));
    assertEquals("[CS, EE]", rows("SELECT PNAME FROM R.PROJ ORDER BY 1").toString());
    // CS appears once although two DEPT rows carry it, and ann appears once for CS although she is
    // in both CS departments.
    assertEquals("[CS,ann, CS,bob, CS,cy, EE,dan]", rows("SELECT PNAME, NAME FROM R.MEMBER ORDER BY 1, 2").toString());
  }

  @Test
  public void theSqlXmlUnionQueryGivesTheInstanceOfTheXslt() throws Exception {
    Engine e = engine("rs.xsd", "S", "projs.xsd", "T",
        new String[] {"/S/DEPT/DNAME", "/T/proj/pname", "/S/EMP/ENAME", "/T/proj/member/name"});
    // The SQL/XML query is expected to return one row whose first column holds the whole target
    // document.
    Vector xml = rows(EngineQueryHelper.getUnionSQLXQueries(e, cover(e)));
    String xslt = EngineQueryHelper.executeXSLTwMU(e, cover(e), res("rs.xml"), temp(".xml"));
    assertEquals(canon(xslt), canon((String)xml.get(0)));
  }
}
