package com.ibm.clio.gui;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.types.AnyType;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.CollectionType;
import com.ibm.clio.nrengine.syntax.types.FreshType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeConstants;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.syntax.types.UnionType;
import com.ibm.clio.nrengine.util.AssociativeArray;

import javax.swing.tree.DefaultTreeModel;

/**
 *
 * A visitor of the type tree that is used to create the structure of the
 * swing JTree model
 * 
 * 
 */
public class SchemaDisplayVisitor extends VisitorImpl {

    protected String displayPath;

    protected NestedTreeNode parentNode;

    protected DefaultTreeModel treeModel;

    protected Engine engine;

    public SchemaDisplayVisitor(Engine engine, String currentPath,
            NestedTreeNode pNode, DefaultTreeModel treeModel) {
        this.displayPath = new String(currentPath);
        this.parentNode = pNode;
        this.treeModel = treeModel;
        this.engine = engine;
    }

    /**
     * @param engine
     * @param currentPath
     * @param pNode
     * @param treeModel
     * 
     * @return a new visitor for the given path and parent node
     *  
     */
    protected SchemaDisplayVisitor createSchemaDisplayVisitor(Engine engine,
            String currentPath, NestedTreeNode pNode, DefaultTreeModel treeModel) {
        return new SchemaDisplayVisitor(engine, currentPath, pNode, treeModel);
    }

    public Object visit(Node node, Object data) {
        // Bare nodes and collection types have no display form; reaching one throws.
        throw new RuntimeException(" Undefined for " + node.getClass().toString());
    }

    public Object visit(CollectionType node, Object data) {
        throw new RuntimeException(" Undefined for " + node.getClass().toString());
    }

    /**
     * a leaf node in the schema, of any type
     */
    public Object visit(AnyType node, Object data) {
        // data is the tree node already built for this type. A null parentNode means the node is
        // the top of the tree and is not inserted.
        NestedTreeNode atomicNode = (NestedTreeNode) data;

        if (parentNode != null) {
            insertNode(treeModel, parentNode, atomicNode);
        }
        atomicNode.setTypeLabel("any");
        setNodeXPath(atomicNode, displayPath);
        return displayPath;
    }

    /**
     * a leaf node in the schema, of an atomic type
     */
    public Object visit(AtomicType node, Object data) {
        NestedTreeNode atomicNode = (NestedTreeNode) data;

        if (parentNode != null) {
            insertNode(treeModel, parentNode, atomicNode);
        }
        atomicNode.setTypeLabel(TypeConstants.NAMES[node.getTypeID()]);

        setNodeXPath(atomicNode, displayPath);

        return displayPath;
    }

    /**
     * a type variable node in a type.
     * 
     * Some type variables are recursive. They are represented by a type
     * variable that has the name of the type to which they belong plus the suffix
     * "_ClioRecursiveType_". When such a type variable is encountered, it is
     * displayed as a reference to the type where it occurs.
     */
    public Object visit(TypeVariable node, Object data) {
        NestedTreeNode typeVarNode = (NestedTreeNode) data;

        if (parentNode != null) {
            insertNode(treeModel, parentNode, typeVarNode);
        }

        String nodeName = node.getName();

        // deal with recursive type
        if (nodeName.endsWith("_ClioRecursiveType_")) {
            String typeName = nodeName.substring(0, nodeName.length()
                    - "_ClioRecursiveType_".length());
            if (typeName.startsWith("__%I%")) {
                typeName = typeName.substring("__%I%"
                        .length());
            }

            typeVarNode.setTypeLabel("Recursion of " + typeName);
        } else {
            typeVarNode.setTypeLabel(nodeName);
        }

        // if the variable expands to a record or union type, the expanded
        // type is inlined so that it can be displayed

        Type expandedType = engine.expandType(node);
        if ((expandedType instanceof RecordType)
                || (expandedType instanceof UnionType)) {

            // create a dummy node, which will receive in turn the child nodes
            // of the type -- and set the dynamic inlining flag of the variable
            // to true in order for the invariant used in several tree
            // processing procedures to hold
            typeVarNode.setDynamicInlining(true);
            NestedTreeNode dummyNode = new DummyTreeNode(expandedType);
            insertNode(treeModel, typeVarNode, dummyNode);

            setNodeXPath(typeVarNode, displayPath);
            return displayPath;
        }

        else if (expandedType instanceof AtomicType) {
            // variables that expand to atomic types are labelled with the
            // parent type name
            typeVarNode.setTypeLabel(nodeName + " ! "
                    + expandedType.getParentTypeName());
            setNodeXPath(typeVarNode, displayPath);
            return displayPath;
        }

        setNodeXPath(typeVarNode, displayPath);

        return displayPath;
    }

    /**
     * a fresh type node in a type, labelled with the name of the fresh type
     */
    public Object visit(FreshType fresh, Object data) {
        NestedTreeNode freshNode = (NestedTreeNode) data;
        if (parentNode != null) {
            insertNode(treeModel, parentNode, freshNode);
        }
        freshNode.setTypeLabel(fresh.getName());
        setNodeXPath(freshNode, displayPath);
        return displayPath;
    }

