package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;
import com.ibm.clio.db.RDBSchemaWrapper;
import com.ibm.clio.db.SchemaManager;
import com.ibm.clio.db.SchemaWrapper;
import com.ibm.clio.nrengine.ValueCorrespondence;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeConstants;
import com.ibm.clio.nrengine.util.AssociativeArray;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Class <code>ClioTreeTable</code>
 * handles the display of the schema trees with correspondence lines.
 *
 */
public abstract class ClioTreeTable extends JTreeTable { 
    
    public static final int LEFT_SIDE = 1;
    public static final int RIGHT_SIDE = 2;
    
    /**
     * The first column holds the tree; every further column counts as a data column.
     */
    public static final int SCHEMA_COLUMNS = 1;
    
    /** The Clio model */
    public ClioModel model;
    protected int tableSide;
    
    /** HashTable from xpaths to TreeNode objects */
    protected Hashtable xpath2NodeTable;
    
    /** The viewer */
    protected SchemaViewer viewer;
    
    protected boolean treeChanged;
    private int selectedColumn; 
    private transient ValueCorrespondence highlightedVC;
    
    TreeExpansionListener treeExpansionListener;
    
    
    public ClioTreeTable(ClioModel theModel, TreeTableModel treeTableModel, NestedTreeCellRenderer treeRenderer, int side, SchemaViewer viewer) {
        super(treeTableModel, treeRenderer);
        this.model = theModel;
        this.tableSide = side;
        this.viewer = viewer;
        this.xpath2NodeTable = new Hashtable();
        this.treeChanged = true;
        if ( side == RIGHT_SIDE ) {
            // if this is the target schema's tree, then disable autoresizing (makes all columns have
            // the same width) so that we can resize the columns individually
            setAutoResizeMode(JTreeTable.AUTO_RESIZE_OFF);
        }

        // Both sides get the same selection model class; the sides differ only in the selection
        // mode set below.
        if ( side == RIGHT_SIDE ) 
            tree.setSelectionModel(new SourceTreeSelectionModel(this));
        else 
            tree.setSelectionModel(new SourceTreeSelectionModel(this));
        
        // Only the target tree is limited to one selected path; the source keeps the model's
        // default mode.
        if ( side == RIGHT_SIDE ) {
            ((DefaultTreeSelectionModel) tree.getSelectionModel()).setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        }
        
        setMouseListener();
        setMouseMotionListener();
        setSelectionListener();
        
        // Loads the schemas before the root is hidden and the first column sized.
        refreshModel(this.model);
        
        getTree().setRootVisible(false);
        
        getColumnModel().getColumn(0).setPreferredWidth(SchemaViewer.TREE_COLUMN_WIDTH);
        
        setTreeExpansionListener();
    } // ClioTreeTable
    
    
    public void repaint() {
    	
    	if ( model == null ) {
    		return;
    	}
    	
    	// Skips painting while the model lock cannot be shared, so a half-updated model is never
    	// drawn.
    	if ( ! model.getLock().couldShare() ) {
            System.out.println("ClioTreeTable.repaint():  model updating.");
            return;
        }
        super.repaint();
    }
    
    
    public int getSelectedColumn() {
        return selectedColumn;
    } 
    
    
    public void setSelectedColumn(int column) {
        selectedColumn = column;
    }
    
     
    public ClioTreeTableModel getTreeTableModel() {
        return (ClioTreeTableModel) getTree().getModel();
    }
    
    
    
    protected SchemaViewer getSchemaViewer() {
        return viewer;
    }
    
    
    
    /**
     * closes the TopType to inline a smaller Type
     * @param topNode the TopType node
     */
    protected void inlineType(NestedTreeNode topNode) {
        
        TypeInliner inliner = new TypeInliner(topNode);
        // Deferred to the event thread's queue so the tree model is not changed while the
        // expansion event is still being dispatched.
        SwingUtilities.invokeLater(inliner);
 
    } // inlineType
    
    
    /* An inner class that inlines the type (s.a.) */
    class TypeInliner implements Runnable {
        NestedTreeNode topNode;
        
