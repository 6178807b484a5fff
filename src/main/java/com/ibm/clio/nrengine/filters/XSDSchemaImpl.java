package com.ibm.clio.nrengine.filters;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.EngineCallBackInterface;
import com.ibm.clio.nrengine.EngineException;
import com.ibm.clio.nrengine.syntax.meta.Statements;
import com.ibm.clio.nrengine.util.OSet;
import com.ibm.clio.nrengine.util.Pair;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * XSDSchemaImpl represents a parsed XML Schema document. It is aware of
 * namespaces, targetnamespaces and other aspects of the parsed schema.
 * 
 */
public class XSDSchemaImpl implements XSDSchema {

	private static final boolean debug = false;

	private static final boolean debugNS = false;

	public static final String XMLSchemaNamespace = "http://www.w3.org/2001/XMLSchema";

	Vector/* <String> */targetNS; // target namespaces

	HashMap/* <String, String> */nsPrefixes = new HashMap(); // maps prefixes to
															// namespace names.

	Node schemaNode; // the parsed schema root node

	Node nsdRoot; // the root node of the NSD Dom Tree before translation

	XSDFilter filter; // the filter used to construct this schema

	List rootElements; // root elements of this schema.

	Vector/* <URL> */includedFiles; // included files

	URL schemaURL; // URL of this schema

	XSDConstraintManager constrMgr;

	/**
	 * Create an unitialized XSDSchemaImpl object.
	 */
	XSDSchemaImpl() {
		targetNS = new Vector/* <String> */(5);
		nsdRoot = null;
		constrMgr = new XSDConstraintManager();
		includedFiles = new Vector();
	}

	/**
	 * Create a new XSDSchemaImpl from the schema at URL <code>schemaURL</code>
	 * using engine <code>engine</code>. A WSDLFilter is used for URLs ending in
	 * "wsdl" or "wsd", an XSDFilter otherwise, to load and parse the schema.
	 * 
	 * @param engine
	 *            [In] engine passed to the filter
	 * @param schemaURL
	 *            [In] URL of the schema to load
	 * @throws IOException
	 * @throws EngineException
	 */
	public XSDSchemaImpl(Engine engine, URL schemaURL) throws IOException, EngineException {

		// The no-arg constructor must run first, because the filter below receives this object
		// before the schema is loaded, and findRootElements needs includedFiles to exist.
		this();

		// The suffix test runs on the whole lowercased URL text, so "A.WSDL" uses WSDLFilter but
		// "a.wsdl?x=1" falls to XSDFilter. The "wsd" test is separate because "wsdl" does not end
		// in "wsd".
		if (schemaURL.toString().toLowerCase().endsWith("wsdl") || schemaURL.toString().toLowerCase().endsWith("wsd")) {
			filter = new WSDLFilter(engine, this);
		} else {
			filter = new XSDFilter(engine, this);
		}

		this.schemaURL = schemaURL;
		// The schema must be loaded before its root elements are searched. The same includedFiles
		// vector is later passed to translate in loadSchemaRoot.
		schemaNode = filter.loadSchema(schemaURL);
		rootElements = filter.findRootElements(schemaNode, includedFiles);
	}

	/**
	 * Get the URL of the loaded XML schema.
	 * 
	 * @return URL of the schema document
	 */
	public URL getURL() {
		return schemaURL;
	}

	/**
	 * Get the root elements of this schema.
	 * 
	 * @return List of the root elements of this schema.
	 */
	public List getRootElements() {
		return rootElements;
	}

	/**
	 * Load the schema definition from this schema creating a new schema
	 * definition. The specified element <code>rootElementName</code> becomes the
	 * NaturalRewrite Engine schema element with name <code>desiredName</code>.
	 * 
	 * @param rootElementName
	 *            [In] root element to load.
	 * @param desiredName
	 *            [In] desired schema name.
	 * @param isSourceOrTarget
	 *            [In] whether this is a source or target schema.
	 * @param ignoreConstraints
	 *            [In] whether or not to ignore schema constraints
	 * @param callBack
	 *            [In] callBack for progress reporting, may be null
	 * @return A pair containing the statements and the schema constraints.
	 * @throws EngineException
	 */
	public Pair loadSchemaRoot(String rootElementName, String desiredName, int isSourceOrTarget, boolean ignoreConstraints,
			EngineCallBackInterface callBack) throws EngineException {

		if (callBack != null) {
			callBack.progressReport("Parsing schema...");
		}

		// This set is created fresh on every call so that translate and createProgram share it
		// without carrying recursive types over from earlier calls.
		OSet recursiveTypes = new OSet();

		// first step is to run the NSD processor to create a NSD Dom tree from
		// the referenced schema element rootElementName
		nsdRoot = filter.translate(schemaNode, rootElementName, desiredName, includedFiles, ignoreConstraints, recursiveTypes);

		// second step is to run the Dom2ApiSchemaTranslator to convert the NSD
		// to statements.
		if (callBack != null) {
			callBack.progressReport("Creating statements...");
		}

		// Each call overwrites nsdRoot, so getProcessedSchema reflects only the most recent
		// loadSchemaRoot.
		Dom2ApiSchemaTranslator translator = new Dom2ApiSchemaTranslator();
		Statements stmts = translator.createProgram(nsdRoot, isSourceOrTarget, recursiveTypes);

		// createSchemaConstraints receives all three vectors already created. Callers get this
		// array of length 3 as the second element of the returned Pair.
		Vector[] constraints = new Vector[3];
		constraints[0] = new Vector();
		constraints[1] = new Vector();
		constraints[2] = new Vector();
		translator.createSchemaConstraints(constraints, nsdRoot, isSourceOrTarget);

		return new Pair(stmts, constraints);

	}