    /**
     * a set type node in a type
     * 
     * Set types are processed by processing the (collection) type of elements
     * that are members in the set.
     * 
     * however, when processing the collection type of elements in the set, the
     * tree hierarchy must reflect the set hierarchy. Thus, after creating a
     * node for the set, it becomes the parent node when processing the
     * collection type.
     */
    public Object visit(SetType node, Object data) {

        NestedTreeNode setNode = (NestedTreeNode) data;

        if (parentNode != null) {
            insertNode(treeModel, parentNode, setNode);
        }

        // create a node for the collection.
        Type colType = node.getCollectionType();

        String setPath = new String(displayPath + "/*");
        setNodeXPath(setNode, setPath);
        displayPath = new String(setPath);

        NestedTreeNode colNode = new NestedTreeNode(colType.getName(),
                colType);

        parentNode = setNode;
        colType.accept(this, colNode);
        return displayPath;
    }

    /**
     * a union type node in a type
     */
    public Object visit(UnionType node, Object data) {

        NestedTreeNode unionNode = (NestedTreeNode) data;
        // Unlike the other visits there is no null check, so parentNode must be set here.
        insertNode(treeModel, parentNode, unionNode);
        parentNode = unionNode;
        // The union gets a "/#" step, and its fields get paths under it: at "/a", field b is at
        // "/a/#/b".
        setNodeXPath(unionNode, displayPath + "/#");

        // we store the name of the record with the node -- simple way of
        // getting a type fragment name
        String recordName = node.getName();
        if (recordName != null && recordName.length() > 0) {
            unionNode.setTypeLabel(recordName);
        }

        boolean foundOne = false;

        // get the elements
        AssociativeArray a = node.getFields();

        // enumerate and store
        for (int i = 0; i < a.size(); i++) {

            AtomicLabel label = (AtomicLabel) a.keyAt(i);
            Type t = (Type) a.elementAt(i);
            NestedTreeNode childNode = new NestedTreeNode(label
                    .getName(), t, label.isOptional(), label.isNullable(),
            label.getMinOccurs(), label.getMaxOccurs());
            // A separate visitor per field keeps this visitor's parent and path unchanged across
            // fields.
            SchemaDisplayVisitor sdv = createSchemaDisplayVisitor(engine,
                    displayPath + "/#" + "/" + label.getName(), parentNode, treeModel);

            // A null result means the field's node was filtered out by ignoreTable.
            if (t.accept(sdv, childNode) != null)
                foundOne = true;
        }

        if (!foundOne) {
            // Removes the current parentNode when no field produced a node, including when there
            // are no fields.
            parentNode.removeFromParent();
        }

        return displayPath;

    }

    /**
     * test whether to display a node
     * 
     * @param node
     * 
     * @return true if the node must not displayed
     *  
     */
    protected boolean ignoreTable(NestedTreeNode node) {
        return false;
    }

    /**
     * a record type node in a type
     */
    public Object visit(RecordType node, Object data) {

        NestedTreeNode recordNode = (NestedTreeNode) data;

        if (parentNode != null) {

            // A last label of "*" means this record is the member type of a set just visited. No
            // record node is inserted, and its fields go under the set node.
            String thisLabel = getNthLastLabel(1);
            String previousLabel = getNthLastLabel(2);

            // the new node is a child of the top node in the stack
            if (!thisLabel.equals("*")) {
                insertNode(treeModel, parentNode, recordNode);

                // Extension hook; returning null tells the caller this field produced nothing.
                if (ignoreTable(recordNode)) {
                    return null;
                }
                parentNode = recordNode;
            }
        }
        setNodeXPath(recordNode, displayPath);
                
        // we store the name of the record with the node -- simple way of
        // getting a type fragment name
        String recordName = node.getName();
        if (recordName != null && recordName.length() > 0) {
            recordNode.setTypeLabel(recordName);
        }

        boolean foundOne = false;

        // get the elements
        AssociativeArray a = node.getFields();

        // enumerate and store
        for (int i = 0; i < a.size(); i++) {

            // create a label
            AtomicLabel label = (AtomicLabel) a.keyAt(i);
            Type t = (Type) a.elementAt(i);

            // create the relevant display node
            NestedTreeNode childNode = new NestedTreeNode(label
                    .getName(), t, label.isOptional(), label.isNullable(),
            label.getMinOccurs(), label.getMaxOccurs());
            SchemaDisplayVisitor sdv = createSchemaDisplayVisitor(engine,
                    displayPath + "/" + label.getName(), parentNode, treeModel);

            if (t.accept(sdv, childNode) != null)
                foundOne = true;
        }

        if (!foundOne && parentNode != null) {
            // If no record node was inserted, parentNode is the enclosing set node, and that node
            // is the one removed. A top record (no parent) was inserted nowhere.
            parentNode.removeFromParent();
        }

        return displayPath;
    }

    protected void insertNode(DefaultTreeModel model, NestedTreeNode parentNode,
            NestedTreeNode childNode) {
    	
        // Goes through NestedTreeNode.add so children keep their ordering. The model is not told
        // about the insert.
        parentNode.add(childNode);
    }

    protected void setNodeXPath(NestedTreeNode node, String xpath) {
        node.setXPath(xpath);
    }

    /*
     * @return the n-th label counted from the end of the display path
     */
    protected String getNthLastLabel(int n) {

        if (n <= 0) {
            return null;
        }

        String front = displayPath;
        String label = front;
        for (; n > 0; --n) {
            int index = front.lastIndexOf("/");
            label = front.substring(index + 1);
            if (index < 0) {
                return label;
            }

            front = front.substring(0, index);
        }
        return label;
    }
}
