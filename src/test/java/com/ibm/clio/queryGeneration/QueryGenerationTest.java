/*
 * Builds an Engine from a source and a target XSD plus value correspondences, takes the cover its
 * cover manager selects, and checks what EngineQueryHelper generates from it: XSLT output, XQuery
 * run through an external quip program, per-mapping XQueries, logical mapping terms and SQL for an
 * empty cover. Outputs are compared through canon, which sorts sibling elements so that instances
 * differing only in member order are equal. Two tests drive QuipWrapper directly: one checks that
 * a program that cannot start gives null plus an unhandled error, and one checks that a program
 * writing heavy output finishes within the timeout.
 */
package com.ibm.clio.queryGeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.clio.covers.Cover;
import com.ibm.clio.db.QuipWrapper;
import com.ibm.clio.mappings.EngineQueryHelper;
import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.ValueCorrespondence;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Queries of a mapping from departments with employees (depts.xsd) to projects with members
 * (projs.xsd): dname -> pname, ename -> name. Department CS comes twice in depts.xml, so its
 * projects must merge into the one of projs.xml.
 */
public class QueryGenerationTest {

  /**
   * The path is relative to the working directory, so the tests expect to run from the project
   * root.
   */
  static String res(String name) {
    return new File("src/test/resources/querygen/" + name).getAbsolutePath();
  }

  /** An engine with the two schemas and the correspondences (source, target, source, ...) */
  static Engine engine(String source, String sourceRoot, String target, String targetRoot, String[] vcs) throws Exception {
    Engine e = Engine.createEngine();
    e.loadXSDSchema(e.openXSDSchema(new File(res(source)).toURI().toString()), sourceRoot, 1, null);
    e.loadXSDSchema(e.openXSDSchema(new File(res(target)).toURI().toString()), targetRoot, 2, null);
    // vcs is read in pairs, source path then target path; an odd length would index past the end
    // at vcs[i + 1].
    for (int i = 0; i < vcs.length; i += 2) {
      Vector sources = new Vector();
      sources.add(vcs[i]);
      ValueCorrespondence vc = e.createCorrespondence(sources, vcs[i + 1], "");
      assertTrue(e.addValueCorrespondence(vc));
      // Each correspondence goes to the cover manager as soon as it is added, so after the loop
      // the selected cover accounts for all of them.
      e.getCoverManager().updateCovers(vc, false);
    }
    return e;
  }

  static int[] cover(Engine e) {
    Cover c = e.getCoverManager().getSelectedCover();
    // With no selected cover an empty index array is returned; the last test relies on this to ask
    // every generator for its empty result.
    return c == null ? new int[0] : c.getIndex();
  }

  static Engine mapped() throws Exception {
    return engine("depts.xsd", "S", "projs.xsd", "T",
        new String[] {"/S/dept/dname", "/T/proj/pname", "/S/dept/emp/ename", "/T/proj/member/name"});
  }

  static String read(String file) throws Exception {
    return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
  }

  static String temp(String suffix) throws Exception {
    // createTempFile makes the file now, so the path already exists and is empty before any writer
    // uses it; deleteOnExit removes it when the JVM ends.
    File f = File.createTempFile("querygen", suffix);
    f.deleteOnExit();
    return f.getAbsolutePath();
  }

