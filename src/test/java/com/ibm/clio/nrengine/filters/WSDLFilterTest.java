package com.ibm.clio.nrengine.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.clio.ClioModel;
import com.ibm.clio.db.SchemaManager;
import com.ibm.clio.db.WSDLSchemaWrapper;
import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.syntax.meta.SchemaDeclaration;
import com.ibm.clio.nrengine.syntax.meta.Statements;

import java.io.File;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** quote.wsdl: the root is always "definitions", built from the output messages. */
public class WSDLFilterTest {

  static String file() throws Exception {
    return new File(WSDLFilterTest.class.getResource("/schemas/quote.wsdl").toURI()).getPath();
  }

  /** Add WSDL Schema, then load it as the source: the SOAP parameters are read from the file. */
  @Test
  public void loadsAsASourceWithItsSoapParameters() throws Exception {
    ClioModel model = new ClioModel();
    SchemaManager sm = model.getSchemaManager();
    WSDLSchemaWrapper wsdl = (WSDLSchemaWrapper) sm.addWSDLSchema(file());
    wsdl.setRootName("definitions");
    assertFalse(SchemaManager.showStopper(sm.registerSourceSchema(wsdl, null)));
    assertEquals("http://localhost/q", wsdl.getSoapurl());
    assertEquals("urn:q#GetQuote", wsdl.getSoapaction("GetQuote"));
    // a part naming a global element loads as a string leaf
    assertNotNull(model.getEngine().internalize("/definitions/GetQuote/at", 1));
  }

  @Test
  public void rootTakesTheGivenNameAndAttributesTheirAt() throws Exception {
    XSDSchemaImpl schema = new XSDSchemaImpl(Engine.createEngine(), new File(file()).toURI().toURL());
    Statements stmts = (Statements) schema.loadSchemaRoot("definitions", "Q", 2, false, null).getFirst();
    assertEquals("Q", ((SchemaDeclaration) stmts.getElement(stmts.size() - 1)).getName());
    // Price: amount, then the untyped attribute cur
    Node price = schema.getProcessedSchema().getLastChild();
    Element cur = (Element) price.getLastChild();
    assertEquals("@cur", cur.getAttribute("name"));
    assertEquals("string", cur.getAttribute("type"));
  }

  /** Each of two portTypes adds its operation to the root. */
  @Test
  public void operationsOfEveryPortTypeAreKept() throws Exception {
    Engine engine = Engine.createEngine();
    XSDSchema ports = engine.openXSDSchema(WSDLFilterTest.class.getResource("/filters/ports.wsdl").toString());
    assertNotNull(engine.loadXSDSchema(ports, "definitions", 1, null));
    assertTrue(engine.internalize("/definitions/GetA/a", 1).endsWith("/*/GetA/a"));
    assertTrue(engine.internalize("/definitions/GetB/b", 1).endsWith("/*/GetB/b"));
  }
}
