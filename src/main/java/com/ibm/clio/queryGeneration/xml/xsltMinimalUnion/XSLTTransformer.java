package com.ibm.clio.queryGeneration.xml.xsltMinimalUnion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runs a pair of XSLT scripts on a source document.
 */
public class XSLTTransformer {

	public XSLTTransformer() {
	}

	/**
	 * Applies xslt1, then xslt2, to the document in inputFileName, writes the result to
	 * storageFileName and returns it. The scripts are texts; without a second script, the first
	 * alone is applied.
	 */
	public String transform(String inputFileName, String xslt1, String xslt2, String storageFileName) throws Exception {
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer first = factory.newTransformer(new StreamSource(new StringReader(xslt1)));
		StreamSource input = new StreamSource(new File(inputFileName));
		StringWriter result = new StringWriter();
		if (xslt2 == null || xslt2.length() == 0) {
			first.transform(input, new StreamResult(result));
		}
		else {
			DOMResult mid = new DOMResult();
			first.transform(input, mid);
			Transformer second = factory.newTransformer(new StreamSource(new StringReader(xslt2)));
			second.transform(new DOMSource(mid.getNode()), new StreamResult(result));
		}
		Writer writer = new OutputStreamWriter(new FileOutputStream(storageFileName), "UTF-8");
		writer.write(result.toString());
		writer.close();
		return result.toString();
	}
}
