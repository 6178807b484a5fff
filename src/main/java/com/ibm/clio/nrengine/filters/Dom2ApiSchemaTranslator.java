package com.ibm.clio.nrengine.filters;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.EngineException;
import com.ibm.clio.nrengine.support.EngineResources;
import com.ibm.clio.nrengine.syntax.meta.SchemaDeclaration;
import com.ibm.clio.nrengine.syntax.meta.Statements;
import com.ibm.clio.nrengine.syntax.meta.TypeDeclaration;
import com.ibm.clio.nrengine.syntax.meta.TypeNameDeclaration;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.ComplexType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.SimpleAtomicType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeConstants;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.syntax.types.UnionType;
import com.ibm.clio.nrengine.util.OSet;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Turns the nested-relational DOM built by XSDFilter or WSDLFilter into the engine's statements
 * (type declarations and the schema declaration) and into its identity constraints.
 */
public class Dom2ApiSchemaTranslator
{
    private OSet referencedTypes;   // names of the named types the converted types refer to
    private OSet recursiveRefs;     // names of the recursive type variables met on the way
    private int counter = 0;        // numbers the names given to unnamed fields

    public Dom2ApiSchemaTranslator()
    {
    }

    /**
     * Creates the statements of a schema: first a type name declaration for every recursive type,
     * then a type declaration for every named type and for every inlined type (but the root's) a
     * recursion was cut off from, then a string type declaration for every other type name referred
     * to but defined nowhere, last the declaration of the schema itself, named after the root
     * element.
     *
     * @param nsdRoot [In] root of the nested-relational DOM; its first element is the schema root
     * @param schemaType [In] 1 for a source, 2 for a target schema
     * @param recursiveTypes [In] names of the recursive types cut off by the filter
     * @return the statements
     * @throws EngineException when the DOM has no root element
     */
    public Statements createProgram (Node nsdRoot, int schemaType, OSet recursiveTypes) throws EngineException
    {
        referencedTypes = new OSet();
        recursiveRefs = new OSet();

        Node rootExp = null;
        Vector typeDecls = new Vector();
        OSet declaredTypes = new OSet();
        Vector otherElements = new Vector();

        for (Node tmpnode = nsdRoot.getFirstChild(); tmpnode != null; tmpnode = tmpnode.getNextSibling())
        {
            if (tmpnode.getNodeName().equals("exp") == false)
            {
                continue;
            }
            String kind = DOMUtil.getAttributeValue ("kind", tmpnode);
            String name = DOMUtil.getAttributeValue ("name", tmpnode);

            if ("element".equals(kind))
            {
                // the first element is the root; a later one stands for a named type of its name
                if (rootExp == null)
                {
                    rootExp = tmpnode;
                }
                else
                {
                    otherElements.add (tmpnode);
                }
            }
            else if ("type".equals(kind) && (name != null) && (declaredTypes.contains(name) == false))
            {
                typeDecls.add (new TypeDeclaration (name, createType (tmpnode, name)));
                declaredTypes.add (name);
            }
            // markers of kind recursiveType carry nothing for the engine
        }

        if (rootExp == null)
        {
            throw EngineException.fatalError (EngineResources.getString(15), EngineResources.getString(16));
        }

        String rootName = DOMUtil.getAttributeValue ("name", rootExp);
        Type rootType = createType (rootExp, null);

        for (int i = 0; i < otherElements.size(); i++)
        {
            Node el = (Node) otherElements.elementAt(i);
            String name = DOMUtil.getAttributeValue ("name", el);
            if ((name != null) && (declaredTypes.contains(name) == false))
            {
                typeDecls.add (new TypeDeclaration (name, createType (el, name)));
                declaredTypes.add (name);
            }
        }

        Statements stmts = new Statements();

        // 1. recursive types: names only, the engine never resolves them
        OSet recursiveNames = new OSet();
        if (recursiveTypes != null)
        {
            recursiveNames.addAll (recursiveTypes);
        }
        recursiveNames.addAll (recursiveRefs);
        for (int i = 0; i < recursiveNames.size(); i++)
        {
            String name = (String) recursiveNames.elementAt(i);
            stmts.addElement (new TypeNameDeclaration (name));
            // a cut below the root stands for the type it was inlined from, declared under that
            // type's name (a cut of the root's own type stands for the schema's type)
            String typeName = name.substring(0, name.length() - "_ClioRecursiveType_".length());
            Node inlined = findInlined (nsdRoot, typeName);
            if ((inlined != null) && (inlined != rootExp) && (declaredTypes.contains(typeName) == false))
            {
                typeDecls.add (new TypeDeclaration (typeName, createType (inlined, null)));
                declaredTypes.add (typeName);
            }
        }

        // 2. named types
        for (int i = 0; i < typeDecls.size(); i++)
        {
            stmts.addElement ((TypeDeclaration) typeDecls.elementAt(i));
        }

        // 3. names referred to without a definition (the elements of WSDL parts) stand for strings
        for (int i = 0; i < referencedTypes.size(); i++)
        {
            String name = (String) referencedTypes.elementAt(i);
            if (declaredTypes.contains(name) || recursiveNames.contains(name))
            {
                continue;
            }
            Engine.LOG (EngineException.warning (EngineResources.getString(7, name), "Review schema"));
            stmts.addElement (new TypeDeclaration (name, new SimpleAtomicType (name, TypeConstants.NAMES[TypeConstants.STRING], new AtomicType (TypeConstants.STRING), 2, TypeConstants.STRING)));
        }

        // 4. the schema
        stmts.addElement (new SchemaDeclaration (rootName, rootType, schemaType));

        return stmts;
    }

