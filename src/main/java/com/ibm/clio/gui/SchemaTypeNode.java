package com.ibm.clio.gui;

import com.ibm.clio.db.SchemaWrapper;
import com.ibm.clio.nrengine.syntax.types.Type;

/**
 * The top node of one schema in a schema tree. It knows the schema wrapper it shows, which the
 * nodes below it find by walking up to it.
 */
public class SchemaTypeNode extends NestedTreeNode {

    /** The wrapper of the schema shown */
    protected SchemaWrapper schemaWrapper;


    public SchemaTypeNode(String name, Type type, SchemaWrapper wrapper) {
        super(name, type);
        this.schemaWrapper = wrapper;
    }


    public boolean isSchemaNode() {
        return true;
    }


    public SchemaWrapper getSchema() {
        return schemaWrapper;
    }

} // SchemaTypeNode
