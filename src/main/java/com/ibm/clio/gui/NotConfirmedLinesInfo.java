/*
 * Draws a suggested, not yet confirmed value correspondence as a curved arrow from source to
 * target, shaded gray by its confidence. The constructor derives colours, a percentage formatter
 * and a dashed stroke from the SuggestedValueCorrespondence. setSelected swaps the stroke, and the
 * draw methods use the endpoint coordinates and deltaX inherited from A2ALinesInfo.
 */
package com.ibm.clio.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

class NotConfirmedLinesInfo extends A2ALinesInfo {

    Vector sourceXPaths;

    String targetXPath;

    Color lineColor;

    Color shadowColor;

    boolean drawConfidence;

    DecimalFormat confFormat;

    float confidence;

    public NotConfirmedLinesInfo(JDrawableSplitPane sPane, Object corr,
            boolean isSelected, boolean drawConfidence) {
        splitPane = sPane;
        lineColor = Color.blue;
        shadowColor = Color.gray;
        mustDraw = true;
        SuggestedValueCorrespondence svc = (SuggestedValueCorrespondence) corr;
        confidence = svc.getConfidence();
        this.drawConfidence = drawConfidence;
        sourceXPaths = svc.getSourcePaths();
        targetXPath = svc.getTargetPath();
        
        // higher confidence gives a darker line
        int intensity;
        // Lower intensity is darker: confidence 0.6 gives (int)(192*0.5) = 96, confidence 1.0
        // gives 19, and anything at or below 0.1 is held at 191 so the line stays visible.
        if( confidence <= 0.1 )
            intensity = 191;  // 10% confidence => 75% value to prevent white-on-white
        else 
            intensity = (int)( 192.0*(1.0 - (confidence-0.1) ) );
        lineColor = new Color(intensity,intensity,intensity);
        // The shadow is 64 levels lighter; for confidences from 0 to 1, intensity stays at most
        // 191, which keeps the shadow within Color's 255 limit.
        shadowColor = new Color(intensity+64,intensity+64,intensity+64);

        confFormat = (DecimalFormat) NumberFormat.getInstance();
        confFormat.setMinimumIntegerDigits(1);
        confFormat.setMaximumFractionDigits(1);
        confFormat.setMinimumFractionDigits(1);
        // With multiplier 100 and exactly one fraction digit, a confidence of 0.756 prints as
        // 75.6; drawLabel appends the percent sign.
        confFormat.setMultiplier(100);
        float[] pattern = new float[4];
        pattern[0] = 4.0f;
        pattern[1] = 2.0f;
        pattern[2] = 4.0f;
        pattern[3] = 2.0f;
        stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_ROUND, 0.0f, pattern, 0.0f);
    }

    protected void setSelected(boolean isSelected) {
        super.setSelected(isSelected);
        // A selected line is solid and thin, and an unselected one is round dots: each zero-length
        // dash on a 2-unit round-capped stroke becomes a dot every 3 units.
        if (isSelected()) {
            stroke = new BasicStroke(1.0f);
        } else {
            float[] pattern = new float[4];
            pattern[0] = 0.0f;
            pattern[1] = 3.0f;
            pattern[2] = 0.0f;
            pattern[3] = 3.0f;
            stroke = new BasicStroke(2.0f, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND, 0.0f, pattern, 0.0f);
        }
    }

    public void setEndPoints(Rectangle leftViewRect, Rectangle rightViewRect,
            Rectangle leftCellRect, Rectangle rightCellRect) {
        super.setEndPoints(leftViewRect, rightViewRect, leftCellRect,
                rightCellRect);
    }

    public void drawLine(Graphics2D g2) {
        // XOR drawing against white lets a second identical draw erase the curve, and setPaintMode
        // afterwards keeps later painting normal.
        g2.setXORMode(Color.white);
        g2.setColor(lineColor);
        // The control points sit deltaX inward from each end, so the curve leaves and enters
        // horizontally.
        Shape shape = new CubicCurve2D.Float(realXS, realYS, realXS + deltaX,
                realYS, realXE - deltaX, realYE, realXE, realYE);
        g2.draw(shape);
        g2.setPaintMode();
    }

    public void drawShadow(Graphics2D g2) {
        g2.setXORMode(Color.white);
        g2.setColor(shadowColor);
        Shape shape = new CubicCurve2D.Float(realXS, realYS + 1, realXS
                + deltaX, realYS + 1, realXE - deltaX, realYE + 1, realXE,
                realYE + 1);
        g2.draw(shape);
        g2.setPaintMode();
    }

    public void drawBlock(Graphics2D g2) {
    }

    public void drawLabel(Graphics2D g2) {
        g2.setColor(lineColor);
        if (drawConfidence)
            g2.drawString(confFormat.format(confidence) + "%", realXS, realYS - 2);
    }

    public void drawEndPoint(Graphics2D g2) {
        // Arrowhead: a 7-pixel stub into the target point and two strokes reaching it from 4
        // pixels back, 2 above and 2 below.
        g2.drawLine(realXE - 7, realYE, realXE, realYE);
        g2.drawLine(realXE - 4, realYE - 2, realXE, realYE);
        g2.drawLine(realXE - 4, realYE + 2, realXE, realYE);
        g2.drawLine(realXE - 4, realYE - 2, realXE - 4, realYE - 2);
    }
}
