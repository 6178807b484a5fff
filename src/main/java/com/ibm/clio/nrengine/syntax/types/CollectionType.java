/*
 * The base of collection types, which keeps the element type as child 0. Equality and hashing both
 * depend on that element.
 */
package com.ibm.clio.nrengine.syntax.types;

/**
 * A collection of elements of one type, kept as child 0.
 */
abstract public class CollectionType extends Type implements Cloneable {

	public CollectionType(Type elem) {
		super(null, null, null, 0);
		addChild(elem);
	}

	public Type getCollectionType() {
		return (Type) getChild(0);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof CollectionType))
			return false;
		return getCollectionType().equals(((CollectionType) obj).getCollectionType());
	}

	@Override
	public int hashCode() {
		// The hash is the complement of the element type's hash, so collections with equal element
		// hashes hash alike.
		return ~getCollectionType().hashCode();
	}
}
