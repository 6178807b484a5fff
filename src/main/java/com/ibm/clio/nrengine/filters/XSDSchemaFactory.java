/*
 * Builds an XSDSchemaImpl from a file name or a URL string.
 */
package com.ibm.clio.nrengine.filters;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.EngineException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class XSDSchemaFactory {
	
	public static XSDSchema createSchema(Engine engine, String schemaFileName) throws MalformedURLException, IOException, EngineException {
		File f = new File(schemaFileName);
		URL schemaURL = null;
		// An existing local file wins; any other string is parsed as a URL, which throws
		// MalformedURLException when it is not one.
		if( f.exists() ){
			schemaURL = f.toURL();
		}
		else {
			schemaURL = new URL(schemaFileName);
		}
		return createSchema(engine, schemaURL );
	}
	
	public static XSDSchema createSchema(Engine engine, URL schemaURL) throws IOException, EngineException {
		return new XSDSchemaImpl(engine, schemaURL);
	}

}
