package com.ibm.clio.nrengine.syntax.types;

/**
 * Names of the atomic types. The position in NAMES is the id of an AtomicType; XSDFilter compares
 * XML Schema built-in type names with the first 46 entries, so their order must stay.
 */
public class TypeConstants {

	public static final String[] NAMES = {
		"string",             // 0
		"normalizedString",   // 1
		"token",              // 2
		"byte",               // 3
		"unsignedByte",       // 4
		"base64Binary",       // 5
		"hexBinary",          // 6
		"integer",            // 7
		"positiveInteger",    // 8
		"negativeInteger",    // 9
		"nonNegativeInteger", // 10
		"nonPositiveInteger", // 11
		"int",                // 12
		"unsignedInt",        // 13
		"long",               // 14
		"unsignedLong",       // 15
		"short",              // 16
		"unsignedShort",      // 17
		"decimal",            // 18
		"float",              // 19
		"double",             // 20
		"boolean",            // 21
		"time",               // 22
		"dateTime",           // 23
		"duration",           // 24
		"date",               // 25
		"gMonth",             // 26
		"gYear",              // 27
		"gYearMonth",         // 28
		"gDay",               // 29
		"gMonthDay",          // 30
		"Name",               // 31
		"QName",              // 32
		"NCName",             // 33
		"anyURI",             // 34
		"language",           // 35
		"ID",                 // 36
		"IDREF",              // 37
		"IDREFS",             // 38
		"ENTITY",             // 39
		"ENTITIES",           // 40
		"NOTATION",           // 41
		"NMTOKEN",            // 42
		"NMTOKENS",           // 43
		"char",               // 44
		"image",              // 45
		"any"                 // 46, the label of AnyType
	};

	public static final int STRING = 0;
	public static final int BOOLEAN = 21;
	public static final int ANY = 46;

	/**
	 * The id of the atomic type with the given name, or -1.
	 */
	public static int indexOf(String name) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name))
				return i;
		}
		return -1;
	}
}
