/*
 * Turns a parsed WSDL document into a NestRel schema tree of "exp" nodes under a "schema" root.
 * dom2nestRel drives the work. It adds a root element and a root record, translates each top-level
 * declaration of the embedded XML Schemas through the recursive createNestRelType, and then, for
 * each port-type operation whose chosen input or output message is found, adds a Set holding that
 * message's parts. Inherited helpers then rewrite group references, substitute type references and
 * format keys, and a final pass keeps only the root element and the named types. getSoapParameters
 * reuses the translation for input messages and also reads SOAP actions, body namespaces and
 * endpoint addresses from the binding and service sections.
 */
package com.ibm.clio.nrengine.filters;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.EngineException;
import com.ibm.clio.nrengine.readers.XMLReader;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.OSet;
import com.ibm.clio.nrengine.writers.XMLWriter;

import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WSDLFilter extends XSDFilter {

    private static final boolean debug = false;

    /**
     * Source of the numeric suffix for generated "dummy" names. It is per instance and never
     * reset, so names stay unique across every call on the same filter; later code treats any name
     * starting with "dummy" as generated.
     */
    private int counter;
    /**
    The name of the operation child that refers to the output message.
    */
    protected String OUTPUT = "output";
    /**
    The name of the operation child that refers to the input message.
    */
    protected String INPUT = "input";
    /**
     * Fallback name of the root element when the definitions node has no name attribute, and the
     * only root that findRootElements reports.
     */
    private String DEFINITIONS_ROOT = "definitions";

    /**
    Creates a new WSDLFilter.
    */
    public WSDLFilter() {
        super();
        counter = 0;
    }

    /**
    Creates a new WSDLFilter.
    */
    public WSDLFilter(Engine engine, XSDSchemaImpl xsdSchema) {
        // counter is not assigned here and keeps Java's default of zero, the same start as the
        // no-argument constructor.
        super(engine, xsdSchema);
    }

    /** Translates a schema element, type, attribute or model group node into a NestRel node */
    private Node createNestRelType(Node el, Node schema) {
        // Every node is created in el's own document, so the result can be appended anywhere in
        // that tree. returnEl is the result unless one of the collapse cases below returns an
        // inner node instead.
        ElementImpl returnEl = new NRElement((DocumentImpl) el.getOwnerDocument(), "exp");
        XSDName type = XSDName.createFrom(el, "type");
        String elementName = DOMUtil.getAttributeValue("name", el);
        // The "nullable" spelling is read first, and "nillable" only when it is absent.
        String nillable = DOMUtil.getAttributeValue("nullable", el);
        if (nillable == null)
            nillable = DOMUtil.getAttributeValue("nillable", el);
        String maxOcc = DOMUtil.getAttributeValue("maxOccurs", el);
        String minOcc = DOMUtil.getAttributeValue("minOccurs", el);

        // Attributes always map to a flat exp. Without a type they are mapped as string, and
        // use="optional" marks them optional.
        if (el.getNodeName().endsWith("attribute")) {
            // Attribute names get an "@" prefix, so name="id" becomes "@id".
            returnEl.setAttribute("name", "@" + elementName);

            returnEl.setAttribute("kind", "attribute");
            String use = DOMUtil.getAttributeValue("use", el);
            if (type != null) {
                returnEl.setAttribute("type", isAtomic(type.getName()));
            } else {
                returnEl.setAttribute("type", isAtomic("string"));
            }
            if (use != null && use.equals("optional"))
                returnEl.setAttribute("optional", "Y");
            return returnEl;
        }

        // the element for the Set case (if exists)
        ElementImpl workEl;
        // Any maxOccurs other than "1", for example "unbounded", wraps the translation: returnEl
        // becomes a Set and workEl is its single inner exp. With maxOccurs absent or "1", workEl
        // and returnEl are the same node.
        if (maxOcc != null && !maxOcc.equals("1")) {
            returnEl.setAttribute("type", "Set");
            workEl = new NRElement((DocumentImpl) el.getOwnerDocument(), "exp");
            returnEl.appendChild(workEl);
        } else {
            workEl = returnEl;
        }

        // The optional and nillable flags always go on returnEl, which is the outer Set when one
        // was created.
        if (minOcc != null && minOcc.equals("0"))
            returnEl.setAttribute("optional", "Y");
        if (nillable != null && nillable.equals("true"))
            returnEl.setAttribute("nillable", "Y");

        // keys/key refs/unique elements
        Vector schemaConstrRepository = new Vector();

        // check whether the type is atomic type
        String atomicNestRelType = (type == null) ? null : isAtomic(type.getName());
        // atomicNestRelType can only be non-null when type is non-null, so this branch is taken
        // for untyped nodes for which isAlreadyDefined returns false: inline element definitions,
        // type definitions and model groups. Typed nodes fall through to the flat translation
        // further down.
        if (atomicNestRelType == null && type == null && !isAlreadyDefined(type, el, schema)) {
            if (!el.getNodeName().endsWith("all") && !el.getNodeName().endsWith("sequence") && !el.getNodeName().endsWith("choice") && !el.getNodeName().endsWith("group")) {
                // an element or a type definition
                Node complexTypeNode = null;
                // Suffix tests accept prefixed names such as "xsd:element". "ype" matches both
                // complexType and simpleType.
                if (!el.getNodeName().endsWith("element") && !el.getNodeName().endsWith("ype"))
                    throw new RuntimeException("something wrong in node name " + el.getNodeName());
                if (el.getNodeName().endsWith("ype")) {
                    // the node itself is the type definition
                    complexTypeNode = el;
                } else if (type == null) {
                    // for the case it is a headless element
                    Node tmpnode = el.getFirstChild();
                    // The first child whose name ends with "ype" is taken as the inline type
                    // definition, and the method throws if there is none.
                    while (tmpnode != null && !tmpnode.getNodeName().endsWith("ype"))
                        tmpnode = tmpnode.getNextSibling();
                    if (tmpnode == null)
                        throw new RuntimeException("No complex type definition found inline (node = " + el.getNodeName() + "  " + DOMUtil.getAttributeValue("name", el) + ")");
                    complexTypeNode = tmpnode;
                } else // it is a ref to a complex type
                    if ((complexTypeNode = findChild("complexType", type.getName(), null, schema)) == null)
                        throw new RuntimeException("CANNOT FIND THE TYPE");
                // create the constrains
                for (Node tmpnode = el.getFirstChild(); tmpnode != null; tmpnode = tmpnode.getNextSibling())
                    if (tmpnode.getNodeName().endsWith("ey") || tmpnode.getNodeName().endsWith("nique") || tmpnode.getNodeName().endsWith("eyref")) {
                        // Each key, unique or keyref child becomes a key, unique or fk node whose
                        // children carry the xpath of each selector and field. A keyref's refer
                        // attribute becomes ref. A missing name, or a missing refer on a keyref,
                        // throws.
                        String keyName = DOMUtil.getAttributeValue("name", tmpnode);
                        if (keyName == null)
                            throw new RuntimeException("No key Name found");
                        Element keyEl;
                        if (tmpnode.getNodeName().endsWith("ey"))
                            keyEl = new NRElement((DocumentImpl) el.getOwnerDocument(), "key");
                        else if (tmpnode.getNodeName().endsWith("nique"))
                            keyEl = new NRElement((DocumentImpl) el.getOwnerDocument(), "unique");
                        else {
                            keyEl = new NRElement((DocumentImpl) el.getOwnerDocument(), "fk");
                            String refName = DOMUtil.getAttributeValue("refer", tmpnode);
                            if (refName == null)
                                throw new RuntimeException("No ref Name found");
                            keyEl.setAttribute("ref", refName);
                        }
                        keyEl.setAttribute("name", keyName);
                        for (Node tmpnode2 = tmpnode.getFirstChild(); tmpnode2 != null; tmpnode2 = tmpnode2.getNextSibling())
                            if (tmpnode2.getNodeName().equals("#text") || tmpnode2.getNodeName().equals("#comment"))
                                continue;
                            else {
                                Element keyfield;
                                // Any child other than a selector, text or comment is written as a
                                // field.
                                if (tmpnode2.getNodeName().endsWith("elector"))
                                    keyfield = new NRElement((DocumentImpl) el.getOwnerDocument(), "selector");
                                else
                                    keyfield = new NRElement((DocumentImpl) el.getOwnerDocument(), "field");
                                String xpathExp = DOMUtil.getAttributeValue("xpath", tmpnode2);
                                keyfield.setAttribute("xpath", xpathExp);
                                keyEl.appendChild(keyfield);
                            }
                        // Constraints are held back until the collapse logic below decides which
                        // node receives them.
                        schemaConstrRepository.add(keyEl);
                    }
                // now create the type
                workEl.setAttribute("type", "Record");
                // Records of element kind are built here even when the result is later collapsed
                // to an inner node.
                workEl.setAttribute("kind", "element");
                // this is the inline element name
                ElementImpl actualEl = new NRElement((DocumentImpl) el.getOwnerDocument(), "exp");
                workEl.appendChild(actualEl);

                actualEl.setAttribute("name", elementName);
                actualEl.setAttribute("type", "Record");
                if (type == null)
                    actualEl.setAttribute("kind", "type");
                Node retNesRelType = null;
                Node modelGroup = null;
                // Model groups are translated before attributes so that the second loop can attach
                // attributes to the group's record. modelGroup ends up holding the last group
                // found.
                for (Node tmpnode = complexTypeNode.getFirstChild(); tmpnode != null; tmpnode = tmpnode.getNextSibling()) {
                    String nodeName = tmpnode.getNodeName();
                    if (nodeName.endsWith("all") || nodeName.endsWith("sequence") || nodeName.endsWith("choice") || nodeName.endsWith("group")) {
                        // An unnamed group result gets "dummy" plus the counter; with counter at 7
                        // it is named dummy7 and counter becomes 8.
                        modelGroup = createNestRelType(tmpnode, schema);
                        String elname = DOMUtil.getAttributeValue("name", modelGroup);
                        if (elname == null)
                            // this is a dummy name that it will be removed
                            // later on
                            ((ElementImpl) modelGroup).setAttribute("name", "dummy" + Integer.toString(counter++));
                        actualEl.appendChild(modelGroup);
                    }
                }

                for (Node tmpnode = complexTypeNode.getFirstChild(); tmpnode != null; tmpnode = tmpnode.getNextSibling()) {
                    String nodeName = tmpnode.getNodeName();
                    if (nodeName.endsWith("attribute")) {
                        retNesRelType = createNestRelType(tmpnode, schema);
                        String elname = DOMUtil.getAttributeValue("name", retNesRelType);
                        if (elname == null)
                            // this is a dummy name that it will be removed later on
                            ((ElementImpl) retNesRelType).setAttribute("name", "dummy" + Integer.toString(counter++));
                        // Attributes join the last model group when its type ends with "Record"
                        // (sequence, all or group). After a choice, whose type is Union, they are
                        // added beside the group in actualEl.
                        if ((modelGroup != null) && (DOMUtil.getAttributeValue("type", modelGroup)).endsWith("Record")) {
                            modelGroup.appendChild(retNesRelType);

                        } else {
                            actualEl.appendChild(retNesRelType);
                        }

                    }
                }

                // On a Xerces element, getLength is the number of child nodes, all of which were
                // appended above.
                int children = actualEl.getLength();

                // Collapse case: a type whose only content is one unnamed group, for example a
                // complexType holding just a sequence. The group's record takes the element's name
                // and replaces actualEl under workEl.
                if (children == 1) {
                    // check if the only child is a dummy model group
                    Node child = actualEl.getFirstChild();
                    String modelName = DOMUtil.getAttributeValue("name", child);
                    if (modelName != null && (modelName.startsWith("dummy"))) {
                        // rename it
                        ((ElementImpl) child).setAttribute("name", elementName);
                        actualEl.removeChild(child);
                        workEl.removeChild(actualEl);
                        workEl.appendChild(child);
                        // Without a Set wrapper the child is returned and returnEl is dropped, so
                        // the nillable flag and the constraints are moved onto the child.
                        if (workEl == returnEl) {
                            String tmpNil = DOMUtil.getAttributeValue("nillable", returnEl);
                            if (tmpNil == null)
                                tmpNil = DOMUtil.getAttributeValue("nullable", returnEl);
                            if (tmpNil != null && tmpNil.equals("Y"))
                                ((ElementImpl) child).setAttribute("nillable", "Y");
                            if (el.getNodeName().endsWith("ype"))
                                ((ElementImpl) child).setAttribute("kind", "type"); // treat this as a type
                            // if the constraints
                            for (int constrIndx = 0; constrIndx < schemaConstrRepository.size(); constrIndx++) {
                                Node constr = (Node) schemaConstrRepository.elementAt(constrIndx);
                                child.appendChild(constr);
                            }
                            return child;
                        } else { // Set case
                            // With a Set wrapper the Set is returned, the type kind is marked on
                            // it, and the constraints still go to the inner record.
                            if (el.getNodeName().endsWith("ype"))
                                returnEl.setAttribute("kind", "type");
                            // if the constraints
                            for (int constrIndx = 0; constrIndx < schemaConstrRepository.size(); constrIndx++) {
                                Node constr = (Node) schemaConstrRepository.elementAt(constrIndx);
                                child.appendChild(constr);
                            }
                            return returnEl;

                        }
                    }
                }
                // else some other kind of children
                if (returnEl != workEl) {
                    // The Set is returned, and the constraints go onto actualEl inside it.
                    if (el.getNodeName().endsWith("ype"))
                        returnEl.setAttribute("kind", "type"); // treat this as a type
                    // if the constraints
                    for (int constrIndx = 0; constrIndx < schemaConstrRepository.size(); constrIndx++) {
                        Node constr = (Node) schemaConstrRepository.elementAt(constrIndx);
                        actualEl.appendChild(constr);
                    }
                    return returnEl;
                } else { // kind of column
                    // Here workEl is returnEl and its only child is actualEl, so actualEl is what
                    // gets returned, carrying the flags and constraints.
                    Node child = workEl.getFirstChild();

                    String tmpNil = DOMUtil.getAttributeValue("nillable", returnEl);
                    if (tmpNil == null)
                        tmpNil = DOMUtil.getAttributeValue("nullable", returnEl);
                    if (tmpNil != null && tmpNil.equals("Y"))
                        ((ElementImpl) child).setAttribute("nillable", "Y");

                    if (el.getNodeName().endsWith("ype"))
                        ((ElementImpl) child).setAttribute("kind", "type"); // treat this as a type
                    // if the constraints
                    for (int constrIndx = 0; constrIndx < schemaConstrRepository.size(); constrIndx++) {
                        Node constr = (Node) schemaConstrRepository.elementAt(constrIndx);
                        child.appendChild(constr);
                    }
                    return child;

                }
            }

            // a model group: have to descend
            Node retNesRelType = null;
            // A choice becomes a Union; all, sequence and group become a Record.
            if (el.getNodeName().endsWith("choice"))
                workEl.setAttribute("type", "Union");
            else
                workEl.setAttribute("type", "Record");
            for (Node tmpnode = el.getFirstChild(); tmpnode != null; tmpnode = tmpnode.getNextSibling())
                if (tmpnode.getNodeName().equals("#text") || tmpnode.getNodeName().equals("#comment"))
                    continue;
                else {
                    retNesRelType = createNestRelType(tmpnode, schema);
                    // A child whose translation is null stops the whole translation with an
                    // exception.
                    if (retNesRelType == null)
                        throw new RuntimeException("No complex type definition found inline " + elementName + "  " + el.getNodeName());
                    String elname = DOMUtil.getAttributeValue("name", retNesRelType);
                    if (elname == null)
                        // this is a dummy name that it will be removed later on
                        ((ElementImpl) retNesRelType).setAttribute("name", "dummy" + Integer.toString(counter++));
                    workEl.appendChild(retNesRelType);
                }

            // retNesRelType is still null only when the group had no element children (text and
            // comments are skipped), so an empty group throws.
            if (retNesRelType == null)
                throw new RuntimeException(elementName + "  " + el.getNodeName() + " is empty\n");

            // retNesRelType is the last translated child; in the single-child case tested below it
            // is the only one.
            String returnedType = DOMUtil.getAttributeValue("type", retNesRelType);
            String returnedName = DOMUtil.getAttributeValue("name", retNesRelType);
            // see if I have only one child in workEl
            int children = workEl.getLength(); // how much children I have
            // A single child replaces the group when there is no Set wrapper, or when it is itself
            // an unnamed Set. Nillable and optional flags move onto it, and its dummy name is
            // dropped. The name is never null here because the loop above assigns one.
            if ((children == 1 && workEl == returnEl)
                || (children == 1 && returnedName.startsWith("dummy") && returnedType != null && returnedType.equals("Set"))) {
                String tmpNil = DOMUtil.getAttributeValue("nillable", returnEl);
                if (tmpNil == null)
                    tmpNil = DOMUtil.getAttributeValue("nullable", returnEl);
                if (tmpNil != null && tmpNil.equals("Y"))
                    ((ElementImpl) retNesRelType).setAttribute("nillable", "Y");
                tmpNil = DOMUtil.getAttributeValue("optional", returnEl);
                if (tmpNil != null && tmpNil.equals("Y"))
                    ((ElementImpl) retNesRelType).setAttribute("optional", "Y");
                // finally remove the dummy name
                if (returnedName.startsWith("dummy"))
                    ((ElementImpl) retNesRelType).removeAttribute("name");
                return retNesRelType;
            }
            // Otherwise the Record or Union is kept, wrapped in its Set when there is one, with
            // both nodes marked as elements.
            returnEl.setAttribute("kind", "element");
            workEl.setAttribute("kind", "element");
            return returnEl;

        }

        ElementImpl actualEl; // the actual element that holds that type
        // Flat translation for typed nodes. With a Set, the named node sits inside a Record inside
        // the Set; without one, returnEl is the named node itself.
        if (workEl != returnEl) {
            actualEl = new NRElement((DocumentImpl) el.getOwnerDocument(), "exp");
            workEl.appendChild(actualEl);
            workEl.setAttribute("type", "Record");
        } else {
            actualEl = workEl;
        }
        actualEl.setAttribute("name", elementName);

        // Atomic types are mapped through isAtomic. Any other type name is stored as given, as a
        // named reference for the type substitution that dom2nestRel runs later.
        if (atomicNestRelType != null)
            actualEl.setAttribute("type", atomicNestRelType);
        else if (type == null)
            actualEl.setAttribute("type", null);
        else
            actualEl.setAttribute("type", type.getName());
        // The kind is set on all three nodes so that it is present whichever one is returned.
        // Names that end with neither "ype" nor "element", such as a WSDL part, get no kind.
        if (el.getNodeName().endsWith("ype")) {
            actualEl.setAttribute("kind", "type");
            returnEl.setAttribute("kind", "type");
            workEl.setAttribute("kind", "type");
        } else if (el.getNodeName().endsWith("element")) {
            actualEl.setAttribute("kind", "element");
            returnEl.setAttribute("kind", "element");
            workEl.setAttribute("kind", "element");
        }

        // add the keys/keyrefs/uniques to the inline element

        for (Node tmpnode = el.getFirstChild(); tmpnode != null; tmpnode = tmpnode.getNextSibling())
            if (tmpnode.getNodeName().endsWith("ey") || tmpnode.getNodeName().endsWith("nique") || tmpnode.getNodeName().endsWith("eyref")) {
                String keyName = DOMUtil.getAttributeValue("name", tmpnode);
                if (keyName == null)
                    throw new RuntimeException("No key Name found");
                Element keyEl;
                if (tmpnode.getNodeName().endsWith("ey"))
                    keyEl = new NRElement((DocumentImpl) el.getOwnerDocument(), "key");
                else if (tmpnode.getNodeName().endsWith("nique"))
                    keyEl = new NRElement((DocumentImpl) el.getOwnerDocument(), "unique");
                else {
                    keyEl = new NRElement((DocumentImpl) el.getOwnerDocument(), "fk");
                    String refName = DOMUtil.getAttributeValue("refer", tmpnode);
                    if (refName == null)
                        throw new RuntimeException("No ref Name found");
                    keyEl.setAttribute("ref", refName);
                }
                keyEl.setAttribute("name", keyName);
                for (Node tmpnode2 = tmpnode.getFirstChild(); tmpnode2 != null; tmpnode2 = tmpnode2.getNextSibling())
                    if (tmpnode2.getNodeName().equals("#text") || tmpnode2.getNodeName().equals("#comment"))
                        continue;
                    else {
                        Element keyfield;
                        if (tmpnode2.getNodeName().endsWith("elector"))
                            keyfield = new NRElement((DocumentImpl) el.getOwnerDocument(), "selector");
                        else
                            keyfield = new NRElement((DocumentImpl) el.getOwnerDocument(), "field");
                        String xpathExp = DOMUtil.getAttributeValue("xpath", tmpnode2);
                        keyfield.setAttribute("xpath", xpathExp);
                        keyEl.appendChild(keyfield);
                    }
                // Unlike the inline branch, these constraints are attached directly to actualEl,
                // which is the innermost named node when a Set wraps it.
                actualEl.appendChild(DOMUtil.copyTree(keyEl, true));
            }

        return returnEl;
    }

    /**
    Creates a NestRel node according to the given parameters.
    Some of these parameters identify a single attribute of the NestRel node.
    @param definition the Definitions node of the WSDL that is used by the method.
    @param kind the kind of the node.
    @param name the name of the node (can be null)
    @param type the type of the node.
    @param optional an attribute that indicates whether the node is optional in the NestRel structure (can be null).
    */
    private Node createNode(Node definition, String kind, String name, String type, String optional) {
        // create the needed root node
        ElementImpl returnEl = new NRElement((DocumentImpl) definition.getOwnerDocument(), "exp");
        // A null name, kind or optional leaves that attribute unset; type is always written.
        if (name != null)
            returnEl.setAttribute("name", name);
        returnEl.setAttribute("type", type);
        if (kind != null)
            returnEl.setAttribute("kind", kind);
        if (optional != null)
            returnEl.setAttribute("optional", optional);
        return returnEl;
    }

    private void addTypes(Node definition, Node nesRelRoot) {
        // Walks definitions, then types, then schema, then each top-level element or type. Every
        // non-null translation is appended directly under the NestRel root.
        for (Node tmpnode = definition.getFirstChild(); tmpnode != null; tmpnode = tmpnode.getNextSibling())
            if (tmpnode.getNodeName().endsWith("types")) {
                for (Node tmpnode2 = tmpnode.getFirstChild(); tmpnode2 != null; tmpnode2 = tmpnode2.getNextSibling())
                    if (tmpnode2.getNodeName().endsWith("schema")) {
                        for (Node tmpnode3 = tmpnode2.getFirstChild(); tmpnode3 != null; tmpnode3 = tmpnode3.getNextSibling())
                            if (tmpnode3.getNodeName().endsWith("lement") || tmpnode3.getNodeName().endsWith("ype")) {
                                // The definitions node is passed as the schema argument, so the
                                // lookups inside createNestRelType start from the whole WSDL
                                // rather than from this schema node.
                                Node returnedNode = createNestRelType(tmpnode3, definition);
                                if (returnedNode != null)
                                    nesRelRoot.appendChild(returnedNode);
                            }
                    }
            }
    }

    Vector findRootElements(Node schemaNode, Vector includedFiles) throws EngineException {
        // includedFiles is not used, and neither overload can throw here.
        return findRootElements(schemaNode);
    }

    Vector findRootElements(Node schemaNode) {
        // The result is always the single name "definitions", whatever schemaNode holds.
        Vector rootNames = new Vector(1);
        rootNames.add(DEFINITIONS_ROOT);
        return rootNames;
    }

    Node translate(Node schemaNode, String selectedRoot, String givenName, Vector includedFiles, boolean ignoreConstraints, OSet recursiveTypes) throws EngineException {
        // recursiveTypes is stored on the instance before delegating. includedFiles is dropped.
        this.recursiveTypes = recursiveTypes;
        return translate(schemaNode, selectedRoot, givenName, ignoreConstraints);
    }

    /**
     * Only the output messages are translated. The root and constraint arguments are not used; a
     * given name renames the root.
     */
    Node translate(Node schemaNode, String selectedRoot, String givenName, boolean ignoreConstraints) throws EngineException {
        Node nsdNode = dom2nestRel(schemaNode, "output");
        if (givenName != null)
            ((Element) nsdNode.getFirstChild()).setAttribute("name", givenName);
        return nsdNode;
    }

    /**
    Produces the NSD that corresponds to the input WSDL which is given as a top level Definitions node.
    */
    public Node dom2nestRel(Node schema, String inOrOutput) throws EngineException {

        new XMLWriter();
        ElementImpl nesRelRoot = new NRElement((DocumentImpl) schema.getOwnerDocument(), "schema");
        Node actNode;
        String outputName = null;
        String operationName = null;

        // The root is named after the definitions node; a WSDL with name="StockQuote" yields a
        // root element StockQuote.
        String rootElement = DOMUtil.getAttributeValue("name", schema);
        if (rootElement == null)
            rootElement = DEFINITIONS_ROOT;

        // The root element's type is the name of the root record created next, so StockQuote has
        // type "__%I%StockQuote". The cleanup pass at the end keeps this element.
        Node rootEl = createNode(schema, "element", rootElement, "__%I%" + rootElement, null);
        if (rootEl != null)
            nesRelRoot.appendChild(rootEl);

        // The root record collects one Set per matching operation. The cleanup pass removes this
        // top-level node.
        Node rootNode = createNode(schema, "type", "__%I%" + rootElement, "Record", null);
        if (rootNode != null)
            nesRelRoot.appendChild(rootNode);

        // add content of types node to rootNode
        addTypes(schema, nesRelRoot);

        Node actChildNode;
        // Only portType children are read here; binding and service sections are ignored.
        for (actNode = schema.getFirstChild(); actNode != null; actNode = actNode.getNextSibling())
            if (actNode.getNodeName().endsWith("portType")) {
                for (actChildNode = actNode.getFirstChild(); actChildNode != null; actChildNode = actChildNode.getNextSibling()) {
                    // Operations without a name are skipped.
                    if (!actChildNode.getNodeName().endsWith("operation") || (DOMUtil.getAttributeValue("name", actChildNode) == null))
                        continue;

                    operationName = DOMUtil.getAttributeValue("name", actChildNode);
                    // Looks up the operation's child named by inOrOutput, "output" or "input";
                    // operations without that child add nothing.
                    Node outputOfOperation = findChild(inOrOutput, null, null, actChildNode);
                    if (outputOfOperation == null) {
                        // the operation has no such message
                        continue;
                    }
                    // The message attribute is required, and only its local part is kept, so
                    // "tns:GetQuoteOut" becomes "GetQuoteOut".
                    outputName = DOMUtil.getAttributeValue("message", outputOfOperation);
                    if (outputName == null)
                        throw new RuntimeException("We have no root element");
                    // see if I have a namespace
                    if (outputName.indexOf(":") >= 0)
                        outputName = outputName.substring(outputName.indexOf(":") + 1);
                    // get rid of all references to groups
                    getRidOfGroupRefs(schema, schema, null);
                    // and a very special case: the <group> node
                    getRidOfGroups(schema);
                    // for the case we have references to internal nodes, replace them with the corresponding
                    // named nodes
                    getRidOfRef(schema, schema);

                    // The three rewrites above run once for each matching operation, before the
                    // lookup. The message is then matched by local name among the top-level
                    // children, such as <message name="GetQuoteOut">.
                    for (Node tmpnode = schema.getFirstChild(); tmpnode != null; tmpnode = tmpnode.getNextSibling()) {
                        String elementName = DOMUtil.getAttributeValue("name", tmpnode);
                        if (outputName.equals(elementName) && tmpnode.getNodeName().endsWith("message")) {
                            // Each operation gets its own optional Set with a generated dummy
                            // name, holding an unnamed Record element. That Record in turn holds a
                            // Record named after the operation, which receives the parts.
                            Node setNode = createNode(schema, null, "dummy" + Integer.toString(counter++), "Set", "Y");
                            if (setNode != null)
                                rootNode.appendChild(setNode);

                            // create output node
                            Node recordNode = createNode(schema, "element", null, "Record", null);
                            if (recordNode != null)
                                setNode.appendChild(recordNode);

                            // create method node with name of output node
                            Node operationNode = createNode(schema, "element", operationName, "Record", null);
                            if (operationNode != null)
                                recordNode.appendChild(operationNode);

                            // Each part child of the message is translated and appended to the
                            // operation record.
                            for (Node tmpnode2 = tmpnode.getFirstChild(); tmpnode2 != null; tmpnode2 = tmpnode2.getNextSibling())
                                if (tmpnode2.getNodeName().endsWith("part")) {
                                    new NRElement((DocumentImpl) tmpnode2.getOwnerDocument(), "exp");
                                    String partType = DOMUtil.getAttributeValue("type", tmpnode2);
                                    // check for parts referencing an element to
                                    if (partType == null) {
                                        // A part that names an element instead of a type has that
                                        // name written back into its type attribute, so
                                        // createNestRelType reads it as the part's type.
                                        partType = DOMUtil.getAttributeValue("element", tmpnode2);
                                        ((ElementImpl) tmpnode2).setAttribute("type", partType);
                                    }
                                    // A part has a type attribute and is named "part", so
                                    // createNestRelType takes its flat branch. The result is an
                                    // exp carrying the part's name and its type, with no kind.
                                    String atomicNestRelType = isAtomic(partType);
                                    if (atomicNestRelType != null) {
                                        // attribute case
                                        Node returnedNode = createNestRelType(tmpnode2, schema);
                                        if (returnedNode != null)
                                            operationNode.appendChild(returnedNode);
                                    } else {
                                        Node returnedNode = createNestRelType(tmpnode2, schema);
                                        if (returnedNode != null) {
                                            operationNode.appendChild(returnedNode);
                                        }
                                    }
                                }
                        }
                    }
                }
            }

        // Now substitute all type references
        substituteTypeReferences(nesRelRoot, nesRelRoot, "/", 2);

        Node nextChild;
        // nextChild is read before any removal, because a removed node no longer leads to its
        // former sibling.
        for (Node tmpnode = nesRelRoot.getFirstChild(); tmpnode != null; ) {
            nextChild = tmpnode.getNextSibling();
            String kind = DOMUtil.getAttributeValue("kind", tmpnode);
            String name = DOMUtil.getAttributeValue("name", tmpnode);
            // keep the named types and the root element, remove the rest
            if (kind.equals("type") && !name.startsWith("__%I%")) {
                tmpnode = nextChild;
                continue;
            }
            // Besides named types, only the element named after the root survives. Top-level
            // elements translated from the types section and the "__%I%" root record are removed,
            // which is why type substitution has to run before this loop.
            if (name != null && kind.equals("element") && name.equals(rootElement)) {
                tmpnode = nextChild;
                continue;
            }
            nesRelRoot.removeChild(tmpnode);
            tmpnode = nextChild;
        }
        // Key definitions are formatted only on the nodes that survived the cleanup.
        formatKeyDefinitions(nesRelRoot, nesRelRoot);
        return nesRelRoot;
    }

    /**
    Produces the NSD that corresponds to the input WSDL which is given as a filename.
    */
    public Node load(String filename) throws EngineException {
        // The file is parsed and its document element, the definitions node, is translated for
        // output messages.
        XMLReader xmlReader = new XMLReader();
        Node node = xmlReader.load(filename);
        node = ((Document) node).getDocumentElement();

        node = dom2nestRel(node, OUTPUT);

        return node;
    }

    /**
    Collects the SOAP actions, namespaces and endpoint URLs of the WSDL in the given file
    and returns the NSD of its input messages.
    */
    public Node getSoapParameters(String filename, AssociativeArray soapFnUrn, AssociativeArray soapFnAction, Vector soapUrl) throws EngineException {
        Node actNode;
        XMLReader xmlReader = new XMLReader();
        // dom2nestRel runs on this same DOM before the binding scan, so the scan below sees the
        // tree after its rewrites.
        Node node = xmlReader.load(filename);
        node = ((Document) node).getDocumentElement();
        // Get Input-Params
        Node inputNode = dom2nestRel(node, INPUT);

        new XMLWriter();
        new NRElement((DocumentImpl) node.getOwnerDocument(), "schema");
        Node operationNode, outputNode;
        Node soapOperationNode;
        Node bodyNode;
        Node portNode;
        Node addressNode;
        String soapurl = null;

        // Binding sections provide per-operation actions and namespaces; service sections provide
        // endpoint addresses.
        for (actNode = node.getFirstChild(); actNode != null; actNode = actNode.getNextSibling())
            //Get Operation-Params
            if (actNode.getNodeName().endsWith("binding")) {
                for (operationNode = actNode.getFirstChild(); operationNode != null; operationNode = operationNode.getNextSibling()) {
                    if (!operationNode.getNodeName().endsWith("operation") || (DOMUtil.getAttributeValue("name", operationNode) == null))
                        continue;
                    // The SOAP operation is found as the child whose name ends with "operation".
                    soapOperationNode = findChild("operation", null, null, operationNode);
                    // If reading the action throws, the operation is skipped, so it gets no
                    // namespace entry either. A missing soapAction is stored as an empty string,
                    // keyed by the operation name.
                    try {
                        // get soapAction
                        if (DOMUtil.getAttributeValue("soapAction", soapOperationNode) != null) {
                            soapFnAction.addElement(DOMUtil.getAttributeValue("name", operationNode), DOMUtil.getAttributeValue("soapAction", soapOperationNode));
                        } else {
                            soapFnAction.addElement(DOMUtil.getAttributeValue("name", operationNode), "");
                        }
                    } catch (Exception e) {
                        // skip this operation
                        continue;
                    }

                    // The namespace is taken from the body of the operation's output, keyed by the
                    // operation name; failures leave no entry.
                    for (outputNode = operationNode.getFirstChild(); outputNode != null; outputNode = outputNode.getNextSibling()) {
                        if (outputNode.getNodeName().endsWith(OUTPUT)) {
                            bodyNode = findChild("body", null, null, outputNode);
                            try {
                                // get functionNameSpace
                                if (DOMUtil.getAttributeValue("namespace", bodyNode) != null) {
                                    soapFnUrn.addElement(
                                        DOMUtil.getAttributeValue("name", operationNode),
                                        DOMUtil.getAttributeValue("namespace", bodyNode));
                                } else {
                                    soapFnUrn.addElement(DOMUtil.getAttributeValue("name", operationNode), "");
                                }
                            } catch (Exception e) {
                                // do nothing
                            }
                        }
                    }
                }
            }
        //Get soapUrl
            else if (actNode.getNodeName().endsWith("service")) {
                // Only the first port that has an address child is used, so each service adds at
                // most one URL. If that address has no location, nothing is added, but the search
                // still stops.
                for (portNode = actNode.getFirstChild(); portNode != null; portNode = portNode.getNextSibling()) {
                    if (portNode.getNodeName().endsWith("port")) {
                        addressNode = findChild("address", null, null, portNode);
                        if (addressNode != null) {
                            soapurl = DOMUtil.getAttributeValue("location", addressNode);
                            if (soapurl != null) {
                                soapUrl.add(soapurl);
                            }
                            break;
                        }
                    }
                }
            }
        // The NSD returned describes the input messages; the SOAP details are returned only
        // through the three collection arguments.
        return inputNode;
    }

}
