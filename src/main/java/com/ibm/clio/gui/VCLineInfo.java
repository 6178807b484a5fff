/*
 * Holds the drawing style and the source and target paths of one value-correspondence line. An
 * inferred line is dotted and 3 wide, any other is solid and 1 wide, and highlighting adds 1. Only
 * lines that are not inferred draw a shadow.
 */
package com.ibm.clio.gui;

import com.ibm.clio.nrengine.ValueCorrespondence;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Vector;

class VCLineInfo extends A2ALinesInfo {
	boolean wasInferred;
	boolean isSuggested;
	boolean isHighlighted;
	public VCLineInfo(JDrawableSplitPane sPane, Object vc,boolean selected,boolean wasInferred) {
		super();
		this.wasInferred= wasInferred;
		this.isHighlighted=selected;
		this.splitPane=sPane;
		
		lineColor=Color.blue;
		shadowColor=Color.gray;
		mustDraw=true;
		// For example, an inferred, selected line gets width 3 + 1 = 4, and a plain, unselected
		// one gets 1.
		float strokeSize = (wasInferred ? 3 : 1);
		if (isHighlighted) strokeSize+=1;
		if (wasInferred) {
			lineColor=new Color(0,0,255);
			float dash1[] = {0.0f, 4.0f, 0.0f, 4.0f};
			stroke = new BasicStroke(strokeSize,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND,0.0f,dash1,0.0f);
		} else 
		stroke = new BasicStroke(strokeSize);
	
		// The paths are only filled in when vc is a ValueCorrespondence; for any other object both
		// fields stay null.
		if (vc instanceof ValueCorrespondence) {
			ValueCorrespondence valueCorr = (ValueCorrespondence)vc;
			sourceXPaths = valueCorr.getSourcePaths();
			targetXPath= valueCorr.getTargetPath();
		}
	}
	Vector sourceXPaths ;
	String targetXPath ;
	public void drawShadow(Graphics2D g2) {
		if (!wasInferred) super.drawShadow(g2);
	}
	/**
	 * Lists each source path after a tab, then the target path on its own line.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("VCLI:\n");
		buf.append("sources:\t");
		for (int i=0;i<sourceXPaths.size();i++)
			buf.append("\t"+sourceXPaths.elementAt(i));
		buf.append("\n target: \t"+targetXPath);
		return buf.toString();
	}
}