    /**
     * Collects the identity constraints found in the nested-relational DOM: keys into
     * constraints[0], uniques into constraints[1] (both XSDKeyInfo), foreign keys into
     * constraints[2] (XSDForeignKeyInfo). Only constraints that carry a context are taken.
     *
     * @param constraints [In/Out] three vectors, filled in place
     * @param nsdRoot [In] root of the nested-relational DOM
     * @param schemaType [In] 1 for a source, 2 for a target schema
     * @throws EngineException
     */
    public void createSchemaConstraints (Vector[] constraints, Node nsdRoot, int schemaType) throws EngineException
    {
        collectConstraints (constraints, nsdRoot);
    }

    private void collectConstraints (Vector[] constraints, Node node)
    {
        for (Node keyNode = node.getFirstChild(); keyNode != null; keyNode = keyNode.getNextSibling())
        {
            String nodeName = keyNode.getNodeName();

            if (nodeName.equals("key") || nodeName.equals("unique") || nodeName.equals("fk"))
            {
                String name = DOMUtil.getAttributeValue ("name", keyNode);
                String contextPath = null;
                String selectorPath = null;
                Vector keyFields = new Vector();

                for (Node keyCtx = keyNode.getFirstChild(); keyCtx != null; keyCtx = keyCtx.getNextSibling())
                {
                    String xpath = DOMUtil.getAttributeValue ("xpath", keyCtx);

                    if (keyCtx.getNodeName().equals("context"))
                    {
                        // "/orders/order/" becomes "/orders/order"
                        if ((xpath != null) && xpath.endsWith("/"))
                        {
                            xpath = xpath.substring(0, xpath.length()-1);
                        }
                        contextPath = xpath;
                    }
                    else if (keyCtx.getNodeName().equals("selector"))
                    {
                        // "./item" becomes "item"
                        if ((xpath != null) && xpath.startsWith("./"))
                        {
                            xpath = xpath.substring(2);
                        }
                        selectorPath = xpath;
                    }
                    else if (keyCtx.getNodeName().equals("field"))
                    {
                        keyFields.add (xpath);
                    }
                }

                // constraints rewritten into paths of nodes (WSDL) have no context: not taken
                if (contextPath == null)
                {
                    continue;
                }

                if (nodeName.equals("key"))
                {
                    constraints[0].add (new XSDKeyInfo (name, contextPath, selectorPath, keyFields));
                }
                else if (nodeName.equals("unique"))
                {
                    constraints[1].add (new XSDKeyInfo (name, contextPath, selectorPath, keyFields));
                }
                else
                {
                    String referTo = DOMUtil.getAttributeValue ("ref", keyNode);
                    constraints[2].add (new XSDForeignKeyInfo (name, contextPath, selectorPath, referTo, keyFields));
                }
            }
            else if (nodeName.equals("exp"))
            {
                collectConstraints (constraints, keyNode);
            }
        }
    }

