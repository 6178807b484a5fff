/*
 * Parses XML from a path, a URL or a caller-supplied InputSource into a DOM with the Xerces
 * DOMParser, with external entity resolution turned off. Both loaders log any failure as a fatal
 * engine error and return null instead of throwing. A private helper can strip whitespace-only
 * text nodes from an element subtree.
 */
package com.ibm.clio.nrengine.readers;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.EngineException;
import com.ibm.clio.nrengine.support.EngineResources;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLReader {

    public XMLReader() {
    }


    /**
     * docfile is a full URL or the path of an existing file. Any failure is logged as fatal and
     * null is returned instead of thrown, so callers must check for null.
     */
    public Node load(String docfile) throws EngineException {
        DOMParser parser = new DOMParser();
        try {
            parser.reset();
            // do not resolve external entities
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // A path that exists as a file becomes a file URL, and anything else must parse as a
            // URL. A missing relative path such as data/a.xml throws MalformedURLException, ends
            // in the catch and returns null.
            java.net.URL url = new java.io.File(docfile).exists() ? new java.io.File(docfile).toURI().toURL() : new java.net.URL(docfile);
            java.io.InputStream is = url.openStream();
            InputSource xis = new InputSource(is);
            parser.parse(xis);
            return parser.getDocument();
        } catch (Exception e) {
            Engine.LOG(EngineException.fatalError(e.toString(),
                                                  EngineResources
                                                  .getString(42,
                                                             docfile)));
            return null;
        }
    }

    /**
     * Parses the same way as the path-based load, but the caller owns the source, and the logged
     * message does not name it.
     */
    public Node load(InputSource in) throws EngineException {
        DOMParser parser = new DOMParser();
        try {
            parser.reset();
            // do not resolve external entities
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.parse(in);
            return parser.getDocument();
        } catch (Exception e) {
            Engine.LOG(EngineException.fatalError(e.toString(),
                                                  EngineResources
                                                  .getString(43)));
            return null;
        }
    }

    private void removeWhiteSpaceNodes(org.w3c.dom.Element parent){	
	Node child = parent.getFirstChild();
	while(child != null){
	    // The next sibling is read before a possible removal, because a removed node has no
	    // siblings and the loop would stop early.
	    Node nextNode = child.getNextSibling();
	    if(child.getNodeType()==Node.TEXT_NODE){
		if(isIgnorableWhiteSpaces(child.getNodeValue()))
		    parent.removeChild(child);
	    }else if (child.getNodeType()==Node.ELEMENT_NODE){
		removeWhiteSpaceNodes((org.w3c.dom.Element)child);
	    }
	    child = nextNode;
	}
    }
    
    /**
     * Only space, tab and newline count, so text holding a carriage return is kept; an empty
     * string counts as ignorable.
     */
    private boolean isIgnorableWhiteSpaces(String string){
	for(int k=0; k < string.length(); k++){
	    char c = string.charAt(k);
	    if(c !=' ' && c != '\t' && c !='\n')return false;
	}
	return true;
    }

    public static void main(String argv[]){
	
    }

}
