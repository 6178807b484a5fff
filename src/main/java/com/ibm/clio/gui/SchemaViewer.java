package com.ibm.clio.gui;

import com.ibm.clio.Clio;
import com.ibm.clio.ClioModel;
import com.ibm.clio.covers.Cover;
import com.ibm.clio.covers.CoverManager;
import com.ibm.clio.discover.AttributeMatcher;
import com.ibm.clio.nrengine.ValueCorrespondence;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

/**
 * The Schema View: the source tree table on the left and the target tree table on the right
 * (one column per query of the selected cover), with the correspondence lines drawn between
 * them, the frame buttons and the trees' popup menus.
 */
public class SchemaViewer extends JPanel {

  public static final int SOURCE_WIDTH = 300;
  public static final int DEMO_SOURCE_WIDTH = 250;
  public static final int TREE_COLUMN_WIDTH = 275;
  public static final int DATA_COLUMN_WIDTH = 150;

  protected ClioModel clioModel;

  protected SourceTreeTable sourceTree;
  protected TargetTreeTable targetTree;
  protected JScrollPane sourceScrollPane;
  protected JScrollPane targetScrollPane;
  protected JDrawableSplitPane splitPane;

  // One entry per source path of a correspondence (LineEntry); Vector is synchronized.
  protected Vector vcLines = new Vector();
  // The suggestions made by the matcher and their lines:
  protected Vector suggestions = new Vector();
  protected Vector suggestedLines = new Vector();

  // The dotted line while a source node is dragged:
  protected TentativeLinesInfo tentativeLine;
  protected NestedTreeNode tentativeNode;
  protected Point tentativePoint;

  protected AttributeMatcher matcher;

  protected AbstractButton[] frameButtons;
  protected JPopupMenu sourcePopup;
  protected JPopupMenu targetPopup;

  /** A line and the two paths it joins. */
  static class LineEntry {
    A2ALinesInfo line;
    String sourcePath;
    String targetPath;
    Object correspondence;

    LineEntry(A2ALinesInfo line, String sourcePath, String targetPath, Object correspondence) {
      this.line = line;
      this.sourcePath = sourcePath;
      this.targetPath = targetPath;
      this.correspondence = correspondence;
    }
  }

  /**
   * Built while the frame does not know this viewer yet: nothing here may ask the model for
   * the schema viewer.
   */
  public SchemaViewer(ClioModel model) {
    super(new BorderLayout());
    clioModel = model;

    sourceTree = new SourceTreeTable(model, this);
    targetTree = new TargetTreeTable(model, this);
    sourceScrollPane = new JScrollPane(sourceTree);
    targetScrollPane = new JScrollPane(targetTree);
    sourceScrollPane.getViewport().setBackground(Color.white);
    targetScrollPane.getViewport().setBackground(Color.white);
    // blitting would move the lines with the rows:
    sourceScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    targetScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

    splitPane = new JDrawableSplitPane(this, sourceScrollPane, targetScrollPane);
    splitPane.setDividerLocation(Clio.inDemoMode ? DEMO_SOURCE_WIDTH : SOURCE_WIDTH);
    add(splitPane, BorderLayout.CENTER);

    tentativeLine = new TentativeLinesInfo(splitPane);

    createFrameButtons();
    createPopupMenus();
    addRepaintListeners();
  }

  /************************************************ parts *****************/

  public JDrawableSplitPane getSplitPane() {
    return splitPane;
  }

  public JTreeTable getSourceTree() {
    return sourceTree;
  }

  public JTreeTable getTargetTree() {
    return targetTree;
  }

  /**
   * The matcher for suggestions, made when first asked for after each restart.
   */
  public AttributeMatcher getMatcher() {
    if (matcher == null)
      matcher = new AttributeMatcher(clioModel.getEngine());
    return matcher;
  }

  /**
   * @return the selected row of the target tree, -1 if none. Read from the shared tree, never
   * from the target table (which asks back here while its first column is pinned).
   */
  public int getSelectedRow() {
    return targetTree.getTree().getLeadSelectionRow();
  }

