/*
 * Reads the DTD with the Xerces grammar preparser and writes an equivalent XML Schema as text,
 * which it then parses back into a DOM. load walks the declared elements and calls appendElement
 * for each one. appendElement writes the attributes into a separate buffer first, then writes a
 * content model that depends on the element's DTD type. For children content, appendParticle
 * carries the effect of ?, * and + down to a leaf or group, and appendGroupMembers flattens nested
 * binary groups. For mixed content, appendChoiceMembers collects the element names. Any exception
 * in this chain is logged and makes load return null.
 */
package com.ibm.clio.nrengine.readers;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.EngineException;
import com.ibm.clio.nrengine.support.EngineResources;
import com.ibm.clio.nrengine.writers.XMLWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;

import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLAttributeDecl;
import org.apache.xerces.impl.dtd.XMLContentSpec;
import org.apache.xerces.impl.dtd.XMLElementDecl;
import org.apache.xerces.impl.dtd.XMLSimpleType;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a DTD and gives it as an XML Schema DOM: a schema element whose first child is a
 * sequence holding one global element declaration per DTD element.
 */
public class DTDReader {

    public DTDReader() {
    }

    /**
     * dtdLocation is a file name or a URL. A DTD that cannot be read is logged as fatal and null
     * is returned.
     */
    public Node load(String dtdLocation) throws EngineException {
        // Any exception is caught below, including a failure to parse the generated schema text.
        try {
            XMLInputSource input;
            File file = new File(dtdLocation);
            // An existing file is opened here, with its URI as the system id. Any other string is
            // passed unopened as the system id, and the preparser resolves it itself, for example
            // as a URL.
            if (file.exists()) {
                input = new XMLInputSource(null, file.toURI().toString(), null);
                input.setByteStream(new FileInputStream(file));
            } else {
                input = new XMLInputSource(null, dtdLocation, null);
            }
            XMLGrammarPreparser preparser = new XMLGrammarPreparser();
            // A null loader asks the preparser to use its built-in DTD loader.
            preparser.registerPreparser(XMLGrammarDescription.XML_DTD, null);
            DTDGrammar grammar = (DTDGrammar) preparser.preparseGrammar(XMLGrammarDescription.XML_DTD, input);

            StringBuffer buf = new StringBuffer();
            buf.append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:sequence>");
            XMLElementDecl elementDecl = new XMLElementDecl();
            // A single XMLElementDecl is reused, and getElementDecl overwrites it on each pass.
            for (int i = grammar.getFirstElementDeclIndex(); i >= 0; i = grammar.getNextElementDeclIndex(i)) {
                grammar.getElementDecl(i, elementDecl);
                // a name known only from an ATTLIST has no declaration
                if (elementDecl.type < 0) {
                    continue;
                }
                appendElement(grammar, i, elementDecl, buf);
            }
            buf.append("</xs:sequence></xs:schema>");

            // namespaces and deferred nodes are on by default: the root is a DeferredElementNSImpl
            DOMParser parser = new DOMParser();
            // The text is built from scratch, so the DOM holds only what the methods below append.
            parser.parse(new InputSource(new StringReader(buf.toString())));
            return parser.getDocument().getDocumentElement();
        } catch (Exception e) {
            // The fatal message is looked up in the engine resources with the location filled in.
            // The caller gets null, not an exception.
            Engine.LOG(EngineException.fatalError(e.toString(),
                                                  EngineResources
                                                  .getString(42,
                                                             dtdLocation)));
            return null;
        }
    }