  /**
   * The document as a string in which the children of an element are grouped by name, the
   * groups in the order of their first member, and each group sorted: equal for two instances
   * that differ only in the order of set members.
   */
  static String canon(String xml) throws Exception {
    return canon(DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(xml))).getDocumentElement());
  }

  static String canon(Element e) {
    Vector names = new Vector();
    Hashtable groups = new Hashtable();
    StringBuffer sb = new StringBuffer("<" + e.getTagName());
    NamedNodeMap attributes = e.getAttributes();
    Vector a = new Vector();
    // Attributes become strings of the form name=value and are sorted, so their order in the input
    // does not affect the result.
    for (int i = 0; i < attributes.getLength(); i++)
      a.add(" " + attributes.item(i).getNodeName() + "=" + attributes.item(i).getNodeValue());
    Collections.sort(a);
    for (int i = 0; i < a.size(); i++)
      sb.append(a.get(i));
    sb.append(">");
    // Child elements are only collected here; text is appended trimmed, so whitespace between
    // elements adds nothing, and other node types such as comments are dropped.
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        if (!groups.containsKey(n.getNodeName())) {
          names.add(n.getNodeName());
          groups.put(n.getNodeName(), new Vector());
        }
        ((Vector)groups.get(n.getNodeName())).add(canon((Element)n));
      }
      else if (n.getNodeType() == Node.TEXT_NODE)
        sb.append(n.getNodeValue().trim());
    }
    // Groups keep the order of their first member, and inside a group the canonical strings are
    // sorted, so two member children named cy and ann always come out as ann, cy.
    for (int i = 0; i < names.size(); i++) {
      Vector group = (Vector)groups.get(names.get(i));
      Collections.sort(group);
      for (int k = 0; k < group.size(); k++)
        sb.append(group.get(k));
    }
    return sb.append("</" + e.getTagName() + ">").toString();
  }

  @Test
  public void bothXsltPairsWriteTheMergedTargetInstance() throws Exception {
    Engine e = mapped();
    String expected = canon(read(res("projs.xml")));
    String out = temp(".xml");
    // executeXSLT writes its result to the file out, while executeXSLTwMU returns the result as a
    // string, so only the first is read back from disk.
    EngineQueryHelper.executeXSLT(e, cover(e), res("depts.xml"), out);
    assertEquals(expected, canon(read(out)));
    String mu = EngineQueryHelper.executeXSLTwMU(e, cover(e), res("depts.xml"), temp(".xml"));
    assertEquals(expected, canon(mu));
  }

  @Test
  public void theElementsTwoMappingsMakeMergeDespiteInventedValues() throws Exception {
    // proj and its members come from one mapping, proj and its choice a from another; no
    // correspondence sets the required code, so each mapping invents it
    Engine e = engine("depts.xsd", "S", "choice.xsd", "T", new String[] {"/S/dept/dname", "/T/proj/pname",
        "/S/dept/emp/ename", "/T/proj/member/name", "/S/dept/dname", "/T/proj/a"});
    // The test expects the selected cover to hold two mappings, one giving members and one giving
    // a.
    assertEquals(2, cover(e).length);
    String out = temp(".xml");
    EngineQueryHelper.executeXSLT(e, cover(e), res("depts.xml"), out);
    // a proj of one mapping alone would have no a
    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(res("choice.xsd")))
        .newValidator().validate(new StreamSource(new File(out)));
    XPath xpath = XPathFactory.newInstance().newXPath();
    // A single proj per department name is expected, and all three CS members must sit in that one
    // merged proj.
    assertEquals("2", xpath.evaluate("count(/T/proj)", new InputSource(out)));
    assertEquals("3", xpath.evaluate("count(/T/proj[pname='CS']/member)", new InputSource(out)));
  }

  @Test
  public void theUnionXQueryRunByQuipGivesTheSameInstance() throws Exception {
    Engine e = mapped();
    String query = EngineQueryHelper.getUnionXQueries(e, cover(e), null);
    // The quip path is relative to the working directory, like the resources.
    String quip = new File("stubs/quip").getAbsolutePath();
    // the query file lies elsewhere: the source must be found by its full path
    String result = QuipWrapper.executeQuery(null, query, new File(res("depts.xml")), quip, temp(".xml"), temp(".xq"));
    assertEquals(canon(read(res("projs.xml"))), canon(result));
  }

  @Test
  public void aQuipThatCannotStartGivesTheErrorNotAnOldResult() throws Exception {
    String result = temp(".xml");
    // A stale result is written first, so a null return shows that the old file content was not
    // passed back as the result.
    Files.write(new File(result).toPath(), "<T>old</T>".getBytes("UTF-8"));
    // Earlier events are marked handled so that hasUnhandledErrors reflects only this call.
    Engine.getEventManager().markAllHandled();
    // stubs/none is a path the test expects not to exist, so the process cannot start.
    assertNull(QuipWrapper.executeQuery(null, "<T/>", null, new File("stubs/none").getAbsolutePath(), result, temp(".xq")));
    assertTrue(Engine.getEventManager().hasUnhandledErrors());
  }

  @Test(timeout = 10000)
  public void aQuipThatPrintsMuchIsNotBlocked() throws Exception {
    File quip = new File(temp(".sh"));
    // The script prints 100000 lines to stdout and 100000 to stderr before writing <T/> to its
    // second argument; a child whose pipes are left unread can fill them and stall, which the 10
    // second timeout would catch.
    Files.write(quip.toPath(), "#!/bin/sh\nseq 100000\nseq 100000 >&2\necho '<T/>' > \"$2\"\n".getBytes("UTF-8"));
    quip.setExecutable(true);
    // The trailing newline comes from echo, so the result is the file content unchanged.
    assertEquals("<T/>\n", QuipWrapper.executeQuery(null, "<T/>", null, quip.getAbsolutePath(), temp(".xml"), temp(".xq")));
  }

  @Test
  public void thereIsOneXQueryPerMapping() throws Exception {
    Engine e = mapped();
    String[] queries = EngineQueryHelper.getXQueries(e, res("depts.xml"));
    // The test expects one query per mapping; query 0 never uses $x1, while query 1 iterates
    // departments and then their emp children.
    assertEquals(e.getQueryCount(), queries.length);
    assertTrue(queries[0].indexOf("$x1") < 0);
    assertTrue(queries[1].indexOf("for $x0 in $doc/S/dept,\n      $x1 in $x0/emp") > 0);
  }

  @Test
  public void theLogicalMappingsAreWellFormedXml() throws Exception {
    Engine e = mapped();
    // The terms have no root element, so a logicalMappings wrapper is added before parsing; the
    // expected start shows each nested element one tab deeper than the given prefix.
    String terms = EngineQueryHelper.getLogicalMappingTerms(e, cover(e), "\t\t");
    assertTrue(terms.startsWith("\t\t<logicalMapping id=\"0\">\n\t\t\t<for>"));
    Element mappings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
        new StringReader("<logicalMappings>\n" + terms + "</logicalMappings>"))).getDocumentElement();
    Element mapping = (Element)mappings.getElementsByTagName("logicalMapping").item(0);
    assertEquals("x0 in S/dept, x1 in x0/emp", mapping.getElementsByTagName("for").item(0).getTextContent());
    assertEquals("y2 in T/proj, y3 in y2/member", mapping.getElementsByTagName("exists").item(0).getTextContent());
    assertEquals("y2/pname = x0/dname, y3/name = x1/ename", mapping.getElementsByTagName("with").item(0).getTextContent());
  }

  @Test
  public void withoutACoverEveryLanguageGivesAnEmptyResult() throws Exception {
    Engine e = engine("depts.xsd", "S", "projs.xsd", "T", new String[0]);
    int[] none = cover(e);
    assertEquals("<T></T>", canon(EngineQueryHelper.executeXSLTwMU(e, none, res("depts.xml"), temp(".xml"))));
    String query = EngineQueryHelper.getUnionXQueries(e, none, null);
    String quip = new File("stubs/quip").getAbsolutePath();
    assertEquals("<T></T>", canon(QuipWrapper.executeQuery(null, query, new File(res("depts.xml")), quip, temp(".xml"), temp(".xq"))));
    // With no mappings SQL92 gives an empty string, while SQL/XML still builds the empty root
    // element T.
    assertEquals("", EngineQueryHelper.getUnionSQL92Queries(e, none));
    assertEquals("SELECT XMLELEMENT(NAME \"T\")\n", EngineQueryHelper.getUnionSQLXQueries(e, none));
    assertEquals("", EngineQueryHelper.getLogicalMappingTerms(e, none, "\t\t"));
  }
}