        public TypeInliner(NestedTreeNode n) {
            topNode = n;
        }
        
        public void run() {
            String xpath = topNode.getXPath();
            
            // get child, DummyTreeNode
            DummyTreeNode dtn = (DummyTreeNode) topNode.getFirstChild();
            
            // the parent
            NestedTreeNode parentNode = (NestedTreeNode) topNode.getParent();
            DefaultTreeModel treeModel = (DefaultTreeModel)getTree().getModel();
            
            // remember the position of TopType node in the parent
            int index = treeModel.getIndexOfChild(parentNode, topNode);  
            
            // create the proper SchemaDisplayVisitor
            DynamicSchemaDisplayVisitor sdv = new DynamicSchemaDisplayVisitor(model.getEngine(), xpath, parentNode, index, treeModel);
            
            // the type of the DummyTreeNode of TopType
            Type type = dtn.getType();
            Type topType = topNode.getType();
            // create new inlined node, used as parent in the visitor
            NestedTreeNode inlinedNode = new NestedTreeNode(topNode.getLabel(), type);
            inlinedNode.setTypeLabel(topType.getName());   
            
            // have visitor create path inlined as tree (inlinedNode used as parent)
            String topPath = (String)type.accept(sdv, inlinedNode);             
            
            // register the inlined subtree in the xpath map
            updateMap(inlinedNode);
            
            // remove the TopType node from the model
            treeModel.removeNodeFromParent(topNode);
            
            TreeNode nodes[] = parentNode.getPath();
                    
            TreePath path = new TreePath(nodes);
            
            // Expands the parent, the inlined node and its children: with depth 3 the parent uses
            // one level and expandAll gets the remaining two.
            expandChild(getTree(), parentNode, path, inlinedNode, 3);
    
        } // run
        
        
    } // TypeInliner

    
    protected void setTreeExpansionListener() {
        
        // add listener to repaint lines
        this.treeExpansionListener = new TreeExpansionListener() {
            
            
            public void treeCollapsed(TreeExpansionEvent e) {
                // need to redraw lines when cell is collapsed
                model.getSchemaViewer().eraseAllLines();
            }// treeCollapsed
            
            
            public void treeExpanded(TreeExpansionEvent e) {
                
                TreePath path = e.getPath();
                
                if (path != null) {
                    
                    NestedTreeNode topNode =
                            (NestedTreeNode) path.getLastPathComponent();
                    
                    // Nodes marked for dynamic inlining are replaced by their inlined subtree on
                    // first expansion instead of just opening.
                    if (topNode.needsDynamicInlining()) {
                        

                            // The listener is detached and the flag cleared before inlining, so
                            // expansions fired while the tree changes do not start a second
                            // inlining of the same node.
                            removeTreeExpansionListener();
                            topNode.setDynamicInlining(false);
                            inlineType(topNode);                
         
                            // Tells callers of treeHasChanged that the tree structure differs from
                            // before.
                            treeChanged = true;
                        
                        
                        setTreeExpansionListener();
                        return;
                    }	
                    
                }
                
                // need to redraw lines when new cell is expanded
                if ((model.getSchemaViewer() != null) && (model.getSchemaViewer().getSplitPane() != null)) {
                	model.getSchemaViewer().eraseAllLines();
                	model.getSchemaViewer().drawLines();
                }
            }// treeExpanded
            
        }
        ;
        
        tree.addTreeExpansionListener(treeExpansionListener);
    }
    
    
    protected void removeTreeExpansionListener() {
        tree.removeTreeExpansionListener(this.treeExpansionListener);
    } // removeTreeExpansionListener
    
    
    protected void setMouseListener() {
        this.addMouseListener(new ClioMouseAdapter(model, this));
    } // setMouseListener
    
    
    protected void setMouseMotionListener() {
    }
    

    protected void setSelectionListener() {
    }
    
    
    /**
     * @return true, if this ClioTreeTable has a fixed header, false otherwise 
     */
    protected boolean hasFixedHeader() {
        return false;
    }
    

