/*
 * Reads a DTD into a DOM tree through DTDReader and flattens it by lifting the children of the
 * root's first child directly under the root. A separate recursive pass rewrites such a tree
 * toward the newer XSD layout. It turns "group" elements into sequence, choice or all, turns
 * maxOccurs "*" into "unbounded", gives untyped attributes the type string, and wraps element
 * content in a sequence. The main method runs load and saves the result with XMLWriter.
 */
package com.ibm.clio.nrengine.filters;

import com.ibm.clio.nrengine.EngineException;
import com.ibm.clio.nrengine.readers.DTDReader;
import com.ibm.clio.nrengine.writers.XMLWriter;

import java.util.Vector;

import org.apache.xerces.dom.DeferredElementNSImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DTDFilter {
	
	/**
	 * Returns null when the reader yields no node; otherwise the root must be a
	 * DeferredElementNSImpl with at least one child.
	 */
	public Node	load(String inputDocument, String selectedElement, Vector/*<XSDSchemaImpl>*/ knownSchemas)
	throws EngineException
	{
		DTDReader dtdReader = new DTDReader();
		Node node = dtdReader.load(inputDocument);
		if( node == null ){ return null; }
		
		DeferredElementNSImpl elm = (DeferredElementNSImpl) node;
		elm.toString();
		System.out.println("node="+node.getNodeName());
	Node sequenceNode = node.getFirstChild();
		// Re-reads the first child after each move, because removing it shifts the next one into
		// first place; children keep their order under the root.
		for (Node child = sequenceNode.getFirstChild(); child != null; child = sequenceNode.getFirstChild()){
			sequenceNode.removeChild(child);
			node.appendChild(child);
		}
		node.removeChild(sequenceNode);
		
		new XSDFilter();
		return node;
	}
	
	/* Rewrites the tree into the newer XSD form: old "group" elements become
	 * sequence/choice/all, "*" occurrences become "unbounded", and a typed
	 * element with a type child gets an enclosed <data> element, i.e.
	 * <attributeName type="xs:boolean">
	 * 		<data>true</data>
	 * </attributeName>
	 */
	private void allignWithNewXSDVersion(Node node){
		String type = DOMUtil.getAttributeValue("type", node);
		
		String ref = DOMUtil.getAttributeValue("ref", node);
		
		String maxOccurs = DOMUtil.getAttributeValue("maxOccurs", node);
		if( maxOccurs != null && maxOccurs.equals("*") ){
			((Element)node).setAttribute("maxOccurs", "unbounded");
		}
	
		
		// A node with a ref but no type takes neither branch below and only gets the maxOccurs
		// rewrite; a node with both takes the type branch.
		if(type == null && ref == null){// the node has no type and is not a reference to another
			if(node.getNodeName().equals("attribute")){
				((ElementImpl)node).setAttribute("type", "string");
				// The next sibling is saved before removal because a removed node no longer links
				// to its siblings; the attribute ends with no children and recursion stops.
				for (Node child = node.getFirstChild(); child != null; ){
					Node nextcild = child.getNextSibling();
					node.removeChild(child);
					child = nextcild;
				}
				return;
			}
			else if (node.getNodeName().endsWith("sequence") || node.getNodeName().endsWith("all") || node.getNodeName().endsWith("choice") || node.getNodeName().endsWith("group")){
				
				// Order "seq" becomes sequence, "choice" becomes choice and any other value
				// becomes all; every group must carry an order attribute.
				for (Node child = node.getFirstChild(); child != null; ){
					Node nextcild = child.getNextSibling();
					
					if( child.getNodeName().equals("group") ){
						String groupKind = DOMUtil.getAttributeValue("order", child);
						
						ElementImpl groupElement;
						if( groupKind.equals("seq") ){
							groupElement = new ElementImpl( (DocumentImpl) node.getOwnerDocument(), "sequence" );
						} else if( groupKind.equals("choice") ){
							groupElement = new ElementImpl( (DocumentImpl) node.getOwnerDocument(), "choice" );
						} else {
							groupElement = new ElementImpl( (DocumentImpl) node.getOwnerDocument(), "all" );
						}
						
						String minOccurs = DOMUtil.getAttributeValue("minOccurs", child);
						if( minOccurs != null ){
							groupElement.setAttribute("minOccurs", minOccurs);
						}
						
						maxOccurs = DOMUtil.getAttributeValue("maxOccurs", child);
						if( maxOccurs != null ){
							groupElement.setAttribute("maxOccurs", maxOccurs);
						}
						
						for (Node grandSon = child.getFirstChild(); grandSon != null; ) {
							Node nextGrandSon = grandSon.getNextSibling();
							child.removeChild(grandSon);
							groupElement.appendChild(grandSon);
							grandSon = nextGrandSon;
						}
						
						// Inserting before the old group and then removing it keeps the new
						// element at the group's position.
						node.insertBefore(groupElement, child);
						node.removeChild(child);
					}					
					
					child = nextcild;
				}
				
				// Recursion runs after all groups are replaced, so it also visits the new
				// sequence, choice and all elements.
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()){
					allignWithNewXSDVersion(child);
				}
				return;
			}
			else {
				Node containerNode;
				// For an element the container is its last child whose name ends in "type", such
				// as complexType, and such a child must exist.
				if(node.getNodeName().endsWith("element") ){
					// for elements, work on the enclosed complexType
					containerNode = null;
					for (Node child = node.getFirstChild(); child != null; ){
						Node nextcild = child.getNextSibling();
						if( child.getNodeName().endsWith("type") ){
							containerNode = child;
						}
						child = nextcild;
					}
					
				} else {
					containerNode = node;
				}
				
				for (Node child = containerNode.getFirstChild(); child != null; ){
					Node nextcild = child.getNextSibling();
					
					if( child.getNodeName().equals("group") ){
						String groupKind = DOMUtil.getAttributeValue("order", child);
						
						ElementImpl groupElement;
						if( groupKind.equals("seq") ){
							groupElement = new ElementImpl( (DocumentImpl) node.getOwnerDocument(), "sequence" );
						} else if( groupKind.equals("choice") ){
							groupElement = new ElementImpl( (DocumentImpl) node.getOwnerDocument(), "choice" );
						} else {
							groupElement = new ElementImpl( (DocumentImpl) node.getOwnerDocument(), "all" );
						}
						
						String minOccurs = DOMUtil.getAttributeValue("minOccurs", child);
						if( minOccurs != null ){
							groupElement.setAttribute("minOccurs", minOccurs);
						}
						
						maxOccurs = DOMUtil.getAttributeValue("maxOccurs", child);
						if( maxOccurs != null ){
							groupElement.setAttribute("maxOccurs", maxOccurs);
						}
						
						for (Node grandSon = child.getFirstChild(); grandSon != null; ) {
							Node nextGrandSon = grandSon.getNextSibling();
							child.removeChild(grandSon);
							groupElement.appendChild(grandSon);
							grandSon = nextGrandSon;
						}
						
						containerNode.insertBefore(groupElement, child);
						containerNode.removeChild(child);
					}					
					
					child = nextcild;
				}
				
				ElementImpl groupElement = new ElementImpl( (DocumentImpl) node.getOwnerDocument(), "sequence" );

				int appendedChildren = 0;
				boolean isElement = false;
				
				for (Node child = containerNode.getFirstChild(); child != null; child = child.getNextSibling()){
					if(!child.getNodeName().equals("attribute")){
						appendedChildren++;
					} 
					if(child.getNodeName().equals("element")){
						isElement = true; 
					}
				}
				
				// One element child plus two attributes gets the element moved into a new
				// sequence, while a lone sequence child stays as it is; the sequence is appended
				// after the attributes.
				if(appendedChildren > 1 || (appendedChildren == 1 && isElement)){
					for (Node child = containerNode.getFirstChild(); child != null; ){
						Node nextcild = child.getNextSibling();
						if(!child.getNodeName().equals("attribute")){
							containerNode.removeChild(child);
							groupElement.appendChild(child);		
						}				
						child = nextcild;
					}
					containerNode.appendChild(groupElement);
				}
				
				
				
					// This also reaches the new sequence, which then takes the sequence branch.
					for (Node child = containerNode.getFirstChild(); child != null; child = child.getNextSibling()){
						allignWithNewXSDVersion(child);
					}
					return;
				}
			}
		
		if(type != null){
			
			Node typeNode = null;				
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()){
				if(child.getNodeName().endsWith("ype")){ typeNode = child; }
			}
				//	has a type attribute and also a type child
			if(typeNode != null){
					((ElementImpl)node).removeAttribute("type");

					// Builds an element named data, of type string and occurring exactly once,
					// inside a group ordered seq, appended to the type child.
					ElementImpl dataEl = new ElementImpl( (DocumentImpl) node.getOwnerDocument(), "element" );
					dataEl.setAttribute("type", "string");
					dataEl.setAttribute("minOccurs", "1");
					dataEl.setAttribute("maxOccurs", "1");
					dataEl.setAttribute("name", "data");
					
					ElementImpl groupEl = new ElementImpl( (DocumentImpl) node.getOwnerDocument(), "group" );
					groupEl.appendChild(dataEl);
					groupEl.setAttribute("order", "seq");
					typeNode.appendChild(groupEl);
					
					// With the type attribute gone, this call takes the untyped branch, which
					// turns the new group into a sequence and recurses further.
					this.allignWithNewXSDVersion(node);
			}
			
			return;
		}
		
	}
	
	
	public static void main(String[] argv) throws EngineException
	{
		DTDFilter dtdFilter = new DTDFilter();
				Node node = dtdFilter.load("\\Development\\clio\\schemas\\maml.dtd", null, new Vector/*<XSDSchemaImpl>*/());
		XMLWriter xmlWriter = new XMLWriter();
				xmlWriter.save("\\Development\\clio\\schemas\\DTDOutput.xml", node, false, 2, null);
		System.out.println("Everything went ok");
	}

}
