package com.ibm.clio.nrengine.pcutil;

import com.ibm.clio.nrengine.chase.CanDB;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.exp.Path;
import com.ibm.clio.nrengine.syntax.exp.VC;

import java.util.Vector;

/**
 * A VC compiled for matching: one canonical database per source path, in the order of
 * getSourcePaths(), and one for the target path.
 */
public class CompiledVC {

	public Vector _srcCanDBs;
	public CanDB _trgCanDB;

	public CompiledVC() {
		_srcCanDBs = new Vector();
		_trgCanDB = null;
	}

	public void build(VC vc, Context ctx, int maxRecDepth) {
		Vector srcPaths = vc.getSourcePaths();
		Vector srcCanDBs = new Vector();
		for (int i = 0, imax = srcPaths.size(); i < imax; i++) {
			CanDB db = new CanDB();
			db.build((Path) srcPaths.elementAt(i), ctx, maxRecDepth);
			srcCanDBs.addElement(db);
		}
		CanDB trgDB = new CanDB();
		trgDB.build(vc.getTargetPath(), ctx, maxRecDepth);
		_srcCanDBs = srcCanDBs;
		_trgCanDB = trgDB;
	}
}