    protected void initTreeFromModel(ClioModel model) {
        initTreeFromModelAux(model);
    } // initTreeFromModel
    
    
    protected void initTreeFromModelAux(ClioModel model) {
        NestedTreeNode rootNode = getTreeTableModel().getMyRoot();
        DefaultTreeModel treeModel = (DefaultTreeModel)getTree().getModel();
        
        // remove all children
        Vector prevChilds = new Vector();
        while (rootNode.getChildCount() > 0) {
            NestedTreeNode child = (NestedTreeNode) rootNode.getFirstChild();
            treeModel.removeNodeFromParent(child); 
            prevChilds.add(child);
        }
        
        try {
            TreePath prevPath = new TreePath(rootNode);
            
            // get schemas and add them in the tree
            SchemaManager schemaMgr = model.getSchemaManager();
            // The left table shows the source schemas, any other side the target schemas.
            Iterator i = (tableSide == LEFT_SIDE ? schemaMgr.getSourceSchemas() : schemaMgr.getTargetSchemas()).iterator();
            while(i.hasNext()) {
                
                SchemaWrapper wrapper = (SchemaWrapper)i.next();
                AssociativeArray aa = wrapper.getSchema();
                // Only the first entry of each schema's associative array is shown; its key
                // becomes the schema name and the XPath prefix "/" + name.
                String schemaName = (String)aa.keyAt(0);
                Type schemaType   = (Type)aa.elementAt(0);
                SchemaTypeNode collectionNode = new SchemaTypeNode(schemaName, schemaType, wrapper);
                
                SchemaDisplayVisitor sdv = null;
                // Relational schemas get a visitor that also receives the relational wrapper.
                if ( wrapper instanceof RDBSchemaWrapper ) {
                	sdv = new RelationalSchemaDisplayVisitor(model.getEngine(), "/" + schemaName, rootNode, treeModel, (RDBSchemaWrapper)wrapper);
                }
                else {
                	sdv = new SchemaDisplayVisitor(model.getEngine(), "/" + schemaName, rootNode, treeModel);
                }
                schemaType.accept(sdv, collectionNode);
                //reload
                treeModel.reload();
            }
            
        } catch(Exception e) {
            // remove all nodes inserted up to now
            while (rootNode.getChildCount() > 0) {
                NestedTreeNode child = (NestedTreeNode) rootNode.getFirstChild();
                treeModel.removeNodeFromParent(child);
            }
            
            // and add back old nodes
            for(int i = 0; i < prevChilds.size(); i++) {
                NestedTreeNode child = (NestedTreeNode)prevChilds.elementAt(i);
                treeModel.insertNodeInto(child, rootNode, rootNode.getChildCount());
            }
            
            e.printStackTrace();
          
            throw new RuntimeException(e.toString());
        } // try-catch
        // Only reached after every schema loaded; the map is filled from the finished tree alone.
        xpath2NodeTable.clear();
        updateMap(rootNode);
    } // initTreeFromModelAux
    
    
    /**
     * Walks the subtree depth-first and adds or replaces an entry for each node with a non-empty
     * XPath; nodes without one are skipped but their children are still visited. Entries are never
     * removed here.
     */
    protected void updateMap(NestedTreeNode rootNode) {
        // add my root to map
        String xpath = rootNode.getXPath();
        
        if (xpath != null && xpath.length() > 0) {
            xpath2NodeTable.put(xpath, rootNode);
        }
        
        // now add children
        int childCount = rootNode.getChildCount();
        for(int i = 0; i < childCount; i++) {
            NestedTreeNode childNode = (NestedTreeNode)rootNode.getChildAt(i);
            updateMap(childNode);   
        }
    }// updateMap
    
    
    public void refreshModel(ClioModel model) {
        this.model = model;
        refresh();
    }
    
    
    public void refresh() {
        initTreeFromModel(this.model);
        
        // disable listener
        removeTreeExpansionListener();
        
        // Deferred so the expansion runs after the rebuilt model has been reloaded and pending
        // events are handled.
        SwingUtilities.invokeLater(new Runnable() {
        	
            public void run() {
                // disable the listener the constructor added after this task was queued
                removeTreeExpansionListener();
                
                // get root node
                NestedTreeNode rootNode = getTreeTableModel().getMyRoot();
                
                // expand all nodes
                expandAll(getTree(), rootNode, new TreePath(rootNode), 9);
                
                // enable listener
                setTreeExpansionListener();
            }
        }
        ); 
        
    }/* refresh */
    
    
    /**
     * maxDepth counts the start node: 1 expands only rootPath, 9 expands nine levels. Nodes
     * awaiting dynamic inlining stay collapsed, and so do their descendants.
     */
    protected void expandAll(JTree tree, NestedTreeNode rootNode, TreePath rootPath, int maxDepth) {
        if (maxDepth == 0)
            return;
        
        if (rootNode.needsDynamicInlining())
            return;
        
        tree.expandPath(rootPath);
        for(int r = 0; r < rootNode.getChildCount(); r++) {
            NestedTreeNode tn = (NestedTreeNode)rootNode.getChildAt(r);
            expandAll(tree, tn, rootPath.pathByAddingChild(tn), maxDepth-1);
        }
    } // expandAll
    
    
    /**
     * Expands rootPath, then only childNode among its children, with one level less; other
     * children stay as they are.
     */
    public void expandChild(JTree tree, NestedTreeNode rootNode, TreePath rootPath, NestedTreeNode childNode, int maxDepth) {
        if (maxDepth == 0)
            return;
        
        if (rootNode.needsDynamicInlining())
            return;
        
        tree.expandPath(rootPath);
        for(int r = 0; r < rootNode.getChildCount(); r++) {
            NestedTreeNode tn = (NestedTreeNode)rootNode.getChildAt(r);
            if (tn == childNode)
                expandAll(tree, tn, rootPath.pathByAddingChild(tn), maxDepth-1);
        }
    } // expandChild
    
    
    public NestedTreeNode findNodeForXPath(String xpath) {
        // Returns null for an XPath that was never registered.
        return (NestedTreeNode)xpath2NodeTable.get(xpath);
    } // findNodeForXPath
    
    
    public Vector collectLeafPaths() {
        Vector leafPaths = new Vector();
        collectLeafPaths((NestedTreeNode) getTree().getModel().getRoot(), leafPaths);
        return leafPaths;
    } // collectLeafPaths
    
    
    /**
     * Collects leaf XPaths depth-first, left to right, and registers each leaf in the map; leaves
     * without an XPath are left out.
     */
    public void collectLeafPaths(NestedTreeNode root, Vector leafPaths) {
        if (root.isLeafNode()) {
            if (root.getXPath() == null)
            {
                return;
            }
            leafPaths.add(root.getXPath());
            xpath2NodeTable.put(root.getXPath(), root);
            return;
        }
        
        for(int c = 0; c < root.getChildCount(); c++) 
            collectLeafPaths((NestedTreeNode)root.getChildAt(c), leafPaths);
    }// collectLeafPaths
    
    
    /**
     * Returns the XPaths of all leaf children of the node's parent, including the node itself when
     * it is a leaf; a node without a parent gives an empty vector.
     */
    public Vector collectSibblingPaths(NestedTreeNode node) {
        NestedTreeNode parentNode = (NestedTreeNode)node.getParent();
        if (parentNode == null)
            return new Vector(1);
        
        return collectDirectLeaves(parentNode);
    }// collectSibblingPaths
    
    
    /**
     * Only immediate children are checked; leaves further down are not collected, nor leaves
     * without an XPath.
     */
    public Vector collectDirectLeaves(NestedTreeNode parentNode) {
        Vector leaves = new Vector(5);
        if (parentNode.isLeafNode()) {
            return leaves;
        }
        
        for(int c = 0; c < parentNode.getChildCount(); c++) {
            NestedTreeNode childNode = (NestedTreeNode)parentNode.getChildAt(c);
            if (childNode.isLeafNode() && childNode.getXPath() != null) {
                leaves.add(childNode.getXPath());
                xpath2NodeTable.put(childNode.getXPath(), childNode);    
            }
        }
        
        return leaves;
    }// collectDirectLeaves
    
    
    public NestedTreeNode findRootFor(String rootName) {
        NestedTreeNode rootNode = (NestedTreeNode)getTree().getModel().getRoot();
        
        for(int i = 0; i < rootNode.getChildCount(); i++) {
            NestedTreeNode childNode = (NestedTreeNode)rootNode.getChildAt(i);
            
            // Matches only top-level schema nodes, whose XPath is "/" plus the schema name as
            // built in initTreeFromModelAux.
            if (childNode.getXPath().equals("/" + rootName))
                return childNode;
        }
        
        return null;
    }
    
    
    /**
     * Writes one line per node, indented by one tab per level below the start node.
     */
    protected void toString(NestedTreeNode root, int level, StringBuffer out) {
        for(int i = 0; i < level; i++) 
            out.append("\t");
        out.append(root.toString() + "\n");
        
        for(int r = 0; r < root.getChildCount(); r++) {
            NestedTreeNode tn = (NestedTreeNode)root.getChildAt(r);
            toString(tn, level+1, out);
        }    
    }
    
