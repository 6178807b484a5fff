package com.ibm.clio.nrengine.filters;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DOMUtil {
	
	
	/**
	 * Returns the value of the attribute attr or null if it is not defined
	 * @param attr
	 * @param node
	 * @return the value of the attribute attr or null if it is not defined
	 */
	public static String getAttributeValue(String attr, Node node){
		// Nodes without attributes return null without reading the attribute map.
		if(! node.hasAttributes()){ return null;}
		NamedNodeMap attrList = node.getAttributes();
		Node attrNode = attrList.getNamedItem(attr);
		if(attrNode == null){
			return null;
			}
		return attrNode.getNodeValue();
	}
	
	/**
	 * Copies recursively the tree
	 * @param node
	 * @param notTextAndComments
	 * @return the copy of node
	 */
	public static Node copyTree(Node node, boolean notTextAndComments){
		// A null node is rejected at every level of the recursion.
		if( node == null){
			throw new RuntimeException("Asked to copy a null node");
		}
		// Text, comments and other non-element nodes are cloned as they are.
		if( node.getNodeType() != Node.ELEMENT_NODE){
			return node.cloneNode(true);
		}
		// An element is copied as an ElementImpl named after it, and the owner document
		// must be a Xerces DocumentImpl or the cast fails.
		ElementImpl newnode = new ElementImpl( (DocumentImpl) node.getOwnerDocument(), node.getNodeName() );
		
		NamedNodeMap attrList = node.getAttributes();
		
		for(int l = 0; attrList != null && l < attrList.getLength(); l++){
			Node attrnode = attrList.item(l);
			newnode.setAttribute(attrnode.getNodeName(), attrnode.getNodeValue());
		}
		
		Node tmpnode = node.getFirstChild();
		for(; tmpnode != null; tmpnode = tmpnode.getNextSibling()){
			// With notTextAndComments set, text and comment children are skipped by node name and
			// not copied.
			if( notTextAndComments && tmpnode.getNodeName().equals("#text")){
				continue;
			}
			if( notTextAndComments && tmpnode.getNodeName().equals("#comment")){
				continue;
			}
			Node otherNode = copyTree(tmpnode, notTextAndComments);
			if( otherNode != null )
				newnode.appendChild(otherNode);
		}
		return newnode;
	}
}
