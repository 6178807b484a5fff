/*
 * Turns the user's selections in the source and target schema trees into a new value
 * correspondence when a map action fires. actionPerformed checks the selection, or asks for a
 * constant, and collects the source XPaths and nodes. It then hands them to CorrespondenceAdder,
 * which runs later on the Swing event thread, adds the correspondence to the mapping state,
 * updates the cover and draws it. When automatic matching is on, findOtherMatches searches the
 * leaf siblings of the mapped source and target attributes for more pairs that the attribute
 * matcher rates above the acceptance rate. It shows those pairs as suggested correspondences while
 * it holds the model's exclusive lock.
 */
package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;
import com.ibm.clio.ClioOptions;
import com.ibm.clio.discover.AttributeMatcher;
import com.ibm.clio.nrengine.QuerySkeleton;
import com.ibm.clio.nrengine.ValueCorrespondence;
import com.ibm.clio.nrengine.util.AssociativeArray;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class CorrespondenceMaker implements ActionListener {
  ClioOptions options;
  ClioModel clioModel; 

  private final boolean debug = false;
  
  /**
   * Progress dialog, created anew by each findOtherMatches call and hidden by the matching task's
   * finish step; it is shown only when more than ten candidate source paths remain.
   */
  JWorkingDialog wDialog; 

  /**
   * Shows a modal error box over the source tree's root pane; every caller returns right after it,
   * so nothing is added to the mapping.
   */
  private void error(String mesg) {
    JOptionPane.showMessageDialog(currentSource().getRootPane(), mesg, "Cannot create mapping", JOptionPane.ERROR_MESSAGE);
  }

  private JTreeTable currentSource() {
      return clioModel.getSchemaViewer().getSourceTree();
  }

  private JTreeTable currentTarget() {
    return clioModel.getSchemaViewer().getTargetTree();
  }

  public CorrespondenceMaker ( ClioModel model )
  {
    clioModel = model;
    options = model.getOptions();
  }

  /**
   * Serves both the ordinary map command and the MAPCONSTANT command; for a constant no source
   * selection is needed and the user types a literal instead.
   */
  public void actionPerformed(ActionEvent e) {
    boolean mapConstantValue = e.getActionCommand().equals(ClioGUI.MAPCONSTANT);

    JTree sourceTree = currentSource().getTree();
    JTree targetTree = currentTarget().getTree();

    // A null row array means no source row is selected, which only the constant mapping allows.
    int[] selectedSourceRows = sourceTree.getSelectionRows(); 
    //check whether source nodes are selected
    if (selectedSourceRows == null && !mapConstantValue) {
      error("Please select attributes or collections from the source shema.");
      return;
    }
    TreePath selectedSourcePaths[] = sourceTree.getSelectionPaths();

    // Only the lead row of the target tree is used, so with several target rows selected just that
    // one is mapped; -1 means there is no lead row.
    int targetLead = targetTree.getLeadSelectionRow();
    if (targetLead < 0) {
      error("Please select an attribute from the target schema.");
      return;
    }
    TreePath targetPathToSelection = targetTree.getPathForRow(targetLead);
    NestedTreeNode targetNode = 
      (NestedTreeNode) targetPathToSelection.getLastPathComponent();
    // Targets must be attributes (leaves); a collection node is rejected before any source path is
    // read.
    if ( !targetNode.isLeaf() ) {
      error("The target selection must be an attribute.");
      return;
    }
    
    if (!mapConstantValue) {
    	// get the source selected paths now in case there was a selection of 
        // multiple paths
    	selectedSourcePaths = sourceTree.getSelectionPaths();
    	// check if some source was actually selected
    	if (selectedSourcePaths == null) {
    		error("Please select attributes from the source shema.");
        return;
    	}
    }
    
    // create value correspondence construction input
    Vector sourceNodes = new Vector(3);
    // For a constant mapping sourceNodes stays empty, so findOtherMatches later finds no source
    // siblings and ends without suggestions.
    Vector sourcePaths = new Vector(3);

    // check for intention generation for this value correspondence
    boolean isHighOrderCorrespondence = false; 

    //go over all selections and fill in the sourcePaths
    if (!mapConstantValue) {
      for (int p = 0; p < selectedSourcePaths.length; p++) {
        TreePath pathToSelection = selectedSourcePaths[p];
        NestedTreeNode sourceNode = 
            (NestedTreeNode) pathToSelection.getLastPathComponent();
        if ( isHighOrderCorrespondence == false && 
             sourceNode.isLeaf() == false )
        {
            isHighOrderCorrespondence = true; 
        }
        // Paths are added in selection order, and sourceNodes is filled in step, so both vectors
        // line up index by index.
        sourcePaths.add( sourceNode.getXPath() );
        sourceNodes.add(sourceNode);
      }
    }
    else {
      isHighOrderCorrespondence = true;
      String value = JOptionPane.showInputDialog(
        clioModel.getSchemaViewer(), 
        "Please enter constant value:");
      // Cancelling the input box (null) or entering nothing ends the action silently.
      if (value==null || value.length()==0) { return; }
      // The literal is wrapped in double quotes to mark it as a value rather than a path; entering
      // 42 stores "42" with the quotes.
      sourcePaths.add( "\"" + value + "\"" );
    }
    

    CorrespondenceAdder ca = 
       new CorrespondenceAdder(sourcePaths, targetNode.getXPath(), 
                               sourceNodes, targetNode);

     // The model update is deferred to the event thread and runs after this handler returns.
     SwingUtilities.invokeLater(ca);
  }

  /**
   * Adds one value correspondence from the collected paths, then draws it and, if enabled, starts
   * the search for further matches.
   */
  class CorrespondenceAdder implements Runnable {
    Vector/*<String>*/ sourcePaths;
    String targetPath;
    Vector/*<NestedTreeNode>*/ sourceNodes;
    NestedTreeNode targetNode;

    public CorrespondenceAdder(Vector/*<String>*/ sourcePaths, 
                               String targetPath, 
       								     Vector/*<NestedTreeNode>*/ sourceNodes, 
                               NestedTreeNode targetNode) {
      this.sourcePaths=sourcePaths; 
      this.targetPath=targetPath;
      this.sourceNodes=sourceNodes;
      this.targetNode=targetNode;
    }
    /**
     * addValueCorrespondence returns null for a redundant or rejected correspondence, and a
     * RuntimeException's message is shown. In both cases the method returns before the dirty flag,
     * cover and drawing change. When matching is on, the repaint happens in the matcher's finish
     * step instead of here.
     */
    public void run() {
   	  clioModel.getSchemaViewer().eraseTentativeLine();
      ValueCorrespondence vc = null;
  
      try {
          vc = clioModel.getMappingState().addValueCorrespondence(sourcePaths, targetPath, null);
          if ( vc == null ) {
            error("The value correspondence already exists (redundant) " +
                "or could not be added. (Try rotating the cover)");
            return;
          }
          clioModel.getMappingState().setDirtyFlag(true);
          clioModel.getMappingState().updateCover(vc, false);
      }
      catch ( RuntimeException re ) {
          error( re.getMessage() );
          return; 
      }
      clioModel.getSchemaViewer().eraseTentativeLine();
      clioModel.getSchemaViewer().drawCorrespondence(vc);
      if (options.getAutomaticMatching()) {
      	findOtherMatches (vc, sourceNodes, targetNode);
      }
      else {
      	clioModel.getSchemaViewer().repaint();
      }
    }
  }

  private void findOtherMatches (ValueCorrespondence vc, Vector inSourceNodes, NestedTreeNode inTargetNode) {
	// Final copies let the anonymous task below capture the arguments.
	final ValueCorrespondence newVC = vc;
	final Vector sourceNodes = inSourceNodes;
	final NestedTreeNode targetNode = inTargetNode;

    wDialog = new JWorkingDialog((Frame)clioModel.getFrame());
    wDialog.setLabel("Finding other matches...");

	Thread findOthersThread = new Thread () {
		public void run () {
			// use only the top 2 matches
			AttributeMatcher matcher = clioModel.getSchemaViewer().getMatcher();
			// Target candidates are the leaf siblings of the mapped target attribute, not the
			// attribute itself; with none, there is nothing to pair.
			Vector targetSibblings = getSibblingLeafs(targetNode);
			if (targetSibblings.size() == 0) {
				finish();
				return;
			}
			Vector targetPaths = new Vector(targetSibblings.size());
			for (int i = 0; i < targetSibblings.size(); i++) {
				targetPaths.add(((NestedTreeNode)targetSibblings.elementAt(i)).getXPath());
			}
			int numSrcPaths = sourceNodes.size();
			Vector sourcePaths = new Vector();
			// Source candidates are the union of the leaf siblings of every selected source node,
			// deduplicated by XPath.
			for (int i = 0; i < numSrcPaths; i++) {
				NestedTreeNode sourceNode = (NestedTreeNode)sourceNodes.elementAt(i);
				Vector sourceSibbs = getSibblingLeafs(sourceNode);
				for (int j = 0; j < sourceSibbs.size(); j++) {
					NestedTreeNode sibbNode = (NestedTreeNode)sourceSibbs.elementAt(j);
					if (! sourcePaths.contains(sibbNode.getXPath()))
						sourcePaths.add(sibbNode.getXPath());
				}
			}
			if (sourcePaths.size() == 0) {
				finish();
				return;
			}
			QuerySkeleton qs = clioModel.getEngine().getQuerySkeleton(clioModel.getMappingState().getCurrentQueryGlobalIndex());
			Vector currVCs = (Vector)qs.getValueCorrespondences();
			// Drops every target and source path already used by a correspondence of the current
			// query, including the one just added. Suggestions therefore only pair attributes that
			// are still unmapped.
			for (int i = 0; i < currVCs.size(); i++) {
				ValueCorrespondence currVC = (ValueCorrespondence)currVCs.elementAt(i);
				targetPaths.removeElement(currVC.getTargetPath());
				for (int j = 0; j < currVC.getSourcePaths().size(); j++) 
					sourcePaths.removeElement(currVC.getSourcePaths().elementAt(j));
			}
			if (sourcePaths.size() == 0 || targetPaths.size() == 0) {
				finish();
				return;
			}
			matcher.initialize();
			Object lockToken = null;
			try {
				// The exclusive lock is held for the whole matching loop and released in the
				// finally block, even when waiting for it is interrupted.
				lockToken = clioModel.getLock().acquireExclusive();
  			
  			if (sourcePaths.size() > 10) {
					wDialog.spinWheels();
          wDialog.setVisible(true);
				}
  			
				for (int i = 0; i < targetPaths.size(); i++) {
					String targetPath = (String)targetPaths.elementAt(i);
					AssociativeArray similarPaths;
					// Naive Bayes similarity is preferred. If it is not set up for this target,
					// initSimilarity is tried first, and name similarity is the fallback; each
					// call asks for the top 2 matches.
					if (matcher.isBayesInitialized(targetPath)) {
					  similarPaths = matcher.getSimilarNaiveBayes(targetPath, 2);
					} else {
							matcher.initSimilarity(0, targetPath, 2);
							if (matcher.isBayesInitialized(targetPath)) {
								similarPaths = matcher.getSimilarNaiveBayes(targetPath, 2);
							} else {
								similarPaths = matcher.getSimilarByName(targetPath, 2);
							}
					}
					// At most one suggestion is made per target: the first candidate that is still
					// free and above the acceptance rate is taken, and its source path is removed
					// so no other target can claim it. The loop stops at the first confidence
					// below the rate, while a confidence exactly equal to it is neither taken nor
					// stops the loop. With a rate of 0.5 and candidates [0.8 already mapped, 0.4],
					// nothing is suggested.
					for (int j = 0; j < similarPaths.size(); j++) {
						float confidence = ((Float)similarPaths.elementAt(j)).floatValue();
						if (sourcePaths.contains(similarPaths.keyAt(j)) &&
								confidence > clioModel.getOptions().getAcceptanceRate()) {
                  // The pair is shown as a suggested correspondence with its confidence, not added
                  // through addValueCorrespondence as CorrespondenceAdder does.
                  ValueCorrespondence currVC = 
                      clioModel.getMappingState().createValueCorrespondence( (String)similarPaths.keyAt(j), targetPath, null );
								clioModel.getSchemaViewer().addSuggestedCorrespondence(currVC, confidence);
								sourcePaths.removeElement(similarPaths.keyAt(j));
								break;
						}
						else if (confidence < clioModel.getOptions().getAcceptanceRate()) {
              break;
            }
  				}
			  }
			}
			catch (InterruptedException ie) {
				// An interruption while waiting for the lock is only printed; the lock is still
				// released and finish still runs.
				ie.printStackTrace();
      }
      finally {
	      clioModel.getLock().release(lockToken);
      } 
			finish(); 
		} // end of run

  // Hides the progress dialog and repaints the viewer and the main frame; it is reached on every
  // exit path, including the early returns before the dialog was shown.
  void finish() {
      wDialog.stopWheels();
      wDialog.setVisible(false);
      clioModel.getSchemaViewer().repaint();
      ((ClioGUI)clioModel.getFrame()).repaint();
  }
	}; // end of Thread constructor

	// Passing the Thread object to invokeLater runs its run method on the Swing event thread as a
	// plain Runnable; start is never called.
	SwingUtilities.invokeLater(findOthersThread);
}

	/**
	 * Returns the leaf children of the node's parent other than the node itself, compared by
	 * identity; a node with no parent yields an empty vector. For a parent with children a (leaf),
	 * the node b, and c (collection), the result is [a].
	 */
	final Vector getSibblingLeafs (NestedTreeNode targetNode) {
		Vector sibblings = new Vector(5);
		NestedTreeNode parentNode = (NestedTreeNode)targetNode.getParent();
		if (parentNode == null) return(sibblings);
		int s = parentNode.getChildCount();
		for (int i = 0; i < s; i++) {
			NestedTreeNode sibbNode = (NestedTreeNode)parentNode.getChildAt(i);
			if (sibbNode != targetNode && sibbNode.isLeaf()) {
				sibblings.add(sibbNode);
			}
		}
		return(sibblings);
	}

	
} // end of CorrespondenceMaker
