package com.ibm.clio.nrengine.schema.tools;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class SchXtractor implements a SAX parser to create an in-memory
 * model of the content structure of a set of XML documents. Finally,
 * it allows for the `xtraction' of that inferred schema structure as
 * a DTD, and of the same information as an XSD, using the methods
 * produceDTD() and produceXSD(), respectively.
 *
 */
public class SchXtractor extends DefaultHandler {

  private static boolean debug = false;

  /**
   * FIELDS
   */

  Hashtable pathTree;
  /**
   * Synthetic "/" parent of the document roots, not stored in pathTree. It stays null until an
   * element is parsed, so produceDTD and produceXSD need at least one parsed element.
   */
  TreeNode _rootNode;

  /**
   * The paths stack is used at start element events as a work area
   * that holds the XPaths as seen on the current content, stacking new
   * items as the depth of the XML content nesting increases, and removing
   * the deeper items as (implied) endElement events occur.
   */
  Stack paths;

  /** current nesting depth */

  int indent;

  /**
   * CONSTRUCTOR
   */
  SchXtractor() {
    indent=0;
    paths = new Stack();
    // Maps each path string, e.g. "a/b" or "a/b/@id", to its TreeNode. Paths have no leading
    // slash.
    pathTree = new Hashtable(100,0.75f);
  }

  public SchXtractor(String xmlFile) throws SAXException, ParserConfigurationException,
	FileNotFoundException, IOException {
    this();
    String[] inputFile = new String[1];
    inputFile[0] = xmlFile;
    initFrom(inputFile);
  }

  public SchXtractor(String[] xmlFiles) throws SAXException, ParserConfigurationException,
	FileNotFoundException, IOException {
    this();
    initFrom(xmlFiles);
  }

  /**
   * Every file feeds the same stack and pathTree, so occurrence counts add up across all
   * documents. FileReader decodes with the platform default charset, whatever the XML declaration
   * says.
   */
  protected void initFrom(String[] xmlFiles) throws SAXException, ParserConfigurationException,
	FileNotFoundException, IOException {

    int i;

    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setValidating(false);
    // do not resolve external entities
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    XMLReader xr = null;

    SAXParser saxParser = spf.newSAXParser();
    xr = saxParser.getXMLReader();

    // register for events
    xr.setContentHandler(this);
    // As error handler, DefaultHandler ignores warnings and recoverable errors and throws on fatal
    // errors.
    xr.setErrorHandler(this);

    for (i=0; i<xmlFiles.length; i++) {

      // open source XML document
      FileReader r = new FileReader(xmlFiles[i]);
      try {
        xr.parse(new InputSource(r));
      } finally {
        r.close();
      }
    }
  }

  /**
   * NOTA BENE: in methods below, we ignore the attributes and deal
   * with them as if each was represented by a child element with one
   * text node child (its value). That is, <Elem Attr=Val/> is seen as
   * if it were <Elem><Attr>Val</Attr></Elem>, XPaths-wise. This is
   * fine for building the model, as well as for producing valid DTDs.
   */


  public final void startElement(String namespaceURI, String localName,
		String qName, Attributes atts) throws SAXException {

    if (debug) {
      System.out.println("qName=" +qName + " namespaceURI=" + namespaceURI);
    }

    // Read before pushPathElm changes the top of the stack. Null marks a document root.
    String parentPath=null;
    if (paths.size() > 0) {
      parentPath = (String)paths.peek();
    }

    pushPathElm(qName); // stack the element's name as xpath part

    String currentPath = (String)paths.peek();

    /**
     * @TODO: Decide if we register a path for an element-with-empty-content,
     * but keeping it that far for now.
     */
    registerPath(currentPath, parentPath);

    // The element is registered before its attributes because registerPath throws an Error when
    // the parent path is missing.
    for (int i=0; i<atts.getLength(); i++) {
      // record the path of each attribute
      StringBuffer xPathBuf = new StringBuffer(currentPath);
      // For example, element path "a/b" with attribute id gives "a/b/@id".
      xPathBuf.append("/@" + atts.getQName(i)); // ignoring namespaces
      String xPath = xPathBuf.toString();
      registerPath(xPath, currentPath);
    }

    indent++;
  }

  /**
   * Pops the entry pushed by the matching startElement, so stack depth stays equal to nesting
   * depth.
   */
  public final void endElement(String namespaceURI, String localName, String qName)
                throws SAXException {
    // retrieve last element path portion
    paths.pop();

    indent--;
  }

  // bug: should we ignore whitespaces *inside* any element at all?
  // @TODO: we don't want whitespaces in elements with an element-only
  // content model, but we do want them if the element mixes element and
  // text contents

  public final void characters(char[] ch, int start, int length) throws SAXException {
    // don't bother if we at the root level, so that whitespaces around
    // the main element don't create any path (indeed, the same should apply
    // for whitespace *between* the prolog and the root element.)

    if (paths.size() == 0)
    {
      return;
    }

    if (length == 0) {
      return;
    }

    int i;
    boolean allWS = true;

    for (i=start; i<start+length; i++) {
      char c = ch[i];
      if (!Character.isWhitespace(c))
      {
        allWS = false;
        break;
      }
    }

    if ( allWS ) {
      // don't let white spaces in the content create a path
      return;
    }

    // startElement already registered the top path, so this lookup finds a node. SAX may split
    // text into several chunks, and any one non-whitespace chunk marks the element mixed.
    String currentPath = (String)paths.peek();
    TreeNode treeNode = (TreeNode)pathTree.get(currentPath);
    PathInfo pathInfo = (PathInfo)treeNode.getValue();
    pathInfo.hasMixedContents = true;

  }

  /**
   * Pushes the full path of the new element. With "a/b" on top, "c" gives "a/b/c"; with an empty
   * stack, the name alone is pushed.
   */
  protected void pushPathElm(String pathElm) {
    String prefixPath = "";
    if (paths.size() > 0) {
      prefixPath = ((String)paths.peek()) + "/";
    }
    paths.push(prefixPath + pathElm);
  }

  /**
   * Adds a path under its parent on first sight, otherwise counts one more occurrence. For each
   * occurrence, parentPosAvg adds the parent's child count minus its attribute count, as TreeNode
   * reports them. Dividing by occursCount gives an average.
   */
  protected void registerPath(String xPath, String parentXPath) {
    TreeNode treeNode = (TreeNode)pathTree.get(xPath);
    if (treeNode == null) {
      // add path to tree, if new
      if (parentXPath == null) {
          // we don't know if there is going to be just one root element...
          if (_rootNode == null) {
            _rootNode = new TreeNode(null,new PathInfo("/"),false);
          }
          treeNode = new TreeNode(_rootNode,new PathInfo(xPath),isAttribute(xPath));
      }
      else {
        // is the parent in the tree?
        TreeNode parentNode = (TreeNode)pathTree.get(parentXPath);
        // startElement always registers a parent before its children and attributes, so reaching
        // this means the push/register order was broken.
        if (parentNode == null) {
          throw new Error ("Existing parent path not in pathTree.");
        }
        treeNode = new TreeNode(parentNode,new PathInfo(xPath),isAttribute(xPath));
      }
      TreeNode parentNode = treeNode.getParent();
      PathInfo pathInfo = (PathInfo)treeNode.getValue();
      pathInfo.occursCount=1;
      pathInfo.parentPosAvg=parentNode.getChildren().size();
	pathInfo.parentPosAvg-=parentNode.getNumOfAttrs();
      pathTree.put(xPath, treeNode);
    }
    else {
      // update PathInfo info -- occurrence and average pos
      PathInfo pathInfo = (PathInfo)treeNode.getValue();
      TreeNode parentNode = treeNode.getParent();
      pathInfo.occursCount++;
      pathInfo.parentPosAvg+=parentNode.getChildren().size();
      pathInfo.parentPosAvg-=parentNode.getNumOfAttrs();
    }
  }



  private void spaces(int howMany) {
    for (int i=0; i<howMany; i++) {
      System.out.print("  ");
    }
  }

  /**
   * Three spaces per level, e.g. indent(2) is six spaces.
   */
  private String indent(int howMany) {
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<howMany; i++) {
      sb.append("   ");
    }
    return sb.toString();
  }

  Vector elementsOut = new Vector();

  /**
   * Emits one declaration group for each root path under _rootNode.
   */
  public String produceDTD() {
    // FIND THE (ONE) ROOT!
    // HOPE WE DON'T HAVE TO SORT THEM THE ROOTS :-)
      StringBuffer output = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      output.append("<!-- Produced Automagically by SchXtractor - Send comments/bugs/praises to -->\n");
      output.append("<!--          Alex Sample (Alex Sample/Lab/Example)                       -->\n");
      output.append("<!--          Example Research Center, Example City                       -->\n");
      output.append("\n");

      // Cleared so that each call starts with no element names recorded.
      elementsOut = new Vector();

      Iterator p = _rootNode.getChildren().iterator();

      while (p.hasNext()) {
        TreeNode childNode = (TreeNode)p.next();
        String dtdDefs = genDTDFor(childNode,1);
        output.append(dtdDefs);
        output.append("\n");
      }

      return output.toString();
  }

  public String produceXSD() {
    // FIND THE (ONE) ROOT!
    // HOPE WE DON'T HAVE TO SORT THEM THE ROOTS :-)
      StringBuffer output = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      output.append("<!-- Produced Automagically by SchXtractor - Send comments/bugs/praises to -->\n");
      output.append("<!--          Alex Sample (Alex Sample/Lab/Example)                       -->\n");
      output.append("<!--          Example Research Center, Example City                       -->\n");
      output.append("\n");
      output.append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" elementFormDefault=\"qualified\">\n");

      // Cleared so that each call starts with no element names recorded.
      elementsOut = new Vector();

      Iterator p = _rootNode.getChildren().iterator();

      while (p.hasNext()) {
        TreeNode childNode = (TreeNode)p.next();
        String xsdDefs = genXSDFor(childNode,1,1);
        output.append(xsdDefs);
        output.append("\n");
      }

     output.append("</xs:schema>\n");

      return output.toString();
  }

  /**
   * Declares the element named by the node's last step, then its attributes, then its element
   * children recursively. Declarations are keyed by name alone: the first path with a given name
   * is declared, and later paths with that name yield "".
   */
  String genDTDFor(TreeNode node, int spcount) {
    PathInfo pathInfo = (PathInfo)node.getValue();
    String xPath = pathInfo.xpath;

    if (elementsOut.contains(extractName(xPath))) {
      // we have already a DTD declaration for this element
      return "";
    }

    Collection cPaths = node.getChildren();
    if (cPaths == null) {
      // don't generate a DTD def in this case
      return "";
    }

    Vector childPaths = new Vector(cPaths);

    Vector attributes = new Vector();
    Vector elements = new Vector();
    StringBuffer output = new StringBuffer();

    int ppathCount = pathInfo.occursCount;

    output.append("<!ELEMENT " + extractName(xPath) + " ");
    elementsOut.add(extractName(xPath));

    // When mixed, the group becomes (#PCDATA | a | b)*, because DTD mixed content allows neither
    // commas nor per-child modifiers.
    StringBuffer seq = new StringBuffer("(");

    if (pathInfo.hasMixedContents) {
      seq.append("#PCDATA | ");
    }

    boolean hasRepeatingElement = false;
    boolean hasOptionalElement = false;
    int seqLen=0;

    // iterate
    Iterator c = childPaths.iterator();
    while (c.hasNext()) {
      TreeNode childNode = (TreeNode)c.next();
      PathInfo childNodeInfo = (PathInfo)childNode.getValue();
      String cPath = childNodeInfo.xpath;
      if (isAttribute(cPath)) {
        attributes.add(cPath);
      }
      else {
        int cpathCount = childNodeInfo.occursCount;
        if (seqLen>0) {
          if (pathInfo.hasMixedContents) {
            seq.append(" | ");
          } else {
            seq.append(", ");
          }
        }
        seq.append(extractName(cPath));

        String modifier;
        // Modifiers compare total counts over all input. With the parent seen 3 times, a child
        // seen 5 times gets "*", 2 times "?", 3 times nothing.
        if (cpathCount != ppathCount) {
          if (cpathCount > ppathCount) {
            modifier="*";
            hasRepeatingElement = true;
          }
          else {
            modifier="?";
            hasOptionalElement = true;
          }
        }
        else {
          modifier="";
        }
        if (!pathInfo.hasMixedContents) { // when mixed, the * is outside
          seq.append(modifier);
        }

        seqLen++;
        elements.add(cPath);
      }
    }

    seq.append(")");
    if (pathInfo.hasMixedContents) {
      seq.append("*");
    }

    // With no element children the opened group is dropped, so text-only elements become (#PCDATA)
    // even when marked mixed.
    if (seqLen == 0) {
      output.append("(#PCDATA)");
    } else {
      output.append(seq);
    }

    output.append(" >\n");

    if (attributes.size() > 0) {
      output.append("<!ATTLIST " + extractName(xPath) + "\n");
      int s = attributes.size();
      for (int i=0; i<s; i++) {
        String attrPath = (String)attributes.elementAt(i);
        TreeNode attrNode = (TreeNode)pathTree.get(attrPath);
        PathInfo attrInfo = (PathInfo)attrNode.getValue();
        output.append("\t" + extractName(attrPath) + "\tCDATA");

        // required only if the attribute occurs as often as its element
        int aCount = attrInfo.occursCount;
        if (aCount == ppathCount) {
          output.append("\t#REQUIRED\n");
        } else {
          output.append("\t#IMPLIED\n");
        }
      }
      output.append(">\n");
    }

    // inspect and print the elements' definitions
    output.append("\n");
    if (elements.size() > 0) {
      int s = elements.size();
      for (int i=0; i<s; i++) {
        String elementPath = (String)elements.elementAt(i);
        TreeNode elementNode = (TreeNode)pathTree.get(elementPath);
        // Child declarations follow the parent's ATTLIST, in child order.
        String elementDTD = genDTDFor(elementNode,ppathCount);
        if (elementDTD.length()>0) {
          output.append(elementDTD);
        }
      }
    }

    return output.toString();
  }




  /**
   * spcount is the occurrence count of the enclosing element (1 for roots) and tabs is the indent
   * level. Child definitions are nested inline three levels deeper.
   */
  private String genXSDFor(TreeNode node, int spcount, int tabs) {
    PathInfo pathInfo = (PathInfo)node.getValue();
    String xPath = pathInfo.xpath;

    Collection childPaths = node.getChildren();
    if (childPaths == null) {
      // don't generate a definition in this case
      return "";
    }

    Vector attributes = new Vector();
    StringBuffer output = new StringBuffer();

    int ppathCount = pathInfo.occursCount;

    // The complexType is built in seq and attached only if the element has children or attributes.
    // Otherwise the element is self-closed with type xs:string and seq is discarded.
    StringBuffer seq = new StringBuffer(indent(tabs+1)+"<xs:complexType");

    if (pathInfo.hasMixedContents) {
      seq.append(" mixed=\"true\">\n");
    } else {
      seq.append(">\n");
    }

    int seqLen=0;

    // iterate
    Iterator c = childPaths.iterator();
    while (c.hasNext()) {
      TreeNode childNode = (TreeNode)c.next();
      PathInfo childNodeInfo = (PathInfo)childNode.getValue();
      String cPath = childNodeInfo.xpath;
      if (isAttribute(cPath)) {
        attributes.add(cPath);
      }
      else {
        int cpathCount = childNodeInfo.occursCount;
        if (seqLen == 0) {
          seq.append(indent(tabs+2)+"<xs:sequence>\n");
        }
        String elmDef = genXSDFor(childNode,ppathCount,tabs+3);
        seq.append(elmDef);

        seqLen++;
      }
    }

    output.append(indent(tabs)+"<xs:element name=\"" + extractName(xPath) + "\" ");

    if ((seqLen == 0) && (attributes.size() == 0)) {
      output.append("type=\"xs:string\" ");
    }

    // Bounds come from comparing counts. With the parent seen 2 times, a child seen 2 times gets
    // 1..1, 4 times 0..unbounded, 1 time 0..1. A top-level element (tabs 1) takes none: XML
    // Schema allows no bounds there.
    if (tabs > 1) {
      if (ppathCount == spcount) {
        output.append(" minOccurs=\"1\" ");
      }
      else {
        output.append(" minOccurs=\"0\" ");
      }

      if (ppathCount > spcount) {
        output.append(" maxOccurs=\"unbounded\" ");
      }
      else {
        output.append(" maxOccurs=\"1\" ");
      }
    }

    if ((seqLen == 0) && (attributes.size() == 0)) {
      output.append("/");
    }
    output.append(">\n");

    if (seqLen > 0) {
      seq.append(indent(tabs+2)+"</xs:sequence>\n");
    }

    if (attributes.size() > 0) {
      int s = attributes.size();
      for (int i=0; i<s; i++) {
        String attrPath = (String)attributes.elementAt(i);
        TreeNode attrNode = (TreeNode)pathTree.get(attrPath);
        PathInfo attrInfo = (PathInfo)attrNode.getValue();
        seq.append(indent(tabs+2)+"<xs:attribute name=\"" + extractName(attrPath) + "\" type=\"xs:string\" ");

        int acount = attrInfo.occursCount;
        // Required only when the attribute appears as often as its element occurs.
        if (acount == ppathCount) {
          seq.append("use=\"required\"");
        }
        else {
          seq.append("use=\"optional\"");
        }
        seq.append("/>\n");
      }
    }

    seq.append(indent(tabs+1)+"</xs:complexType>\n");
    if ((seqLen > 0) || (attributes.size() > 0)) {
      seq.append(indent(tabs)+"</xs:element>\n");
      output.append(seq.toString());
    }

    return output.toString();
  }



  //-----------------------------------------------------------------------

  /**
   * This class is used to store the information associated with each
   * node of the schema inference model.
   */
  private class PathInfo {
    String xpath;
    /**
     * Counts start tags for element paths and element occurrences carrying the attribute for
     * attribute paths, over all parsed files.
     */
    int occursCount;
    int parentPosAvg;
    int numOfAttrs;
    boolean hasMixedContents;
    public PathInfo(String xpath) {
      this.xpath = xpath;
      occursCount = 0;
      parentPosAvg = 0;
      numOfAttrs = 0;
      hasMixedContents = false;
    }
  }

  private boolean isAttribute(String path) {
    int lastSlash = path.lastIndexOf("/");
    if ((lastSlash >= 0) && (lastSlash <= path.length()-2)) {
      if (path.charAt(lastSlash+1) == '@') {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  private String extractName(String path) {
    int lastSlash = path.lastIndexOf("/");
    if (lastSlash < 0) {
      return path;
    }

    String name = path.substring(lastSlash+1);
    if (name.startsWith("@")) {
      return name.substring(1);
    } else {
      return name;
    }
  }

  private class PathComparator implements Comparator {
    PathComparator() {
    }
    public int compare(Object o1, Object o2) {
      String xpath1 = (String)o1;
      String xpath2 = (String)o2;

      StringTokenizer st1 = new StringTokenizer(xpath1,"/");
      StringTokenizer st2 = new StringTokenizer(xpath2,"/");

      int pathElm1 = st1.countTokens();
      int pathElm2 = st2.countTokens();
      if (pathElm1 != pathElm2) {
        return pathElm1 - pathElm2;
      }
      int j=0; // iterator of st2
      for (int i=0; i<pathElm1 && j<pathElm2; i++, j++) {

        String elm1 = st1.nextToken();
        String elm2 = st2.nextToken();

        int c = elm1.compareTo(elm2);
        if (c != 0) {
          return c;
        }
      } // for
      return pathElm1 - pathElm2;
    }
  }

  private class ChildPathComparator implements Comparator {
    ChildPathComparator() {
    }
    public int compare(Object o1, Object o2) {
      TreeNode tn1 = (TreeNode)o1;
      TreeNode tn2 = (TreeNode)o2;
      PathInfo pi1 = ((PathInfo)tn1.getValue());
      PathInfo pi2 = ((PathInfo)tn2.getValue());

      String xpath1 = pi1.xpath;
      String xpath2 = pi2.xpath;

      int pos1 = pi1.parentPosAvg/pi1.occursCount; // average pos
      int pos2 = pi2.parentPosAvg/pi2.occursCount;

      boolean isAttr1 = isAttribute(xpath1);
      boolean isAttr2 = isAttribute(xpath2);

      // WHAT IS THE RIGHT THING TO DO WHEN THE POSITION HAS THE SAME AVERAGE PARENT?

      if (isAttr1 && isAttr2) {
        return pos2-pos1;
      }
      if (isAttr1 && !isAttr2) {
        return -1;
      }
      if (!isAttr1 && isAttr2) {
        return 1;
      }

      return pos1 - pos2;
    }
  }

  /**
   * Use this for testing only
   */
  public static void main(String[] args) throws Exception {

    // Every argument is a file name, and all files are parsed into one model before the XSD is
    // printed.
    SchXtractor xtractor = new SchXtractor(args);

    String xsd = xtractor.produceXSD();

    System.out.print(xsd);
  }

}
