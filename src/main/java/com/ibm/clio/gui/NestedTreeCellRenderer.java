package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders a NestedTreeNode of a schema tree: its name as the GUI shows it with its type, and an
 * icon for its kind (schema, set, record, choice, atomic element, attribute, other). Nodes that
 * are part of a key are shown in bold.
 */
public class NestedTreeCellRenderer extends DefaultTreeCellRenderer {

    /** Icon sizes */
    protected static final int ICON_SIZE = 16;

    /** Kinds of nodes */
    static final int SCHEMA = 0;
    static final int SET = 1;
    static final int RECORD = 2;
    static final int CHOICE = 3;
    static final int ATOMIC = 4;
    static final int ATTRIBUTE = 5;
    static final int OTHER = 6;

    /** The Clio model */
    protected ClioModel model;

    /** The side of the schema shown: 1 = source, 2 = target */
    protected int side;

    /** One icon per kind of node */
    protected Icon[] kindIcons;


    public NestedTreeCellRenderer(ClioModel model, int side) {
        this(model, side, ICON_SIZE);
    }


    protected NestedTreeCellRenderer(ClioModel model, int side, int iconSize) {
        super();
        this.model = model;
        this.side = side;

        // source and target schemas get icons of different colours
        Color color = (side == ClioTreeTable.LEFT_SIDE ? new Color(0, 70, 160) : new Color(0, 120, 60));
        kindIcons = new Icon[OTHER + 1];
        for (int kind = SCHEMA; kind <= OTHER; kind++) {
            kindIcons[kind] = new KindIcon(kind, iconSize, color);
        }
    } // NestedTreeCellRenderer


    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {

        if (!(value instanceof NestedTreeNode)) {
            return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }

        NestedTreeNode node = (NestedTreeNode) value;
        super.getTreeCellRendererComponent(tree, getText(node), sel, expanded, leaf, row, hasFocus);

        setIcon(kindIcons[getKind(node)]);
        if (node.isPartOfKey())
            setFont(tree.getFont().deriveFont(Font.BOLD));
        else
            setFont(null);

        return this;
    } // getTreeCellRendererComponent


    /**
     * @return the text shown for the node: its name, and the name of its type when there is one
     */
    protected String getText(NestedTreeNode node) {
        // the root and the dummy nodes of inlined types never get a display name
        String name = node.toGUI();
        if (name == null)
            name = node.getLabel();

        String typeLabel = node.getTypeLabel();
        if (typeLabel == null || typeLabel.length() == 0)
            return name;

        if (node.isSetNode() || node.isRecordNode() || node.isUnionNode()) {
            // the display name of a structure node already tells its kind
            if (typeLabel.equals(node.getLabel()))
                return name;
            return name + " (" + typeLabel + ")";
        }

        return name + ": " + typeLabel;
    } // getText


    /**
     * @return the kind of the node, an index into the icons
     */
    protected int getKind(NestedTreeNode node) {
        if (node.isSchemaNode())
            return SCHEMA;
        if (node.isAttributeNode())
            return ATTRIBUTE;
        if (node.isSetNode())
            return SET;
        if (node.isUnionNode())
            return CHOICE;
        if (node.isRecordNode())
            return RECORD;
        if (node.isAtomicNode())
            return ATOMIC;
        return OTHER;
    } // getKind


    /**
     * A small drawn icon for a kind of node.
     */
    static class KindIcon implements Icon {
        int kind;
        int size;
        Color color;

        KindIcon(int kind, int size, Color color) {
            this.kind = kind;
            this.size = size;
            this.color = color;
        }

        public int getIconWidth() {
            return size;
        }

        public int getIconHeight() {
            return size;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Color oldColor = g.getColor();
            g.setColor(color);

            // a margin of an eighth of the icon on each side
            int m = Math.max(1, size / 8);
            int w = size - 2 * m - 1;
            int x0 = x + m;
            int y0 = y + m;

            switch (kind) {
            case SCHEMA:
                g.fillRect(x0, y0, w, w);
                g.setColor(Color.white);
                g.drawLine(x0 + 2, y0 + w / 3, x0 + w - 2, y0 + w / 3);
                g.drawLine(x0 + 2, y0 + 2 * w / 3, x0 + w - 2, y0 + 2 * w / 3);
                break;
            case SET:
                // stacked records
                g.drawRect(x0 + w / 4, y0, w - w / 4, w - w / 4);
                g.setColor(Color.white);
                g.fillRect(x0, y0 + w / 4, w - w / 4, w - w / 4);
                g.setColor(color);
                g.drawRect(x0, y0 + w / 4, w - w / 4, w - w / 4);
                break;
            case RECORD:
                g.drawRect(x0, y0, w, w);
                g.drawLine(x0, y0 + w / 3, x0 + w, y0 + w / 3);
                break;
            case CHOICE: {
                int cx = x0 + w / 2;
                int cy = y0 + w / 2;
                int[] xs = { cx, x0 + w, cx, x0 };
                int[] ys = { y0, cy, y0 + w, cy };
                g.drawPolygon(xs, ys, 4);
                break;
            }
            case ATOMIC:
                g.fillOval(x0 + w / 4, y0 + w / 4, w / 2 + 1, w / 2 + 1);
                break;
            case ATTRIBUTE:
                g.drawOval(x0 + w / 4, y0 + w / 4, w / 2, w / 2);
                break;
            default: {
                int[] xs = { x0 + w / 2, x0 + w, x0 };
                int[] ys = { y0 + w / 4, y0 + w - w / 4, y0 + w - w / 4 };
                g.drawPolygon(xs, ys, 3);
            }
            }

            g.setColor(oldColor);
        } // paintIcon
    } // KindIcon

} // NestedTreeCellRenderer
