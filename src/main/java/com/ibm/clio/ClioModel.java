/*
 * Holds the application model: the mapping state, schema manager, engine, options, config, a lock
 * and the undo/redo stacks. saveState writes a line-oriented text dump whose control lines start
 * with "@@_" and tag a date, the schemas, the value correspondences and the cover. loadState
 * rebuilds the model with reboot, parses those sections, collects the correspondences and adds
 * them in one batch before restoring the cover. export writes an XML schema mapping instead. Undo
 * and redo move {command, correspondence} pairs between two stacks and redraw through the frame's
 * schema viewer, so setFrame must have been called first.
 */
package com.ibm.clio;

import com.ibm.clio.covers.Cover;
import com.ibm.clio.db.SchemaManager;
import com.ibm.clio.db.SchemaWrapper;
import com.ibm.clio.gui.ClioFrame;
import com.ibm.clio.gui.SchemaViewer;
import com.ibm.clio.mappings.EngineQueryHelper;
import com.ibm.clio.mappings.MappingState;
import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.ValueCorrespondence;
import com.ibm.clio.nrengine.writers.XMLWriter;
import com.ibm.clio.util.Semaphore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

public class ClioModel {
  /**
   * Every control line of a state file starts with this prefix; loadParseLine skips untagged lines
   * that fall outside a section.
   */
  protected static final String TAG_PREFIX = "@@_";
  protected static final String DATE_TAG = "date:";
  protected static final String COMMENT_TAG = "//";
  protected static final String SCHEMA_TAG = "schema:";
  protected static final String ENGINE_TAG = "engine:";
  protected static final String VC_TAG = "value correspondences:";
  protected static final String COVER_TAG = "cover:";
  protected static final String XML_COMMENT_BEGIN = "<!--";
  protected static final String XML_COMMENT_END  = "-->";
  protected MappingState _mapState;
  protected ClioFrame _guiFrame;
  protected SchemaManager _schemaMgr;
  protected Engine _clioEngine;
  /**
   * When a push makes a stack reach this size, its bottom (oldest) entry is removed, so at most 29
   * entries remain after each capped push.
   */
  private final static int UNDO_LIST_MAX_SIZE = 30;
  /**
   * Entries are two-element arrays {command string, ValueCorrespondence}; the top is the most
   * recent action.
   */
  Stack _undoList;
  Stack _redoList;
  protected ClioOptions _clioOptions;
  ClioConfig _clioConfig;
  boolean _isApplet;
  /**
   * Filled by loadParseLine while a state file is read and consumed at the end of loadState.
   */
  transient Vector mustAddVC;
  /**
   * reboot runs before options, config and lock are created, and it uses none of them.
   */
  public ClioModel() {
    _guiFrame = null;
    reboot();
    _clioOptions = new ClioOptions();
    _clioConfig = new ClioConfig();
    _isApplet = false;
    lock = new Semaphore("Model Lock");
  }
  /**
   * Replaces the mapping state, schema manager, engine and undo/redo stacks with new ones; loadState
   * calls this first, so a load starts from an empty model.
   */
  public void reboot() {
    // rebuild model
    setMappingState(createMappingState());
    setSchemaManager();
    initEngine();
    // Fresh stacks drop all undo/redo history, including on every loadState.
    _undoList = new Stack();
    _redoList = new Stack();
  }
  protected Semaphore lock;
  public Semaphore getLock() {
    return lock;
  }
  /** Whether the source tree was clicked last (else the target tree) */
  protected boolean sourceInFocus = false;
  public boolean isSourceInFocus() {
    return sourceInFocus;
  }
  public void setSourceInFocus(boolean b) {
    sourceInFocus = b;
  }
  public ClioOptions getOptions() {
    return _clioOptions;
  }
  public ClioConfig getConfig() {
    return _clioConfig;
  }
  public void setMappingState(MappingState mapState) {
    _mapState = mapState;
  }
  protected void setSchemaManager() {
    _schemaMgr = new SchemaManager(this, false);
  }
  public Engine getEngine() {
    return _clioEngine;
  }
  protected void initEngine() {
    _clioEngine = Engine.createEngine();
  }
  public MappingState getMappingState() {
    return _mapState;
  }
  public ClioFrame getFrame() {
    return _guiFrame;
  }
  public void setFrame(ClioFrame gui) {
    _guiFrame = gui;
  }
  /**
   * Requires setFrame to have been called; before that getFrame returns null.
   */
  public SchemaViewer getSchemaViewer() {
    return _guiFrame.getCurrentSchemaViewer();
  }
  public SchemaManager getSchemaManager() {
    return _schemaMgr;
  }
  public boolean runningAsApplet() {
    return getFrame().isApplet();
  }
  protected MappingState createMappingState() { 
    return new MappingState(this);
  }
  /** XML Schema mapping format
    *
    * "schemaMapping" element:
    *  [] "schemas" element:
    *     [] "source" elements: namespace, schemaLocation
    *     [] "target" elements: same as source
    *  [] "componentMappings" element:
    *     [] "valueMapping" elements:
    *        [] "source" elements: path
    *        [] "target" element: path
    *        [] "function" element: function body in quotes
    *  [] "logicalMappings" element: terms of the selected cover
  */
  public void export(File file) throws IOException {
    // Only the first source and first target schema are exported; with none loaded, elementAt(0)
    // throws before the file is opened.
    SchemaWrapper sourceSchema = (SchemaWrapper)
      (getSchemaManager().getSourceSchemas().elementAt(0));
    SchemaWrapper targetSchema = (SchemaWrapper)
      (getSchemaManager().getTargetSchemas().elementAt(0));
    FileOutputStream fos = new FileOutputStream(file);
    PrintWriter out = new PrintWriter(fos);
    out.println("<!-- Clio-Generated Schema Mapping -->");
    Date today = new Date(System.currentTimeMillis());
    out.println(XML_COMMENT_BEGIN + " " + DATE_TAG + today.toString() + " " +
      XML_COMMENT_END);
    out.println("<schemaMapping xmlns=\"http://schemamapping.example/Xcalibur\" " +
      "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
      "xsi:schemaLocation=\"http://schemamapping.example/Xcalibur xsml.xsd\">");
    out.println("\t<schemas>");
    String sourceNameSpace = sourceSchema.getSchemaName();
    String sourceSchemaLocation = sourceSchema.getFile();
    String targetNameSpace = targetSchema.getSchemaName();
    String targetSchemaLocation = targetSchema.getFile();
    out.println("\t\t<source namespace=\"" + XMLWriter.escape(sourceNameSpace) +
      "\" schemaLocation=\"" + XMLWriter.escape(sourceSchemaLocation) + "\"/>");
    out.println("\t\t<target namespace=\"" + XMLWriter.escape(targetNameSpace) +
      "\" schemaLocation=\"" + XMLWriter.escape(targetSchemaLocation) + "\"/>");
    out.println("\t</schemas>");
    out.println("\t<componentMappings>");
    Collection vcs = getEngine().getValueCorrespondences();
    Iterator vcIterator = vcs.iterator();
    while(vcIterator.hasNext()) {
      // Each correspondence becomes one valueMapping with one source element for each source path,
      // in vector order, and a single target path.
      ValueCorrespondence vc = (ValueCorrespondence)vcIterator.next();
      out.println("\t\t<valueMapping>");
      Vector srcPaths = vc.getSourcePaths();
      int sz = srcPaths.size();
      for(int j=0;j<sz;j++) {
        String sp = (String)srcPaths.elementAt(j);
        out.println("\t\t\t<source path=\"" + XMLWriter.escape(sp) + "\"/>");
      }
      String tp = vc.getTargetPath();
      out.println("\t\t\t<target path=\"" + XMLWriter.escape(tp) + "\"/>");
      // The escaped function body is written between literal quotation marks inside the element.
      out.println("\t\t\t<function>\"" + XMLWriter.escape(vc.getFunctionBody()) + "\"</function>");
      out.println("\t\t</valueMapping>");
    }
    out.println("\t</componentMappings>");
    out.println("\t<logicalMappings>");
    Engine engine = getEngine();
    Cover cover = engine.getCoverManager().getSelectedCover();
    // With no selected cover, the logicalMappings element is written empty.
    if(cover!=null) {
      int[] indexes = cover.getIndex();
      out.print(EngineQueryHelper.getLogicalMappingTerms(engine, indexes, "\t\t"));
    }
    out.println("\t</logicalMappings>");
    out.println("</schemaMapping>");
    out.close();
  }
  private String toXPath(String path) {
    StringBuffer sb = new StringBuffer();
    int prevIndex = 0;
    for(int index=path.indexOf('/',1); index>=0; index=path.indexOf('/',prevIndex)) {
      String xpathComponent = path.substring(prevIndex, index+1);
      if(xpathComponent.startsWith("dummy") ||
        xpathComponent.startsWith("*") ||
        xpathComponent.startsWith("#"))
        { }
      else
        sb.append(xpathComponent);
      prevIndex = index+1;
    }
    String xpathComponent = path.substring(prevIndex);
    if(xpathComponent.startsWith("dummy") ||
      xpathComponent.startsWith("*") ||
      xpathComponent.startsWith("#"))
      { }
    else
      sb.append(xpathComponent);
    return sb.toString();
  }
  public void saveState(File file) throws IOException {
    saveStateWithoutVC(file,null);
  }
  /**
   * Omits the correspondence equal to filteredVC, while null writes them all. The correspondence
   * and cover sections are written whenever the engine holds at least one correspondence: with
   * exactly one and it filtered, the file gets the correspondence tag, no correspondence lines,
   * and the cover.
   */
  public void saveStateWithoutVC(File file,ValueCorrespondence filteredVC) throws IOException {
    FileOutputStream fos = new FileOutputStream(file);
    PrintWriter out = new PrintWriter(fos);
    out.println(TAG_PREFIX+COMMENT_TAG);
    out.println(TAG_PREFIX+"// --- Clio Internal State dump ---");
    out.println(TAG_PREFIX+"//");
    Date today = new Date(System.currentTimeMillis());
    out.println(TAG_PREFIX+DATE_TAG+today.toString()); // date
    // The schema manager's text is written as the lines that loadParseLine later passes, one at a
    // time, to reloadSchema until the next tag line.
    String schemas = getSchemaManager().toString();
    out.println(TAG_PREFIX+SCHEMA_TAG); // schemas
    out.println(schemas);
    Collection vcs = getEngine().getValueCorrespondences();
    if(vcs.size()>0) {
      out.println(TAG_PREFIX+VC_TAG); // value correspondences
      Iterator vcIterator = vcs.iterator();
      while(vcIterator.hasNext()) {
        ValueCorrespondence vc = (ValueCorrespondence)vcIterator.next();
        if(filteredVC!=null && vc.equals(filteredVC))
	        continue;
        out.println(vc.toFile()); // one vc
      }
      out.println(TAG_PREFIX+COVER_TAG); // cover
      getEngine().getCoverManager().toFile(out);
    }
    out.close();
  }
  /**
   * Writes only the header and the schemas, so loading this file yields no correspondences and no
   * cover.
   */
  public void saveStateWithoutVCs(File file) throws IOException {
    FileOutputStream fos = new FileOutputStream(file);
    PrintWriter out = new PrintWriter(fos);
    out.println(TAG_PREFIX+COMMENT_TAG);
    out.println(TAG_PREFIX+"// --- Clio Internal State dump ---");
    out.println(TAG_PREFIX+"//");
    Date today = new Date(System.currentTimeMillis());
    out.println(TAG_PREFIX+DATE_TAG+today.toString()); // date
    String schemas = getSchemaManager().toString();
    out.println(TAG_PREFIX+SCHEMA_TAG); // schemas
    out.println(schemas);
    out.close();
  }
  public void loadState(File file) throws IOException,ClassNotFoundException {
    // reboot runs first, so a null file leaves a fresh, empty model.
    reboot();
    if(file==null)
      return;
    mustAddVC = new Vector();
    getMappingState().setDirtyFlag(false);
    if(file==null)
      return;
    FileInputStream fis = new FileInputStream(file);
    BufferedReader in = new BufferedReader(new InputStreamReader(fis));
    String line=null;
    int lineNo=1;
    // lineNo counts lines read. loadParseLine reads further lines itself and returns the updated
    // count, and the loop adds one for each line it reads.
    for(line=in.readLine();line!=null;line=in.readLine(),lineNo++) {
      String oneLine = line.trim();
      if(oneLine.length()==0)
        continue;
      // A failure on one line is reported and loading continues with the next line, so an unknown
      // tag does not abort the load.
      try {
        lineNo = loadParseLine(in, oneLine, lineNo);
      }
      catch(Exception e) {
        System.err.println("Parse Error reading state from "+file.getName()+".");
        e.printStackTrace();
      }
    }
    in.close();
    fis.close();
    // add all value correspondences now
    int sz = mustAddVC.size();
    if(sz>0) {
      // Correspondences are held until the whole file has been read, then added in one batch. The
      // cover is updated only for the last one, and redoCover then reapplies the cover parsed from
      // the file.
      getMappingState().addBatch(mustAddVC);
      // update cover for last added
      ValueCorrespondence vc = (ValueCorrespondence)mustAddVC.elementAt(sz-1);
      getMappingState().updateCover(vc,false);
      // reapply the cover loaded from the file
      getEngine().getCoverManager().redoCover();
    }
  }
  protected int loadParseLine(BufferedReader in, String line, int lineNo) throws Exception {
    if(!line.startsWith(TAG_PREFIX))
      return lineNo;
    String lineCmd = line.substring(TAG_PREFIX.length());
    if(lineCmd.startsWith(COMMENT_TAG)) {
      // a comment
      System.out.println(lineCmd);
      return lineNo;
    } 
    else if(lineCmd.startsWith(DATE_TAG)) {
      // date
      System.out.println("Loading state - "+lineCmd);
      return lineNo;
    }  
    else if(lineCmd.startsWith(SCHEMA_TAG)) {
      // schemas
      String schemaLine = in.readLine(); lineNo++;
      // Only the trimmed prefix ends the section, so blank lines inside it are also passed to
      // reloadSchema.
      while(schemaLine!=null && !schemaLine.trim().startsWith(TAG_PREFIX)) {
        getSchemaManager().reloadSchema(schemaLine);
        schemaLine = in.readLine(); lineNo++;
      }
      if(schemaLine!=null)
        lineNo = loadParseLine(in,schemaLine,lineNo);
      return lineNo;
    }  
    else if(lineCmd.startsWith(VC_TAG)) {
      // value correspondences, one per line
      String vcLine = in.readLine(); lineNo++;
      while(vcLine!=null && !vcLine.trim().startsWith(TAG_PREFIX)) {
        ValueCorrespondence vc =
          getEngine().createCorrespondence(vcLine);
        mustAddVC.add(vc);
        vcLine = in.readLine(); lineNo++;
      }
      if(vcLine!=null)
        lineNo = loadParseLine(in,vcLine,lineNo); 
      return lineNo;
    } 
    else if(lineCmd.startsWith(COVER_TAG)) {
      // The cover manager reads its own lines from the same reader and returns the advanced line
      // number.
      lineNo = getEngine().getCoverManager().fromFile(in, lineNo);
      return lineNo;
    } 
    else {
      // Caught by loadState, which prints it and moves on.
      throw new Exception("Unknown command '"+lineCmd+"' at line "+lineNo+".");
    }
  }
  /**
   * While true, registerUndoAction and registerRedoAction record nothing; undoRedoAddVC sets it
   * around the add call.
   */
  private boolean stopUndo = false;
  /**
   * Undoing "Create Mapping" deletes the correspondence and undoing "Delete Mapping" re-adds it;
   * on success the same pair is pushed for redo. If the operation fails or the command is unknown,
   * the popped entry is lost from both stacks.
   */
  public boolean doUndo() {
    if(_undoList==null || _undoList.size()==0) {
      return false;
    }
    else {
      Object[] undoAction = (Object[])_undoList.pop();
      String command = (String)undoAction[0];
      if(command.equals("Create Mapping")) {
        if(!undoRedoDelVC((ValueCorrespondence)undoAction[1]))
          return false;
        registerRedoAction(undoAction);
      }
      else if(command.equals("Delete Mapping")) {
        if(!undoRedoAddVC((ValueCorrespondence)undoAction[1]))
          return false;
        registerRedoAction(undoAction);
      }
      else
        return false;
      return true;
    }
  }
  /**
   * Redo pushes straight onto the undo stack without registerUndoAction, so the redo stack is kept
   * and the size cap is not applied.
   */
  public boolean doRedo() {
    if(_redoList==null || _redoList.size()==0) {
      return false;
    }
    else {
      Object[] redoAction = (Object[])_redoList.pop();
      String command = (String)redoAction[0];
      if(command.equals("Create Mapping")) {
        if(!undoRedoAddVC((ValueCorrespondence)redoAction[1]))
          return false;
        _undoList.push(redoAction);
      }
      else if(command.equals("Delete Mapping")) {
        if(!undoRedoDelVC((ValueCorrespondence)redoAction[1]))
          return false;
        _undoList.push(redoAction);
      }
      else
        return false;
      return true;
    }
  }
  public void registerUndoAction(String command, Object arg) {
    if(stopUndo)
      return;
    Object[] undoAction = new Object[2];
    undoAction[0] = command;
    undoAction[1] = arg;
    _undoList.push(undoAction);
    // Any newly registered action discards the pending redo history.
    if(_redoList==null || _redoList.size()>0)
      _redoList = new Stack();
    if(_undoList.size()==UNDO_LIST_MAX_SIZE)
      _undoList.removeElementAt(0);
  }
  protected void registerRedoAction(Object[] undoAction) {
    if(stopUndo)
      return;
    _redoList.push(undoAction);
    if(_redoList.size()==UNDO_LIST_MAX_SIZE)
      _redoList.removeElementAt(0);
  }
  /**
   * The delete runs under the model's exclusive lock, which is released in finally even on an
   * early return. On success the cover is recomputed without a new correspondence and all drawn
   * correspondences are erased.
   */
  protected boolean undoRedoDelVC(ValueCorrespondence vc) {
    Object token = null;
    try {
      token = getLock().acquireExclusive();
      boolean result = getMappingState().deleteValueCorrespondence(vc);
      if(!result)
        return false;
      getMappingState().updateCover(null,true);
      getSchemaViewer().eraseCorrespondences();
      return true;
    }
    catch(InterruptedException e) { e.printStackTrace(); }
    catch(Exception e) { e.printStackTrace(); }
    finally { getLock().release(token); }
    return false;
  }
  /**
   * stopUndo is raised only around add, so any undo registration that add triggers is dropped.
   * finally clears it again even when add fails or throws.
   */
  protected boolean undoRedoAddVC(ValueCorrespondence vc) {
    try {
      stopUndo = true;
      if(!getMappingState().add(vc))
        return false;
      stopUndo = false;
      getMappingState().updateCover(vc,false);
      getSchemaViewer().drawCorrespondence(vc);
      return true;
    }
    catch(RuntimeException e) { e.printStackTrace(); }
    finally { stopUndo = false; }
    return false;
  }
  /* Synchronized flag marking that the state is being updated */
  private boolean stateUpdating = false;
  /**
   * Both accessors synchronize on the model instance, so other threads see the latest value.
   */
  public synchronized boolean isStateUpdating() {
    return stateUpdating;
  }
  public synchronized void setStateUpdating(boolean val) {
    stateUpdating = val;
  }
}
