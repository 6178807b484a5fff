package com.ibm.clio.nrengine.syntax.meta;

import com.ibm.clio.nrengine.syntax.Node;

/**
 * Base of the tableaux: AtomicTableau and AtomicConstraint.
 */
abstract public class Tableau extends Node {
}
