/*
 * Wraps an XML Schema file as a schema source. The constructor takes the schema's display name
 * from the file name, minus its last extension. After the superclass load succeeds, loadSchema
 * walks the first loaded top-level type with a visitor to list its top-level collections, and
 * selects all of them. getSchemaName returns the derived name, and getStateDump joins it with the
 * type, file and selected root into one tab-separated line.
 */
package com.ibm.clio.db;

import com.ibm.clio.ClioModel;
import com.ibm.clio.nrengine.EngineCallBackInterface;
import com.ibm.clio.nrengine.EngineException;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.types.Type;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class XMLSchemaWrapper extends SchemaWrapper
{
	ClioModel model;
	

	public XMLSchemaWrapper(String filename, SchemaManager manager)
	{
		super(filename, XML_SCHEMA, manager);
		this.filename = filename;

		File f = new File(filename);
		
		actualSchemaName = f.getName();
		// For "data/po.v2.xsd" this yields "po.v2"; a name without a dot is kept whole.
		int dotPos = actualSchemaName.lastIndexOf(".");
		
		if (dotPos >= 0)
			actualSchemaName = f.getName().substring(0, dotPos);
		
		instance = new InstanceWrapper(this);
	} 


	public int openSchema()
		throws IOException, EngineException
	{
		return super.openSchema();
	}

	public int loadSchema(int side, String rootElement, 
						Context ctx, EngineCallBackInterface callBack) {
		int status = super.loadSchema(side, rootElement, callBack);
		// Return before scanning when the base load reports a show-stopping status.
		if (SchemaManager.showStopper(status))
			return status;

		// Now scan the schema for collections
		String schemaName = new String((String)theSchema.keyAt(0));
		Type schemaType = (Type)theSchema.elementAt(0);
		TopLevelCollectionsVisitor tlcv = new TopLevelCollectionsVisitor();
		// The visitor receives the schema name and context packed into this two-slot array.
		Object[] data = new Object[2];
		data[0] = schemaName;
		data[1] = ctx;
		availableCollections = (Vector) schemaType.accept(tlcv, data);
				
		// A separate Vector, so changing the selection leaves availableCollections intact.
		selectedCollections = new Vector(availableCollections);
		
		return status;
	}

	public String toString()
	{
		return new StringBuffer("XML: ").append(getActualSchemaName()).toString();
	}

	public String getSchemaName()
	{
		return getActualSchemaName();
	}


	public String getStateDump()
	{
		StringBuffer buf = new StringBuffer();
		
		// Print schema type name
		buf.append("XML\t");
		
		// Print my real schema name (post-load)
		buf.append(new StringBuffer(String.valueOf(getSchemaName())).append("\t").append(filename).toString());
		
		// Print root
		buf.append(new StringBuffer("\t").append(getSelectedRoot().trim()).toString());

		return buf.toString();

	}
}