    private void appendElement(DTDGrammar grammar, int elementIndex, XMLElementDecl elementDecl, StringBuffer buf) {
        // Attributes go into their own buffer because inside xs:complexType they must follow the
        // content particle. Whether this buffer is empty also decides the form of (#PCDATA)
        // elements.
        StringBuffer attributes = new StringBuffer();
        appendAttributes(grammar, elementIndex, attributes);
        // The index is negative when the element has no content model node. In the mixed case this
        // marks plain (#PCDATA).
        int contentIndex = grammar.getContentSpecIndex(elementIndex);

        buf.append("<xs:element name=\"").append(XMLWriter.escape(elementDecl.name.rawname)).append("\"");
        switch (elementDecl.type) {
        case XMLElementDecl.TYPE_EMPTY:
            // EMPTY gives a complexType that holds only the attributes and no particle.
            buf.append("><xs:complexType>").append(attributes).append("</xs:complexType>");
            break;
        case XMLElementDecl.TYPE_ANY:
            // xs:any is not understood further on: any content becomes mixed text
            buf.append("><xs:complexType mixed=\"true\">").append(attributes).append("</xs:complexType>");
            break;
        case XMLElementDecl.TYPE_MIXED:
            if (contentIndex < 0) {
                // (#PCDATA)
                if (attributes.length() == 0) {
                    // For example, <!ELEMENT title (#PCDATA)> with no attributes becomes
                    // <xs:element name="title" type="xs:string"/>. The element tag is already
                    // closed here, so the method returns before the closing tag below.
                    buf.append(" type=\"xs:string\"/>");
                    return;
                }
                // String content that has attributes needs simpleContent extending xs:string to
                // carry them.
                buf.append("><xs:complexType><xs:simpleContent><xs:extension base=\"xs:string\">")
                   .append(attributes).append("</xs:extension></xs:simpleContent></xs:complexType>");
            } else {
                // (#PCDATA|a|b)*: the elements are held by the choice
                buf.append("><xs:complexType mixed=\"true\"><xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\">");
                // All the names go flat into one repeatable, optional choice, so the order and
                // count of child elements are free, as in DTD mixed content.
                appendChoiceMembers(grammar, contentIndex, buf);
                buf.append("</xs:choice>").append(attributes).append("</xs:complexType>");
            }
            break;
        default:
            // children
            buf.append("><xs:complexType>");
            // innerType looks through ?, * and +. For (a,b)*, the kind is SEQ and the group itself
            // carries the occurrence. For a+, the kind is LEAF, so the reference gets a sequence
            // around it, because complexType takes a group, not a bare element.
            int kind = innerType(grammar, contentIndex);
            if (kind == XMLContentSpec.CONTENTSPECNODE_SEQ || kind == XMLContentSpec.CONTENTSPECNODE_CHOICE) {
                appendParticle(grammar, contentIndex, false, false, buf);
            } else {
                // a single element gets a sequence around it
                buf.append("<xs:sequence>");
                appendParticle(grammar, contentIndex, false, false, buf);
                buf.append("</xs:sequence>");
            }
            buf.append(attributes).append("</xs:complexType>");
            break;
        }
        buf.append("</xs:element>");
    }

    /** The kind of the node below any ?, * and + */
    private int innerType(DTDGrammar grammar, int contentIndex) {
        // A single spec object is reused, and each getContentSpec call overwrites it.
        XMLContentSpec spec = new XMLContentSpec();
        grammar.getContentSpec(contentIndex, spec);
        while (spec.type == XMLContentSpec.CONTENTSPECNODE_ZERO_OR_ONE ||
               spec.type == XMLContentSpec.CONTENTSPECNODE_ZERO_OR_MORE ||
               spec.type == XMLContentSpec.CONTENTSPECNODE_ONE_OR_MORE) {
            // The child of a unary occurrence node is the first entry of value.
            grammar.getContentSpec(((int[]) spec.value)[0], spec);
        }
        return spec.type;
    }

    /**
     * Appends the particle of a content spec node; optional and many tell whether a ?, * or +
     * above it allows none or more than one.
     */
    private void appendParticle(DTDGrammar grammar, int contentIndex, boolean optional, boolean many, StringBuffer buf) {
        XMLContentSpec spec = new XMLContentSpec();
        grammar.getContentSpec(contentIndex, spec);
        // Example: optional and many both true give minOccurs="0" maxOccurs="unbounded". Both
        // false give no attributes, which means exactly one.
        String occurs = (optional ? " minOccurs=\"0\"" : "") + (many ? " maxOccurs=\"unbounded\"" : "");
        switch (spec.type) {
        case XMLContentSpec.CONTENTSPECNODE_LEAF:
            buf.append("<xs:element ref=\"").append(XMLWriter.escape((String) spec.value)).append("\"").append(occurs).append("/>");
            break;
        case XMLContentSpec.CONTENTSPECNODE_ZERO_OR_ONE:
            // ? makes the particle optional and keeps many. * sets both flags. + sets many and
            // keeps optional. So (a?)+ reaches the leaf with both flags and becomes a ref with
            // minOccurs 0 and maxOccurs unbounded.
            appendParticle(grammar, ((int[]) spec.value)[0], true, many, buf);
            break;
        case XMLContentSpec.CONTENTSPECNODE_ZERO_OR_MORE:
            appendParticle(grammar, ((int[]) spec.value)[0], true, true, buf);
            break;
        case XMLContentSpec.CONTENTSPECNODE_ONE_OR_MORE:
            appendParticle(grammar, ((int[]) spec.value)[0], optional, true, buf);
            break;
        case XMLContentSpec.CONTENTSPECNODE_SEQ:
        case XMLContentSpec.CONTENTSPECNODE_CHOICE:
            // The occurrence flags go on the group element, and its members start again with no
            // flags.
            String group = (spec.type == XMLContentSpec.CONTENTSPECNODE_SEQ) ? "sequence" : "choice";
            buf.append("<xs:").append(group).append(occurs).append(">");
            appendGroupMembers(grammar, contentIndex, spec.type, buf);
            buf.append("</xs:").append(group).append(">");
            break;
        default:
            // Other node kinds write nothing.
            break;
        }
    }

