package com.ibm.clio.queryGeneration.xml.xsltMinimalUnion;

/**
 * Runs a pair of XSLT scripts on a source document.
 */
public class XSLTTransformer {

	public XSLTTransformer() {
	}

	/**
	 * Applies xslt1, then xslt2, to the document in inputFileName, writes the result to
	 * storageFileName and returns it.
	 */
	public String transform(String inputFileName, String xslt1, String xslt2, String storageFileName) throws Exception {
		throw new UnsupportedOperationException("not written yet");
	}
}
