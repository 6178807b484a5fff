package com.ibm.clio.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * A table whose first column shows a tree. The tree is one JTree that renders itself row by row
 * into the cells of that column; the other columns show the values of the tree table model for
 * the node of each row.
 */
public class JTreeTable extends JTable {

    /** The tree, which also renders the tree column */
    protected TreeTableCellRenderer tree;


    public JTreeTable(TreeTableModel treeTableModel, TreeCellRenderer treeRenderer) {
        super();

        // the tree and the table share the tree table model
        tree = new TreeTableCellRenderer(treeTableModel);
        if (treeRenderer != null) {
            tree.setCellRenderer(treeRenderer);
            // takes the table's selection colours into the new renderer
            tree.updateUI();
        }

        super.setModel(new TreeTableModelAdapter(treeTableModel, tree));

        initTreeTable();
    } // JTreeTable


    /**
     * Builds a second table on the tree of another JTreeTable, e.g. to show some of its columns
     * elsewhere. Both tables then show the same rows.
     */
    public JTreeTable(JTree sharedTree, TreeTableModelAdapter model) {
        super(model);
        tree = (TreeTableCellRenderer) sharedTree;
        initTreeTable();
    } // JTreeTable


    private void initTreeTable() {
        tree.setShowsRootHandles(true);

        // the tree column is drawn by the tree and its clicks go to the tree
        setDefaultRenderer(TreeTableModel.class, tree);
        setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());

        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));

        // tree and table must use the same row height, or the rows would not line up
        if (tree.getRowHeight() < 1) {
            setRowHeight(18);
        }
        else {
            setRowHeight(tree.getRowHeight());
        }
    } // initTreeTable


    public JTree getTree() {
        return tree;
    }


    /**
     * The JTable constructor calls this before the tree exists.
     */
    public void updateUI() {
        super.updateUI();
        if (tree != null) {
            tree.updateUI();
        }
        LookAndFeel.installColorsAndFont(this, "Tree.background", "Tree.foreground", "Tree.font");
    } // updateUI


    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        if (tree != null && tree.getRowHeight() != rowHeight) {
            tree.setRowHeight(getRowHeight());
        }
    } // setRowHeight


    /**
     * The tree column is never really edited, so no editor is painted over it.
     */
    public int getEditingRow() {
        if (editingColumn >= 0 && getColumnClass(editingColumn) == TreeTableModel.class)
            return -1;
        return editingRow;
    } // getEditingRow


    /**
     * A changed table clears its row selection; a selection model that mirrors the tree's
     * selection into the table must not pass that on to the tree, and sets the rows again from the
     * tree's selection afterwards.
     */
    public void tableChanged(TableModelEvent e) {
        TreeSelectionModel tsm = (tree == null ? null : tree.getSelectionModel());
        if (tsm instanceof SourceTreeSelectionModel) {
            SourceTreeSelectionModel stsm = (SourceTreeSelectionModel) tsm;
            stsm.setTableChanging(true);
            try {
                super.tableChanged(e);
            }
            finally {
                stsm.setTableChanging(false);
            }
            stsm.updateSelectedRowsFromSelectedPaths();
        }
        else {
            super.tableChanged(e);
        }
    } // tableChanged


    /**
     * The tree as the renderer of the tree column: for each cell it paints itself shifted so that
     * the cell's row shows.
     */
    public class TreeTableCellRenderer extends JTree implements TableCellRenderer {

        /** The row to paint */
        protected int visibleRow;

        /** The table painted into last */
        protected JTable renderTable;


        public TreeTableCellRenderer(TreeModel model) {
            super(model);
        }


        public void updateUI() {
            super.updateUI();
            // selected nodes look like selected table rows
            TreeCellRenderer tcr = getCellRenderer();
            if (tcr instanceof DefaultTreeCellRenderer) {
                DefaultTreeCellRenderer dtcr = (DefaultTreeCellRenderer) tcr;
                dtcr.setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
                dtcr.setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));
            }
        } // updateUI


        public void setRowHeight(int rowHeight) {
            if (rowHeight > 0) {
                super.setRowHeight(rowHeight);
                if (JTreeTable.this.getRowHeight() != rowHeight) {
                    JTreeTable.this.setRowHeight(getRowHeight());
                }
            }
        } // setRowHeight


        /**
         * The tree is always as high as the table it paints into.
         */
        public void setBounds(int x, int y, int w, int h) {
            JTable table = (renderTable != null ? renderTable : JTreeTable.this);
            super.setBounds(x, 0, w, table.getHeight());
        }


        public void paint(Graphics g) {
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }


        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected)
                setBackground(table.getSelectionBackground());
            else
                setBackground(table.getBackground());

            renderTable = table;
            visibleRow = row;
            return this;
        } // getTableCellRendererComponent

    } // TreeTableCellRenderer


    /**
     * The editor of the tree column: it never edits, but hands mouse presses to the tree, which
     * thereby expands, collapses and selects its nodes.
     */
    public class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {

        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            return tree;
        }


        public Object getCellEditorValue() {
            return null;
        }


        public boolean isCellEditable(EventObject e) {
            // A press with Ctrl or Shift is left to the table, which adds or extends the selection;
            // the tree would do the same and the table would then toggle the row back.
            if (e instanceof MouseEvent && ((MouseEvent) e).getSource() instanceof JTable
                && !((MouseEvent) e).isControlDown() && !((MouseEvent) e).isShiftDown()) {
                MouseEvent me = (MouseEvent) e;
                // the table clicked into, which may be another table sharing the tree
                JTable table = (JTable) me.getSource();
                int column = table.columnAtPoint(me.getPoint());
                if (column >= 0 && table.getColumnClass(column) == TreeTableModel.class) {
                    MouseEvent newME = new MouseEvent(tree, me.getID(), me.getWhen(),
                            me.getModifiersEx(), me.getX() - table.getCellRect(0, column, true).x,
                            me.getY(), me.getClickCount(), me.isPopupTrigger(), me.getButton());
                    tree.dispatchEvent(newME);
                }
            }
            return false;
        } // isCellEditable

    } // TreeTableCellEditor

} // JTreeTable
