/*
 * Converts an XML Schema DOM into a nested-relational tree of exp elements under a new schema
 * root, and registers the key and foreign-key constraints it finds with an XSDSchemaImpl.
 * dom2nestRel drives the steps in order. handleIncludes splices included and imported files into
 * the schema and registers namespaces on the way. createGlobalElTypes lifts the inline types of
 * top-level elements into named __%I% types. createNestRelType translates the chosen root element
 * and then each named type queued in needsExpansion, substituteTypeReferences inlines the lifted
 * types, and generateContextElementsInSchemaConstraints turns constraint elements into constraint
 * objects. The source DOM is edited in place throughout, and counter, needsExpansion and
 * recursiveTypes carry state between these calls.
 */
package com.ibm.clio.nrengine.filters;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.EngineException;
import com.ibm.clio.nrengine.readers.XMLReader;
import com.ibm.clio.nrengine.support.EngineResources;
import com.ibm.clio.nrengine.syntax.types.TypeConstants;
import com.ibm.clio.nrengine.util.OSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.apache.xerces.dom.NodeImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class XSDFilter
{
    /**
     * Compile-time switch for OUT; while it is false, the progress messages printed from
     * dom2nestRel produce no output at all.
     */
    private final static boolean debug = false;
    
    private static int UniqueID = 0;
    
    /**
     * Column name given to the value-holding exp that createNestRelType adds for simple-content
     * extensions and for mixed content; the text itself comes from the engine resource table.
     */
    public final static String VALUE = EngineResources.getString(6);

    /**
     * Per-instance source of generated names dummy0, dummy1 and so on for unnamed exp nodes. Other
     * steps treat any name starting with dummy as anonymous: they drop it when a child replaces
     * its hull, skip it when building constraint contexts, and skip it when looking for a named
     * record to hold attributes.
     */
    private int counter = 0;
    
    /**
     * Shared with the caller, not copied. It receives namespace and target-namespace
     * registrations, compares qualified names, supplies the base URL for relative schemaLocation
     * values, and collects the constraints built at the end of dom2nestRel.
     */
    XSDSchemaImpl             xsdSchema;
    
    /**
     * Source of options; its maximum recursive depth bounds how many times a reference or a lifted
     * type may nest inside itself before the nesting is cut off with a recursive type name.
     */
    Engine engine;
    
    /**
     * Collects the names of types cut off as recursive, each carrying the recursive-type suffix;
     * expandReference, getRidOfRef and substituteTypeReferences add to it so that definitions can
     * be supplied for these names afterwards.
     */
    protected OSet recursiveTypes;

    /**
     * Named types reached by createNestRelType that still need their own translation; dom2nestRel
     * creates a fresh set on each run and drains it in its third step.
     */
    private OSet needsExpansion;
    
    /**
     * Value of the schema's targetNamespace attribute, set by handleNamespaces when it meets that
     * attribute.
     */
    String   targetNS;
    
    /**
     * Leaves every field at its default; the two-argument constructor chains here before setting
     * its own fields.
     */
    XSDFilter ()
    {
    }
    
    /**
     * Binds the engine whose options are read during recursion checks, and the schema object that
     * collects namespaces and constraints; both references are shared with the caller.
     */
    XSDFilter (Engine engine, XSDSchemaImpl schema)
    {
        this ();
        this.engine = engine;
        this.xsdSchema = schema;
    }

    /**
     * Parses the document at schemaURL with XMLReader and returns its document element. The reader
     * is closed in finally even when parsing throws, and the cast requires load to hand back a
     * Document.
     */
    Node loadSchema (URL schemaURL) throws IOException, EngineException
    {
        XMLReader xmlReader = new XMLReader();
        BufferedReader in = new BufferedReader(new InputStreamReader(schemaURL.openStream()));
        Node schemaNode;
        try
        {
            schemaNode = xmlReader.load (new InputSource(in));
        }
        finally
        {
            in.close();
        }
        schemaNode = ((org.w3c.dom.Document) schemaNode).getDocumentElement();           
        return schemaNode;
    }

    /**
     * Find all root elements in the schema
     */
    Vector findRootElements (Node schemaNode, Vector includedFiles) throws EngineException
    {
        // A null schema gives null instead of an empty list, so callers must test for both
        // outcomes.
        if (schemaNode == null)
        {
            return null;
        }
        
        Vector    rootNames = new Vector(3);
        
        // resolve includes
        handleIncludes (schemaNode, includedFiles);
        
        // Includes were resolved just above, so top-level elements that came from included files
        // are listed too. Names are collected in document order, and only direct children whose
        // tag ends in element count, with or without a prefix, so xs:element and element both
        // match.
        Node childNode = schemaNode.getFirstChild();
        while (childNode != null)
        {
            if (childNode.getNodeName().endsWith("element"))
            {
                String elmName = DOMUtil.getAttributeValue ("name", childNode);
                rootNames.add (elmName);
            }
            childNode = childNode.getNextSibling();
        }
        
        return rootNames;
    }

    /**
     * Translate a pristine schema document into an NRSchema, given the 
     * name of the root element of the schema.
     */
    Node translate (Node schemaNode, String selectedRoot, String givenName, Vector includedFiles, boolean ignoreConstraints, 
                    OSet recursiveTypes) 
                    throws EngineException
    {
        // Stored before translating, because reference and recursion handling during dom2nestRel
        // add recursive type names to this set, which stays owned by the caller.
        this.recursiveTypes = recursiveTypes;
        
        // expand is passed as true; givenName, when not null, replaces the selected root element's
        // name in the returned tree.
        return dom2nestRel (schemaNode, selectedRoot, givenName, includedFiles, true, ignoreConstraints);
    }
    
    public XSDFilter (URL schemaURL) throws EngineException, IOException
    {
        // The processed schema set here is the raw document element of the loaded file; this
        // constructor applies no include handling or translation to it.
        this.xsdSchema = new XSDSchemaImpl();
        Node  translatedNode = this.load (schemaURL, true);
        this.xsdSchema.setProcessedSchema (translatedNode);
    }
    
    public XSDSchemaImpl getSchema ()
    {
        return this.xsdSchema;
    }
    
    /**
     * Deep-copies an element subtree as NRElement nodes owned by the same document, copying every
     * attribute. Text nodes yield null and are dropped, and below the top only Element children
     * are followed, so comments inside the tree are lost. A non-element, non-text node given at
     * the top comes back as a plain deep clone instead.
     */
    private Node copyTree (Node node)
    {
        if (node == null)
        {
            return null;
        }
        
        if (node instanceof Text)
        {
            return null;
        }
        
        if (node.getNodeType() != Node.ELEMENT_NODE)
        {
            return (node.cloneNode(true));
        }
        ElementImpl newnode = new NRElement ((DocumentImpl) node.getOwnerDocument(), node.getNodeName());
        
        // Get Attributes *******
        NamedNodeMap attrList = node.getAttributes();
        if (attrList != null)
        {
            for (int l=0; l<attrList.getLength(); l++)
            {
                Node attrnode = attrList.item(l);
                newnode.setAttribute(attrnode.getNodeName(), attrnode.getNodeValue());
            }
        }
            
        // Recursion keeps the original child order; a null result from a child is skipped rather
        // than appended, so no empty slots appear in the copy.
        Node tmpnode = node.getFirstChild();
        while (tmpnode != null)
        {
            if (tmpnode instanceof Element)
            {
                Node otherNode = copyTree(tmpnode);
                if (otherNode != null)
                {
                    newnode.appendChild(otherNode);
                }
            }
            tmpnode = tmpnode.getNextSibling();
        }
        return newnode;
    }

    
    
    /**
     * Maps a type name to the engine's built-in type name, or returns null when the type needs
     * further lookup. For example, #PCDATA gives the string entry of TypeConstants.NAMES, a name
     * ending in anySimpleType is returned unchanged with any prefix it has, and a lifted __%I%
     * name is never treated as atomic.
     */
    protected String isAtomic (String type)
    {
        if (type == null)
        {
            return null;
        }
        
        if (type.equals("#PCDATA"))
        {
            return TypeConstants.NAMES[TypeConstants.STRING];
        }
        
        if ((type.endsWith("anySimpleType")))
        {
            return type;
        }
        
        if (type.startsWith("__%I%"))
        {
            return null;
        }
        
        String baseName = type;
        // Only the first 46 entries of TypeConstants.NAMES are compared, and the match is exact,
        // so a name still carrying a prefix such as xs:string finds nothing here.
        for (int i = 0; i < 46; i++)
        {
            if (baseName.equals(TypeConstants.NAMES[i]))
            {
                return TypeConstants.NAMES[i];
            }
        }
        return null;
    }
    
    /**
     * Lifts the inline type of each top-level element that has no type attribute into a new
     * top-level simpleType or complexType, named __%I% plus the element name, and points the
     * element at it. For example, element po with an inline complexType becomes a complexType
     * named __%I%po, followed by element po with type __%I%po. Only direct children of schema are
     * examined, so nested local elements keep their inline types.
     */
    private void createGlobalElTypes (Node schema) throws EngineException 
    {
        Node tmpnode = schema.getFirstChild();
        while (tmpnode != null)
        {
            if (tmpnode.getNodeName().endsWith("element"))
            {
                String type = DOMUtil.getAttributeValue ("type", tmpnode);
                if (type == null)
                {
                    // find if there is any sort of type definition in this element's
                    // children
                    Node complexTypeElement = null;
                    Node tmpnode2 = tmpnode.getFirstChild();
                    while (tmpnode2 != null)
                    {
                        // The first child whose tag ends in ype, meaning simpleType or complexType
                        // with or without a prefix, is taken as the inline definition; annotations
                        // before it are passed over.
                        if (tmpnode2.getNodeName().endsWith("ype"))
                        {
                            complexTypeElement = tmpnode2;
                            break;
                        }
                        tmpnode2 = tmpnode2.getNextSibling();
                    }
                    
                    XSDName name = XSDName.createFrom (tmpnode, "name");
                    
                    if (complexTypeElement != null)
                    {
                        ElementImpl newType = null;
                        
                        if (complexTypeElement.getNodeName().endsWith("impleType"))
                        {
                            // The new node is a plain ElementImpl with an unprefixed tag. Later
                            // lookups match tags by suffix, so simpleType and xs:simpleType are
                            // found alike.
                            newType = new ElementImpl ((DocumentImpl) (schema.getOwnerDocument()), "simpleType");
                        }
                        else
                        {
                            newType = new ElementImpl ((DocumentImpl) (schema.getOwnerDocument()), "complexType");
                        }
                        
                        // Inserting before the current element leaves tmpnode's next sibling
                        // unchanged, so the outer walk neither revisits the new node nor skips
                        // anything.
                        schema.insertBefore (newType, tmpnode);
                        
                        // copy attributes
                        
                        NamedNodeMap attrs = complexTypeElement.getAttributes();
                        // Attributes of the inline definition, such as mixed, carry over, so
                        // createNestRelType still sees them on the lifted type.
                        for (int i = 0; i < attrs.getLength(); i++)
                        {
                            Attr attr = (Attr) attrs.item(i);
                            
                            newType.setAttribute (attr.getNodeName(), attr.getNodeValue());
                        }
                        
                        // make this element refer to newly generated type
                        
                        String newTypeName = new String ("__%I%").concat(name.getName());
                        ((ElementImpl) tmpnode).setAttribute ("type", newTypeName);
                        newType.setAttribute ("name", newTypeName);
                        newType.setAttribute ("namespace", name.getNSPrefix());
                                               
                        // adopt any children of previously embedded type element into newly 
                        // added top-level type
                        
                        Node child = complexTypeElement.getFirstChild();
                        // Children are moved, not copied. Each pass detaches the current first
                        // child and reattaches it to the new type, so the loop ends once the
                        // inline definition is empty, and that empty node is then removed from the
                        // element.
                        while (child != null)
                        {
                            complexTypeElement.removeChild(child);
                            newType.appendChild(child);
                            child = complexTypeElement.getFirstChild();
                        }
                        
                        tmpnode.removeChild (complexTypeElement);                        
                    }
                }
            }
            
            tmpnode = tmpnode.getNextSibling();
        }
    }
    
    /**
     * Registers namespaces and prepares for inclusion of non-targetNS types etc.
     */

    private void handleNamespaces (Node schema) throws EngineException
    {
        // A schema element with no attributes only registers an empty default prefix and leaves
        // targetNS unset.
        if (schema.hasAttributes() == false)
        {
            xsdSchema.registerDefaultNS ("");   // no prefix
            return;
        }
        
        // Get Attributes *******
        NamedNodeMap attrList = schema.getAttributes();
        int          l;
        for (l=0; l<attrList.getLength(); l++)
        {
            Node attrnode = attrList.item(l);
            String attrName = attrnode.getNodeName();
            String  URI = attrnode.getNodeValue();

            if (attrName.equals("targetNamespace")) 
            {
                this.targetNS = URI;
                xsdSchema.registerTargetNS (URI);
            }
            else if (attrName.startsWith("xmlns"))
            {
                // The prefix is the text after the colon: xmlns:xs registers prefix xs, and a bare
                // xmlns registers the empty prefix; both are mapped to the attribute value.
                // Attributes other than targetNamespace and xmlns forms are ignored.
                int pos = attrName.indexOf(":");
                String prefix = "";
                
                if (pos > 0)
                {
                    prefix = attrName.substring(pos+1);
                }
                
                xsdSchema.registerXMLNS (prefix, URI);
            }
        }
    }
    /**
     * Include and import nodes are removed from the schema, and each target file's top-level
     * children are appended to it. The loaded file is first processed recursively for its own
     * includes.
     */
    private void handleIncludes (Node schema, Vector includedFiles) throws EngineException
    {
    	// Namespaces are registered for every schema that passes through here, including each
    	// included file, because the recursive call below re-enters this method.
    	handleNamespaces (schema);
    	
        boolean  topLevel = (includedFiles.size() == 0);
        
        // nextNode is captured before the current include node is removed, because a detached node
        // no longer has a next sibling in this schema.
        Node inclNode = schema.getFirstChild ();
        Node nextNode = inclNode.getNextSibling();

        while (inclNode != null)
        {
            if (inclNode.getNodeName().endsWith("include") || 
                inclNode.getNodeName().endsWith("import"))
            {
                String schemaLocation = DOMUtil.getAttributeValue ("schemaLocation", inclNode);
                // An include or import without schemaLocation is logged and removed without
                // loading anything.
                if (schemaLocation == null)
                {
                    Engine.LOG (EngineException.warning (EngineResources.getString(8), EngineResources.getString(9)));
                }
                
                nextNode = inclNode.getNextSibling();
                schema.removeChild(inclNode);
                try
                {
                    // an import of a namespace alone has nothing to load; finally moves on
                    if (schemaLocation == null)
                    {
                        continue;
                    }

                    // try to treat schemaLocation as a local file first, then as a URL (a relative
                    // one against the schema's own URL)

                    File f = new File (schemaLocation);
                    URL schemaURL = null;
                    if (f.exists())
                    {
                        schemaURL = f.toURL();
                    }
                    else
                    {
                        // new URL(context, spec) ignores the context when spec is absolute, so
                        // full URLs stand as given, while a relative location such as types.xsd is
                        // taken beside the schema's own URL.
                        schemaURL = new URL (xsdSchema.getURL(), schemaLocation);
                    }
                    
                    // Each URL is loaded at most once per translation. It is recorded before its
                    // own includes are processed, so a file that includes itself, or a cycle
                    // leading back to any included file, stops here.
                    if (includedFiles.contains(schemaURL) == false)
                    {
                        Node includedSchema = this.internalLoad(schemaURL);
                        includedFiles.add (schemaURL);

                        // recursively handle, so that the copy below carries the nested content
                        this.handleIncludes (includedSchema, includedFiles);
                    
                        // now copy top-level hierarchy
                        Node inclSchTop = includedSchema.getFirstChild ();
                        Document doc = schema.getOwnerDocument();
                        while (inclSchTop != null)
                        {
                            // importNode makes deep copies owned by this schema's document, since
                            // nodes from the separately parsed included document cannot be
                            // appended directly; the copies go after the existing children.
                            Node importedNode = doc.importNode (inclSchTop, true);                            
                            schema.appendChild (importedNode);                            
                            inclSchTop = inclSchTop.getNextSibling();
                        }
                    }
                }
                catch (MalformedURLException mue)
                {
                    // Bad URLs and read failures are logged as warnings, and the walk still moves
                    // on to the saved next sibling through finally.
                    Engine.LOG (EngineException.warning (mue.toString(), EngineResources.getString(9)));
                }
                catch (IOException ioe)
                {
                    Engine.LOG (EngineException.warning (ioe.toString(), EngineResources.getString(9)));
                }
                finally
                {
                    inclNode = nextNode;
                }
            }
            else
            {
                inclNode = inclNode.getNextSibling();
            }
        }
    }
    
    /**
     * Walks the nested-relational tree and replaces each reference to a lifted __%I% type by
     * copies of that type's children. The old name is recorded in originalType, and the node takes
     * the definition's own type attribute, such as Record. context accumulates the path for error
     * messages, and maxRecursiveDepth limits how far a type may nest inside itself.
     */
    protected void substituteTypeReferences (Node node, Node schema, String context, int maxRecursiveDepth) throws EngineException
    {
        String type = DOMUtil.getAttributeValue("type", node);

        // A recursive-suffixed type was cut off earlier and has no definition to inline, so its
        // whole subtree is left as it is.
        if ((type != null) && (type.endsWith("_ClioRecursiveType_")))
        {
            return;   // don't need to process further any types already processed
        }
        
        String nodeName = DOMUtil.getAttributeValue("name", node);
        // Named, non-dummy nodes extend the path: a node named order appends order/, while a
        // lifted name __%I%item appends item with no slash.
        if ((nodeName != null) && (nodeName.startsWith("dummy") == false))
        {
            if (nodeName.startsWith("__%I%"))
                context = context.concat (nodeName.substring("__%I%".length()));
            else
                context = context.concat (new StringBuffer().append (nodeName).append("/").toString());
        }
        // Only lifted __%I% type names are inlined here; atomic types and the structural keywords
        // Record, Set, Union and Simple stay as they are.
        if ((type != null) && 
                   (isAtomic(type) == null) &&
                   (type.equals("Record") == false) &&
                   (type.equals("Set") == false) &&
                   (type.equals("Union") == false) &&
                   (type.equals("Simple") == false) &&
                   (type.startsWith("__%I%") == true))
           
        {
            // check whether we are trying to replace within type that's in the process of replacement of
            // occurrences of it -- recursive case
            Node tmpNode = node.getParentNode();
            // Ancestors are searched for the same type: either a node already inlined from it
            // (through originalType) or the type definition itself (kind type with that name).
            // Each match uses up one depth level; with a depth of 2, the second matching ancestor
            // brings it to 0 and the reference is cut.
            while (tmpNode != null)
            {
                String parkind = DOMUtil.getAttributeValue("kind", tmpNode);
                String parname = DOMUtil.getAttributeValue("name", tmpNode);
                String originalType = DOMUtil.getAttributeValue("originalType", tmpNode);
                
                if (((originalType != null) && (originalType.equals(type))) ||
                    ((parkind != null) && (parname != null) 
                            && (parkind.equals ("type"))
                            && (parname.equals(type))))
                {
                    // in recursive case..
                    maxRecursiveDepth--;
                    if (maxRecursiveDepth <= 0)
                    {   
                        // At the cut-off, a recursiveType marker is added under the root, and the
                        // reference keeps the type name plus the recursive-type suffix, which is
                        // also registered in recursiveTypes. Nothing is inlined, which ends the
                        // nesting.
                        ElementImpl recTypeEl = new NRElement ((DocumentImpl) (node.getOwnerDocument()), "exp");
                        recTypeEl.setAttribute ("name", nodeName);
                        recTypeEl.setAttribute ("kind", "recursiveType");
                        schema.appendChild (recTypeEl);
                        String recursiveTypeName = new String(type).concat("_ClioRecursiveType_");
                        ((ElementImpl) node).setAttribute ("type", recursiveTypeName);
                        recursiveTypes.add (recursiveTypeName);
                        return;
                    }
                }
                tmpNode = tmpNode.getParentNode();
            }
            
            // Definitions are looked up among the root's children with kind type, comparing names
            // with any namespace prefix removed.
            Node typeNode = this.findChild (null, type, "type", schema);
            
            if (typeNode == null)
            {
                Engine.LOG (EngineException.fatalError (EngineResources.getString(13, new Object[]{type, context}), EngineResources.getString(14)));
            }
            
            String typeType = DOMUtil.getAttributeValue ("type", typeNode);
            
            ((ElementImpl) node).setAttribute ("originalType", type);
            ((ElementImpl) node).setAttribute ("type", typeType);
            // Copies are appended after any existing children. Because the child loop below
            // follows getNextSibling, it reaches these copies and substitutes references nested
            // inside them.
            Node tmpnode2 = typeNode.getFirstChild();
            
            // clone type child under newly replaced relation element
            
            while (tmpnode2 != null)
            {
                node.appendChild (this.copyTree(tmpnode2));
                tmpnode2 = tmpnode2.getNextSibling();
            }
        }
        
        Node tmpnode = node.getFirstChild();
        while (tmpnode != null)
        {
            // An exception in one child is printed and swallowed, so the remaining siblings are
            // still processed.
            try
            { 
                this.substituteTypeReferences (tmpnode, schema, context, maxRecursiveDepth);   // will traverse original children, then substituted
            }
            catch (EngineException cee)
            {
                System.err.println ("substituteTypeReferences: " + cee);
            }
            tmpnode = tmpnode.getNextSibling();
        }

    }
    /**
     * Returns the first child of root whose tag ends with element (any child when element is null)
     * and, when name is given, whose name attribute compares equal under xsdSchema.compare. With a
     * null name, the first tag match is returned, and null means no match.
     */
    protected Node findChild (String element, XSDName name, Node root)
    {
        Node tmpnode = root.getFirstChild();
        Node nextSibling = null;
        
        while (tmpnode != null)
        {
            nextSibling = tmpnode.getNextSibling();
            
            if ((element == null) || (tmpnode.getNodeName().endsWith(element)))
            {
                if (name != null)
                {
                    XSDName tname = XSDName.createFrom (tmpnode, "name");
                    
                    if ((tname != null) && (xsdSchema.compare(tname, name)))
                    {
                        return tmpnode;
                    }
                }
                else
                {
                    return tmpnode;
                }
            }
            
            tmpnode = nextSibling;
        }
        return null;
    }
    /**
     * Find subnode of schema with given qualified name
     */
    protected Node findChild (String element, String name, String kind, Node root)
    {
        // Works like the XSDName overload, but compares plain strings and can also require a kind
        // attribute. The prefix of name is dropped before comparing, so xs:Address and Address
        // both match a node named Address. A null kind or a null name disables that filter, so
        // findChild(null, n, null, schema) returns the first child of any tag named n.
        String noNSName = null;
        
        if (name != null)
        {
            int index = name.indexOf(':');
            if (index >= 0)
            {
                noNSName = name.substring(index+1);
            }
            else
            {
                noNSName = name;
            }
        }
        
        Node tmpnode = root.getFirstChild();
        Node nextSibling = null;
        
        while (tmpnode != null)
        {
            nextSibling = tmpnode.getNextSibling();
            
            if ((element == null) || (tmpnode.getNodeName().endsWith(element)))
            {
                String tmpkind = DOMUtil.getAttributeValue ("kind", tmpnode);
                if ((kind == null) || (tmpkind != null && tmpkind.equals (kind)))
                {
                    String tname = DOMUtil.getAttributeValue ("name", tmpnode);
                    if ((noNSName == null) || ((tname != null) && (noNSName.equals(tname))))
                    {
                        return tmpnode;
                    }
                }
            }
            tmpnode = nextSibling;
        }
        return null;
    }

    /**
     * Find appropriate root element name (may be multiple in theory, but one is assumed;
     * we'll pick whatever's fetched first)
     */

    private String findRootElement (Node schema) throws EngineException
{
    // first look for annotation saying that the element is the root of the document
    Node tmpnode = schema.getFirstChild();
    // The first pass returns the first named top-level element that carries an annotation with a
    // documentation child. The second pass falls back to the first top-level element of any kind.
    // With no top-level element at all, a fatal error is logged and null is returned.
    while (tmpnode != null)
    {
        if (tmpnode.getNodeName().endsWith("element"))
        {
            String tname = DOMUtil.getAttributeValue ("name", tmpnode);
            if (tname != null)
            {
                Node child = this.findChild ("annotation", null, tmpnode);
                if (child != null)
                {
                    child = this.findChild ("documentation", null, child);
                    if (child != null)
                    {
                        // this is it
                        return tname;
                    }
                }
            }
        }
            
        tmpnode = tmpnode.getNextSibling();
    }

    // no luck finding annotation -- return anything
    
    tmpnode = schema.getFirstChild();
    
    while (tmpnode != null)
    {    
    	if (tmpnode.getNodeName().endsWith("element"))
    	{
    		return DOMUtil.getAttributeValue ("name", tmpnode);
    	}
    	tmpnode = tmpnode.getNextSibling();
    }
    
    Engine.LOG (EngineException.fatalError (EngineResources.getString(15), EngineResources.getString(16) ));
    return null;
}
    
    /**
     * Returns the ref attribute as a qualified name only for element and attribute declarations.
     * On other tags, such as group, a ref is ignored here and left to the group expansion methods.
     */
    protected XSDName isReference (Node node)
    {
        XSDName ref = XSDName.createFrom(node, "ref");
        
        if ((node.getNodeName().endsWith("attribute")) ||
            (node.getNodeName().endsWith("element")))
        {
            return ref;
        }
        
        return null;
    }
    
    /**
     * Expand reference, possibly terminating recursion with recursive type if Past Max Recursive Depth.
     * For attribute and element references.
     */
    protected void expandReference (Node node, XSDName refName, Node schema)
    {
        // Rewrites a ref declaration in place so it looks like a local one. Name and namespace
        // come from the reference, originalElement or originalAttribute holds the full reference,
        // and the type is taken from the global declaration. Errors raised by logging are
        // swallowed, leaving the node as far as the rewrite got.
        try
        {
            String originalName;
            
            if (node.getNodeName().endsWith("element"))
            {
                originalName = "originalElement";
            }
            else
            {
                originalName = "originalAttribute";
            }
            
            // CHECK FOR RECURSION
            Node topAncestor = null;
            XSDName parOrigin = null;
            int maxRecursiveDepth = engine.getOptions().getMaxRecursiveDepth();
            Node tmpParNode = node.getParentNode();
            // Each ancestor already expanded from the same reference costs one depth level.
            // Reaching zero breaks early, leaving tmpParNode short of schema, which selects the
            // recursive branch below. With depth 2 and two such ancestors, the counter goes 2, 1,
            // 0 and breaks.
            while (tmpParNode != schema)
            {
                // walk up to the top-level schema child, counting ancestors that originate from the same reference
                topAncestor = tmpParNode;
                parOrigin = XSDName.createFrom(tmpParNode, originalName);
                if (parOrigin != null && xsdSchema.compare(parOrigin, refName))
                {
                    if (--maxRecursiveDepth <= 0) break;
                }
                tmpParNode = tmpParNode.getParentNode();
            }
            if (tmpParNode == schema)
            {
                XSDName parOrigin1 = XSDName.createFrom(topAncestor, "name");
                // The whole path lies inside the lifted type made for the referenced element
                // itself, as when element po contains a ref to po. The node is pointed at the
                // __%I%po type instead of re-expanding the global declaration.
                if ((parOrigin1 != null) && (parOrigin1.getName().equals("__%I%"+refName.getName())))
                {
                    // we won't deal with this particular recursive case -- it's not really a reference -- just the original type.
                    ((ElementImpl) node).setAttribute ("name", refName.getName());
                    ((ElementImpl) node).setAttribute ("namespace", refName.getNSPrefix());
                    ((ElementImpl) node).setAttribute (originalName, refName.toString());
                    ((ElementImpl) node).setAttribute ("type", parOrigin1.getName());
                    ((ElementImpl) node).removeAttribute ("ref");
                    return;
                }
                else
                {
                    ((ElementImpl) node).setAttribute ("name", refName.getName());
                    ((ElementImpl) node).setAttribute ("namespace", refName.getNSPrefix());

                    Node tmpnode = null;
                    if (node.getNodeName().endsWith("element"))
                    {
                        // The global declaration is found by tag suffix and qualified-name
                        // comparison among the schema's direct children.
                        tmpnode = this.findChild ("element", refName, schema);
                        ((ElementImpl) node).setAttribute ("originalElement", refName.toString());
                    }
                    else if (node.getNodeName().endsWith("attribute"))
                    {
                        tmpnode = this.findChild ("attribute", refName, schema);
                        ((ElementImpl) node).setAttribute ("originalAttribute", refName.toString());
                    }

                    if (tmpnode == null)
                    {
                        Engine.LOG (EngineException.warning(EngineResources.getString(17, refName), EngineResources.getString(9)));
                    }
                    
                    // The declaration's type attribute is copied. A top-level element with an
                    // inline type has already been given a lifted __%I% type by
                    // createGlobalElTypes, so such references also receive a named type.
                    String reft = DOMUtil.getAttributeValue("type", tmpnode);

                    ((ElementImpl) node).setAttribute ("type", reft);
                    ((ElementImpl) node).removeAttribute ("ref");

                    // add constraint, if any

                    Node t = tmpnode.getFirstChild();
                    while (t != null)
                    {
                        // Identity constraints of the declaration are deep-copied so the reference
                        // carries them: suffix ey matches key, nique matches unique, and eyref
                        // matches keyref.
                        if (t.getNodeName().endsWith("ey") ||
                            t.getNodeName().endsWith("nique") ||
                            t.getNodeName().endsWith("eyref"))
                        {
                            Node newt = DOMUtil.copyTree(t, true);
                            node.appendChild(newt);
                        }
                        t = t.getNextSibling();
                    }
                    return;
                }
            }
            else
            {
                {
                    // recursive case
                    ((ElementImpl) node).setAttribute ("name", refName.getName());
                    ((ElementImpl) node).setAttribute ("namespace", refName.getNSPrefix());
                    ((ElementImpl) node).setAttribute (originalName, refName.toString());
                    // In the recursive branch, the node's type becomes the full reference text
                    // plus the recursive-type suffix, and that name goes into recursiveTypes
                    // instead of the declaration being expanded again.
                    String recursiveTypeName = new String(refName + "_ClioRecursiveType_");
                    ((ElementImpl) node).setAttribute ("type", recursiveTypeName);
                    recursiveTypes.add (recursiveTypeName);     // for later adding to schema
                    ((ElementImpl) node).removeAttribute ("ref");
                    return;
                }
            }
        }
        catch (EngineException ee)
        {
        }
}
    /**
     * Expand reference, possibly terminating recursion with recursive type if Past Max Recursive Depth.
     * For attribute and element references.
     */
    protected void getRidOfRef (Node node, Node schema)
    {
        // Walks the whole subtree under node and resolves every element or attribute ref as
        // expandReference does. Origins are compared as plain strings against ref.toString(), and
        // recursive types are named from ref.getName(). Unlike expandReference, a reference found
        // inside its own lifted type is also cut off as recursive.
        XSDName ref = XSDName.createFrom(node, "ref");

        try
        {
            if (ref != null)
            {
                String originalName;
                
                if (node.getNodeName().endsWith("element"))
                {
                    originalName = "originalElement";
                }
                else
                {
                    originalName = "originalAttribute";
                }
                
                // CHECK FOR RECURSION
                Node topAncestor = null;
                String parOrigin = null;
                int maxRecursiveDepth = engine.getOptions().getMaxRecursiveDepth();
                Node tmpParNode = node.getParentNode();
                while (tmpParNode != schema)
                {
                    topAncestor = tmpParNode;
                    // Ancestors whose origin attribute equals the reference text each cost one
                    // depth level; reaching zero stops the walk before schema and selects the
                    // recursive branch.
                    parOrigin = DOMUtil.getAttributeValue (originalName, tmpParNode);
                    if (parOrigin != null && parOrigin.equals(ref.toString()))
                    {
                        if (--maxRecursiveDepth <= 0) break;
                    }
                    tmpParNode = tmpParNode.getParentNode();
                }
                if (tmpParNode == schema)
                {
                    parOrigin = DOMUtil.getAttributeValue ("name", topAncestor);
                    // topAncestor is the direct schema child on the path. A match with __%I% plus
                    // the reference text means the reference sits inside the lifted type of the
                    // element it names.
                    if ((parOrigin != null) && (parOrigin.equals("__%I%"+ref)))
                    {
                        // we won't deal with this particular recursive case -- it's not really a reference -- just the original type.
                        
                        ((ElementImpl) node).setAttribute ("name", ref.getName());
                        ((ElementImpl) node).setAttribute ("namespace", ref.getNSPrefix());
                        ((ElementImpl) node).setAttribute (originalName, ref.toString());
                        String recursiveTypeName = new String(ref.getName() + "_ClioRecursiveType_");
                        ((ElementImpl) node).setAttribute ("type", recursiveTypeName);
                        recursiveTypes.add (recursiveTypeName);
                        ((ElementImpl) node).removeAttribute ("ref");
                        return;
                    }
                    else
                    {
                        // not recursive case (any more)
                        ((ElementImpl) node).setAttribute ("name", ref.getName());
                        ((ElementImpl) node).setAttribute ("namespace", ref.getNSPrefix());
                                               
                        Node tmpnode = null;
                        if (node.getNodeName().endsWith("element"))
                        {
                            tmpnode = this.findChild("element", ref, schema);
                            ((ElementImpl) node).setAttribute ("originalElement", ref.toString());
                        }
                        else if (node.getNodeName().endsWith("attribute"))
                        {
                            tmpnode = this.findChild("attribute", ref, schema);
                            ((ElementImpl) node).setAttribute ("originalAttribute", ref.toString());
                        }
                        
                        if (tmpnode == null)
                        {
                            Engine.LOG (EngineException.warning(EngineResources.getString(17, ref), EngineResources.getString(9)));
                        }
                        
                        String reft = DOMUtil.getAttributeValue("type", tmpnode);
                        
                        ((ElementImpl) node).setAttribute ("type", reft); 
                        ((ElementImpl) node).removeAttribute ("ref");
                        
                        // add constraint, if any
                            
                        Node t = tmpnode.getFirstChild();
                        while (t != null)
                        {
                            if (t.getNodeName().endsWith("ey") ||
                                t.getNodeName().endsWith("nique") ||
                                t.getNodeName().endsWith("eyref"))
                            {
                                Node newt = DOMUtil.copyTree(t, true);
                                node.appendChild(newt);
                            }
                            t = t.getNextSibling();
                        }
                    }
                }
                else 
                {
                    // recursive case
                    ((ElementImpl) node).setAttribute ("name", ref.getName());
                    ((ElementImpl) node).setAttribute ("namespace", ref.getNSPrefix());
                    ((ElementImpl) node).setAttribute (originalName, ref.toString());
                    String recursiveTypeName = new String(ref.getName() + "_ClioRecursiveType_");
                    ((ElementImpl) node).setAttribute ("type", recursiveTypeName);
                    recursiveTypes.add (recursiveTypeName);
                    ((ElementImpl) node).removeAttribute ("ref");
                    return;
                }
            }
        }
        catch (EngineException ee)
        {
        }
        
        // Children are visited after the node's own resolution, including any constraint copies
        // just appended. Recursive cut-offs return before this point, so their subtrees are not
        // walked.
        Node tmpnode = node.getFirstChild();
        while (tmpnode != null)
        {
            this.getRidOfRef (tmpnode, schema);
            tmpnode = tmpnode.getNextSibling();
        }
    }

    /**
     * Get rid of all group references in the DOM representation.
     */
    protected Node getRidOfGroupRefs (Node node, Node schema, Node parentNode) throws EngineException
    {
        // Expands group references in the subtree below node, replacing each one by copies of the
        // named definition's children, and returns the node the caller should visit next. Tags are
        // matched case-insensitively on the group suffix, so attributeGroup references are
        // expanded too.
        String elementName = node.getNodeName();
        boolean isGroup = (elementName.toLowerCase().endsWith("group"));
        
        XSDName name = XSDName.createFrom(node, "name");
        XSDName ref = XSDName.createFrom(node, "ref");
        Node returnNode = null;
        
        try
        {    
            if ( (isGroup) && 
                 (name == null) &&
                 (ref == null))
            {
                // A group tag with neither name nor ref is logged and yields null.
                Engine.LOG (EngineException.warning(EngineResources.getString(19, elementName), EngineResources.getString(18)));
                return null;
            }
            
            if ((isGroup) && (ref != null)) // means it's referring to a group declared elsewhere
            {
                // The definition is looked up with the reference's own tag, so an
                // xs:attributeGroup ref of a finds a top-level attributeGroup named a and not a
                // group named a.
                Node groupDefNode = findChild (elementName, ref, schema);
            
                if (groupDefNode == null)
                {
                    Engine.LOG (EngineException.warning(EngineResources.getString(20, ref), EngineResources.getString(9)));
                    return null;
                }                

                Node firstChild = groupDefNode.getFirstChild();
                Node tmpnode = firstChild;
                
                while (tmpnode != null)
                {
                    Node childNode = copyTree(tmpnode);
                    if (childNode != null) 
                    {
                        // Copies go before the reference node, keeping their order. The first one
                        // is returned so the caller's loop continues with the inserted copies and
                        // expands group references nested in them; the reference node itself is
                        // then removed.
                        parentNode.insertBefore (childNode, node);
                        
                        if (returnNode == null)
                        {
                            returnNode = childNode;
                        }
                    }
                    tmpnode = tmpnode.getNextSibling();
                }
                parentNode.removeChild (node);
                return returnNode;
            }
        }
        catch (EngineException ee)
        {
            // ignore
        }
        
        // recurse into children
        Node tmpnode = node.getFirstChild();
        // The returned node replaces getNextSibling here, since an expanded child is no longer in
        // the tree and has no usable sibling.
        while (tmpnode != null)
        {
            tmpnode = this.getRidOfGroupRefs(tmpnode, schema, node);
        }        
        return node.getNextSibling();
    }

    /**
     * True for any tag ending in group in any case, which includes attributeGroup and group
     * definitions; name and ref are not checked here.
     */
    protected boolean isGroupRefence (Node node)
    {
        String elementName = node.getNodeName();
        return (elementName.toLowerCase().endsWith("group"));
    }
    
    /**
     * Replaces a group reference under parentNode by its definition's content and returns the node
     * to continue translating with. Returns null when the node carries no ref or when the
     * definition is missing.
     */
    protected Node expandGroup (Node node, Node parentNode, Node schema)
    {
        XSDName name = XSDName.createFrom(node, "name");
        XSDName ref = XSDName.createFrom(node, "ref");
        
        Node returnNode = null;
                
        try
        {
            if ( (name == null) && (ref == null) )
            {
                Engine.LOG (EngineException.warning(EngineResources.getString(19, node.getNodeName()), EngineResources.getString(18)));
                return null;
            }
            
            if (ref != null) // means it's referring to a group declared elsewhere
            {
                Node groupDefNode = findChild (node.getNodeName(), ref, schema);
                
                if (groupDefNode == null)
                {
                    Engine.LOG (EngineException.warning(EngineResources.getString(20, ref), EngineResources.getString(9)));
                    return null;
                }                

                Node firstChild = groupDefNode.getFirstChild();
                NodeImpl sequence = null;
                
                // With more than one child node, the content is wrapped in a new sequence so the
                // caller can translate a single model group. An xs:group definition yields
                // xs:sequence, and an unprefixed group yields sequence. The count comes from
                // getChildNodes, so text and comment children count as well.
                if (groupDefNode.getChildNodes().getLength() > 1)
                {
                    // wrap the group's content in an anonymous sequence carrying the group's namespace prefix
                    XSDName qname = XSDName.createFrom(groupDefNode.getNodeName());
                    sequence = new ElementImpl((DocumentImpl)
                            groupDefNode.getOwnerDocument(),
                            ((qname.getNSPrefix().length() > 0)?qname.getNSPrefix() + ":":"")
                                     + "sequence");
                }
                Node tmpnode = firstChild;
                while (tmpnode != null)
                {
                    Node childNode = copyTree(tmpnode);
                    if (childNode != null)
                    {
                        // Without a wrapper, the copies go straight before the reference node,
                        // keeping their order.
                        if (sequence == null)
                        {
                            parentNode.insertBefore (childNode, node);

                            if (tmpnode == firstChild)
                            {
                                returnNode = childNode;
                            }                    
                        }
                        else
                        {
                            sequence.appendChild(childNode);
                        }
                    }
                    tmpnode = tmpnode.getNextSibling();
                }
                if (sequence == null)
                {
                    parentNode.removeChild(node);
                    return returnNode;
                }
                else
                {
                    // The wrapper is inserted where the reference stood and the reference is
                    // removed, so the returned sequence takes its place in the parent.
                    parentNode.insertBefore (sequence, node);
                    parentNode.removeChild(node);
                    return sequence;
                }
            }
        }
        catch (EngineException ee)
        {
            // ignore
        }
        
        return null;
    }
    
    /**
     * Removes every direct child whose tag ends in group in any case, including attributeGroup
     * definitions. The iterator advances before each removal, because a removed node no longer
     * leads to the rest of the list.
     */
    void getRidOfGroups (Node schema)
    {
        Node iterator = schema.getFirstChild ();
        Node convict = null;

        while (iterator != null)
        {
            if (iterator.getNodeName().toLowerCase().endsWith("group"))
            {
                convict = iterator;
                iterator = iterator.getNextSibling();
                schema.removeChild(convict);
            }
            else
            {
                iterator = iterator.getNextSibling();
            }
        }
    }

    /**
     * Tells whether a top-level sibling placed before el's own top-level ancestor already has an
     * equal name. The method first climbs from el to the ancestor just below the node whose tag
     * ends in schema, then scans schema's children up to that ancestor. A null name gives false.
     */
    protected boolean isAlreadyDefined (XSDName name, Node el, Node schema)
    {
        if (name == null)
        {
            return false;
        }

        Node prevNode = el;
        Node tmpnode = el;

        while (tmpnode.getNodeName().endsWith("schema") == false)
        {
            prevNode = tmpnode;
            tmpnode = tmpnode.getParentNode();
        }

        tmpnode = schema.getFirstChild();

        while (tmpnode != null)
        {
            if (tmpnode == prevNode)
            {
                break;
            }

            XSDName tmpname = XSDName.createFrom(tmpnode, "name");

            if ((tmpname != null) && (xsdSchema.compare(tmpname, name)))
            {
                return true;
            }

            tmpnode = tmpnode.getNextSibling();
        }

        return false;
    }

    /**
     * Transforms DOM XML Schema simpleType definions into embedded NRElement with pattern type
     * defined.
     * @param simpleType DOM XML Schema element
     * @param elementName Name of element being declared -- for error reporting
     * @param schema DOM XML Schema Document node
     * @return embedded NRElement with pattern type defined, plus any enumeration subelements
     */
    private Node processSimpleTypeForNode (Node simpleType, XSDName elementName, Node schema) throws EngineException
    {
        // The result is a fresh simpleType element carrying base, kind and namespace, plus one
        // attribute per facet. The input is edited in place when its base is user-defined, so
        // callers that must keep a definition intact pass a clone, as createNestRelType does for
        // named attribute types.
        ElementImpl returnEl = new NRElement ((DocumentImpl) (simpleType.getOwnerDocument()), "simpleType");
        
        // Find kind of specification -- restriction, union, etc., and use it to generate appropriate return specification
        
        String kind = null;
        Node tmpnode2 = simpleType.getFirstChild();
        
        Node specificationNode = null;
        
        // The first child whose tag ends in estriction, ist or nion decides the kind; children
        // before it, such as annotations, are passed over.
        while (tmpnode2 != null)
        {
            specificationNode = tmpnode2;
            
            if (tmpnode2.getNodeName().endsWith("estriction"))
            {
                kind = new String("Restriction");
            }
            else if (tmpnode2.getNodeName().endsWith("ist"))
            {
                kind = new String("List");
            }
            else if (tmpnode2.getNodeName().endsWith("nion"))
            {
                kind = new String("Union");
            }
            
            if (kind != null)
            {
                break;
            }
            tmpnode2 = tmpnode2.getNextSibling();
        }
        
        // A simpleType with none of these children is logged as fatal and yields null.
        if (kind == null)
        {
            Engine.LOG (EngineException.fatalError (EngineResources.getString(21, elementName), EngineResources.getString(18)));
            return null;
        }
        
        if (kind.equals("Restriction"))
        {    
            XSDName baseType = XSDName.createFrom (specificationNode, "base");
            
            if (baseType != null)
            {
                String baseTypeStr = this.isAtomic(baseType.getName());
                returnEl.setAttribute ("namespace", baseType.getNSPrefix());

                // A user-defined base is flattened. The base type's restriction is copied in place
                // of this one, this restriction's facets are moved after the base facets, and the
                // result is processed again. Because later facets overwrite earlier ones in the
                // attribute loop, a pattern of the derived type wins over the base pattern. The
                // recursion ends when the chain reaches an atomic base.
                if (baseTypeStr == null)
                {
                    // try to find if there's a type being defined somewhere we might be able to copy it
                    
                    Node baseSimpleTypeNode = this.findChild ("simpleType", baseType, schema);
                    
                    if (baseSimpleTypeNode == null)
                    {
                        // A missing base definition is only printed to standard error and yields
                        // null, which each caller in this class treats as a failed translation and
                        // passes null on.
                        System.err.println ("Simple type " + baseType + " not found.");
                        return null;
                    }
                    
                    // we just need to copy the restrictions.
                    
                    Node restrictionNode = findChild ("restriction", null, simpleType);
                    Node baseRestrictionNode = findChild ("restriction", null, baseSimpleTypeNode);
                    simpleType.removeChild(restrictionNode);
                    
                    Node baseRestrictionCopy = this.copyTree(baseRestrictionNode);
                    simpleType.appendChild(baseRestrictionCopy);
                    
                    // copy children from the new restriction's node into the base restriction's copy
                    
                    while (restrictionNode.hasChildNodes())
                    {
                        Node childNode = restrictionNode.getFirstChild();
                        restrictionNode.removeChild(childNode);
                        baseRestrictionCopy.appendChild(childNode);
                    }
                    
                    return (this.processSimpleTypeForNode(simpleType, elementName, schema));
                }
                else
                {
                    returnEl.setAttribute ("base", baseTypeStr);
                    returnEl.setAttribute ("kind", "Restriction");
                }
            }
            else
            {
            	// no base given -- turning it into a type based on string
            	
                returnEl.setAttribute ("base", "string");
                returnEl.setAttribute ("namespace", "");
                returnEl.setAttribute ("kind", "Restriction");
            }
            
            // Facets are recognised by tag suffix and copied as attributes of the result. A later
            // facet with the same attribute name overwrites an earlier one, while each enumeration
            // becomes its own child element.
            Node tmpnode = specificationNode.getFirstChild();
            while (tmpnode != null)
            {
                String nodename = tmpnode.getNodeName();
                if (nodename.endsWith("attern"))    
                {
                    String val = DOMUtil.getAttributeValue ("value", tmpnode);
                    returnEl.setAttribute ("pattern", val);
                }
                if (nodename.endsWith("inExclusive"))
                {
                    String val = DOMUtil.getAttributeValue ("value", tmpnode);
                    returnEl.setAttribute ("minExclusive", val); 
                }
                if (nodename.endsWith("inInclusive"))
                {
                    String val = DOMUtil.getAttributeValue ("value", tmpnode);
                    returnEl.setAttribute ("minInclusive", val); 
                }
                if (nodename.endsWith("axExclusive"))
                {
                    String val = DOMUtil.getAttributeValue ("value", tmpnode);
                    returnEl.setAttribute ("maxExclusive", val);
                }
                if (nodename.endsWith("axInclusive"))
                {
                    String val = DOMUtil.getAttributeValue ("value", tmpnode);
                    returnEl.setAttribute ("maxInclusive", val);
                }
                if (nodename.endsWith("inLength"))
                {
                    String val = DOMUtil.getAttributeValue ("value", tmpnode);
                    returnEl.setAttribute ("minLength", val);
                }
                if (nodename.endsWith("axLength"))
                {
                    String val = DOMUtil.getAttributeValue ("value", tmpnode);
                    returnEl.setAttribute ("maxLength", val);
                }
                if (nodename.endsWith("hiteSpace"))
                {
                    String val = DOMUtil.getAttributeValue ("value", tmpnode);
                    returnEl.setAttribute ("whileSpace", val);
                }
                if (nodename.endsWith("ractionDigits"))
                {
                    String val = DOMUtil.getAttributeValue ("value", tmpnode);
                    returnEl.setAttribute ("fractionDigits", val); 
                }
                if (nodename.endsWith("otalDigits"))
                {
                    String val = DOMUtil.getAttributeValue ("value", tmpnode);
                    returnEl.setAttribute ("totalDigits", val);
                }
                if (nodename.endsWith("length"))
                {
                    String val = DOMUtil.getAttributeValue ("value", tmpnode);
                    returnEl.setAttribute ("length", val);
                }
                if (nodename.endsWith("numeration"))
                {
                    ElementImpl en = new NRElement ((DocumentImpl) (simpleType.getOwnerDocument()), "enumeration");
                    String val = DOMUtil.getAttributeValue ("value", tmpnode);
                    en.setAttribute ("value", val);
                    returnEl.appendChild (en);
                }
    
                tmpnode = tmpnode.getNextSibling();
            }
            
            return returnEl;
        }
        else if (kind.equals("Union"))
        {
            // Union and list simple types are not translated; a warning naming the element is
            // logged and null is returned.
            Engine.LOG (EngineException.warning (EngineResources.getString(22), EngineResources.getString(24, elementName)));
            return null;        
        }
        else if (kind.equals("List"))
        {
            Engine.LOG (EngineException.warning (EngineResources.getString(23), EngineResources.getString(24, elementName)));
            return null;        
        }
        return returnEl;
    }

    /**
     * Generates type from XMLSchema element DOM node - either recursively or otherwise.
     * @param el XMLSchema element DOM node
     * @param schema XMLSchema top-level XMLSchema element DOM node
     * @param context path of the enclosing elements, for error reporting
     * @return NestRel DOM node subtree or node
     * @throws EngineException
     */
    private Node createNestRelType(Node el, Node schema, boolean fullExpand, boolean ignoreConstraints, String context) throws EngineException
    {
        // Builds one exp hull, returnEl, and a recordEl that is either the hull itself or, for
        // repeating elements, a child of it. The branches handle attribute declarations, model
        // groups (all, sequence, choice, group), element or type nodes with inline or looked-up
        // structure, and atomic or named types. Named types become a single exp plus an entry in
        // needsExpansion. Several branches edit the XSD DOM passed in, for example by resolving
        // refs and moving extension children.
        Vector schemaConstrRepository = null;
        String nillable = null;
        String maxOcc = null;
        String minOcc = null;
        ElementImpl recordEl;
        ElementImpl returnEl = new NRElement((DocumentImpl) (el.getOwnerDocument()), "exp");
        returnEl.setAttribute("kind", "element");
        // resolve references, if any

        XSDName reference = isReference(el);
        // A ref is resolved in place first, so the name, type and originalElement attributes read
        // below come from the referenced declaration.
        if (reference != null)
        {
            expandReference(el, reference, schema);
        }
        XSDName type = XSDName.createFrom(el, "type");
        XSDName elementName = XSDName.createFrom(el, "name");

        // The context grows with each named level: /po, then /po/item. A lifted name __%I%po
        // contributes just po.
        if (elementName != null)
        {
            if (elementName.getName().startsWith("__%I%"))
                context = new String(context.concat ("/" + elementName.getName().substring("__%I%".length())));
            else
                context = new String(context.concat ("/" + elementName.getName()));
        }
        // The nullable attribute takes precedence over nillable when both are present.
        nillable = DOMUtil.getAttributeValue("nullable", el);

        if (nillable == null)
        {
            nillable = DOMUtil.getAttributeValue("nillable", el);
        }

        maxOcc = DOMUtil.getAttributeValue("maxOccurs", el);
        minOcc = DOMUtil.getAttributeValue("minOccurs", el);

        // Handle attributes

        if (el.getNodeName().endsWith("ttribute"))
        {
            // Attributes become exp nodes named with a leading @, such as @id, with kind
            // attribute. They never get Set wrappers, occurrence attributes or constraints,
            // because this branch returns before those are handled.
            returnEl.setAttribute ("name", "@" + elementName.getName());
            returnEl.setAttribute ("namespace", elementName.getNSPrefix());
            returnEl.setAttribute("kind", "attribute");
            String use = DOMUtil.getAttributeValue("use", el);

            // Without a type attribute, an inline simpleType child is translated into a Simple
            // type, and an attribute with neither a type nor an inline simpleType becomes a
            // string.
            if (type == null)
            {
                // attribute was declared inline as simpleType
                Node stypeNode = null;
                Node s = el.getFirstChild();
                while (s != null)
                {
                    if (s.getNodeName().endsWith("impleType"))
                    {
                        break;
                    }
                    s = s.getNextSibling();
                }
                stypeNode = s;
                if (stypeNode != null)
                {
                    Node simpleTypeNode = this.processSimpleTypeForNode (stypeNode, elementName, schema);
                    if (simpleTypeNode == null)
                    {
                        return null;
                    }
                    returnEl.setAttribute("type", "Simple");
                    returnEl.appendChild(simpleTypeNode);                        
                }
                else
                {
                    returnEl.setAttribute("type", "string");
                }
            }
            else
            {
                // An atomic type is used directly. Otherwise the named simpleType is looked up in
                // the schema, cloned so the shared definition is not changed by
                // processSimpleTypeForNode, and attached as a Simple type.
                String internalType = this.isAtomic(type.getName());

                if (internalType != null)
                {
                    returnEl.setAttribute("type", isAtomic(type.getName()));
                }
                else            
                {
                    // that is, if type is defined elsewhere (not atomic) - we need to look up the simpleType
                    // and apply it onto the return value node
                    
                    Node simpleTypeDef = this.findChild("simpleType", type, schema);

                    if (simpleTypeDef == null)
                    {
                        Engine.LOG (new EngineException(EngineResources.getString(25, elementName), EngineResources.getString(18), 1));
                    }
                    
                    // copy the simple type definition and process it onto this attribute, for its type def
                    simpleTypeDef = simpleTypeDef.cloneNode(true);
                    
                    Node simpleTypeNode = this.processSimpleTypeForNode (simpleTypeDef, elementName, schema);
                    if (simpleTypeNode == null)
                    {
                        return null;
                    }
                    else
                    {
                        returnEl.setAttribute("type", "Simple");
                        returnEl.appendChild(simpleTypeNode);                        
                    }
                }                
            }

            // Only use set to optional marks the attribute optional; a missing use leaves it
            // unmarked.
            if ((use != null) && (use.equals("optional")))
            {
                returnEl.setAttribute("optional", "Y");
            }

            return returnEl;
        }

        {
            // Any maxOccurs other than the exact text 1 makes the hull a Set holding a fresh
            // record exp. For maxOccurs of unbounded, the hull gets type Set and maxOccurs
            // unbounded, and the content is built in recordEl below it. A missing maxOccurs keeps
            // a single hull.
            if ((maxOcc != null) && (maxOcc.equals("1") == false))
            {
                returnEl.setAttribute("type", "Set");
                returnEl.setAttribute("maxOccurs", maxOcc);

                recordEl = new NRElement((DocumentImpl) (el.getOwnerDocument()), "exp");
                returnEl.appendChild(recordEl);
            }
            else
            {
                recordEl = returnEl;
            }

            // Optionality and nillability are recorded on the hull, so for a Set they sit on the
            // set rather than on its records.
            if ((minOcc != null) && ((minOcc.equals("0"))))
            {
                returnEl.setAttribute("optional", "Y");
            }
            if (minOcc != null)
            {
                returnEl.setAttribute ("minOccurs", minOcc);
            }
            
            if ((nillable != null) && (nillable.equals("true")))
            {
                returnEl.setAttribute("nillable", "Y");
            }
            
            // Key, unique and keyref elements collected in the structural branch wait here until
            // the record that should hold them is known.
            schemaConstrRepository = new Vector();
            
            // an element without a type and without an inline type definition is a string
            if ((type == null) && (el.getNodeName().endsWith("element")))
            {
                Node tmpnode = el.getFirstChild();
                while (tmpnode != null)
                {
                    // Any child tag ending in Type (simpleType or complexType) counts as an inline
                    // definition; an element with only annotations or constraints becomes a
                    // string.
                    if (tmpnode.getNodeName().endsWith("Type"))
                    {
                        break;
                    }
                    tmpnode = tmpnode.getNextSibling();
                }
                if (tmpnode == null)
                {
                    type = XSDName.createFrom ("string");
                }
            }

            String atomicNestRelType = (type == null) ? null : this.isAtomic(type.getName());

            // isAlreadyDefined gives false for a null name, so this branch runs exactly when there
            // is no type. That covers model groups, elements with inline types, and complexType or
            // simpleType nodes passed in directly.
            if ((atomicNestRelType == null) && (type == null) && (isAlreadyDefined (type, el, schema) == false))
            {
                Node complexTypeNode = null;

                // Means that there is no type declaration, either simple or complex
                // either must be defined inline, or in the next element
                if (this.isGroupRefence (el))
                {
                    // When expansion yields nothing, as for a group definition or a missing
                    // reference, the group node falls through to the model-group branch below.
                    Node parentNode = el.getParentNode();
                    Node expansionPoint = this.expandGroup (el, parentNode, schema);
                    if (expansionPoint != null)
                    {
                        // continue with the expansion node (a real sequence) instead of the group reference
                        return createNestRelType (expansionPoint, schema, fullExpand, ignoreConstraints, context);
                    }
                }

                // Model groups become a Union for choice and a Record otherwise, with modelGroup
                // recording the source tag. Each child that is not text, a comment or an
                // annotation is translated in order, and unnamed results get a dummyN name.
                if (el.getNodeName().endsWith("all") ||
                    el.getNodeName().endsWith("sequence") ||
                    el.getNodeName().endsWith("choice") ||
                    el.getNodeName().toLowerCase().endsWith("group"))
                {
                    Node retNesRelType = null;
                    
                    if (el.getNodeName().endsWith("choice"))
                    {
                        recordEl.setAttribute ("type", "Union");
                    }
                    else
                    {
                        recordEl.setAttribute ("type", "Record");
                        recordEl.setAttribute ("modelGroup", el.getNodeName()); 
                    }

                    Node tmpnode = el.getFirstChild();
                    while (tmpnode != null)
                    {
                        if ((tmpnode.getNodeName().equals("#text")) || 
                                (tmpnode.getNodeName().equals("#comment")) || 
                            (tmpnode.getNodeName().endsWith("annotation")))
                        {
                            tmpnode = tmpnode.getNextSibling(); 
                            continue ;
                        }
                        
                        retNesRelType = createNestRelType (tmpnode, schema, fullExpand, ignoreConstraints, context);
                        if (retNesRelType == null)
                        {
                            Engine.LOG (EngineException.fatalError (EngineResources.getString(29, context), EngineResources.getString(18)));                                    
                        }
                        String elname = DOMUtil.getAttributeValue ("name", retNesRelType); 
                        if (elname == null)
                        {
                            ((ElementImpl) retNesRelType).setAttribute ("name", "dummy" + Integer.toString(counter++));
                        }

                        recordEl.appendChild(retNesRelType);
                        tmpnode = tmpnode.getNextSibling();
                    }

                    // If retNesRelType is still null, the group had no translatable children. The
                    // empty hull is returned after a warning, and the warning is ignored if
                    // logging throws.
                    if (retNesRelType == null)
                    {
                        // nothing was generated -- just return hull and continue processing
                        
                        try
                        {
                            Engine.LOG (EngineException.warning (EngineResources.getString(31, context), EngineResources.getString(32)));
                        }
                        catch (EngineException cee)
                        {
                            // ignore -- recover
                        }                                   
                        return returnEl;
                    }
                    
                    String returnedType = DOMUtil.getAttributeValue ("type", retNesRelType); 
                    String returnedName = DOMUtil.getAttributeValue ("name", retNesRelType);
                    String returnedKind = DOMUtil.getAttributeValue ("kind", retNesRelType);
                    
                    // A group with one child is collapsed where possible. For a non-repeating
                    // group, the child replaces the hull and inherits its nillable and optional
                    // flags. For a repeating group, a dummy-named child that is itself a Set is
                    // returned in place of the outer Set. Other cases keep the hull.
                    int children = recordEl.getLength();

                    if (children == 1)
                    {
                        // discard recordEl and return its only child instead
                        if (recordEl == returnEl)
                        {
                        	String tmpNil = DOMUtil.getAttributeValue("nillable", returnEl);

                        	if (tmpNil == null)
							{
								tmpNil = DOMUtil.getAttributeValue("nullable", returnEl);
							}

                        	if ((tmpNil != null) && (tmpNil.equals("Y")))
                        	{
                            	((ElementImpl) retNesRelType).setAttribute ("nillable", "Y");
                      		}

                      		tmpNil =  DOMUtil.getAttributeValue("optional", returnEl);
                      		if ((tmpNil != null) && (tmpNil.equals("Y")))
                      		{
                           		((ElementImpl) retNesRelType).setAttribute ("optional", "Y"); 
                            }

                            // Names beginning with dummy were invented for unnamed content, so
                            // they are removed when the child stands in for the hull.
                            if (returnedName.startsWith("dummy"))
                            {
                                ((ElementImpl) retNesRelType).removeAttribute ("name"); 
                            }
                            
                            if (returnedKind != null)
                            {
                                ((ElementImpl) retNesRelType).setAttribute ("kind", returnedKind);
                            }

                            return retNesRelType;
                        }
                        else if ((returnedName.startsWith("dummy")) && (returnedType != null) && (returnedType.equals("Set")))
                        {
                        	String tmpNil = DOMUtil.getAttributeValue("nillable", returnEl);

                        	if (tmpNil == null)
							{
								tmpNil = DOMUtil.getAttributeValue("nullable", returnEl);
							}

                        	if ((tmpNil != null) && (tmpNil.equals("Y")))
                        	{
                            	((ElementImpl) retNesRelType).setAttribute ("nillable", "Y");
                      		}

                      		tmpNil =  DOMUtil.getAttributeValue("optional", returnEl);
                      		if ((tmpNil != null) && (tmpNil.equals("Y")))
                      		{
                           		((ElementImpl) retNesRelType).setAttribute ("optional", "Y"); 
                            }

                            if (returnedName.startsWith("dummy"))
                            {
                            	((ElementImpl) retNesRelType).removeAttribute ("name");
                            }
                            
                            if (returnedKind != null)
                            {
                            	((ElementImpl) retNesRelType).setAttribute ("kind", returnedKind);                                       
                            }

                            return retNesRelType;
                        }
                        // otherwise let it be processed as if it were element-based
                    }
                    
                    // Groups with several children keep their Record or Union content under the
                    // hull, and both the hull and the record are marked as elements.
                    returnEl.setAttribute ("kind", "element");
                    recordEl.setAttribute ("kind", "element");
                    return returnEl;
                }
                else if ((el.getNodeName().endsWith("element")) ||
                         (el.getNodeName().endsWith("ype")))
                {
                    
                    // complexTypeNode ends up as the node holding the structure. It is el itself
                    // for a type node, the inline child ending in ype for an element without a
                    // type, or the top-level complexType (else simpleType) named by the type
                    // attribute.
                    if (el.getNodeName().endsWith("ype"))
                    {
                        // found complexType element
                        complexTypeNode = el;
                    }
                    else
                    {
                        if (type == null)
                        {
                        	// look for child
                        	Node tmpnode = el.getFirstChild();
                        	while (tmpnode != null)
                        	{
                        	    if (tmpnode.getNodeName().endsWith("ype"))
                        	    {
                        	        break;
                        	    }
                        	    tmpnode = tmpnode.getNextSibling();
                            }

                            if (tmpnode == null)
                            {
                                Engine.LOG (EngineException.fatalError(EngineResources.getString(29, context), EngineResources.getString(18)));
                            }
                            complexTypeNode = tmpnode;
                        }
                        else
                        {
                            complexTypeNode = findChild ("complexType", type, schema);
                            if (complexTypeNode == null)
                            {
                                complexTypeNode = findChild ("simpleType", type, schema); // simpleTypes come up as types for elements
                            }

                            if (complexTypeNode == null)
                            {
                                Engine.LOG (EngineException.fatalError(EngineResources.getString(30, context), EngineResources.getString(18)));
                            }
                        }
                    }
                    
                    // A simple type becomes a Record holding one Simple exp named after the
                    // element, with kind type or element depending on el's tag. For a Set hull,
                    // the Set is returned. Otherwise the Simple exp itself is returned, and the
                    // caller's append moves it out of the hull.
                    if (complexTypeNode.getNodeName().endsWith("impleType"))
                    {
                        Node simpleTypeNode = this.processSimpleTypeForNode (complexTypeNode, elementName, schema);
                        if (simpleTypeNode == null)
                        {
                            return null;                            
                        }
                        
                        recordEl.setAttribute ("type", "Record");
                        
                        ElementImpl simpleRecordEl = new NRElement ((DocumentImpl) (el.getOwnerDocument()), "exp");

                        simpleRecordEl.setAttribute ("type", "Simple");
                        simpleRecordEl.setAttribute ("name", elementName.getName());
                        simpleRecordEl.setAttribute ("namespace", elementName.getNSPrefix());

                        if (el.getNodeName().endsWith("ype"))
                        {
                            recordEl.setAttribute ("kind", "type");
                            simpleRecordEl.setAttribute("kind", "type");
                        }
                        else
                        {
                            recordEl.setAttribute ("kind", "element");
                            simpleRecordEl.setAttribute ("kind", "element");
                        }
                        
                        simpleRecordEl.appendChild(simpleTypeNode);
                        recordEl.appendChild(simpleRecordEl);
                        
                        if (returnEl != recordEl)
                        {
                        	return returnEl;
                        }
                        else
                        {
                        	return simpleRecordEl;
                        }
                    }
                }
                else
                {
                    // Any other tag reaching this branch is a fatal error naming the tag and the
                    // context, and yields null.
                    Engine.LOG (EngineException.fatalError (EngineResources.getString(33, new Object[]{el.getNodeName(), context}), EngineResources.getString(34)));
                    return null;
                }


                // Unless constraints are ignored, key, unique and keyref children of el become
                // key, unique or fk elements holding selector and field children with their xpath
                // text. They wait in schemaConstrRepository until the holding record is built
                // below. An error during one constraint drops only that constraint.
                if (ignoreConstraints == false)
                {
                    Node tmpnode = el.getFirstChild();
                    while (tmpnode != null)
                    {
                	  try
                      { 
                        if ((tmpnode.getNodeName().endsWith("ey") ||
                             tmpnode.getNodeName().endsWith("nique") ||
                             tmpnode.getNodeName().endsWith("eyref")))
                        {
                            Element keyEl;

                            // key name may not be present
                            String keyName = DOMUtil.getAttributeValue ("name", tmpnode);

                            if (keyName == null)
                            {
                                Engine.LOG (EngineException.fatalError (EngineResources.getString(27, context), EngineResources.getString(12)));
                            }

                            // The ey test comes first, so key goes here; keyref ends in ref and
                            // therefore reaches the fk branch.
                            if (tmpnode.getNodeName().endsWith("ey"))
                            {
                                keyEl = new NRElement ((DocumentImpl) (el.getOwnerDocument()), "key");
                            }
                            else if (tmpnode.getNodeName().endsWith("nique"))
                            {
                                keyEl = new NRElement ((DocumentImpl) (el.getOwnerDocument()), "unique");
                            }
                            else    // must be a foreign key -- requiring more work
                            {
                                keyEl = new NRElement ((DocumentImpl) (el.getOwnerDocument()), "fk");

                                String refName = DOMUtil.getAttributeValue ("refer", tmpnode);

                                if (refName == null)
                                {
                                    Engine.LOG (EngineException.fatalError (EngineResources.getString(28, context), EngineResources.getString(12)));
                                }

                                // referenced key name -- will attempt to resolve later

                                keyEl.setAttribute ("ref", refName);
                            }

                            keyEl.setAttribute("name", keyName);

                            // for field and selector nodes
                            //----------------------------------
                            Node tmpnode2 = tmpnode.getFirstChild();

                            while (tmpnode2 != null)
                            {
                                if ((tmpnode2.getNodeName().equals("#text")) || 
                                      (tmpnode2.getNodeName().equals("#comment")) || 
                                    (tmpnode2.getNodeName().endsWith("annotation")))
                                {
                                    tmpnode2 = tmpnode2.getNextSibling();                                    
                                    continue;
                                }
                                
                                Element keyfield;

                                if (tmpnode2.getNodeName().endsWith("elector"))
                                {
                                    keyfield = new NRElement ((DocumentImpl) (el.getOwnerDocument()), "selector");
                                }
                                else
                                {
                                    keyfield = new NRElement ((DocumentImpl) (el.getOwnerDocument()), "field");
                                }

                                String xpathExp = DOMUtil.getAttributeValue ("xpath", tmpnode2);
                                keyfield.setAttribute ("xpath", xpathExp);
                                keyEl.appendChild (keyfield);
                                tmpnode2 = tmpnode2.getNextSibling();
                            }

                            schemaConstrRepository.add(keyEl);
                        }
                      }
                      catch (EngineException cee)
                      {
                      }
                      
                      tmpnode = tmpnode.getNextSibling();
                  }
                }

                // The structural result is recordEl of type Record holding actualEl, a Record exp
                // named after the element, or named dummyN when el has no name attribute.
                Node retNesRelType = null;
                
                recordEl.setAttribute ("type", "Record");
                recordEl.setAttribute ("kind", "element");
                
                NRElement  actualEl = new NRElement ((DocumentImpl) (el.getOwnerDocument()), "exp");
                recordEl.appendChild(actualEl);

                if (elementName == null)
                {
                    actualEl.setAttribute ("name", "dummy" + Integer.toString(counter++));
                }
                else
                {
                    actualEl.setAttribute ("name", elementName.getName());
                    actualEl.setAttribute ("namespace", elementName.getNSPrefix());
                }
                
                actualEl.setAttribute ("type", "Record");
                actualEl.setAttribute ("kind", "element");

                Node nextSibling = null;

                Node modelGroup = null;
                // Model-group children of the type are translated and added under actualEl through
                // addChild, each given a dummy name when unnamed.
                Node tmpnode = complexTypeNode.getFirstChild();
                while (tmpnode != null)
                {
                    nextSibling = tmpnode.getNextSibling();
                    String nodeName = tmpnode.getNodeName() ;
                    if (nodeName.endsWith("all") ||
                        nodeName.endsWith("sequence") ||
                        nodeName.endsWith("choice") ||
                        nodeName.toLowerCase().endsWith("group"))
                    {
                        modelGroup = createNestRelType(tmpnode, schema, fullExpand, ignoreConstraints, context);
                        String elname = DOMUtil.getAttributeValue ("name", modelGroup); 

                        if (elname == null)
                        {
                            ((ElementImpl) modelGroup).setAttribute ("name", "dummy" + Integer.toString(counter++));
                        }

                        actualEl.addChild(modelGroup);
                    }
                    tmpnode = nextSibling;
                }
                
                // hasSimpleContent tells the mixed-content step below whether a value column has
                // already been provided.
                boolean hasSimpleContent = false;
                Node contentNode = complexTypeNode.getFirstChild();
                while (contentNode != null)
                {
                    String nodeName = contentNode.getNodeName();
                    if (nodeName.endsWith("simpleContent"))
                    {
                        hasSimpleContent = true;
                        Node subContentNode = contentNode.getFirstChild();
                        while (subContentNode != null)
                        {
                            nodeName = subContentNode.getNodeName();
                            // A simpleContent extension adds an optional value exp named VALUE. It
                            // is typed string when the base is atomic, and gets the base's name
                            // otherwise. It is placed in the model group if that group is a
                            // Record, and in actualEl otherwise.
                            if (nodeName.endsWith("extension"))
                            {
                                XSDName base = XSDName.createFrom(subContentNode, "base");
                                ElementImpl valueElm = new NRElement ((DocumentImpl) (el.getOwnerDocument()), "exp");
                                valueElm.setAttribute("name", VALUE);
                                String baseType = this.isAtomic(base.getName());
                                if (baseType != null)
                                {
                                    valueElm.setAttribute("type", "string");
                                }
                                else
                                {
                                    valueElm.setAttribute("type", base.getName());
                                }
                                valueElm.setAttribute("optional", "Y");
                                if ((modelGroup != null) &&
                                    DOMUtil.getAttributeValue ("type", modelGroup).endsWith("Record"))
                                {
                                    modelGroup.appendChild (valueElm);
                                }
                                else
                                {
                                    actualEl.appendChild (valueElm);
                                }
                                // the extension's attributes are processed below
                                complexTypeNode = subContentNode;
                                break;
                            }
                            // A simpleContent restriction turns actualEl itself into a Simple exp,
                            // processing the simpleContent node as a simple type. The method
                            // returns at once, so no attributes or constraints are added.
                            if (nodeName.endsWith("restriction"))
                            {
                                Node simpleTypeNode = this.processSimpleTypeForNode(contentNode, elementName, schema);

                                actualEl.setAttribute ("type", "Simple");
                                actualEl.setAttribute ("name", elementName.getName());
                                actualEl.setAttribute ("namespace", elementName.getNSPrefix());
                                if (el.getNodeName().endsWith("ype"))
                                {
                                    actualEl.setAttribute ("kind", "type");
                                }
                                else
                                {
                                    actualEl.setAttribute ("kind", "element");
                                }
                                actualEl.appendChild(simpleTypeNode);
                                return returnEl;
                            }
                            subContentNode = subContentNode.getNextSibling();
                        }
                        break;
                    }
                    // A complexContent extension first builds the base type, then rebuilds this
                    // type from the extension's own children. The base's translated children are
                    // then moved into the result, and the base's name and namespace are recorded
                    // as parentType and parentTypeNS.
                    if (nodeName.endsWith("complexContent"))
                    {
                        // extend last node added
                        hasSimpleContent = false;
                        Node extNode = contentNode.getFirstChild();
                        while (extNode != null)
                        {
                            nodeName = extNode.getNodeName();
                            if (nodeName.endsWith("extension"))
                            {
                                break;
                            }
                            extNode = extNode.getNextSibling();
                        }

                        if (extNode != null)
                        {
                            // must find parent type node and create its nested relational representation (ppNode)                                                                
                            XSDName base = XSDName.createFrom(extNode, "base");
                            Node parentTypeNode = this.findChild ("complexType", base, schema);
                            
                            Node ppNode = this.createNestRelType (parentTypeNode, schema, fullExpand, ignoreConstraints, context);
                            
                            // move all children of the extension node into complexTypeNode
                            complexTypeNode.removeChild (contentNode);
                            while (extNode.hasChildNodes())
                            {
                                Node childNode = extNode.getFirstChild();
                                extNode.removeChild (childNode);
                                complexTypeNode.appendChild (childNode);
                            }
                            
                            Node previousNode = this.createNestRelType (complexTypeNode, schema, fullExpand, ignoreConstraints, context);
                            
                            // Base content is added after the derived content, through addChild on
                            // the rebuilt node.
                            while (ppNode.hasChildNodes())
                            {
                                Node childNode = ppNode.getFirstChild();
                                ppNode.removeChild(childNode);
                                ((NRElement) previousNode).addChild (childNode);                                        
                            }
                            
                            String superTypeName = DOMUtil.getAttributeValue ("name", ppNode);
                            String superTypeNS = DOMUtil.getAttributeValue ("namespace", ppNode);
                            
                            ((ElementImpl) previousNode).setAttribute ("parentType", superTypeName);
                            ((ElementImpl) previousNode).setAttribute ("parentTypeNS", superTypeNS);
                            return previousNode;
                        }
                        break;
                    }
                    contentNode = contentNode.getNextSibling();
                }


                // For mixed set to true without simple content, an optional string VALUE exp is
                // added. It goes into a model group whose kind ends in Record, or beside the model
                // group when its kind is element (the default for a missing kind), and into
                // actualEl in every other case.
                if (hasSimpleContent == false)
                {   // mixed content
                    String mixedContent = DOMUtil.getAttributeValue("mixed", complexTypeNode);

                    if ((mixedContent != null) && (mixedContent.endsWith ("true")))
                    {
                        ElementImpl valueElm = new NRElement ((DocumentImpl) (el.getOwnerDocument()), "exp");
                        valueElm.setAttribute("name", VALUE);
                        valueElm.setAttribute("type", "string");
                        valueElm.setAttribute("optional", "Y");
                        if (modelGroup != null)
                        {
                            String modelGroupType = DOMUtil.getAttributeValue ("kind", modelGroup);
                            if (modelGroupType == null)
                            {
                                modelGroupType = "element";
                            }
                            
                            if ((modelGroupType.endsWith ("Record")))
                            {
                                modelGroup.appendChild (valueElm);
                            }
                            else if (modelGroupType.endsWith("element"))
                            {
                                ElementImpl parentNode = (ElementImpl) modelGroup.getParentNode();
                                if (parentNode != null)
                                {
                                    parentNode.appendChild (valueElm);
                                }
                                else
                                {
                                    actualEl.appendChild (valueElm);
                                }
                            }
                            else
                            {
                                actualEl.appendChild(valueElm);
                            }
                        }
                        else
                        {
                            actualEl.appendChild(valueElm);                                    
                        }                                
                    }
                }

                // process attribute declarations
                tmpnode = complexTypeNode.getFirstChild();
                // Attribute declarations of the type, or of a simpleContent extension after the
                // reassignment above, are translated. Each is attached to the nearest Record with
                // a real name, checking recordEl first and then its ancestors; when none is found,
                // it goes into actualEl.
                while (tmpnode != null)
                {
                    nextSibling = tmpnode;

                    String nodeName = tmpnode.getNodeName();

                    if (nodeName.endsWith("attribute"))
                    {
                        retNesRelType = createNestRelType (tmpnode, schema, fullExpand, ignoreConstraints, context);
                       
                        String elname = DOMUtil.getAttributeValue ("name", retNesRelType); 
                        if (elname == null)
                        {
                            ((ElementImpl) retNesRelType).setAttribute ("name", "dummy" + Integer.toString(counter++));
                        }
                        
                        if (recordEl != null)
                        {                                        
                            // add the attribute to the nearest named record ancestor

                            Node node = recordEl;
                            do
                            {
                                String nodeType = DOMUtil.getAttributeValue("type", node);
                                String name = DOMUtil.getAttributeValue("name", node);

                                if (name != null && nodeType != null && nodeType.endsWith ("Record")
                                    && (name.startsWith("dummy") == false))
                                {
                                    node.appendChild (retNesRelType);
                                    break;
                                }
                                node = node.getParentNode();
                            } while (node != null);

                            if (node == null)
                            {
                                // wasn't added successfully so add anyway
                                actualEl.appendChild (retNesRelType);
                            }
                        }
                        else
                        {
                            actualEl.appendChild(retNesRelType);
                        }
                    }

                    tmpnode = nextSibling;
                    tmpnode = tmpnode.getNextSibling();
                }
                
                int children = actualEl.getLength();

                children = actualEl.getLength();
                // For a Set hull, the collected constraints go into actualEl, the record repeated
                // by the set, and the hull is returned; a type node marks the hull with kind type.
                if (returnEl != recordEl)   // that is, it's a set or other element with finer granularity
                {
                    if (el.getNodeName().endsWith("ype"))
                    {                            
                        returnEl.setAttribute ("kind", "type");
                    }
                    
                    // move constraints to bottom-most document
                    for (int constrIndx = 0; constrIndx < schemaConstrRepository.size(); constrIndx++)
                    {
                        Node constr = (Node) schemaConstrRepository.elementAt(constrIndx);
                        actualEl.appendChild(constr);
                    }

                    return returnEl;
                }
                else
                {
                    // Otherwise the hull is dropped and its first child, actualEl, is returned,
                    // with the hull's nillable flag, a kind taken from el's tag, and the collected
                    // constraints.
                    Node child = recordEl.getFirstChild();
                    
                    String tmpNil = DOMUtil.getAttributeValue("nillable", returnEl);

                    if (tmpNil == null)
                    {
                        tmpNil = DOMUtil.getAttributeValue("nullable", returnEl);
                    }

                    if ((tmpNil != null) && (tmpNil.equals("Y")))
                    {
                        ((ElementImpl) child).setAttribute ("nillable", "Y");
                    }
                        
                    if (el.getNodeName().endsWith("ype"))
                    {                            
                        ((ElementImpl) child).setAttribute ("kind", "type");
                    }
                    else if (el.getNodeName().endsWith("element"))
                    {
                        ((ElementImpl) child).setAttribute ("kind", "element");
                    }
                    // move constraints to topmost document
                    for (int constrIndx = 0; constrIndx < schemaConstrRepository.size(); constrIndx++)
                    {
                        Node constr = (Node) schemaConstrRepository.elementAt(constrIndx);
                        child.appendChild(constr);
                    }
                    return child;
                }
            }
            else    // that is, if type is atomic or a named type to be expanded later
            {
                // For an atomic or named type, the exp that carries name and type is the hull
                // itself or, for a Set, a new record inside it marked Record.
                ElementImpl actualEl = recordEl != returnEl ? new NRElement((DocumentImpl)
                    (el.getOwnerDocument()), "exp") : recordEl;

                if (recordEl != returnEl)
                {
                    recordEl.appendChild(actualEl);
                    recordEl.setAttribute ("type", "Record");
                }

                actualEl.setAttribute ("name", elementName.getName());
                actualEl.setAttribute ("namespace", elementName.getNSPrefix());

                if (atomicNestRelType != null)
                {
                    actualEl.setAttribute("type", atomicNestRelType); 
                }
                else
                {
                    // A named type keeps its name as the exp type and is queued in needsExpansion,
                    // so dom2nestRel translates its definition as a separate top-level node.
                    actualEl.setAttribute ("type", type.getName());
                    needsExpansion.add(type.getName());
                }

                if (el.getNodeName().endsWith("ype"))
                {
                    actualEl.setAttribute ("kind", "type");
                    returnEl.setAttribute ("kind", "type");
                    recordEl.setAttribute ("kind", "type");
                }
                else if (el.getNodeName().endsWith("element"))
                {
                    actualEl.setAttribute ("kind", "element");
                    returnEl.setAttribute ("kind", "element");
                    recordEl.setAttribute ("kind", "element");
                }

                // Constraints here are copied straight into actualEl. A missing name or refer is
                // logged as a warning, and if logging throws, that constraint is skipped and the
                // loop moves on.
                if (ignoreConstraints == false)
                {
                    Node tmpnode = el.getFirstChild();
                    while (tmpnode != null)
                    {                        
                        if ((tmpnode.getNodeName().endsWith("ey") ||
                             tmpnode.getNodeName().endsWith("nique") ||
                             tmpnode.getNodeName().endsWith("eyref")))
                        {
                            Element keyEl;

                            // key name may not be present
                            String keyName = DOMUtil.getAttributeValue ("name", tmpnode);
                            if (keyName == null)
                            {
                                try
                                {
                                    Engine.LOG (EngineException.warning(EngineResources.getString(27, context), EngineResources.getString(10)));
                                }
                                catch (EngineException cee)
                                {
                                    tmpnode = tmpnode.getNextSibling();
                                    continue;
                                }
                            }

                            if (tmpnode.getNodeName().endsWith("ey"))
                            {
                                keyEl = new NRElement ((DocumentImpl) (el.getOwnerDocument()), "key");
                            }
                            else if (tmpnode.getNodeName().endsWith("nique"))
                            {
                                keyEl = new NRElement ((DocumentImpl) (el.getOwnerDocument()), "unique");
                            }
                            else
                            {       // foreign key

                                keyEl = new NRElement ((DocumentImpl) (el.getOwnerDocument()), "fk");

                                String refName = DOMUtil.getAttributeValue ("refer", tmpnode);
                                if (refName == null)
                                {
                                    try
                                    {
                                        Engine.LOG (EngineException.warning (EngineResources.getString(28, context), EngineResources.getString(11)));
                                    }
                                    catch (EngineException cee)
                                    {
                                        tmpnode = tmpnode.getNextSibling();
                                        continue;
                                    }
                                }

                                keyEl.setAttribute ("ref", refName);
                            }

                            keyEl.setAttribute("name", keyName);

                            // for field and selector nodes
                            //----------------------------------
                            Node tmpnode2 = tmpnode.getFirstChild();

                            while (tmpnode2 != null)
                            {
                                if ((tmpnode2.getNodeName().equals("#text")) || 
                                      (tmpnode2.getNodeName().equals("#comment")) || 
                                   (tmpnode2.getNodeName().endsWith("annotation")))
                                {
                                    tmpnode2 = tmpnode2.getNextSibling();                                    
                                    continue;
                                }
                                Element keyfield;

                                if (tmpnode2.getNodeName().endsWith("elector"))
                                {
                                    keyfield = new NRElement ((DocumentImpl) (el.getOwnerDocument()), "selector");
                                }
                                else
                                {  // else field
                                    keyfield = new NRElement ((DocumentImpl) (el.getOwnerDocument()), "field");
                                }

                                String xpathExp = DOMUtil.getAttributeValue ("xpath", tmpnode2);
                                keyfield.setAttribute ("xpath", xpathExp);
                                keyEl.appendChild (keyfield);

                                tmpnode2 = tmpnode2.getNextSibling();
                            }

                            actualEl.appendChild(DOMUtil.copyTree(keyEl, true));
                        }
                        tmpnode = tmpnode.getNextSibling();
                    }                
                }

                return returnEl;
            }
        }
    }

    /**
     * Substitute key representations (which are truly embedded relations in the current NRSchema representation
     * with key representations that can be checked by the engine for proper key ref consistency, and 
     * letting primary key definitions take advantage of set semantics by having forall propagate
     * key definitions to embedded sets as well
     */

    protected void formatKeyDefinitions (Node localRoot, Node nesRelRoot) throws EngineException
    {
        // Replaces each key, unique or fk element under localRoot with one entry per node matched
        // by its selector. Each entry holds a selector listing the exp path as comp elements, plus
        // field elements whose paths are resolved from the selector's last node. Comp types keep
        // atomic or structural names; user-defined types are replaced by their base from
        // nesRelRoot's top-level type nodes. Other children are searched recursively.
        XPathEngineOld xpathEngine = new XPathEngineOld();
        Node keyNode = localRoot.getFirstChild();

        // localRoot is original tree
        while (keyNode!= null)
        {
            // The next sibling is read before entries are inserted ahead of keyNode and before
            // keyNode is removed, so the new entries are not revisited.
            Node nextEl = keyNode.getNextSibling();

            // Tags ending in key also match keyref, while fk must match exactly.
            if ((keyNode.getNodeName().endsWith ("key")) || 
                (keyNode.getNodeName().endsWith ("unique")) ||
                (keyNode.getNodeName().equals("fk")))
            {
                // found a constraint -- resolve its location

                String name = DOMUtil.getAttributeValue ("name", keyNode);             

                // XPATH evaluation
                
                Node selector = keyNode.getFirstChild();
                while (selector != null)
                {
                    int multiplicity = 0;
                    
                    if (selector.getNodeName().endsWith("selector"))
                    {
                        String xpath = DOMUtil.getAttributeValue ("xpath", selector);
	                    if (xpath == null)
	                    {
	                        Engine.LOG (EngineException.warning(EngineResources.getString(35, name), EngineResources.getString(10)));
	                    }

	                    // resolveXPath returns a Vector of paths, each a Vector of nodes whose
	                    // last element is the matched node. With no paths, only a warning is
	                    // logged and no entry is created.
	                    Vector selectorPaths = xpathEngine.resolveXPath (xpath, localRoot, nesRelRoot);

	                    if (selectorPaths.size() == 0)
	                    {
	                        Engine.LOG (EngineException.warning(EngineResources.getString(38, new Object[]{xpath, name}), EngineResources.getString(10)));
	                    }
	                    for (int selEvalIndx = 0; selEvalIndx < selectorPaths.size(); selEvalIndx++)
	                    {
	                        Node selectorNode = null;
	                        
	                        // create hull for constraint definition

	                        ElementImpl newKeyEntry = new NRElement ((DocumentImpl) (nesRelRoot.getOwnerDocument()), keyNode.getNodeName());
	                        newKeyEntry.setAttribute ("name", name);
	                        if (keyNode.getNodeName().equals("fk"))
	                        {
	                            newKeyEntry.setAttribute ("ref", DOMUtil.getAttributeValue ("ref", keyNode));
	                        }
	                        localRoot.insertBefore (newKeyEntry, keyNode);
	                        
	                        // resolve selector
	                        
	                        Vector selPath = (Vector) selectorPaths.elementAt(selEvalIndx);

	                        // The last node of the selector path is the starting point for
	                        // resolving each field xpath.
	                        selectorNode = (Node) selPath.elementAt(selPath.size()-1); // remember last element of selector
	                        
	                        ElementImpl selectorEl = new NRElement ((DocumentImpl) (nesRelRoot.getOwnerDocument()), "selector");
	                        newKeyEntry.appendChild(selectorEl);

	                        for (int selPathComp = 0; selPathComp < selPath.size(); selPathComp++)
	                        {
	                            Node comp = (Node) selPath.elementAt(selPathComp);

	                            ElementImpl compEl = new NRElement ((DocumentImpl) (nesRelRoot.getOwnerDocument()), "comp");
	                            selectorEl.appendChild(compEl);

	                            String elname = DOMUtil.getAttributeValue ("name", comp); 

	                            String type = DOMUtil.getAttributeValue ("type", comp);

	                            String kind = DOMUtil.getAttributeValue ("kind", comp);
                                
	                            if (kind != null)
	                            {
	                                compEl.setAttribute ("kind", kind);
	                            }

	                            if (elname != null)
	                            {
	                                compEl.setAttribute ("name", elname);
	                            }

	                            if (type != null)
	                            {
	                                if ((type.equals ("Set")) ||
	                                    (type.equals ("Union")) ||
	                                    (type.equals ("Record")) ||
	                                    (isAtomic (type) != null))  
	                                {
	                                    compEl.setAttribute ("type", type);
	                                }
	                                else
	                                {
	                                    // otherwise must be user-defined type -- want its atomic base
	                                    compEl.setAttribute ("type", getBaseType (type, nesRelRoot));
	                                }
	                            }
	                        }

                            // evaluate field expressions

	                        Node fieldNode = keyNode.getFirstChild();
	                        while (fieldNode != null)
	                        {
	                            if ((fieldNode.getNodeName().endsWith("field")))
	                            {
	                                xpath = DOMUtil.getAttributeValue ("xpath", fieldNode);
		                            if (xpath == null)
		                            {
		                                Engine.LOG (EngineException.warning(EngineResources.getString(36, name), EngineResources.getString(10)));
		                            }

		                            // Field paths are resolved relative to the selected node, with
		                            // one field element per resulting path.
		                            Vector fieldPaths = xpathEngine.resolveXPath (xpath, selectorNode, nesRelRoot);
		                            if ((fieldPaths == null) || (fieldPaths.size() == 0))
		                            {
		                                Engine.LOG (EngineException.warning(EngineResources.getString(37, new Object[]{xpath, name}), EngineResources.getString(10)));
		                            }
		                            
		                            for (int fieldEvalIndx = 0; fieldEvalIndx < fieldPaths.size(); fieldEvalIndx++)
		                            {
		                                Vector path = (Vector ) fieldPaths.elementAt(fieldEvalIndx);
		                                ElementImpl pathEl = new NRElement ((DocumentImpl) (nesRelRoot.getOwnerDocument()), "field");
		                                newKeyEntry.appendChild(pathEl);


		                                for (int i = 0; i < path.size(); i++)
		                                {
		                                    Node comp = (Node) path.elementAt(i);
		                                    ElementImpl compEl = new NRElement ((DocumentImpl) (nesRelRoot.getOwnerDocument()), "comp");
		                                    pathEl.appendChild(compEl);

		                                    String elname = DOMUtil.getAttributeValue ("name", comp); 

		                                    String type = DOMUtil.getAttributeValue ("type", comp);

		                                    String kind = DOMUtil.getAttributeValue ("kind", comp);
                                            
		                                    if (kind != null)
		                                    {
		                                        compEl.setAttribute ("kind", kind);
		                                    }

		                                    if (elname != null)
		                                    {
		                                        compEl.setAttribute ("name", elname);
		                                    }

		                                    if (type != null)
		                                    {
		                                        if ((type.equals ("Set")) ||
		                                            (type.equals ("Union")) ||
		                                            (type.equals ("Record")) ||
		                                            (isAtomic (type) != null))  
		                                        {
		                                            compEl.setAttribute ("type", type);
		                                        }
		                                        else
		                                        {
		                                            // otherwise must be user-defined type -- want its atomic base
		                                            compEl.setAttribute ("type", getBaseType (type, nesRelRoot));
		                                        }
		                                    }
		                                }
		                            }
	                            }
	                            fieldNode = fieldNode.getNextSibling();
	                        }
	                    }
                    }
                    selector = selector.getNextSibling();
                }
                // The original element is removed only after all its entries have been built and
                // inserted before it.
                localRoot.removeChild (keyNode);                   // remove it from original tree
            }
            else 
            {
                formatKeyDefinitions (keyNode, nesRelRoot);     // traverse down looking for keys
            }
            keyNode = nextEl;
        }
    }

    /**
     * Basic engine for DOM to nested relation conversion
     *
     * @param schema original XSDSchema DOM representation
     * @param rootElementName root element name string in original representation
     * @param desiredName name to give the root element in the result, or null to keep it
     * @param expand passed on to type creation
     * @return nestrel DOM tree
     * @throws EngineException
     */


    public Node dom2nestRel (Node schema, String rootElementName, String desiredName, Vector includedFiles, 
                             boolean expand, boolean ignoreConstraints) 
            throws EngineException
    {
        // needsExpansion is reset on each run, but counter is not, so dummy numbers keep rising
        // across runs on one instance.
        needsExpansion = new OSet();    // what elements need to be processed as types
     
        // 0. *** resolve includes and adjust namespace
                
        this.handleIncludes (schema, includedFiles);
        OUT ("Done with includes");

        // 1. given the top-level elements, generate top-level types for all
        // elements whose type is defined inline, so that types are associated
        // with all elements, explicitly or otherwise

        this.createGlobalElTypes (schema);
        OUT ("Done with GlobalElTypes");

        // 2. *** unnest the original hierarchy into the NRSchema representation
        ElementImpl nesRelRoot = new NRElement ((DocumentImpl) (schema.getOwnerDocument()), "schema");

        // Only the top-level element named rootElementName is translated here. The first one that
        // yields a result is appended and the walk stops, so other root elements are left out.
        Node tmpnode = schema.getFirstChild();
        while (tmpnode != null)
        {
          String nodeName = tmpnode.getNodeName();

          if (nodeName.endsWith("element") == true)
          {
            String rootElmName = DOMUtil.getAttributeValue ("name", tmpnode);

            if ((rootElmName == null) || (rootElmName.equals(rootElementName) == false))
            {
              tmpnode = tmpnode.getNextSibling(); // iterate
              continue;
            }

            // Context starts empty; createNestRelType adds /name for each named level below.
            Node returnedNode = this.createNestRelType (tmpnode, schema, expand, ignoreConstraints, "");
            OUT ("Out of createNestRelType for : " + DOMUtil.getAttributeValue ("name", tmpnode));
            if (returnedNode != null)
            {
                nesRelRoot.appendChild (returnedNode);
                break;
            }
          }
          tmpnode = tmpnode.getNextSibling();
        }

        // 3. *** create types for referred named types
        int i = 0;
        // The loop reads size on every pass, so named types queued while translating earlier types
        // are translated too. Recursive-suffixed names are skipped because they have no definition
        // to look up, and each translated type is appended as a top-level node of the result.
        while (i < needsExpansion.size())
        {
          String typeName = (String) needsExpansion.elementAt (i);
          if (typeName.endsWith ("_ClioRecursiveType_") == false)
          {
            // Named types are looked up among the schema's top-level children by name alone,
            // ignoring prefix, tag and kind.
            Node typeNode = findChild (null, typeName, null, schema);
            if (typeNode == null)
            {
              System.err.println ("Could not find " + typeName + "?!?");
              Engine.LOG (EngineException.warning (EngineResources.getString(7, typeName), "Review schema"));
            }
            else
            {
              Node returnedNode = createNestRelType (typeNode, schema, expand, ignoreConstraints, "");

              if (returnedNode != null)
              {
                nesRelRoot.appendChild (returnedNode);
              }
            }
          }
          i++;
        }

        {
            OUT ("Going to subs Type References.");
            // traverse nested relation representation and substitute
            // occurrences of types by their definitions
            int maxRecursiveDepth = engine.getOptions().getMaxRecursiveDepth();
            // Substitution starts at the result root, which also serves as the place where type
            // definitions are looked up, with the path starting at /.
            this.substituteTypeReferences (nesRelRoot, nesRelRoot, "/",maxRecursiveDepth);
            OUT ("After replacing type References.");
        }

        Node nextChild = null;
        tmpnode = nesRelRoot.getFirstChild();
        // Cleanup of top-level nodes. Named types and recursiveType markers stay, the root element
        // is renamed to desiredName when one is given, and other elements stay. Lifted __%I% types
        // and unnamed types are removed after substitution has copied their content.
        while (tmpnode != null)
        {
          nextChild = tmpnode.getNextSibling();
          String kind =  DOMUtil.getAttributeValue ("kind", tmpnode);
          String name = DOMUtil.getAttributeValue ("name", tmpnode);
          
          if (kind.equals("type") && (name != null && !name.startsWith ("__%I%")))
          {
            tmpnode = nextChild;
            continue;
          }

          if (desiredName != null && name != null && kind.equals("element") &&
                  name.equals(rootElementName))
          {
            NamedNodeMap map = tmpnode.getAttributes();
            // The existing name attribute node has its value changed in place rather than being
            // replaced.
            Node nameNode = map.getNamedItem ("name");
            nameNode.setNodeValue (desiredName);
            tmpnode = nextChild;
            continue;
          }
          
          if (kind.equals("recursiveType"))
          {
          	tmpnode = nextChild;
          	continue;
          }
          
          if (kind.equals("type") == false)
          {
            tmpnode = nextChild;
            continue;
          }

          nesRelRoot.removeChild (tmpnode);

          tmpnode = nextChild;
        }

        OUT ("Done with all top-level childs.");

        // 4. *** associate constraints with appropriate context types
        this.generateContextElementsInSchemaConstraints (nesRelRoot, nesRelRoot);
        OUT ("Done formatting key defs.");
        return nesRelRoot;
    }

    private String getBaseType (String type, Node schema)
    {
      // Returns the type attribute of the first top-level node of kind type with the given name,
      // or null when none matches; only one level of naming is followed.
      Node tmpnode = schema.getFirstChild();

      while (tmpnode != null)
      {
        String value = DOMUtil.getAttributeValue ("kind", tmpnode);

        if (value != null && value.equals("type"))
        {
          value = DOMUtil.getAttributeValue ("name", tmpnode);

          if (value != null && value.equals(type))
          {
            value = DOMUtil.getAttributeValue ("type", tmpnode);
            return value;
          }
        }

        tmpnode = tmpnode.getNextSibling();
      }
      return null;
    }

    /**
     * Parses url and returns its document element, closing the reader even when parsing fails.
     */
    private Node load (URL url, boolean expand) throws EngineException, IOException 
    {
        XMLReader xmlReader = new XMLReader();
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        Node schemaNode;
        try
        {
            schemaNode = xmlReader.load (new InputSource(in));
        }
        finally
        {
            in.close();
        }
        schemaNode = ((org.w3c.dom.Document) schemaNode).getDocumentElement();
        
        return schemaNode;
    }

    /**
     * Used by handleIncludes for each included file. Each file becomes its own separate document,
     * so handleIncludes imports its nodes before appending them.
     */
    private Node internalLoad (URL url) throws EngineException, IOException 
    {
        XMLReader xmlReader = new XMLReader();
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        Node schemaNode;
        try
        {
            schemaNode = xmlReader.load (new InputSource(in));
        }
        finally
        {
            in.close();
        }
        schemaNode = ((org.w3c.dom.Document) schemaNode).getDocumentElement();           
        return schemaNode;
    }

    /**
     * Prints progress to standard output only while debug is true.
     */
    private static void OUT (String mesg)
    {
        if (debug)
        {
            System.out.println (mesg);
        }
    }

    private String findContext (Node node)
    {
        if (node == null)
        {
            return "";
        }
        return null;
    }

    /**
     * Generate context elements appearing in front of xpath expressions for every constraint,
     * and register key and foreign key constraints with the schema.
     *
     * @param localRoot subtree of the nested relation tree to search for constraints
     * @param nesRelRoot root of the nested relation tree
     */
    protected void generateContextElementsInSchemaConstraints (Node localRoot, Node nesRelRoot)
    {
        // Each key, unique or fk element found depth-first gets a context child holding the
        // absolute path of its named element ancestors. Tags ending in key also match keyref,
        // while fk must match exactly. Other nodes are searched recursively.
        Node keyNode = localRoot.getFirstChild ();
        while (keyNode != null)
        {
            if ((keyNode.getNodeName().endsWith ("key")) ||
                (keyNode.getNodeName().endsWith ("unique")) ||
                (keyNode.getNodeName().equals("fk")))
            {
                String keyName = DOMUtil.getAttributeValue ("name", keyNode);

                // build context path from the named element ancestors
                String context = new String("");
                // Ancestors are prepended to the path. Exp nodes that are dummy-named, unnamed, or
                // of a kind other than element are skipped, as are non-exp nodes such as the root.
                // For example, schema, exp po, exp dummy3, exp item, key gives item/, then
                // po/item/, then /po/item/ with the leading slash. A lifted __%I%po contributes
                // po.
                Node curr = keyNode.getParentNode();
                while (curr != null)
                {
                    String elName = curr.getNodeName();
                    if (elName.equals("exp"))
                    {
                        String name = DOMUtil.getAttributeValue("name", curr);
                        if (name != null && name.startsWith("dummy"))
                        {
                            curr = curr.getParentNode();
                            continue;
                        }
                        String kind = DOMUtil.getAttributeValue("kind", curr);
                        if (kind != null && kind.equals("element") == false)
                        {
                            curr = curr.getParentNode();
                            continue;
                        }
                        if (name == null)
                        {
                            curr = curr.getParentNode();
                            continue;
                        }
                        if (name.startsWith("__%I%"))
                        {
                            context = name.substring("__%I%".length()) + "/" + context;                            
                        }
                        else
                        {
                            context = name + "/" + context;
                        }
                    }
                    curr = curr.getParentNode();
                }

                context = "/" + context;

                ElementImpl ctxEl = new ElementImpl ((DocumentImpl) (nesRelRoot.getOwnerDocument()), "context");
                // The context is inserted as the first child, ahead of the selector and the
                // fields, because the loop below reads children by position.
                keyNode.insertBefore (ctxEl, keyNode.getFirstChild ());
                ctxEl.setAttribute ("xpath", context);

                // convert keyNode into constraint class
                Vector keyFields = new Vector ();
                String contextPath = null;
                String selectorPath = null;
                int i = 0;
                Node keyCtx = keyNode.getFirstChild ();             // context
                // Position 0 is the context, with a trailing slash removed (/po/item/ becomes
                // /po/item). Position 1 is the selector, with a leading ./ removed (./line becomes
                // line). Every later child is a field xpath, which relies on the selector
                // preceding the fields in source order.
                while (keyCtx != null)
                {
                    String ctxAttr = DOMUtil.getAttributeValue ("xpath", keyCtx);

                    if (i == 0)         // context position
                    {                           
                        if (ctxAttr.endsWith("/"))
                        {
                            ctxAttr = ctxAttr.substring(0, ctxAttr.length()-1);
                        }
                        contextPath = new String (ctxAttr);
                    }
                    else if (i == 1)    // selector position
                    {
                        if (ctxAttr.startsWith("./"))
                        {
                            ctxAttr = ctxAttr.substring(2);
                        }
                        selectorPath = new String (ctxAttr);
                    }
                    else
                    {
                        keyFields.add (ctxAttr);
                    }
                    i++;
                    keyCtx = keyCtx.getNextSibling();
                }
                // now making keys from this

                if (keyNode.getNodeName().endsWith("key"))       // simple key
                {
                    // A key is registered with its context, selector and fields; a foreign key
                    // also carries the referenced key name from its ref attribute.
                    XSDKeyInfo constraint = new XSDKeyInfo (keyName, contextPath, selectorPath, keyFields);
                    xsdSchema.getConstraintManager().registerConstraint(constraint);
                }
                else if (keyNode.getNodeName().endsWith("fk"))      // foreign ref
                {
                    String referTo = DOMUtil.getAttributeValue ("ref", keyNode);
                    XSDForeignKeyInfo constraint = new XSDForeignKeyInfo (keyName, contextPath, selectorPath, referTo, keyFields);
                    xsdSchema.getConstraintManager().registerConstraint(constraint);
                }
            }
            else
            {
                this.generateContextElementsInSchemaConstraints (keyNode, nesRelRoot);
            }
            keyNode = keyNode.getNextSibling ();
        }
    }
}
