package com.ibm.clio.nrengine.syntax.meta;

import com.ibm.clio.nrengine.syntax.Node;

/**
 * Base of the statements of a Statements list.
 */
abstract public class Statement extends Node {
}