    /**
     * @return the number of schema columns
     */
    public int getSchemaColumnCount() {
        return ClioTreeTable.SCHEMA_COLUMNS;
    } // getSchemaColumnCount
    
    
    /**
     * @return the number of data columns
     */
    public int getDataColumnCount() {
        // For a table with 4 columns this gives 4 - 1 = 3 data columns.
        return getColumnCount() - getSchemaColumnCount();
    } // getDataColumnCount
    

    public boolean treeHasChanged() {
        return this.treeChanged;
    } // treeHasChanged
    
    
    public void setTreeHasChanged(boolean b) {
        this.treeChanged = b;
    } // setTreeHasChanged
        
    
    public JFrame createBrowser() {
        Font verySmallFont = new Font("Arial", Font.PLAIN, 6);
        
        JFrame browser = new JFrame();
        
        // Shares this table's tree model, so the browser shows later changes to it.
        JTree shadowTree = new JTree(getTree().getModel());
        shadowTree.setCellRenderer(new SmallTreeCellRenderer(model, tableSide));
        shadowTree.setFont(verySmallFont);
        shadowTree.setShowsRootHandles(false);
        shadowTree.setAutoscrolls(true);
        shadowTree.setExpandsSelectedPaths(true);
        shadowTree.setScrollsOnExpand(true);
        
        final JScrollPane scrollPane = new JScrollPane(shadowTree);
        
        browser.getContentPane().setLayout(new BorderLayout(5,5));
        browser.getContentPane().add(scrollPane, BorderLayout.CENTER);
        
       
        scrollPane.setPreferredSize(new Dimension(100, 800));
        
        // Only sized here; the caller has to make the frame visible.
        browser.pack();
        
        return browser;
        
    } // createBrowser
    
    
    /**
     * Removes the leaf defined by given xpath;
     * if there is more than one leaf with the same xpath, only the first is removed.
     * @param xpath who's leaf should be removed
     */
    public void removeLeafNode(String xpath) {
        NestedTreeNode rootNode = getTreeTableModel().getMyRoot();

        DefaultMutableTreeNode leaf = null;
        if ((xpath == null) || (rootNode.getLeafCount() <= 0))
            return;
        
        // Walks the leaves in document order and stops after the first match.
        for(int i = 0; i < rootNode.getLeafCount(); i++) {
            
            if (leaf == null)
                leaf = rootNode.getFirstLeaf();
            else
                leaf = leaf.getNextLeaf();

            if (xpath.equals(((NestedTreeNode)leaf).getXPath())) {

                // Removed on the node itself, not through DefaultTreeModel, so tree model
                // listeners receive no removal event.
                leaf.removeFromParent();
                break;
            }
        }
    } // removeLeafNode
     
