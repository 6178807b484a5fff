/*
 * Runs SchXtractor over XML files from /schxtractor and checks the DTD text that produceDTD
 * returns. One test checks cardinalities and attributes merged from a.xml and b.xml, one that
 * separate roots survive, and one mixed content. A last test captures the XSD that main prints,
 * loads it into an engine with root lib, and compares whitespace-normalised fragments.
 */
package com.ibm.clio.nrengine.schema.tools;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.clio.nrengine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** The job "SchXtractor a.xml b.xml": one schema inferred from both files. */
public class SchXtractorTest {

  /**
   * Resource URLs are converted to filesystem paths, which is how the tool receives its file
   * arguments.
   */
  static String[] files() throws Exception {
    String[] f = new String[2];
    f[0] = new File(SchXtractorTest.class.getResource("/schxtractor/a.xml").toURI()).getPath();
    f[1] = new File(SchXtractorTest.class.getResource("/schxtractor/b.xml").toURI()).getPath();
    return f;
  }

  static void has(String text, String part) {
    assertTrue(part + " missing in\n" + text, text.contains(part));
  }

  @Test
  public void dtdFollowsTheStructure() throws Exception {
    String dtd = new SchXtractor(files()).produceDTD();
    has(dtd, "<!ELEMENT lib (book*) >");
    // author is starred and note optional, so the elements are not all present in every book.
    has(dtd, "<!ELEMENT book (title, author*, note?) >");
    // The ATTLIST is tab separated: id is #REQUIRED and lang is #IMPLIED, so lang is missing on
    // some book.
    has(dtd, "<!ATTLIST book\n\tid\tCDATA\t#REQUIRED\n\tlang\tCDATA\t#IMPLIED\n>");
    has(dtd, "<!ELEMENT title (#PCDATA) >");
    has(dtd, "<!ELEMENT author (#PCDATA) >");
    has(dtd, "<!ELEMENT note (#PCDATA) >");
  }

  @Test
  public void filesWithDifferentRootsKeepEachRoot() throws Exception {
    // a.xml combined with c.xml, whose root is memo, so both roots must get a declaration.
    String[] f = { files()[0], memo() };
    String dtd = new SchXtractor(f).produceDTD();
    has(dtd, "<!ELEMENT lib (book*) >");
    has(dtd, "<!ELEMENT memo (line) >");
  }

  @Test
  public void mixedContentWithChildrenOnceEachRepeatsItsGroup() throws Exception {
    // Text mixed with a b child is written as a repeated choice that includes #PCDATA.
    has(new SchXtractor(memo()).produceDTD(), "<!ELEMENT line (#PCDATA | b)* >");
  }

  static String memo() throws Exception {
    return new File(SchXtractorTest.class.getResource("/schxtractor/c.xml").toURI()).getPath();
  }

  @Test
  public void mainPrintsTheXsd() throws Exception {
    // System.out is swapped for a buffer to capture what main prints. The finally block restores
    // it even if main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush is on and the encoding is UTF-8, matching the decoding below.
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try {
      SchXtractor.main(files());
    } finally {
      System.setOut(out);
    }
    // the printed schema loads as the source schema
    File printed = File.createTempFile("schxtractor", ".xsd");
    printed.deleteOnExit();
    Files.write(printed.toPath(), buf.toByteArray());
    Engine e = Engine.createEngine();
    // The printed XSD must load as a schema with root lib.
    assertNotNull(e.loadXSDSchema(e.openXSDSchema(printed.toURI().toString()), "lib", 1, null));
    // one space between attributes, no indentation
    String xsd = buf.toString("UTF-8").replaceAll("[ \t]+", " ").replaceAll("\n ", "\n");
    // title is required exactly once, author is 0..unbounded and note 0..1.
    has(xsd, "<xs:element name=\"book\" minOccurs=\"0\" maxOccurs=\"unbounded\" >\n<xs:complexType>\n<xs:sequence>\n"
        + "<xs:element name=\"title\" type=\"xs:string\" minOccurs=\"1\" maxOccurs=\"1\" />\n"
        + "<xs:element name=\"author\" type=\"xs:string\" minOccurs=\"0\" maxOccurs=\"unbounded\" />\n"
        + "<xs:element name=\"note\" type=\"xs:string\" minOccurs=\"0\" maxOccurs=\"1\" />\n</xs:sequence>\n"
        + "<xs:attribute name=\"id\" type=\"xs:string\" use=\"required\"/>\n"
        + "<xs:attribute name=\"lang\" type=\"xs:string\" use=\"optional\"/>\n</xs:complexType>\n</xs:element>");
    has(xsd, "<xs:element name=\"lib\" >");
    has(xsd, "</xs:schema>");
  }
}
