/*
 * Shows the target side of the schema tree table and can split its first column off into a second
 * JTreeTable, pinned as the scroll pane's row header, so that column stays in place while the rest
 * scrolls sideways. The header table is built over this table's own tree and shares its editor,
 * and once it exists it mirrors columns added or removed through this table. A click on the column
 * header near the first column calls createFixedHeader, and removeFixedHeader puts the column
 * back. While the column is pinned, the hasFixedHeader flag changes the answers given for the
 * selected row and the schema column count.
 */
package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneLayout;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TargetTreeTable extends ClioTreeTable {
	/**
	 * A constant true, so the branches guarded by it always run.
	 */
	private static final boolean fixFirstColumn = true;
	/**
	 * Separate table that shows only the pinned column; it is null until initTargetTreeTable runs.
	 */
	protected JTreeTable headerTable;
	JScrollPane scrollPane;
	boolean hasFixedHeader = false;
	TableColumn firstColumn;
	PropertyChangeListener firstColumnListener;

	public TargetTreeTable(ClioModel model, SchemaViewer sViewer) {
		super(model, new TargetTreeTableModel(model), new NestedTreeCellRenderer(model, RIGHT_SIDE), RIGHT_SIDE, sViewer);
		initTargetTreeTable();
	}

	public TargetTreeTable(ClioModel model, TargetTreeTableModel treeTableModel, NestedTreeCellRenderer renderer, SchemaViewer sViewer) {
		super(model, treeTableModel, renderer, RIGHT_SIDE, sViewer);
		initTargetTreeTable();
	}
	/**
	 * Called by both constructors after the superclass constructor has finished. The header table
	 * is built on getTree(), so its rows expand and collapse in step with this table.
	 */
	protected void initTargetTreeTable() {
		TargetHeaderTreeTableModel headerModel = new TargetHeaderTreeTableModel(model);
		TreeTableModelAdapter actualHeaderModel = new TreeTableModelAdapter(headerModel, getTree());
		headerTable = new JTreeTable(getTree(), actualHeaderModel);
		headerTable.setAutoResizeMode(AUTO_RESIZE_OFF);
		// The tree itself draws the hierarchy column, the same as in the main table.
		headerTable.setDefaultRenderer(com.ibm.clio.gui.TreeTableModel.class, tree);

		// Reuses this table's editor so that edits in the pinned column behave as they do in the
		// main table.
		TableCellEditor tce = this.getDefaultEditor(com.ibm.clio.gui.TreeTableModel.class);
		headerTable.setDefaultEditor(com.ibm.clio.gui.TreeTableModel.class, tce);

		headerTable.setShowGrid(false);
		headerTable.setIntercellSpacing(new Dimension(0, 0));
		headerTable.setOpaque(true);
		headerTable.setDoubleBuffered(true);
		// Row selection is turned off here, so selection stays with the main table.
		headerTable.setRowSelectionAllowed(false);
		addTableMouseListener(headerTable,new TargetMouseAdapter(model,headerTable));
		if (fixFirstColumn) {
			// clicking the header of the first column pins that column as a fixed row header
			getTableHeader().addMouseListener(new java.awt.event.MouseAdapter() {
				// Runs later through invokeLater, so the scroll happens after the new row header
				// is laid out; it reads the scrollPane field that createFixedHeader stores before
				// this is queued.
				class ScrollAdjust implements Runnable {
					Rectangle r;
					ScrollAdjust(Rectangle r) {
						this.r = r;
					}
					public void run() {
						scrollPane.scrollRectToVisible(r);
						scrollPane.getHorizontalScrollBar().setValue(r.x);
					}
				}
				public void mouseClicked(MouseEvent e) {
					// Once the column is pinned, further clicks do nothing.
					if (hasFixedHeader())
						return;
					JTable table = ((JTableHeader) e.getComponent()).getTable();
					int mouseXCoord = e.getX();
					// A click counts as on the first column if it lands left of the header table's
					// column-0 width plus 8 pixels; with a width of 150, clicks at x below 158
					// qualify.
					int firstColRight = headerTable.getColumnModel().getColumn(0).getWidth() + 8;
					if (mouseXCoord < firstColRight) {
						// This relies on the table sitting in a viewport inside a JScrollPane.
						JScrollPane scrollPane = (JScrollPane) table.getParent().getParent();
						if (model.isSourceInFocus())
							return;
						createFixedHeader(scrollPane);
						EventQueue.invokeLater(new ScrollAdjust(headerTable.getCellRect(0,0,true)));
					}
				}
			});
		}
	}
	/**
	 * Does nothing on an empty column model. It does not check hasFixedHeader itself, and the
	 * mouse handler checks before calling it.
	 */
	public void createFixedHeader(JScrollPane scrollPane) {
		headerTable.getTableHeader().setReorderingAllowed(false);
		TableColumnModel tcm = getColumnModel();
		if (tcm.getColumnCount() == 0)
			return;
		if (fixFirstColumn) {
			firstColumn = tcm.getColumn(0);
			// The width is read before the column is removed, so the pinned copy keeps its
			// on-screen width.
			int currentFirstColWidth = firstColumn.getWidth();
			hasFixedHeader = true;
			tcm.removeColumn(firstColumn);
			this.scrollPane = scrollPane;
			scrollPane.setRowHeaderView(headerTable);
			scrollPane.getRowHeader().setOpaque(true);
			scrollPane.getRowHeader().setBackground(Color.white);
			scrollPane.setCorner(ScrollPaneLayout.UPPER_LEFT_CORNER, headerTable.getTableHeader());
			TableColumn newFirstCol = headerTable.getColumnModel().getColumn(0);
			// The row-header viewport is as wide as the column's preferred width plus the column
			// margin; for example, 120 + 1 gives 121.
			headerTable.setPreferredScrollableViewportSize(new Dimension((firstColumn.getPreferredWidth() + headerTable.getColumnModel().getColumnMargin()), 0));
			headerTable.getColumnModel().getColumn(0).setPreferredWidth(currentFirstColWidth);

			// Keeps the row-header width in step when the pinned column is resized; the listener
			// is stored so removeFixedHeader can detach it.
			newFirstCol.addPropertyChangeListener(firstColumnListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent pe) {
					if ("width".equals(pe.getPropertyName())) {
						TableColumn firstColumn = headerTable.getColumnModel().getColumn(0);
						int firstColumnWidth = firstColumn.getWidth();
						Dimension d = new Dimension(firstColumn.getPreferredWidth() + headerTable.getColumnModel().getColumnMargin(), 0);
						headerTable.setPreferredScrollableViewportSize(d);
					}
				}
			});
		}

	}

	/**
	 * While the column is pinned, the selected row comes from the SchemaViewer instead of this
	 * table's own selection.
	 */
	public int getSelectedRow() {
		if (!hasFixedHeader())
			return super.getSelectedRow();
		SchemaViewer sViewer = model.getSchemaViewer();
		return sViewer.getSelectedRow();
	}
	public void removeFixedHeader(JScrollPane scrollPane) {
		if (hasFixedHeader()) {
			headerTable.getColumnModel().getColumn(0).removePropertyChangeListener(firstColumnListener);
			TableColumnModel tcm = getColumnModel();
			tcm.addColumn(firstColumn);
			int numCols = tcm.getColumnCount();
			// addColumn appends at the end, so the column is moved back to index 0; with 4 columns
			// this calls moveColumn(3, 0).
			tcm.moveColumn(numCols - 1, 0);
			scrollPane.setRowHeaderView(null);
			hasFixedHeader = false;
		}
	}
	/**
	 * The null check covers calls made during superclass construction, before headerTable is
	 * assigned.
	 */
	public void addColumn(TableColumn aColumn) {
		super.addColumn(aColumn);
		if (headerTable != null) {
			headerTable.addColumn(aColumn);
		}
	}
	public void removeColumn(TableColumn aColumn) {
		super.removeColumn(aColumn);
		if (headerTable != null) {
			headerTable.removeColumn(aColumn);
		}
	}
	/**
	 * Keeps the header table's look and feel in step with this table.
	 */
	public void updateUI() {
		super.updateUI();
		if (headerTable != null) {
			headerTable.updateUI();
		}
	}
	public boolean hasFixedHeader() {
		return hasFixedHeader;
	}

	/**
	 * Returns 0 while the first column is pinned, otherwise SCHEMA_COLUMNS.
	 */
	public int getSchemaColumnCount() {
		return (hasFixedHeader() ? 0 : SCHEMA_COLUMNS);
	}

	protected void addTableMouseListener(JTreeTable tab,MouseListener listener) {
		tab.addMouseListener(listener);
	}

	/**
	 * Installs a TargetMouseAdapter bound to this table through the same hook used for the header
	 * table.
	 */
	protected void setMouseListener() {
		addTableMouseListener(this,new TargetMouseAdapter(model,this));
	}

	/**
	* @see java.awt.Component#addMouseListener(MouseListener)
	*/
	public void addMouseListener(MouseListener l) {
		super.addMouseListener(l);
		// Popup adapters are also given to the header table, so the popup menu opens over the
		// pinned column too.
		if (l instanceof PopupMenuMouseAdapter)
			headerTable.addMouseListener(l);
	}


}
