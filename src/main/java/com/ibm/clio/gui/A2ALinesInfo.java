package com.ibm.clio.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * A line from a source tree cell (left) to a target tree cell (right), drawn over the split pane
 * that holds both trees. The end points are set in split pane coordinates before every draw.
 */
class A2ALinesInfo {

	protected JDrawableSplitPane splitPane;

	protected Color lineColor = Color.black;
	protected Color shadowColor = Color.gray;
	protected Stroke stroke = new BasicStroke(1.0f);

	// false: the line is not drawn (e.g. one of its nodes is not in the tree)
	protected boolean mustDraw = true;

	// start (right end of the source cell) and end (left end of the target cell):
	protected int realXS, realYS, realXE, realYE;
	// curve control offset:
	protected int deltaX;
	// middle point, where the block sits:
	protected int iX, iY;

	private boolean selected = false;

	public A2ALinesInfo() {
	}

	public A2ALinesInfo(JDrawableSplitPane sPane) {
		splitPane = sPane;
	}

	protected void setSelected(boolean isSelected) {
		selected = isSelected;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * The line starts at the right end of the source cell and ends at the left end of the target
	 * cell, at their middle heights kept inside the visible part of each tree.
	 */
	public void setEndPoints(Rectangle leftViewRect, Rectangle rightViewRect, Rectangle leftCellRect,
			Rectangle rightCellRect) {
		realXS = Math.min(leftCellRect.x + leftCellRect.width, leftViewRect.x + leftViewRect.width);
		realYS = clamp(leftCellRect.y + leftCellRect.height / 2, leftViewRect);
		realXE = Math.max(rightCellRect.x, rightViewRect.x);
		realYE = clamp(rightCellRect.y + rightCellRect.height / 2, rightViewRect);
		deltaX = (realXE - realXS) / 3;
		iX = (realXS + realXE) / 2;
		iY = (realYS + realYE) / 2;
	}

	private int clamp(int y, Rectangle view) {
		if (y < view.y)
			return view.y;
		if (y > view.y + view.height)
			return view.y + view.height;
		return y;
	}

	public void drawLine(Graphics2D g2) {
		g2.setStroke(stroke);
		g2.setColor(lineColor);
		g2.drawLine(realXS, realYS, realXE, realYE);
	}

	public void drawShadow(Graphics2D g2) {
		g2.setColor(shadowColor);
		g2.drawLine(realXS, realYS + 1, realXE, realYE + 1);
	}

	public void drawBlock(Graphics2D g2) {
		g2.setColor(lineColor);
		g2.fillRect(iX - 2, iY - 2, 5, 5);
	}

	public void drawLabel(Graphics2D g2) {
	}

	public void drawEndPoint(Graphics2D g2) {
		g2.setStroke(new BasicStroke(1.0f));
		g2.setColor(lineColor);
		g2.drawLine(realXE - 7, realYE, realXE, realYE);
		g2.drawLine(realXE - 4, realYE - 2, realXE, realYE);
		g2.drawLine(realXE - 4, realYE + 2, realXE, realYE);
	}
}
