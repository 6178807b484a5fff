/*
 * A Xerces element that prints itself as an indented tree and folds dummy record wrappers into
 * itself as children are added. toString walks children recursively, one "| " per depth level;
 * addChild decides for each child whether to append it or merge its contents.
 */
package com.ibm.clio.nrengine.filters;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NRElement extends ElementImpl {

	/**
	 * Constructor for NRElement
	 * 
	 * @param owner
	 * @param name
	 */
	public NRElement(DocumentImpl owner, String name) {
		super(owner, name);
	}

	public String toString() {
		return toString(0);
	}

	public String toString(int indent) {
		StringBuffer sb = new StringBuffer();
		spaces(sb, indent);

		String nodeName = getNodeName();
		sb.append(nodeName + ": ");

		DOMUtil.getAttributeValue("name", this);

		DOMUtil.getAttributeValue("type", this);

		sb.append("[");
		NamedNodeMap attrs = getAttributes();
		// Attributes print comma-separated inside brackets, then a newline; non-NRElement children
		// get the indent but no newline of their own.
		for (int i = 0; i < attrs.getLength(); i++) {
			if (i != 0)
				sb.append(", ");
			sb.append(attrs.item(i).toString());
		}
		sb.append("]\n");
		for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof NRElement)) {
				spaces(sb, indent + 1);
				sb.append(child.toString());
			} else {
				String childDesc = ((NRElement) child).toString(indent + 1);
				sb.append(childDesc);
			}
		}
		return sb.toString();
	}

	public void addChild(Node childNode) {
		String kind = DOMUtil.getAttributeValue("kind", childNode);
		String name = DOMUtil.getAttributeValue("name", childNode);
		String type = DOMUtil.getAttributeValue("type", childNode);
		// All four tests must pass, plus this element being typed Record below: type Record, a
		// name starting with dummy and kind element; anything else is appended unchanged.
		if (type != null && type.equals("Record") && name != null && name.startsWith("dummy") && kind != null && kind.equals("element")) {
			// skip this dummy record childNode and
			// move all of its children to this element instead
			type = DOMUtil.getAttributeValue("type", this);
			if (type != null && type.equals("Record")) {
				Node nextChild = null;
				// The next sibling is saved first because appendChild takes the grandchild out of
				// the dummy; a dummy holding a and b leaves this element with a then b, and the
				// dummy itself is never attached.
				for (Node grandChild = childNode.getFirstChild(); grandChild != null; grandChild = nextChild) {
					nextChild = grandChild.getNextSibling();
					appendChild(grandChild);
				}

				// Transfer the modelGroup information to this element
				String modelGroupType = DOMUtil.getAttributeValue("modelGroup", childNode);
				if (modelGroupType != null && modelGroupType.length() > 0)
					setAttribute("modelGroup", modelGroupType);
				return;
			}
		}
		appendChild(childNode);
	}

	public void spaces(StringBuffer sb, int indent) {
		for (int i = 0; i < indent; i++) {
			sb.append("| ");
		}
	}
}
