package com.ibm.clio.nrengine.core;

import java.util.Vector;

/**
 * The homs of one VC plan: one Hom per source path, in the order of the VC's source paths, and
 * the target path's Hom last.
 */
public class HomomorphismList extends Vector {

	public HomomorphismList() {
		super();
	}
}