  /**
   * Selects a row of the target tree (shared by the pinned column).
   */
  public void setSelectedRow(int row) {
    JTree tree = targetTree.getTree();
    if (row < 0)
      tree.clearSelection();
    else if (tree.getLeadSelectionRow() != row)
      tree.setSelectionRow(row);
  }

  /************************************************ buttons and menus *****/

  /**
   * The buttons the frame puts into its tool bar; null entries stand for separators.
   */
  public AbstractButton[] getFrameButtons() {
    return frameButtons;
  }

  protected void createFrameButtons() {
    CorrespondenceMaker mapListener = new CorrespondenceMaker(clioModel);
    DeleteMapActionListener deleteListener = new DeleteMapActionListener(clioModel);
    GuiActionListener guiListener = new GuiActionListener(clioModel);
    ActionListener coverListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          nextCover();
        }
      };
    frameButtons = new AbstractButton[] {
      createFrameButton(ClioGUI.MAPADD, "createMap.gif", mapListener),
      createFrameButton(ClioGUI.MAPCONSTANT, "defineValue.gif", mapListener),
      createFrameButton(ClioGUI.MAPDEL, "deleteMap.gif", deleteListener),
      null,
      createFrameButton(ClioGUI.MAPUNDO, "undo.gif", guiListener),
      createFrameButton(ClioGUI.MAPREDO, "redo.gif", guiListener),
      createFrameButton(ClioGUI.MAPFUNC, "exprEditor.gif", guiListener),
      null,
      createFrameButton(ClioGUI.JTCOVER, "nextCover.gif", coverListener)
    };
  }

  protected JButton createFrameButton(String command, String imageName, ActionListener listener) {
    JButton button = new JButton(Clio.loadImage(imageName));
    button.setActionCommand(command);
    button.setToolTipText(command);
    button.addActionListener(listener);
    return button;
  }

  protected JMenuItem createMenuItem(String command, ActionListener listener) {
    JMenuItem item = new JMenuItem(command);
    item.setActionCommand(command);
    item.addActionListener(listener);
    return item;
  }

  /**
   * The trees' popup menus; added after both trees exist, so the target's pinned column gets
   * its copy too.
   */
  protected void createPopupMenus() {
    CorrespondenceMaker mapListener = new CorrespondenceMaker(clioModel);
    DeleteMapActionListener deleteListener = new DeleteMapActionListener(clioModel);
    GuiActionListener guiListener = new GuiActionListener(clioModel);
    ActionListener coverListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          nextCover();
        }
      };

    sourcePopup = new JPopupMenu();
    sourcePopup.add(createMenuItem(ClioGUI.MAPADD, mapListener));

    targetPopup = new JPopupMenu();
    targetPopup.add(createMenuItem(ClioGUI.MAPADD, mapListener));
    targetPopup.add(createMenuItem(ClioGUI.MAPCONSTANT, mapListener));
    targetPopup.add(createMenuItem(ClioGUI.MAPDEL, deleteListener));
    targetPopup.addSeparator();
    targetPopup.add(createMenuItem(ClioGUI.MAPFUNC, guiListener));
    targetPopup.addSeparator();
    targetPopup.add(createMenuItem(ClioGUI.JTCOVER, coverListener));

    sourceTree.addMouseListener(new PopupMenuMouseAdapter(sourcePopup));
    targetTree.addMouseListener(new PopupMenuMouseAdapter(targetPopup));
  }

  protected void addRepaintListeners() {
    ChangeListener scrolled = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          splitPane.repaint();
        }
      };
    sourceScrollPane.getViewport().addChangeListener(scrolled);
    targetScrollPane.getViewport().addChangeListener(scrolled);
    splitPane.addPropertyChangeListener(JDrawableSplitPane.DIVIDER_LOCATION_PROPERTY,
                                        new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          splitPane.repaint();
        }
      } );
    TreeSelectionListener selected = new TreeSelectionListener() {
        public void valueChanged(TreeSelectionEvent e) {
          splitPane.repaint();
        }
      };
    sourceTree.getTree().addTreeSelectionListener(selected);
    targetTree.getTree().addTreeSelectionListener(selected);
  }

  /************************************************ covers ****************/

  /**
   * Shows the next cover (the first again after the last).
   */
  public void nextCover() {
    CoverManager coverManager = clioModel.getEngine().getCoverManager();
    Cover cover = null;
    Object lockToken = null;
    try {
      lockToken = clioModel.getLock().acquireExclusive();
      if (coverManager.getNumberOfCovers() > 0) {
        cover = coverManager.nextCover();
        if (cover == null)
          cover = coverManager.selectFirstCover();
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      clioModel.getLock().release(lockToken);
    }
    if (cover == null) {
      JOptionPane.showMessageDialog(this, "There is no cover: create a mapping first.",
                                    ClioGUI.JTCOVER, JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    clioModel.getMappingState().setCurrentQuery(0);
    clioModel.getMappingState().setDirtyFlag(true);
    adjustColumns();
    drawLines();
    if (clioModel.getFrame() != null)
      clioModel.getFrame().repaint();
  }

  /**
   * After the cover changed: one column per query of the cover, the tree column pinned again if
   * it was.
   */
  public void adjustColumns() {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            adjustColumns();
          }
        } );
      return;
    }
    boolean pinned = targetTree.hasFixedHeader();
    if (pinned)
      targetTree.removeFixedHeader(targetScrollPane);
    TableModel tableModel = targetTree.getModel();
    if (tableModel instanceof AbstractTableModel)
      ((AbstractTableModel) tableModel).fireTableStructureChanged();
    TableColumnModel columns = targetTree.getColumnModel();
    for (int i = 0; i < columns.getColumnCount(); i++) {
      // the width too: pinning the tree column again keeps its current width
      columns.getColumn(i).setPreferredWidth(i == 0 ? TREE_COLUMN_WIDTH : DATA_COLUMN_WIDTH);
      columns.getColumn(i).setWidth(i == 0 ? TREE_COLUMN_WIDTH : DATA_COLUMN_WIDTH);
    }
    if (pinned)
      targetTree.createFixedHeader(targetScrollPane);
    targetTree.revalidate();
    splitPane.repaint();
  }

  /************************************************ models ****************/

  /**
   * Rebuilds both trees, the columns and the lines in place after a new or loaded state.
   */
  public void restartSchemaViewer(ClioModel model) {
    final ClioModel m = model;
    runOnEventThread(new Runnable() {
        public void run() {
          clioModel = m;
          if (targetTree.hasFixedHeader())
            targetTree.removeFixedHeader(targetScrollPane);
          sourceTree.refreshModel(m);
          targetTree.refreshModel(m);
          matcher = null;
          suggestions.clear();
          suggestedLines.clear();
          tentativeNode = null;
          tentativePoint = null;
          targetTree.getTree().clearSelection();
          sourceTree.getTree().clearSelection();
          adjustColumns();
          drawLines();
        }
      } );
  }

  public void updateSourceModel(ClioModel model) {
    final ClioModel m = model;
    runOnEventThread(new Runnable() {
        public void run() {
          clioModel = m;
          sourceTree.refreshModel(m);
          matcher = null;
          drawLines();
        }
      } );
  }

  public void updateTargetModel(ClioModel model) {
    final ClioModel m = model;
    runOnEventThread(new Runnable() {
        public void run() {
          clioModel = m;
          if (targetTree.hasFixedHeader())
            targetTree.removeFixedHeader(targetScrollPane);
          targetTree.refreshModel(m);
          matcher = null;
          adjustColumns();
          drawLines();
        }
      } );
  }

  public void updateSelectedSourceCollections() {
    updateSourceModel(clioModel);
  }

  public void updateSelectedTargetCollections() {
    updateTargetModel(clioModel);
  }

  /**
   * Runs the job on the event thread and waits for it (worker threads load schemas).
   */
  protected void runOnEventThread(Runnable job) {
    if (SwingUtilities.isEventDispatchThread()) {
      job.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(job);
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.getCause().printStackTrace();
      throw new RuntimeException(e.getCause().toString());
    }
  }

  /************************************************ lines *****************/

  /**
   * Rebuilds the correspondence lines from the engine; the current query's are highlighted.
   */
  public void drawLines() {
    Vector newLines = new Vector();
    Collection vcs = clioModel.getEngine().getValueCorrespondences();
    Collection current =
      clioModel.getMappingState().getValueCorrespondencesFor(
        clioModel.getMappingState().getCurrentQueryGlobalIndex());
    for (Iterator i = vcs.iterator(); i.hasNext(); ) {
      ValueCorrespondence vc = (ValueCorrespondence) i.next();
      boolean highlighted = (current != null && current.contains(vc));
      VCLineInfo line = new VCLineInfo(splitPane, vc, highlighted, false);
      Vector sourcePaths = vc.getSourcePaths();
      for (int s = 0; s < sourcePaths.size(); s++)
        newLines.add(new LineEntry(line, (String) sourcePaths.elementAt(s),
                                   vc.getTargetPath(), vc));
    }
    vcLines = newLines;
    splitPane.repaint();
  }

  /**
   * Drops the drag line; the other lines are drawn afresh at the next paint.
   */
  public void eraseAllLines() {
    eraseTentativeLine();
  }

  public void drawCorrespondence(ValueCorrespondence vc) {
    eraseSuggestionsFor(vc.getTargetPath());
    adjustColumns();
    drawLines();
  }

  /**
   * Called from a worker thread holding the model lock: the correspondence's lines go at once;
   * the columns and the other lines follow on the event thread once the lock is free (the
   * cover is updated after this call).
   */
  public void eraseCorrespondence(ValueCorrespondence vc) {
    Vector newLines = new Vector(vcLines);
    removeLinesOf(newLines, vc);
    vcLines = newLines;
    splitPane.repaint();
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          Object lockToken = null;
          try {
            lockToken = clioModel.getLock().acquireExclusive();
            adjustColumns();
            drawLines();
          } catch (InterruptedException e) {
            e.printStackTrace();
          } finally {
            clioModel.getLock().release(lockToken);
          }
        }
      } );
  }

  /**
   * Rebuilds the lines of the correspondences the engine holds and drops the suggestions.
   */
  public void eraseCorrespondences() {
    suggestions.clear();
    suggestedLines.clear();
    drawLines();
    adjustColumns();
  }

  public void addSuggestedCorrespondence(ValueCorrespondence vc, float confidence) {
    SuggestedValueCorrespondence svc =
      new SuggestedValueCorrespondence(clioModel.getEngine(), vc.getSourcePaths(),
                                       vc.getTargetPath(), vc.getFunctionBody(), confidence);
    svc.setVisible(true);
    suggestions.add(svc);
    NotConfirmedLinesInfo line = new NotConfirmedLinesInfo(splitPane, svc, false, true);
    Vector sourcePaths = svc.getSourcePaths();
    for (int s = 0; s < sourcePaths.size(); s++)
      suggestedLines.add(new LineEntry(line, (String) sourcePaths.elementAt(s),
                                       svc.getTargetPath(), svc));
    splitPane.repaint();
  }

  /** Drops the line entries of the correspondence from lines. */
  private static void removeLinesOf(Vector lines, Object correspondence) {
    for (int i = lines.size() - 1; i >= 0; i--)
      if (((LineEntry) lines.elementAt(i)).correspondence == correspondence)
        lines.removeElementAt(i);
  }

  protected void eraseSuggestionsFor(String targetPath) {
    for (int i = suggestedLines.size() - 1; i >= 0; i--) {
      LineEntry entry = (LineEntry) suggestedLines.elementAt(i);
      if (entry.targetPath.equals(targetPath)) {
        suggestedLines.removeElementAt(i);
        suggestions.remove(entry.correspondence);
      }
    }
  }

  /**
   * Gives the focus (a solid line) to the suggestion for the target leaf and takes it from
   * the others.
   * @return the suggestion that has the focus now, null if none ends at the leaf
   */
  public SuggestedValueCorrespondence focusSuggestion(String targetPath) {
    SuggestedValueCorrespondence focused = null;
    for (int i = 0; i < suggestedLines.size(); i++) {
      LineEntry entry = (LineEntry) suggestedLines.elementAt(i);
      SuggestedValueCorrespondence svc = (SuggestedValueCorrespondence) entry.correspondence;
      svc.setHasFocus(entry.targetPath.equals(targetPath));
      entry.line.setSelected(svc.hasFocus());
      if (svc.hasFocus())
        focused = svc;
    }
    splitPane.repaint();
    return focused;
  }

  /**
   * The Accept/Reject menu for the suggestion that has the focus, if there is one.
   */
  public void showSuggestionMenu(Component invoker, int x, int y) {
    SuggestedValueCorrespondence focused = null;
    for (int i = 0; i < suggestions.size(); i++)
      if (((SuggestedValueCorrespondence) suggestions.elementAt(i)).hasFocus())
        focused = (SuggestedValueCorrespondence) suggestions.elementAt(i);
    if (focused == null)
      return;
    final SuggestedValueCorrespondence svc = focused;
    JPopupMenu menu = new JPopupMenu();
    menu.add(createMenuItem("Accept Suggestion", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          acceptSuggestion(svc);
        }
      } ));
    menu.add(createMenuItem("Reject Suggestion", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          rejectSuggestion(svc);
        }
      } ));
    menu.show(invoker, x, y);
  }

  /**
   * The suggestion's correspondence is added as if the user had created it; its line then
   * becomes a correspondence line.
   */
  public void acceptSuggestion(SuggestedValueCorrespondence svc) {
    ValueCorrespondence vc = svc.getValueCorrespondence();
    try {
      if (!clioModel.getMappingState().add(vc)) {
        JOptionPane.showMessageDialog(this, "The value correspondence already exists (redundant) "
                                      + "or could not be added. (Try rotating the cover)",
                                      "Cannot create mapping", JOptionPane.ERROR_MESSAGE);
        return;
      }
      clioModel.getMappingState().setDirtyFlag(true);
      clioModel.getMappingState().updateCover(vc, false);
    } catch (RuntimeException e) {
      JOptionPane.showMessageDialog(this, e.getMessage(), "Cannot create mapping",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    svc.accept();
    svc.setHasFocus(false);
    svc.setVisible(false);
    drawCorrespondence(vc);
    if (clioModel.getFrame() != null)
      clioModel.getFrame().repaint();
  }

  /**
   * The suggestion's line disappears; the mapping is not changed.
   */
  public void rejectSuggestion(SuggestedValueCorrespondence svc) {
    svc.reject();
    svc.setHasFocus(false);
    svc.setVisible(false);
    suggestions.remove(svc);
    removeLinesOf(suggestedLines, svc);
    splitPane.repaint();
  }

  /**
   * The dotted line from a dragged source node to a point of the split pane.
   */
  public void drawTentativeLine(NestedTreeNode sourceNode, Point splitPanePoint) {
    tentativeNode = sourceNode;
    tentativePoint = splitPanePoint;
    splitPane.repaint();
  }

  public void eraseTentativeLine() {
    tentativeNode = null;
    tentativePoint = null;
    splitPane.repaint();
  }

  /**
   * Draws every line with the current coordinates of its cells (called by the split pane).
   */
  void paintLines(Graphics2D g2) {
    Rectangle leftView = getViewRect(sourceScrollPane.getViewport());
    JTable targetTable = targetTree;
    JViewport targetViewport = targetScrollPane.getViewport();
    if (targetTree.hasFixedHeader() && targetScrollPane.getRowHeader() != null) {
      targetTable = targetTree.headerTable;
      targetViewport = targetScrollPane.getRowHeader();
    }
    Rectangle rightView = getViewRect(targetViewport);

    Vector lines = vcLines;
    for (int i = 0; i < lines.size(); i++)
      paintEntry(g2, (LineEntry) lines.elementAt(i), leftView, rightView, targetTable);
    for (int i = 0; i < suggestedLines.size(); i++)
      paintEntry(g2, (LineEntry) suggestedLines.elementAt(i), leftView, rightView, targetTable);

    NestedTreeNode node = tentativeNode;
    Point point = tentativePoint;
    if (node != null && point != null) {
      Rectangle sourceCell = getCellRect(sourceTree, sourceTree, node);
      if (sourceCell != null) {
        Rectangle all = new Rectangle(0, 0, splitPane.getWidth(), splitPane.getHeight());
        splitPane.drawLine(g2, tentativeLine, leftView, all, sourceCell,
                           new Rectangle(point.x, point.y, 0, 0));
      }
    }
  }

  protected void paintEntry(Graphics2D g2, LineEntry entry, Rectangle leftView,
                            Rectangle rightView, JTable targetTable) {
    Rectangle targetCell = getCellRect(targetTree, targetTable,
                                       findShownNode(targetTree, entry.targetPath));
    if (targetCell == null)
      return;
    Rectangle sourceCell;
    if (entry.sourcePath.startsWith("\"")) {
      // a constant: a line from the source tree's edge into the target cell
      sourceCell = new Rectangle(leftView.x + leftView.width, targetCell.y, 0, targetCell.height);
      splitPane.drawLine(g2, entry.line, leftView, rightView, sourceCell, targetCell);
      return;
    }
    sourceCell = getCellRect(sourceTree, sourceTree, findShownNode(sourceTree, entry.sourcePath));
    if (sourceCell == null)
      return;
    splitPane.drawLine(g2, entry.line, leftView, rightView, sourceCell, targetCell);
  }

  /**
   * The node of the path or, where the tree has none yet (a leaf inside a type not yet expanded,
   * as after a load), of its nearest ancestor path; getCellRect then takes its nearest shown row.
   */
  protected NestedTreeNode findShownNode(ClioTreeTable treeTable, String xpath) {
    NestedTreeNode node = treeTable.findNodeForXPath(xpath);
    while (node == null && xpath.lastIndexOf('/') > 0) {
      xpath = xpath.substring(0, xpath.lastIndexOf('/'));
      node = treeTable.findNodeForXPath(xpath);
    }
    return node;
  }

  protected Rectangle getViewRect(JViewport viewport) {
    Rectangle r = new Rectangle(0, 0, viewport.getWidth(), viewport.getHeight());
    return SwingUtilities.convertRectangle(viewport, r, splitPane);
  }

  /**
   * The node's label (or its nearest shown ancestor's) within its tree cell, in split pane
   * coordinates: lines start right of a source label and end left of a target label, not at
   * the edges of the cells, which span the whole tree column. Null if the node is not in the
   * tree.
   */
  protected Rectangle getCellRect(ClioTreeTable treeTable, JTable table, NestedTreeNode node) {
    if (node == null)
      return null;
    JTree tree = treeTable.getTree();
    TreePath path = new TreePath(node.getPath());
    int row = tree.getRowForPath(path);
    while (row < 0 && path.getParentPath() != null) {
      path = path.getParentPath();
      row = tree.getRowForPath(path);
    }
    if (row < 0 || table.getColumnCount() == 0)
      return null;
    Rectangle cell = table.getCellRect(row, 0, true);
    Rectangle label = tree.getRowBounds(row);
    if (label != null) {
      cell.x += label.x;
      cell.width = Math.min(label.width, cell.width - label.x);
    }
    return SwingUtilities.convertRectangle(table, cell, splitPane);
  }
}
