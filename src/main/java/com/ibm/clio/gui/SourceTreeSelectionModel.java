package com.ibm.clio.gui;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * The selection model of the tree of a ClioTreeTable. It keeps the table's selected rows and the
 * tree's selected paths in step: rows selected in the table select their paths in the tree, and
 * paths selected in the tree (or rows moved by expanding and collapsing) select their rows in the
 * table. The selection mode is set on both.
 */
public class SourceTreeSelectionModel extends DefaultTreeSelectionModel {

    /** The tree table whose rows are kept in step */
    protected ClioTreeTable treeTable;

    /** The table's row selection */
    protected ListSelectionModel listSelectionModel;

    /** Set while the rows are set from the tree, so the change does not come back */
    protected boolean updatingListSelectionModel;

    /** Set while the table takes in a changed table model, which clears its rows */
    protected boolean tableChanging;


    public SourceTreeSelectionModel(ClioTreeTable table) {
        super();
        this.treeTable = table;
        this.listSelectionModel = table.getSelectionModel();
        this.updatingListSelectionModel = false;
        this.tableChanging = false;

        listSelectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateSelectedPathsFromSelectedRows();
            }
        });

        addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                updateSelectedRowsFromSelectedPaths();
            }
        });

        // the tree's default mode
        listSelectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    } // SourceTreeSelectionModel


    /**
     * Sets the mode of the tree selection and the matching mode of the table's rows.
     */
    public void setSelectionMode(int mode) {
        super.setSelectionMode(mode);
        if (listSelectionModel == null)
            return;

        switch (getSelectionMode()) {
        case SINGLE_TREE_SELECTION:
            listSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            break;
        case CONTIGUOUS_TREE_SELECTION:
            listSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            break;
        default:
            listSelectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
    } // setSelectionMode


    /**
     * The tree calls this when its rows changed, e.g. after an expansion.
     */
    public void resetRowSelection() {
        super.resetRowSelection();
        updateSelectedRowsFromSelectedPaths();
    } // resetRowSelection


    void setTableChanging(boolean b) {
        tableChanging = b;
    } // setTableChanging


    /**
     * Selects in the tree the paths of the rows selected in the table.
     */
    protected void updateSelectedPathsFromSelectedRows() {
        if (updatingListSelectionModel || tableChanging)
            return;

        updatingListSelectionModel = true;
        try {
            JTree tree = treeTable.getTree();
            int min = listSelectionModel.getMinSelectionIndex();
            int max = listSelectionModel.getMaxSelectionIndex();

            Vector selPaths = new Vector();
            if (min >= 0 && max >= 0) {
                for (int row = min; row <= max; row++) {
                    if (listSelectionModel.isSelectedIndex(row)) {
                        TreePath selPath = tree.getPathForRow(row);
                        if (selPath != null) {
                            selPaths.add(selPath);
                        }
                    }
                }
            }

            // an unchanged selection is not set again, so the tree's listeners hear of changes only
            TreePath[] oldPaths = getSelectionPaths();
            if (oldPaths == null)
                oldPaths = new TreePath[0];
            if (oldPaths.length != selPaths.size() || !selPaths.containsAll(Arrays.asList(oldPaths))) {
                if (selPaths.size() == 0)
                    clearSelection();
                else
                    setSelectionPaths((TreePath[]) selPaths.toArray(new TreePath[selPaths.size()]));
            }
        }
        finally {
            updatingListSelectionModel = false;
        }
    } // updateSelectedPathsFromSelectedRows


    /**
     * Selects in the table the rows of the paths selected in the tree; paths hidden in a
     * collapsed node have no row and select none.
     */
    protected void updateSelectedRowsFromSelectedPaths() {
        if (updatingListSelectionModel || tableChanging || listSelectionModel == null)
            return;

        updatingListSelectionModel = true;
        try {
            JTree tree = treeTable.getTree();
            TreePath[] paths = getSelectionPaths();
            listSelectionModel.setValueIsAdjusting(true);
            listSelectionModel.clearSelection();
            if (paths != null) {
                for (int i = 0; i < paths.length; i++) {
                    int row = tree.getRowForPath(paths[i]);
                    if (row >= 0) {
                        listSelectionModel.addSelectionInterval(row, row);
                    }
                }
            }
            listSelectionModel.setValueIsAdjusting(false);
        }
        finally {
            updatingListSelectionModel = false;
        }
    } // updateSelectedRowsFromSelectedPaths

} // SourceTreeSelectionModel
