/*
 * Converts lib.dtd with DTDFilter.load, writes the resulting node to a temporary file with
 * XMLWriter.save, and reads the file back as UTF-8. Each check is a substring match for one DTD
 * construct's XML Schema form. The expected fragments therefore fix attribute order and the
 * absence of whitespace exactly as written.
 */
package com.ibm.clio.nrengine.readers;

import static org.junit.Assert.assertTrue;

import com.ibm.clio.nrengine.filters.DTDFilter;
import com.ibm.clio.nrengine.writers.XMLWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;
import org.w3c.dom.Node;

/** As DTDFilter.main: lib.dtd converted by DTDFilter.load and written by XMLWriter.save. */
public class DTDReaderTest {

  /**
   * On failure, the message shows the missing fragment followed by the whole generated text.
   */
  static void has(String text, String part) {
    assertTrue(part + " missing in\n" + text, text.contains(part));
  }

  @Test
  public void dtdBecomesAnXmlSchema() throws Exception {
    String dtd = new File(getClass().getResource("/schemas/lib.dtd").toURI()).getPath();
    // Passes null and an empty Vector as the last two arguments.
    Node node = new DTDFilter().load(dtd, null, new Vector());
    File out = File.createTempFile("dtd", ".xml");
    out.deleteOnExit();
    new XMLWriter().save(out.getPath(), node, false, 0, null);
    String xsd = new String(Files.readAllBytes(out.toPath()), "UTF-8");

    // the sequence wrapper is gone: the elements are children of the schema
    has(xsd, "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"lib\">");
    // +, ? and a group with *
    has(xsd, "<xs:element name=\"lib\"><xs:complexType><xs:sequence>"
        + "<xs:element maxOccurs=\"unbounded\" ref=\"book\"/><xs:element minOccurs=\"0\" ref=\"note\"/>"
        + "<xs:choice maxOccurs=\"unbounded\" minOccurs=\"0\"><xs:element ref=\"mag\"/><xs:element ref=\"paper\"/></xs:choice>"
        + "</xs:sequence><xs:attribute name=\"name\" type=\"xs:string\" use=\"required\"/></xs:complexType></xs:element>");
    // A starred child becomes minOccurs 0 with maxOccurs unbounded.
    has(xsd, "<xs:element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"author\"/>");
    // A required ID attribute maps to xs:ID with use required.
    has(xsd, "<xs:attribute name=\"id\" type=\"xs:ID\" use=\"required\"/>");
    // An enumerated attribute becomes an NMTOKEN restriction with one enumeration per value, in
    // DTD order.
    has(xsd, "<xs:attribute name=\"kind\" use=\"optional\"><xs:simpleType><xs:restriction base=\"xs:NMTOKEN\">"
        + "<xs:enumeration value=\"novel\"/><xs:enumeration value=\"poem\"/>");
    // text with attributes, text alone, mixed content, EMPTY and ANY
    has(xsd, "<xs:element name=\"title\"><xs:complexType><xs:simpleContent><xs:extension base=\"xs:string\">"
        + "<xs:attribute name=\"lang\" type=\"xs:NMTOKEN\" use=\"optional\"/>");
    // A text-only element gets type xs:string directly, with no complexType.
    has(xsd, "<xs:element name=\"author\" type=\"xs:string\"/>");
    has(xsd, "<xs:element name=\"note\"><xs:complexType mixed=\"true\">"
        + "<xs:choice maxOccurs=\"unbounded\" minOccurs=\"0\"><xs:element ref=\"b\"/></xs:choice>");
    // mag becomes an empty complexType.
    has(xsd, "<xs:element name=\"mag\"><xs:complexType/></xs:element>");
    // paper becomes a mixed complexType with no particles.
    has(xsd, "<xs:element name=\"paper\"><xs:complexType mixed=\"true\"/></xs:element>");
  }
}
