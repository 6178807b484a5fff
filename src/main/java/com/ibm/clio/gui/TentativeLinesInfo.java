package com.ibm.clio.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

class TentativeLinesInfo extends A2ALinesInfo {
	public TentativeLinesInfo(JDrawableSplitPane sPane) {
		super(sPane);
		lineColor = Color.lightGray;
		shadowColor=Color.lightGray;
		// Dashes of zero length with round caps come out as dots spaced 4 units apart.
		float dash1[] = {0.0f, 4.0f, 0.0f, 4.0f};

		stroke = new BasicStroke(4.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND,0.0f,dash1,0.0f);
	}
	
	public void setEndPoints(Rectangle src, Rectangle tgt, Rectangle srcRect, Rectangle tgtRect){
		super.setEndPoints(src, tgt, srcRect, tgtRect);
		iY -=  2;
		realYE -= 2;

	}
	
	public void drawLine(Graphics2D g2) {
		realYS -=2;
		super.drawLine(g2);
	}
	public void drawShadow(Graphics2D g2) {

	}
	public void drawBlock(Graphics2D g2) {

	}	
	public void drawLabel(Graphics2D g2) {

	}
	public void drawEndPoint(Graphics2D g2) {
		super.drawEndPoint(g2);
		
	}

}