    /**
     * Sets the type label of the node registered for the given xpath.
     * @param xpath the xpath of the node
     * @param type index into the type names
     * @return the changed node
     */
    public NestedTreeNode setLeafNodeType(String xpath, int type){
    		// The XPath must already be registered and type must be a valid index into
    		// TypeConstants.NAMES.
    		NestedTreeNode newNode = findNodeForXPath(xpath);
    		newNode.setTypeLabel(TypeConstants.NAMES[type]);
    		
    	return newNode;
    }
    
    /**
     * removes the inner node defined by given xpath
     * @param rootNode who's children are searched
     * @param xpath the xpath of the inner node
     */
    public void removeInnerNode(NestedTreeNode rootNode, String xpath) {
		
		if (rootNode == null)
			return;
		
		if (rootNode.getChildCount() > 0) {
			for (int i = 0; i < rootNode.getChildCount(); i++) {
				NestedTreeNode currentChild = (NestedTreeNode) rootNode
						.getChildAt(i);
				if (xpath.equals(currentChild.getXPath())) {
					
					// A record node directly under a set node is removed together with that set
					// node.
					if (currentChild.isRecordNode() && ((NestedTreeNode)currentChild.getParent()).isSetNode()) {
						((NestedTreeNode)currentChild.getParent()).removeFromParent();						
					}
					else {
						currentChild.removeFromParent();
					}
					return;
				} 
				else if (currentChild.getChildCount() > 0) {
					removeInnerNode(currentChild, xpath);
				}
			}
			
		} else
			return;
	} 
    
    
    
