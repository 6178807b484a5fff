package com.ibm.clio.mappings;

import com.ibm.clio.ClioModel;
import com.ibm.clio.covers.Cover;
import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.EngineCallBackInterface;
import com.ibm.clio.nrengine.EngineException;
import com.ibm.clio.nrengine.QuerySkeleton;
import com.ibm.clio.nrengine.Schema;
import com.ibm.clio.nrengine.ValueCorrespondence;
import com.ibm.clio.nrengine.filters.XSDSchema;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

/**
 * The model's bridge to the engine. The engine is fetched from the model at each call, because
 * the model builds this object before its engine (ClioModel.reboot). No method takes the model
 * lock: the callers that need it already hold it.
 */
public class MappingState extends ClioState {

  protected ClioModel clioModel;

  // Unsaved changes:
  protected boolean dirty;

  // The query of the selected cover the user works on (index within the cover):
  protected int currentQuery;

  public MappingState(ClioModel model) {
    clioModel = model;
    dirty = false;
    currentQuery = 0;
  }

  protected Engine getEngine() {
    return clioModel.getEngine();
  }

  /************************************************ schemas ***************/

  public XSDSchema openXSDSchema(String filename) throws IOException, EngineException {
    return getEngine().openXSDSchema(filename);
  }

  public Schema loadXSDSchema(XSDSchema schema, String rootElement, int side,
                              EngineCallBackInterface callBack) {
    return getEngine().loadXSDSchema(schema, rootElement, side, callBack);
  }

  /************************************************ correspondences *******/

  /**
   * Builds a correspondence without adding it to the engine.
   */
  public ValueCorrespondence createValueCorrespondence(String sourcePath, String targetPath,
                                                       String function) {
    Vector sourcePaths = new Vector(1);
    sourcePaths.add(sourcePath);
    return getEngine().createCorrespondence(sourcePaths, targetPath, function);
  }

  /**
   * Builds a correspondence and adds it; null when the engine refuses it.
   */
  public ValueCorrespondence addValueCorrespondence(Vector sourcePaths, String targetPath,
                                                    String function) {
    ValueCorrespondence vc = getEngine().createCorrespondence(sourcePaths, targetPath, function);
    if (vc == null || !add(vc))
      return null;
    return vc;
  }

  /**
   * Adds the correspondence to the engine and records the undo entry (which the model
   * suppresses while it undoes or redoes).
   */
  public boolean add(ValueCorrespondence vc) {
    if (!getEngine().addValueCorrespondence(vc))
      return false;
    clioModel.registerUndoAction("Create Mapping", vc);
    return true;
  }

  /**
   * Adds the correspondences read from a state file: no undo entry, no dirty flag.
   */
  public void addBatch(Vector vcs) {
    getEngine().addBatch(vcs);
  }

  public boolean deleteValueCorrespondence(ValueCorrespondence vc) {
    return getEngine().removeValueCorrespondence(vc);
  }

  /**
   * Changes the function of a correspondence already in the engine.
   */
  public void updateFunction(ValueCorrespondence vc, String functionBody) {
    getEngine().updateFunction(vc, functionBody);
  }

  /************************************************ covers and queries ****/

  public void updateCover(ValueCorrespondence lastAdded, boolean vcDeleted) {
    int index = getEngine().getCoverManager().updateCovers(lastAdded, vcDeleted);
    if (index >= 0)
      currentQuery = index;
    else if (getEngine().getCoverManager().getSelectedCover() == null)
      currentQuery = 0;
    else if (currentQuery >= getEngine().getCoverManager().getNumberOfQueries())
      currentQuery = 0;
  }

  public void setCurrentQuery(int index) {
    currentQuery = index;
  }

  /**
   * @return the global index of the current query, -1 without a cover
   */
  public int getCurrentQueryGlobalIndex() {
    Cover cover = getEngine().getCoverManager().getSelectedCover();
    if (cover == null)
      return -1;
    int[] index = cover.getIndex();
    if (index.length == 0)
      return -1;
    if (currentQuery < 0 || currentQuery >= index.length)
      currentQuery = 0;
    return index[currentQuery];
  }

  public int getTotalNumberOfQueries() {
    return getEngine().getCoverManager().getNumOfQueries();
  }

  public Collection getValueCorrespondencesFor(int globalIndex) {
    if (globalIndex < 0)
      return new Vector();
    QuerySkeleton qs = getEngine().getQuerySkeleton(globalIndex);
    return qs.getValueCorrespondences();
  }

  /************************************************ dirty flag ************/

  public void setDirtyFlag(boolean flag) {
    dirty = flag;
  }

  public boolean needsSaving() {
    return dirty;
  }

  /************************************************ queries ***************/

  protected int[] getCoverIndexes() {
    Cover cover = getEngine().getCoverManager().getSelectedCover();
    if (cover == null)
      return null;
    return cover.getIndex();
  }

  /**
   * The source document; null until data is assigned, and the XQuery then holds the generator's
   * placeholder (see QuipWrapper).
   */
  protected String getInputFileName() {
    File input = clioModel.getSchemaManager().getSourceData();
    if (input == null)
      return null;
    return input.getPath();
  }

  /**
   * The union XQuery of the selected cover, or an XQuery comment saying why there is none.
   */
  public String getUnionXQueries() {
    int[] indexes = getCoverIndexes();
    if (indexes == null)
      return "(: No query yet: load a source and a target schema and create a mapping. :)";
    return EngineQueryHelper.getUnionXQueries(getEngine(), indexes, getInputFileName());
  }

  /**
   * The union SQL 92 query of the selected cover, or an SQL comment saying why there is none.
   */
  public String getUnionSQLQueries() {
    int[] indexes = getCoverIndexes();
    if (indexes == null)
      return "-- No query yet: load a source and a target schema and create a mapping.";
    return EngineQueryHelper.getUnionSQL92Queries(getEngine(), indexes);
  }

  /**
   * The two XSLT scripts (nested generator) of the selected cover.
   */
  public String[] getUnionXSLTs() {
    return getXSLTs(false);
  }

  /**
   * The two XSLT scripts (minimal union generator) of the selected cover.
   */
  public String[] getMUXSLTs() {
    return getXSLTs(true);
  }

  private String[] getXSLTs(boolean mu) {
    int[] indexes = getCoverIndexes();
    String[] none = new String[2];
    if (indexes == null) {
      none[0] = "<!-- No script yet: load a source and a target schema and create a mapping. -->";
      none[1] = "";
      return none;
    }
    if (mu)
      return EngineQueryHelper.getMUXSLTQueries(getEngine(), indexes);
    return EngineQueryHelper.getXSLTQueries(getEngine(), indexes);
  }

  /**
   * The cover's query indexes for running a query; empty without a cover.
   */
  public int[] getSelectedCoverIndexes() {
    int[] indexes = getCoverIndexes();
    if (indexes == null)
      return new int[0];
    return indexes;
  }
}
