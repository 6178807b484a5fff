package com.ibm.clio.nrengine;

import java.util.Comparator;

/**
 * Orders ValueCorrespondences so that those sharing a target prefix (up to the last set or
 * choice step) and a source prefix come out next to each other: by the internal target prefix,
 * then the source prefix (only a VC with one source has one), then the full internal target path.
 */
public class VCComparatorByTarget implements Comparator
{
	public VCComparatorByTarget()
	{
	}
	
	public int compare(Object o1, Object o2)
	{
		IValueCorrespondence vc1 = ((ValueCorrespondence)o1).getVC();
		IValueCorrespondence vc2 = ((ValueCorrespondence)o2).getVC();
		int c = prefix(vc1.getTargetPath()).compareTo(prefix(vc2.getTargetPath()));
		if (c != 0)
			return c;
		c = sourcePrefix(vc1).compareTo(sourcePrefix(vc2));
		if (c != 0)
			return c;
		return vc1.getTargetPath().compareTo(vc2.getTargetPath());
	}
	
	private String sourcePrefix(IValueCorrespondence vc)
	{
		if (vc.getSourcePaths().size() != 1)
			return "";
		return prefix(vc.getSourcePath(0));
	}
	
	/**
	 * The path up to its last "*" step, or to the end of the step after its last "#"; the whole
	 * path when it has neither (as IEngine.clusterAddVCs cuts it).
	 */
	private String prefix(String path)
	{
		int sharpIndex = path.lastIndexOf("#");
		if (sharpIndex >= 0)
		{
			sharpIndex = path.indexOf("/", sharpIndex+2);
			if (sharpIndex < 0)
				sharpIndex = path.length();
		}
		int end = Math.max(path.lastIndexOf("*"), sharpIndex);
		if (end < 0)
			return path;
		return path.substring(0, end);
	}
}

// EOF
