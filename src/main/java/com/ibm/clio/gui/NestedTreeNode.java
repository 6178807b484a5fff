package com.ibm.clio.gui;

import com.ibm.clio.db.SchemaWrapper;
import com.ibm.clio.nrengine.filters.XPathEngineOld;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.UnionType;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Tree node for one schema element. It carries its label, type, paths and occurrence settings.
 * Children are kept in the order: attributes, then other elements, then set, record, union and
 * schema nodes.
 */
public class NestedTreeNode extends DefaultMutableTreeNode {

    private final static transient boolean debug = false;

    static final String ROOT_NODE_ID = "__TREEROOT__";

    static final String RECORD = "Record";

    static final String CHOICE = "Choice";

    static final String SET = "Set";

    static final String OF = " of";

    protected String givenLabel;

    protected Type givenType;

    protected String path;

    protected String actualXPath;

    protected String realXPath;

    protected String displayName;

    protected String typeLabel;

    protected boolean isOptional;

    protected boolean isNullable;

    protected String minOccurs;

    protected String maxOccurs;

    protected String targetNameSpace;

    protected String use;

    private boolean isPartOfKey;
    /**
   * whether this node plays a role in dynamic inlining. This happens when this
   * node represents a type expression that cannot be displayed because it is
   * just a type variable; its first child is then a dummy node holding the
   * expanded type.
   */
    private boolean needsInlining;

    public NestedTreeNode(String givenName, Type givenType) {
        this(givenName, givenType, false,false,null,null);
    }

    public NestedTreeNode(String givenName,
    					  Type givenType,
    					  boolean isOptional,
    					  boolean isNullable,
    					  String minOccurs,
    					  String maxOccurs) {
    	
        super(givenName);
        this.givenLabel = givenName;
        this.givenType = givenType;
        this.displayName = null;

        this.path = null;
        this.actualXPath = null;
        this.typeLabel = null;
        this.isPartOfKey = false;
        this.needsInlining = false;        
        this.isOptional = isOptional;
        this.isNullable = isNullable;
        this.maxOccurs = maxOccurs;
        this.minOccurs = minOccurs;             
    }

    /**
     * Builds the tree root, labelled ROOT_NODE_ID and with no type.
     */
    public NestedTreeNode() {
    	this(ROOT_NODE_ID, null);
    }

    public Type getType() {
        return givenType;
    }

    public String getLabel() {
        return givenLabel;
    }

    public void setLabel(String label) {
        givenLabel = label;
    }

    // adds the input node to this node --- structure nodes are appended,
    // attribute nodes are inserted before the first non-attribute node and
    // other element nodes before the first structure node, so that
    // attributes are shown first in the tree hierarchy.
    public void add(MutableTreeNode node) {

        // Every child must be a NestedTreeNode; any other node type throws ClassCastException
        // here.
        NestedTreeNode ntn = (NestedTreeNode) node;

        // Example: with children [@a, b, R] where R is a record, adding @c gives [@a, @c, b, R],
        // and adding d then gives [@a, @c, b, d, R].
        if (ntn.isSchemaNode() || ntn.isSetNode() || ntn.isRecordNode()
                || ntn.isUnionNode()) {

            super.add(ntn);
        } else if (ntn.isAttributeNode()) {

            // attributes go before the first non-attribute node
            int firstElementIndex = getFirstElementIndex();
            super.insert(ntn, firstElementIndex);

        } else {
            // element node , add after attribute nodes
            int firstNonAtomicElementIndex = getFirstStructureNodeIndex();
            super.insert(ntn, firstNonAtomicElementIndex);
        }
    }

    /**
     * @return the index of the first non-attribute node among the children of
     *            this node
     *  
     */
    protected int getFirstElementIndex() {

        int numOfChilds = getChildCount();

        for (int i = 0; i < numOfChilds; i++) {
            NestedTreeNode childNode = (NestedTreeNode) getChildAt(i);

            if (!childNode.isAttributeNode()) {
                return i;
            }
        }
        // When every child is an attribute, the child count is returned, so the insert appends.
        return numOfChilds;
    }