	/**
	 * Get the Dom Node of the original XSSchema definition.
	 * 
	 * @return A Dom node representing the XMLSchema definition
	 */
	public Node getSchemaNode() {
		return schemaNode;
	}

	/**
	 * Get the NSD Dom tree created from the XSSchema elements during the
	 * translation process.
	 * 
	 * @return A Dom node representing the NSD DomTree.
	 */
	public Node getProcessedSchema() {
		return nsdRoot;
	}

	void setProcessedSchema(Node root) {
		nsdRoot = root;
	}

	public XSDConstraintManager getConstraintManager() {
		return constrMgr;
	}

	/**
	 * Compare two XSDName's for equality by taking into account namespace
	 * prefixes, target namespaces for compilation units.
	 * 
	 * @param name1
	 *            [In] name to compare
	 * @param name2
	 *            [In] name to compare
	 * @return true if the two names are the same, false otherwise
	 */
	protected boolean compare(XSDName name1, XSDName name2) {
		// names are the same, return TRUE.
		if (name1.getFullName(this).equals(name2.getFullName(this)))
			return true;

		// same short names?
		if (!name1.getName().equals(name2.getName()))
			return false;

		// Once the short names match, any two URIs that are both registered target namespaces
		// count as equal, even if they differ. For example, with targets A and B registered, A:x
		// and B:x compare true.
		String nsURI1 = name1.getNSURI(this);
		String nsURI2 = name2.getNSURI(this);

		// in same targetnamespace?
		if (targetNS.contains(nsURI1) && targetNS.contains(nsURI2))
			return true;

		return false;
	}

	/**
	 * Get the namespace URI associated with the given name in the current
	 * schema object. This may return null in the event no association was ever
	 * made.
	 * 
	 * @param name
	 *            [In] name to query
	 * @return associated namespace URI
	 */
	protected String getURIFor(XSDName name) {
		// Returns null for a prefix that was never registered or was dropped by resetNamespaces.
		return (String) nsPrefixes.get(name.getNSPrefix());
	}

	/**
	 * Reset all namespace prefixes.
	 */
	protected void resetNamespaces() {
		// This replaces the map instead of clearing it, so every prefix association, including the
		// default, is lost.
		nsPrefixes = new HashMap();
	}

	/**
	 * Register a new target namespace with this XSDSchemaImpl object.
	 * 
	 * @param name
	 *            [In] namespace URI to register.
	 */
	protected void registerTargetNS(String name) {
		// Duplicates are not filtered, so registering the same URI twice stores it twice.
		targetNS.add(name);
		// replace the default namespace only when it is the XMLSchema namespace
		String registeredURI = (String) nsPrefixes.get("");
		// The default namespace is rebound to the target only when one is already registered and
		// equals the XMLSchema namespace. With no default registered, nothing is added.
		if (registeredURI != null && isXMLSchemaName(registeredURI)) {
			nsPrefixes.put("", name);
		}
	}

	/**
	 * Register a namespace association with this schema.
	 * 
	 * @param prefix
	 *            [In] namespace prefix
	 * @param URI
	 *            [In] namespace URI
	 * @return true if no prior association was registered or the prior one has
	 *         the same URI, false otherwise.
	 */
	protected boolean registerXMLNS(String prefix, String URI) {

		if (nsPrefixes == null)
			nsPrefixes = new HashMap();

		String registeredURI = (String) nsPrefixes.get(prefix);

		// already registered a URI for this prefix
		if (registeredURI != null) {
			// The first registration wins. A conflicting URI is reported with false and does not
			// replace the stored one.
			return registeredURI.equals(URI);
		}
		// register new URI
		nsPrefixes.put(prefix, URI);
		return true;
	}

	/**
	 * Register a default namespace to use with this schema.
	 * 
	 * @param URI
	 *            [In] namespace URI to use by default
	 * @return true if no prior namespace URI was registered or the prior one is
	 *         the same, false otherwise.
	 */
	protected boolean registerDefaultNS(String URI) {
		return registerXMLNS("", URI);
	}

	/**
	 * Is this namespace URI the XMLSchema namespace?
	 * 
	 * @param uri
	 *            [In] namespace URI to check.
	 * @return true if this is the XMLSchema namespace, false otherwise.
	 */
	protected boolean isXMLSchemaName(String uri) {
		// The comparison is exact, so a URI with a trailing slash does not match.
		return uri.equals(XMLSchemaNamespace);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(new StringBuffer().append("Root Elements   : \n").append(rootElements).toString());
		buf.append(new StringBuffer().append("\nTarget namepaces: ").append(targetNS).toString());
		buf.append(new StringBuffer().append("\nSchema Node     : ").append(schemaNode).toString());
		return buf.toString();
	}
}