    /**
     * Creates the type of an exp node.
     *
     * @param exp [In] the exp node
     * @param declName [In] the name the type is declared under, null for the type of a field
     */
    private Type createType (Node exp, String declName) throws EngineException
    {
        String type = DOMUtil.getAttributeValue ("type", exp);

        // no type at all stands for a string
        if ((type == null) || (type.length() == 0))
        {
            type = TypeConstants.NAMES[TypeConstants.STRING];
        }

        if (type.equals("Record") || type.equals("Union"))
        {
            String parentType = DOMUtil.getAttributeValue ("parentType", exp);
            ComplexType complexType;
            if (type.equals("Record"))
            {
                complexType = (parentType == null) ? new RecordType() : new RecordType (parentType, null, 1);
            }
            else
            {
                complexType = (parentType == null) ? new UnionType() : new UnionType (parentType, null, 1);
            }
            if (declName != null)
            {
                complexType.setName (declName);
            }
            String modelGroup = DOMUtil.getAttributeValue ("modelGroup", exp);
            if (modelGroup != null)
            {
                complexType.setModelType (modelGroup);
            }

            for (Node child = exp.getFirstChild(); child != null; child = child.getNextSibling())
            {
                if (child.getNodeName().equals("exp"))
                {
                    complexType.addField (createLabel (child), createType (child, null));
                }
            }
            return complexType;
        }

        if (type.equals("Set"))
        {
            // the first exp child is the type of the members
            for (Node child = exp.getFirstChild(); child != null; child = child.getNextSibling())
            {
                if (child.getNodeName().equals("exp"))
                {
                    return new SetType (createType (child, null));
                }
            }
            return new SetType (new RecordType());
        }

        if (type.equals("Simple"))
        {
            String base = null;
            for (Node child = exp.getFirstChild(); child != null; child = child.getNextSibling())
            {
                if (child.getNodeName().equals("simpleType"))
                {
                    base = DOMUtil.getAttributeValue ("base", child);
                    break;
                }
            }
            int id = atomicIndex (base);
            if (id < 0)
            {
                id = TypeConstants.STRING;
            }
            return new SimpleAtomicType (declName, TypeConstants.NAMES[id], new AtomicType (id), 2, id);
        }

        if (type.endsWith("_ClioRecursiveType_"))
        {
            recursiveRefs.add (type);
            return new TypeVariable (type);
        }

        int id = atomicIndex (type);
        if (id >= 0)
        {
            if (declName != null)
            {
                // a named type that is just a built-in one
                return new SimpleAtomicType (declName, TypeConstants.NAMES[id], new AtomicType (id), 2, id);
            }
            return new AtomicType (id);
        }

        // any other name refers to a named type
        String name = type;
        if (name.indexOf(':') >= 0)
        {
            name = name.substring(name.indexOf(':') + 1);
        }
        referencedTypes.add (name);
        return new TypeVariable (name);
    }

    /**
     * @return the first exp (in document order) below node whose type was inlined from the type
     *         named name, null when there is none
     */
    private Node findInlined (Node node, String name)
    {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeName().equals("exp") == false)
            {
                continue;
            }
            if (name.equals (DOMUtil.getAttributeValue ("originalType", child)))
            {
                return child;
            }
            Node found = findInlined (child, name);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private AtomicLabel createLabel (Node exp)
    {
        String name = DOMUtil.getAttributeValue ("name", exp);
        if (name == null)
        {
            name = "dummy" + Integer.toString(counter++);
        }
        boolean isAttribute = "attribute".equals (DOMUtil.getAttributeValue ("kind", exp));
        boolean isNullable = "Y".equals (DOMUtil.getAttributeValue ("nillable", exp));
        boolean isOptional = "Y".equals (DOMUtil.getAttributeValue ("optional", exp));
        String minOccurs = DOMUtil.getAttributeValue ("minOccurs", exp);
        if (minOccurs == null)
        {
            minOccurs = isOptional ? "0" : "1";
        }
        String maxOccurs = DOMUtil.getAttributeValue ("maxOccurs", exp);
        if (maxOccurs == null)
        {
            maxOccurs = "1";
        }
        return new AtomicLabel (name, isAttribute, isNullable, isOptional, minOccurs, maxOccurs);
    }

    /**
     * @return the id of the built-in type named name (a namespace prefix is dropped), -1 when
     *         there is none; anySimpleType counts as string
     */
    private int atomicIndex (String name)
    {
        if (name == null)
        {
            return -1;
        }
        if (name.indexOf(':') >= 0)
        {
            name = name.substring(name.indexOf(':') + 1);
        }
        if (name.equals("anySimpleType"))
        {
            return TypeConstants.STRING;
        }
        int id = TypeConstants.indexOf (name);
        // only the XML Schema built-in names count, as in XSDFilter.isAtomic
        if (id >= 46)
        {
            return -1;
        }
        return id;
    }
}