    /**
     * @return the index of the first structure node among the children of this
     *            node
     *  
     */
    protected int getFirstStructureNodeIndex() {

        int numOfChilds = getChildCount();

        for (int i = 0; i < numOfChilds; i++) {
            NestedTreeNode childNode = (NestedTreeNode) getChildAt(i);

            if (childNode.isSchemaNode() || childNode.isSetNode()
                    || childNode.isRecordNode() || childNode.isUnionNode()) {
                return i;
            }
        }
        return numOfChilds;
    }

    public SchemaWrapper getSchema() {
        // Walks up the parent chain; a node of this class with no parent returns null.
        NestedTreeNode parent = (NestedTreeNode) getParent();
        if (parent == null)
            return null;
        return parent.getSchema();
    }

    /**
     * Stores the path of this node, derives the stripped and real xpaths from
     * it and computes the display name.
     * 
     * @param path
     */
    public void setXPath(String path) {
        // path must not be null.
        this.path = new String(path);
        int indexLocal = path.lastIndexOf("/");
        this.actualXPath = strip(path, "/*");
        this.realXPath = XPathEngineOld.getRealXPath(path);
        this.displayName = givenLabel;
        // Labels that are null, empty or start with "dummy" show only the kind, e.g. "Set"; other
        // labels get it appended, e.g. "orders: Set".
        if (isSetNode()) {
            if (givenLabel == null
                    || givenLabel.length() == 0
                    || givenLabel.startsWith("dummy")) {
                this.displayName = SET;
            }

            else {

                this.displayName = this.displayName + ": " + SET;
            }

        }

        else if (isRecordNode()) {
            if (givenLabel == null
                    || givenLabel.length() == 0
                    || givenLabel.startsWith("dummy")) {

                this.displayName = RECORD;
            } else {
                this.displayName = this.displayName + ": " + RECORD;

            }
        }

        else if (isUnionNode()) {
            if (givenLabel == null
                    || givenLabel.length() == 0
                    || givenLabel.startsWith("dummy")) {

                this.displayName = CHOICE;
            } else {
                this.displayName = this.displayName + ": " + CHOICE;

            }
        }
    }

    /**
     * @return the xpath associated with this node
     */
    public String getXPath() {

        return realXPath;
    }

    /**
     * @param otherXPath
     * 
     * @return true if otherXPath matches the xpath associated with this node
     */
    public boolean matchesXPath(String otherXPath) {

        // Always false until setXPath has been called.
        if (this.actualXPath == null)

            return false;

        else {
            // otherXPath must not be null; it is stripped the same way as this node's own path.
            String modXPath = strip(otherXPath, "/*");
            return this.actualXPath.equals(modXPath);
        }
    }

    /** 
     * @return the name of this node to be used in the GUI
     */
    public String toGUI() {
        // setXPath must have run first, since displayName is null until then. Attribute labels
        // lose their leading "@", so "@id" is shown as "id".
        if( isAttributeNode() )
            return displayName.substring(1);
        return displayName;
    }

    /**
     * @return the name of this node to be used in the chocolate syntax
     */
    public String toChocolate() {
        // A record's name is the text before ":" in displayName, so "Book: Record" gives "Book";
        // an unlabelled record shows just "Record" and gives "???". Nodes of other kinds give "".
        String chocName = "";
        if( isRecordNode() ) {
            if( displayName.indexOf(":") < 0 )
                chocName = "???";
            else
                chocName = displayName.substring(0, displayName.indexOf(":")).trim();
        }
		else if( isSetNode() ) {
		    chocName = "Nickname"; 
        }
		else if( isAtomicNode() ) {
		    chocName = displayName;
		}
        return chocName;
    }
    
    /**
     * @return the name of this node to be used in the data viewer
     */
    public String toDataViewer() {
        return XPathEngineOld.getSuffix(getXPath());
    }
    
    
    public boolean isRoot() {
        if (getLevel() == 0)
            return true;
        return false;
    }