    /**
     * renames the inner node defined by given xpath
     * @param node who's children are searched
     * @param oldXPath the old xpath of the inner node
     * @param newXPath the new xpath of the inner node
     * @return returns the changed node for notification
     */
    public NestedTreeNode renameNode(NestedTreeNode node, String oldXPath, String newXPath) {
		
		// oldXPath must not be null; the first node found depth-first with that XPath is renamed
		// and returned, otherwise null.
		if (node == null || newXPath == null)
			return null;
		
		if (node.getChildCount() > 0) {
			for (int i = 0; i < node.getChildCount(); i++) {
				NestedTreeNode currentChild = (NestedTreeNode) node
						.getChildAt(i);
				if (oldXPath.equals(currentChild.getXPath())) {
					
					if (currentChild.getParent() != null &&
							((NestedTreeNode)currentChild.getParent()).getTypeLabel() != null) {
						String oldtype = ((NestedTreeNode)currentChild.getParent()).getTypeLabel();
						String oldName = currentChild.toGUI();
						// Drops the part from the last colon on, so "name:type" gives "name".
						if (oldName.lastIndexOf(":") > 0) {
							oldName = oldName.substring(0, oldName.lastIndexOf(":"));
						}
						// If the parent's type label equals the node's name, it follows the
						// rename: "/db/orders" makes the label "orders".
						if (oldtype.equals(oldName)) {
							String newName = newXPath.substring(newXPath.lastIndexOf("/")+1, newXPath.length());
							((NestedTreeNode)currentChild.getParent()).setTypeLabel(newName);	
						}			
					}
					currentChild.setXPath(newXPath);
					if (currentChild.getChildCount() > 0 ) {
						//need also to change the children paths
						changeChildrenXPath(currentChild, oldXPath, newXPath);
					}
					return currentChild;
				} 
				else if (currentChild.getChildCount() > 0) {
					NestedTreeNode result = renameNode(currentChild, oldXPath, newXPath);
					if (result != null) {
						return result;
					}
				}
			}
			
		} else {
			return null;
		}
		return null;
	} 
    
    /**
     * Replaces the old prefix in every descendant XPath: with old "/s/a" and new "/s/b", "/s/a/x"
     * becomes "/s/b/x". Every descendant must have a non-null XPath.
     */
    private void changeChildrenXPath(NestedTreeNode node, String oldXPath, String newXPath) {
    	for (int i = 0; i < node.getChildCount(); i++) {
    		NestedTreeNode child = (NestedTreeNode)node.getChildAt(i);
    		String trgXPath = child.getXPath();
    		if (trgXPath.startsWith(oldXPath)) {
    			trgXPath = newXPath + trgXPath.substring(oldXPath.length());
    		}
    		child.setXPath(trgXPath);
			if (child.getChildCount() > 0 ) {
				changeChildrenXPath(child, oldXPath, newXPath);
			}
    	}
    } 
} // ClioTreeTable
