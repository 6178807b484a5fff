package com.ibm.clio.util;

/**
 * The engine's ordered set (com.ibm.clio.nrengine.util.OSet) under the name SchemaManager uses.
 */
public class OSet extends com.ibm.clio.nrengine.util.OSet {

    public OSet(int initialCapacity) {
        super(initialCapacity);
    }
}
