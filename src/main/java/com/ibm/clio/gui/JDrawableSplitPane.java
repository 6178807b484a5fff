package com.ibm.clio.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JSplitPane;

/**
 * The split pane holding the source tree (left) and the target tree (right). After painting its
 * children it lets the schema viewer draw the correspondence lines over them, with coordinates
 * computed afresh at every paint. It is the painting origin of its children, so a repaint of
 * any row repaints the lines too.
 */
public class JDrawableSplitPane extends JSplitPane {

	protected SchemaViewer viewer;

	public JDrawableSplitPane(SchemaViewer viewer, Component left, Component right) {
		super(JSplitPane.HORIZONTAL_SPLIT, left, right);
		this.viewer = viewer;
		setContinuousLayout(true);
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (viewer == null)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			viewer.paintLines(g2);
		} catch (RuntimeException e) {
			// a half-updated model must not break painting
			e.printStackTrace();
		} finally {
			g2.dispose();
		}
	}

	protected boolean isPaintingOrigin() {
		return true;
	}

	/**
	 * Draws one line between two cells given with their visible areas, all in this pane's
	 * coordinates.
	 */
	public void drawLine(Graphics2D g2, A2ALinesInfo line, Rectangle leftViewRect,
			Rectangle rightViewRect, Rectangle leftCellRect, Rectangle rightCellRect) {
		if (!line.mustDraw)
			return;
		line.setEndPoints(leftViewRect, rightViewRect, leftCellRect, rightCellRect);
		g2.setStroke(line.stroke);
		line.drawShadow(g2);
		g2.setStroke(line.stroke);
		line.drawLine(g2);
		line.drawBlock(g2);
		line.drawLabel(g2);
		line.drawEndPoint(g2);
	}
}
