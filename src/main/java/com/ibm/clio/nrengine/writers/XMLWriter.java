package com.ibm.clio.nrengine.writers;

import com.ibm.clio.nrengine.EngineException;

import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XMLWriter {

    public XMLWriter() {
    }

    /**
     * Escapes text for XML content and attribute values.
     */
    public static String escape(String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': buf.append("&amp;"); break;
            case '<': buf.append("&lt;"); break;
            case '>': buf.append("&gt;"); break;
            case '"': buf.append("&quot;"); break;
            default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Writes node and everything below it as an XML document into the file fileName.
     *
     * @param fileName [In] name of the file to write; an existing file is replaced
     * @param node [In] the element to write
     * @param canonical [In] true writes no XML declaration
     * @param indent [In] spaces per nesting level; 0 or less writes no line breaks
     * @param encoding [In] encoding of the file, null for UTF-8
     * @throws EngineException when the file cannot be written
     */
    public void save(String fileName, Node node, boolean canonical, int indent, String encoding) throws EngineException {
        if (encoding == null) {
            encoding = "UTF-8";
        }
        OutputStream out = null;
        try {
            // the JDK's own transformer, whatever else is on the class path, so that the
            // indent-amount property below is understood
            Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, canonical ? "yes" : "no");
            if (indent > 0) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(indent));
            } else {
                transformer.setOutputProperty(OutputKeys.INDENT, "no");
            }
            out = new FileOutputStream(fileName);
            transformer.transform(new DOMSource(node), new StreamResult(out));
        } catch (Exception e) {
            throw EngineException.fatalError(e.toString(), fileName);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                    // the document was written or the error above is reported
                }
            }
        }
    }
}