    /**
     * The grammar keeps (a,b,c) as ((a,b),c): the members of nested nodes of the same kind
     * belong to one group.
     */
    private void appendGroupMembers(DTDGrammar grammar, int contentIndex, short groupType, StringBuffer buf) {
        XMLContentSpec spec = new XMLContentSpec();
        grammar.getContentSpec(contentIndex, spec);
        // A node of another kind (a leaf, a group of the other kind, or an occurrence node) is one
        // member, written as its own particle. So (a,(b|c)) keeps b|c as a nested choice.
        if (spec.type != groupType) {
            appendParticle(grammar, contentIndex, false, false, buf);
            return;
        }
        // Example: (a,b,c) is held as SEQ(SEQ(a,b),c). The left side yields a and b and the right
        // side yields c, giving three references in one sequence.
        int left = ((int[]) spec.value)[0];
        int right = ((int[]) spec.otherValue)[0];
        appendGroupMembers(grammar, left, groupType, buf);
        // A negative right index means there is no second child.
        if (right >= 0) {
            appendGroupMembers(grammar, right, groupType, buf);
        }
    }

    /** The element names of a mixed content model, as element references. */
    private void appendChoiceMembers(DTDGrammar grammar, int contentIndex, StringBuffer buf) {
        XMLContentSpec spec = new XMLContentSpec();
        grammar.getContentSpec(contentIndex, spec);
        if (spec.type == XMLContentSpec.CONTENTSPECNODE_LEAF) {
            // A leaf without a name writes nothing, so only element names become references.
            if (spec.value != null) {
                buf.append("<xs:element ref=\"").append(XMLWriter.escape((String) spec.value)).append("\"/>");
            }
            return;
        }
        // Every non-leaf node is walked through both of its int-array children. The choice, and
        // any repetition node above it, therefore add nothing themselves, and only their leaves
        // are written.
        if (spec.value instanceof int[]) {
            appendChoiceMembers(grammar, ((int[]) spec.value)[0], buf);
        }
        if (spec.otherValue instanceof int[] && ((int[]) spec.otherValue)[0] >= 0) {
            appendChoiceMembers(grammar, ((int[]) spec.otherValue)[0], buf);
        }
    }

    private void appendAttributes(DTDGrammar grammar, int elementIndex, StringBuffer buf) {
        XMLAttributeDecl attributeDecl = new XMLAttributeDecl();
        // A single XMLAttributeDecl is reused for each of the element's attributes.
        for (int i = grammar.getFirstAttributeDeclIndex(elementIndex); i >= 0; i = grammar.getNextAttributeDeclIndex(i)) {
            grammar.getAttributeDecl(i, attributeDecl);
            XMLSimpleType simpleType = attributeDecl.simpleType;

            buf.append("<xs:attribute name=\"").append(XMLWriter.escape(attributeDecl.name.rawname)).append("\"");
            String type = null;
            // The list variants map to the plural schema types. CDATA and any other type fall to
            // xs:string. An enumeration leaves type null, so an inline simpleType is written
            // below.
            switch (simpleType.type) {
            case XMLSimpleType.TYPE_ID:
                type = "ID";
                break;
            case XMLSimpleType.TYPE_IDREF:
                type = simpleType.list ? "IDREFS" : "IDREF";
                break;
            case XMLSimpleType.TYPE_ENTITY:
                type = simpleType.list ? "ENTITIES" : "ENTITY";
                break;
            case XMLSimpleType.TYPE_NMTOKEN:
                type = simpleType.list ? "NMTOKENS" : "NMTOKEN";
                break;
            case XMLSimpleType.TYPE_NOTATION:
                type = "NOTATION";
                break;
            case XMLSimpleType.TYPE_ENUMERATION:
                break;
            default:
                type = "string";
                break;
            }
            if (type != null) {
                buf.append(" type=\"").append("xs:").append(type).append("\"");
            }
            // Only REQUIRED gives use="required". Implied, fixed and defaulted attributes all
            // become optional, and no default or fixed value is written.
            if (simpleType.defaultType == XMLSimpleType.DEFAULT_TYPE_REQUIRED) {
                buf.append(" use=\"required\"");
            } else {
                buf.append(" use=\"optional\"");
            }
            if (type != null) {
                buf.append("/>");
            } else {
                // (a|b|c): the values as an enumeration of name tokens
                buf.append("><xs:simpleType><xs:restriction base=\"xs:NMTOKEN\">");
                // A null enumeration array gives an empty restriction.
                for (int k = 0; simpleType.enumeration != null && k < simpleType.enumeration.length; k++) {
                    buf.append("<xs:enumeration value=\"").append(XMLWriter.escape(simpleType.enumeration[k])).append("\"/>");
                }
                buf.append("</xs:restriction></xs:simpleType></xs:attribute>");
            }
        }
    }
}