    public boolean isSchemaNode() {
        return false;
    }

    public boolean isSetNode() {
        // While inlining, the kind comes from the dummy first child's type, not from this node's
        // own type.
        if (needsDynamicInlining())
            return getInlinedType() instanceof SetType;
        else
            return getType() instanceof SetType;
    }

    public boolean isUnionNode() {
        if (needsDynamicInlining())
            return getInlinedType() instanceof UnionType;
        else
            return getType() instanceof UnionType;
    }

    public boolean isRecordNode() {
        if (needsDynamicInlining())
            return getInlinedType() instanceof RecordType;
        else
            return getType() instanceof RecordType;
    }

    public boolean isAtomicNode() {
        // Unlike the other kind tests, this never looks at an inlined type.
        return getType() instanceof AtomicType;
    }

    public boolean isLeafNode() {
        return isLeaf();
    }

    public boolean isAttributeNode() {

        if (givenLabel == null)
            return false;
        return givenLabel.startsWith("@");
    }

    public void setTypeLabel(String label) {
        typeLabel = label;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public void setPartOfKey(boolean isPartOfKey) {
        this.isPartOfKey = isPartOfKey;
    }

    public boolean isPartOfKey() {
        return isPartOfKey;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Calls toGUI, so it also needs setXPath to have run.
        sb.append("'").append(toGUI()).append("' in ").append(path);
        return new String(sb);
    }

    /**
     * @return whether the type of this node is taken from an inlined dummy
     *            child node
     *  
     */
    protected boolean needsDynamicInlining() {
        return needsInlining;
    }

    /**
     * set the dynamicInlining flag to the input
     *  
     */
    protected void setDynamicInlining(boolean needsInlining) {
        this.needsInlining = needsInlining;
    }

    /**
     * @return the type of a dummy node inserted to enable dynamic inlining
     *  
     */
    protected Type getInlinedType() {
        // The first child must exist and be a DummyTreeNode; otherwise getFirstChild throws
        // NoSuchElementException or the cast fails.
        DummyTreeNode dtn = (DummyTreeNode) getFirstChild();
        return dtn.getType();
    }

    protected String strip(String target, String pattern) {

        StringBuffer sb = new StringBuffer(target.length());
        int index, prevIndex;
        prevIndex = 0;
        for (index = target.indexOf(pattern); index >= 0; index = target
                .indexOf(pattern, prevIndex)) {
            sb.append(target.substring(prevIndex, index));
            prevIndex = index + pattern.length();
        }
        sb.append(target.substring(prevIndex));

        return sb.toString();
    }

    /**
     * @return whether this element is optional
     */
    public boolean isOptionalElement() {
        return isOptional;
    }
    
    public String getMinOccurs(){
    	// An unset value reads as "1"; the other getters below likewise default to "unbounded" and
    	// "optional".
    	return this.minOccurs == null ? "1" : minOccurs;
    }
    
    public void setMinOccurs(String minOccurs){
    	this.minOccurs = minOccurs;
    }
    
    
    public String getMaxOccurs(){
    	return this.maxOccurs == null ? "unbounded": maxOccurs;
    }
    
    public void setMaxOccurs(String maxOccurs){
    	this.maxOccurs = maxOccurs;
    }
    
    public String getTargetNameSpace(){
    	return this.targetNameSpace;
    }
    
    public void setTargetNameSpace(String targetNameSpace){
    	this.targetNameSpace = targetNameSpace;
    }
    
    
    public String getUse(){
    	return this.use == null? "optional" :use;
    }
    
    public void setUse(String use){
    	this.use = use;
    }
    
    public String getNillable(){
    	return this.isNullable? "true": "false";
    }
    
    public void setNillable( String nillable){
    	// Only the exact string "true" sets the flag; a null argument throws NullPointerException.
    	this.isNullable = nillable.equals("true");
    }
    
}
