package com.ibm.clio.nrengine;

import com.ibm.clio.covers.Cover;
import com.ibm.clio.covers.CoverManager;
import com.ibm.clio.nrengine.core.ConstraintExpander;
import com.ibm.clio.nrengine.core.MappingEngine;
import com.ibm.clio.nrengine.core.QueryGraph;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.deBruijn.VarBind;
import com.ibm.clio.nrengine.filters.XSDSchema;
import com.ibm.clio.nrengine.filters.XSDSchemaFactory;
import com.ibm.clio.nrengine.filters.XSDSchemaImpl;
import com.ibm.clio.nrengine.main.FunContainer;
import com.ibm.clio.nrengine.main.VCContainer;
import com.ibm.clio.nrengine.parser.CodiParser;
import com.ibm.clio.nrengine.parser.CodiTreeVisitor;
import com.ibm.clio.nrengine.parser.SimpleNode;
import com.ibm.clio.nrengine.support.EngineResources;
import com.ibm.clio.nrengine.syntax.exp.BinOpEqual;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionFunCall;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.Path;
import com.ibm.clio.nrengine.syntax.exp.UnOpChoice;
import com.ibm.clio.nrengine.syntax.exp.UnOpProj;
import com.ibm.clio.nrengine.syntax.exp.VC;
import com.ibm.clio.nrengine.syntax.meta.ConstraintDeclaration;
import com.ibm.clio.nrengine.syntax.meta.Statement;
import com.ibm.clio.nrengine.syntax.meta.Statements;
import com.ibm.clio.nrengine.syntax.meta.VCDeclaration;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.typecheck.typesVisitor;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.Pair;
import com.ibm.clio.nrengine.util.Visitors;
import com.ibm.clio.nrengine.util.WallClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>
 * The IEngine is the internal engine driver of the mapping engine.
 * The IEngine has an associated Engine object that represents the external interface ("wrapper")
 * of the mapping engine.
 * <p>
 * Mapping scenarios are associated with Engine objects and modeled by the following entities:
 * <ul>
 * <li> (<b>a</b>) a <b>Schema</b> object that can be obtained via the <i>loadSchema</i> method.
 * <li> (<b>b</b>) a collection of <b>VCs (Value Correspondences) and functions</b>.
 * </ul>
 *
 * <p>
 * The API provides means of adding/removing VCs and functions and creating a <i>Schema</i> from
 * XML Schema information.
 */
public class IEngine implements ValueCorrespondenceFactory, AttributeMatchFactory {

	/**
	 * Debug flag.
	 */
	private static final boolean debug = false;
		
	/** Internal CODI parser object */
	private static CodiParser _parser;
	
	/** The engine wrapper object that contains this internal engine object */
	protected Engine _engineWrapper;
	
	/** The DeBruijn index based type context */
	protected Context _ctx;
	
	/** Mapping engine - responsible for compiling ValueCorrespondences and
	    functions into rules and skeletons. */
	protected MappingEngine _mapEng;

	/** VC container - keeps track of the ValueCorrespondences added by the user */
	protected VCContainer _vcc;
	
	/** User-defined functions */
	protected FunContainer _funcs;

	/** The manager for handling covers */
	protected CoverManager _coverMgr;
	
	/** Busy flag */
	protected static boolean _isBusy;
	
	/** Treats integrity constraints as optional */
	public static boolean _alwaysOptional = true;

	
	/**
	 * Constructor.
	 * @param engineWrapper The engine wrapper that owns this internal engine object
	 */
	public IEngine(Engine engineWrapper) {
		_engineWrapper = engineWrapper;
		_ctx = new Context();
		_vcc = new VCContainer();
		_mapEng = new MappingEngine();
		_funcs = new FunContainer();
		_coverMgr = new CoverManager(engineWrapper);
		// _isBusy is static, so constructing any IEngine clears it for all instances.
		_isBusy = false;	
	}


	/** Retrieves the Engine wrapper object associated with this internal engine driver */
	protected Engine getEngineWrapper() {
		return _engineWrapper;
	}
	
	
	/** Retrieves the maximum user-specified recursive depth */
	public int getMaxRecursiveDepth() {
		return getEngineWrapper().getOptions().getMaxRecursiveDepth();
	}
	
	/** 
	 * Opens an XML Schema with the given URL.
	 * The returned XSDSchema object is used to access the schema metadata.
	 * @param schemaURL The URL of the schema.
	 * 
	 * @return The schema object.
	 */
	public XSDSchema openXSDSchema(String schemaURL) throws IOException, EngineException {
		return XSDSchemaFactory.createSchema(getEngineWrapper(), schemaURL);
	}

	/**
     * Load the type information for an XML schema.
     * 
     * @param schema the XSDSchema Object that must have been returned by openXSDSchema.
     * @param rootElementName the name of the element that corresponds to the schema root.
     * @param desiredName the desired name for the type as it appears in 
     *        the internal representation.
     * @param isSourceOrTarget defines whether this schema is a source (value 1)
     *        or a target (value 2).
     * @param callBack EngineCallBackInterface object
     * @return The schema object that can be used to access the metadata of the schema,
     *         or null if loading failed.
     */
	public Schema loadSchema(XSDSchema schema, String rootElementName, 
							 String desiredName, int isSourceOrTarget, EngineCallBackInterface callBack) {
		try {
			// The flag passed is the negation of shouldConsiderKeyReferences(). With the default
			// of true, false is passed.
			Pair p = ((XSDSchemaImpl)schema).loadSchemaRoot(rootElementName,
					desiredName,
					isSourceOrTarget, !shouldConsiderKeyReferences(),
					callBack);
		    Statements stmts = (Statements)p.getFirst();
		    Vector[] constr = (Vector[])p.getSecond();
		  
			prepareContext(((XSDSchemaImpl)schema).getURL().getFile(), stmts, constr, isSourceOrTarget, callBack);
			
			// The returned Schema wraps the shared _ctx, which now includes this schema's
			// bindings.
			return new Schema(_ctx, desiredName, isSourceOrTarget);
		} catch (Exception generalException){
			// Any failure, including one during compilation, becomes an event-log entry holding
			// the stack trace text. The caller receives null instead of an exception.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			generalException.printStackTrace(new PrintStream(baos));
			String msg = baos.toString();
			getEngineWrapper().eventLog.add(new EngineException(msg, EngineResources.getString(0), 1));
			return null;
		}
			
	}
	
	
	/**
	 * Unpacks information about the schema and generates schema constraints.
	 * Prepares the context (including semantic analysis). Optionally,
	 * compiles the newly added schema for mapping.
	 * @param filename The file name to be compiled.
	 * @param stmts The collection of statements that describe the schema.
	 * @param constraints The collection of constraints of the schema.
	 * @param schemaType Source or target (value 1 = source, 2 = target)
	 * @param callBack Receives progress reports; may be null.
	 */
	protected void prepareContext(String filename, Statements stmts, Vector[] constraints, int schemaType, EngineCallBackInterface callBack) throws Exception {
		// This is the boundary between earlier bindings and this schema's. It is used both as the
		// shift offset for the new VCs and as the start position passed to compileSchema.
		int oldCtxSize = _ctx.size();

		Statements newCons = new Statements();
		Statements compiledStmts = new Statements();

		// fishing out constraints from the original array of statements
		int imax = stmts.size();
		// Constraint declarations are set aside. Only the remaining statements go through the
		// semantic checks below.
		for (int i = 0; i < imax; i++) {
			Statement stmt = stmts.getElement(i);
			if (stmt instanceof ConstraintDeclaration) {
				newCons.addElement(stmt);
			} else {
				compiledStmts.addElement(stmt);
			}
		}

		// *******************************************************
		// semantic checks - proceed with a fresh temporary context
		// *******************************************************
		Context tmpContext = new Context();
		VCContainer tmpVcc = new VCContainer();
		
		// State layout for MainVisitorVar: [0] context, [1] VC container, [2] functions, [3]
		// vector later handed to backPatch, [4] schema side. Each pass gets a fresh vector in [3],
		// so backPatch sees only the items from its own pass.
		Object[] state = new Object[5];
		state[0] = tmpContext;
		state[1] = tmpVcc;
		state[2] = _funcs;
		state[3] = new Vector();
		state[4] = new Integer(schemaType);
		
		compiledStmts = (Statements) compiledStmts.accept(Visitors.MainVisitorVar, state);
		Visitors.MainVisitorVar.backPatch(tmpContext, (Vector) state[3], schemaType);
		
		// generate the Statements for the constraints
		
		ConstraintGenerator constrGen = new ConstraintGenerator();
		// Constraints are generated after backPatch, so they can refer to the schema bindings just
		// placed in tmpContext.
		Statements constrStatements = constrGen.generateStatements(constraints, tmpContext, schemaType);
				
		if (!_alwaysOptional) {
			
			// type-check the constraints against a clone of the context
			
			state[0] = tmpContext.clone();
			state[1] = new VCContainer();
			state[2] = new FunContainer();
			state[3] = new Vector();
			state[4] = new Integer(schemaType);
		    
			constrStatements = (Statements) constrStatements.accept(Visitors.MainVisitorVar, state);
			Visitors.MainVisitorVar.backPatch((Context) state[0], (Vector) state[3], schemaType);
			

			// Expand the constraints
			constrStatements = (Statements)constrStatements.accept(new ConstraintExpander(_engineWrapper), tmpContext);
			
			
			// redo the typesVisitor on the expanded constraints
			
			state[0] = tmpContext;
			state[1] = tmpVcc;
			state[2] = _funcs;
			state[3] = new Vector();
			state[4] = new Integer(schemaType);
			
			constrStatements = (Statements)constrStatements.accept(Visitors.MainVisitorVar, state);
			Visitors.MainVisitorVar.backPatch(tmpContext, (Vector)state[3], schemaType);
		
			
		} else {
			// just push the generated constraints through the
			// typesVisitor to get the variables assigned
			
			state[0] = tmpContext;
			state[1] = tmpVcc;
			state[2] = _funcs;
			state[3] = new Vector();
			state[4] = new Integer(schemaType);
			
			constrStatements = (Statements)constrStatements.accept(Visitors.MainVisitorVar, state);
			Visitors.MainVisitorVar.backPatch(tmpContext, (Vector)state[3], schemaType);
		}
			
		//****************************
		// Merge this new context with the global one
		//****************************

		_ctx.append(tmpContext);
		Object[] arg = new Object[2];
		arg[0] = new Integer(oldCtxSize);
		arg[1] = new Integer(0);
		int vcCount = tmpVcc.size();
		for (int i = 0; i < vcCount; i++) {
			VCDeclaration vcDecl = tmpVcc.elementAt(i);

			VC vc = vcDecl.getVC();
			// VC indices were assigned against tmpContext, so they are shifted by the size _ctx
			// had before the append. For example, if _ctx held 40 bindings, a VC index computed in
			// tmpContext moves up by 40. The visitor's return value is not used, and the
			// declaration inserted next is the one holding vc.
			vc.accept(Visitors.ShiftGlobalVisitorNoCloneVar, arg);

			_vcc.insert(vcDecl);
		}
		

		if (shouldCompile()) {
			// report progress to the client
			if (callBack != null) {
				callBack.progressReport("Compiling...");	
			}
		
	
			_mapEng.compileSchema(filename,
								  _ctx,
								  _vcc,
								  _funcs,
			                      oldCtxSize,
			                      schemaType,
			                      getMaxRecursiveDepth(),
			                      _alwaysOptional);
			
			//report to the client that we are done compiling the schema
			if (callBack != null) {
				callBack.progressReport("Done compiling.");	
			}
		}
	}


	/** Whether newly loaded schemas are compiled for mapping */
	protected boolean shouldCompile() {
		return true;	
	}
	
	/**
	 * Subclasses override this hook; its negation is passed to loadSchemaRoot.
	 */
	protected boolean shouldConsiderKeyReferences() {
		return true;
	}

	/** Provides access to the internal mapping engine.
	 *  @return Internal mapping engine object
	 */
	protected MappingEngine getMappingEngine() {
		isBusy();
		return _mapEng;
	}

	/** Provides access to the user-defined functions.
	 *  @returns a FunContainer object.
	 */
	public FunContainer getFunctions() {
		isBusy();
		return _funcs;
	}

	/** Provide access to the cover manager.
	 *  @return a CoverManager object.
	 */
	public final CoverManager getCoverManager() {
		isBusy();
		return _coverMgr;
	}

	/** Whether the engine is marked busy */
	protected boolean isBusy() {
		if(_isBusy) {
			return true;
		}
		return false;
	}

	/** Get the EqS or T classes for the index-th VC.
	 *  @param index Index of VC.
	 *  @param side Which classes to retrieve.
	 *  @return A Vector of classes.
	 */
	protected Vector getEqSAndTClasses(int index, int side) {
		return _mapEng.getEqSAndTClasses(index, side, _ctx);
	}

	protected MapRepresentation getTargetElementValue(String path, int index) {
		Vector v = new Vector();

		if (path == null) {
			System.out.println("path == null in getTargetElementValue().  index = "+index);
			System.out.println();
		}
		StringTokenizer stringTokenizer = new StringTokenizer(path, "/");
		try {
			while (stringTokenizer.hasMoreTokens()) {
				String token = stringTokenizer.nextToken();

				if (token.equals("*")) {
					v.addElement(new String("*"));
				} else if (token.equals("#")) {
					v.addElement(new String("#"));
				} else {
					v.addElement(new String(token));
				}
			}
		} catch (Exception e) {
			System.out.println(EngineResources.getString(1) + " :(");
			e.printStackTrace();
		}
		return _mapEng.getValueForElement(v, path, index, _ctx);
	}

	/** Returns a pair of the label name of the last step of the
	  * given path and the type of the path. If the path does not
	  * end in a projection or choice, the name is "*".
	  */
	public Pair getLeafForXPath(String xpath, int schemaType) {
		Path p = new Path(xpath, 0);

		// The path is typed against a clone, so any bindings the visitor adds do not reach _ctx.
		// The type variable below is then exposed against _ctx.
		Context tmpCtx = (Context) _ctx.clone();
		Object[] arg = new Object[4];
		arg[0] = tmpCtx;
		arg[1] = new Integer(tmpCtx.size());
		arg[2] = new Vector();
		arg[3] = new Integer(schemaType);
		p = (Path) p.accept(Visitors.TypesVisitorVar, arg);
	

		Expression exp = p.getExpression();
		AtomicLabel label = null;

		Type type = exp.getType();

		
		// expose the type variable - if needed
	    if (type instanceof TypeVariable)
	    	type = typesVisitor.completelyExposeTypeVariable((TypeVariable)type, _ctx);
	    
		if (exp instanceof UnOpProj) {
			UnOpProj proj = (UnOpProj) exp;
			label = (AtomicLabel) proj.getLabel();

			return new Pair(label.getName(), type);
		} else if (exp instanceof UnOpChoice){
			UnOpChoice proj = (UnOpChoice) exp;
			label = (AtomicLabel) proj.getLabel();
			
			return new Pair(label.getName(), type);
		} else {
			return new Pair("*", type);
		}
	}

	/**
	 * Find if this xpath corresponds to an attribute in the schema hierarchy or not
	 * @param xpath The value of the xpath in question
	 * @return true if attribute, false otherwise
	 */
	public boolean isAttribute(String xpath) {
		// The test is purely textual: "/a/@id" yields true. Without a '/', index is -1 and the
		// whole string is tested.
		int index = xpath.lastIndexOf('/');
		String lastPart = xpath.substring(index + 1);
		return lastPart.startsWith("@");
	}

	/**
	 * Find the paths for ALL XPath values declared in the context.
	 * @param side The side whose schema roots are traversed
	 */
	public AssociativeArray getAllXPaths(int side) {

		AssociativeArray res = new AssociativeArray();
		//for each schema on this side
		AssociativeArray roots = _ctx.collectSchemaRoots(side, 0);
		int sz = roots.size();
		for (int i = 0; i < sz; i++) {
			String name = (String) roots.keyAt(i);
			Type T = (Type)roots.elementAt(i);
			String currentPath = "/"+name;

			Object[] args = new Object[7];
			args[0] = res;
			args[1] = currentPath;
			args[2] = new Integer(0);
			args[3] = new Integer(1);
			args[4] = _ctx;
			args[5] = new AssociativeArray();
			// Traversal of recursive types is bounded by the user's maximum recursive depth.
			args[6] = new Integer(_engineWrapper.getOptions().getMaxRecursiveDepth());
			res = (AssociativeArray) T.accept(Visitors.CollectXPathsVisitorVar, args);
		}

		return res;
	}

	/**
	 * Find the paths for ALL the leaf nodes under the first schema root
	 * of the given side.
	 * @param side The side of the schema
	 */
	public AssociativeArray getAllLeaves(int side) {
		// At least one schema root must be loaded on this side. Only the first root is used.
		String rootName = (String) _ctx.collectSchemaRoots(side, 0).keyAt(0);

		return getLeafPaths("/"+rootName, 0, side);
	}

	/**
	 * Find the paths of the children of an inner node.
	 * @param innerNodePath Path of the parent node
	 * @param maxDepth Depth limit of the traversal
	 * @param schemaType The side of the schema
	 *
	 * @return AssociativeArray, mapping the path of the child node (key) to its type
	 */
	public AssociativeArray getChildrenPaths(String innerNodePath, int maxDepth, int schemaType) {
		AssociativeArray res = new AssociativeArray();

		Pair p = getLeafForXPath(innerNodePath, schemaType);
		Type T = (Type)p.getSecond();

		Object[] args = new Object[7];
		args[0] = res;
		args[1] = innerNodePath;
		args[2] = new Integer(maxDepth);
		args[3] = new Integer(1);
		args[4] = _ctx;
		args[5] = new AssociativeArray();
		args[6] = new Integer(_engineWrapper.getOptions().getMaxRecursiveDepth());
		res = (AssociativeArray) T.accept(Visitors.CollectXPathsVisitorVar, args);
				
		return res;
	}

	/**
	 * Find the paths of all atomic-typed nodes below the given node.
	 *
	 * @param innerNodePath is the path of the parent node
	 * @param maxDepth is the depth limit of the traversal
	 * @param schemaType The side of the schema
	 */
	public AssociativeArray getLeafPaths(String innerNodePath, int maxDepth, int schemaType) {
		AssociativeArray res = getChildrenPaths(innerNodePath, maxDepth, schemaType);
		  
		AssociativeArray leaves = new AssociativeArray();
		for (int i = 0; i < res.size(); i++)  {
			// Only atomic-typed entries are kept, in the order the traversal produced them.
			if (res.elementAt(i) instanceof AtomicType) {
				leaves.forceAddElement(res.keyAt(i), res.elementAt(i));
			}
		}

		return leaves;
	}

	/**
	 * Find the direct leaf children of a node.
	 *
	 * @param innerNodePath is the path of the parent node
	 * @param schemaType is the side of the schema
	 *
	 * @return AssociativeArray, mapping the path of the child node (key) to its type
	 */
	public AssociativeArray getDirectLeafChildren(String innerNodePath, int schemaType) {
		// Depth 2 is the value used for direct children; getParent uses the same value to find a
		// node's parent.
		return getLeafPaths(innerNodePath, 2, schemaType);
	}

	/**
	 * Find the parent path of the current node
	 * @param childPath Path of the node
	 * @param side Side in which the node is found
	 * @return String, defining the parent's path, null if the path is not found
	 */
	public String getParent(String childPath, int side) {
		// The children of every non-atomic path are recomputed, and the first parent in
		// getAllXPaths order wins. Null is returned if no parent lists the path.
		AssociativeArray allPaths = getAllXPaths(side);
		String currPath = null;
		AssociativeArray currChildren = null;
		int numPaths = allPaths.size();
		for (int i = 0; i < numPaths; i++) {
			if (!(allPaths.elementAt(i) instanceof AtomicType)) {
				currPath = (String)allPaths.keyAt(i);
				currChildren = getChildrenPaths(currPath, 2, side);
				
				if (currChildren.containsKey(childPath)) {
					return currPath;
				}
			}
		}
		return null;
	}

	/** Returns the _ctx field 
	  * @return A Context object
	 */
	public Context getContext() {
		return _ctx;
	}

	/** Returns the _vcc field 
	  * @return A VCContainer object
	 */
	public VCContainer getVCContainer() {
		return _vcc;
	}

	/** Not implemented; always returns null. */
	protected Vector getValueCorrespondencesForQuery(int k) {
		return null;
	}

	public boolean vcMatchesQuery(ValueCorrespondence vc, int queryIndex) {
		getValueCorrespondencesForQuery(queryIndex);
		return false;
	}

	/** Updates the function of an existing VC
	  * The new function can be anything that alters the semantics
	  * of the VC.
	  * @param batch whether this update is part of a batch of updates
	  */
	public void updateVCFunction(String name, String newFunction, boolean batch) {
		// In batch mode no clock is started; the batch caller times the whole update.
		if (!batch) {
			WallClock.createAndStartClock("Updating VC");
		}


		VC vc = _vcc.getVC(name);

		if (vc == null) {
			throw new RuntimeException(EngineResources.getString(2, name));
		}


		//*******************
		// Not to interfere with the state of the actual context, do the following:
		// - clone the context
		// - run the parser against the transformation
		// - extract paths from the vc, find their types
		// - add these types to the context
		// - run the typesvisitor on the function, intended as the equality
		// here. Types on the paths already found should stay.
		//*******************

		Context tmpCtx = (Context) _ctx.clone();

		// The function body is wrapped in these delimiters before parsing. parseExpression throws
		// a RuntimeException with the parser's message if parsing fails.
		Expression sourceFunc = parseExpression("@["+newFunction+"]@");

		Vector srcPaths = vc.getSourcePaths();
		Vector srcPathsVars = new Vector();
		int imax = srcPaths.size();
		// Source path i is bound as "x"+i with tag 1, and the target as "x"+n with tag 2, where n
		// is the source count. With two sources this gives x0 and x1 for the sources and x2 for
		// the target, so the names never collide.
		for (int i = 0; i < imax; i++) {
			Path tmpPath = (Path) srcPaths.elementAt(i);
			ExpressionVariable v = new ExpressionVariable("x"+i);
			srcPathsVars.add(v);
			VarBind b = new VarBind(tmpPath.getExpression().getType(), 1);
			tmpCtx.addBinding("x"+i, b);
		}

		// liberate all parameters in the expression and replace them with fresh variables
		sourceFunc = (Expression) sourceFunc.accept(Visitors.ParamLiberatorVisitorVar, srcPathsVars);

		ExpressionVariable targetVar = new ExpressionVariable("x"+srcPaths.size());
		VarBind b = new VarBind(vc.getTargetPath().getExpression().getType(), 2);
		tmpCtx.addBinding("x"+srcPaths.size(), b);

		BinOpEqual cond = new BinOpEqual(targetVar, sourceFunc);

		Object[] data = new Object[4];
		data[0] = tmpCtx;
		// This is the size of _ctx, not of tmpCtx, which now holds n+1 extra bindings. No schema
		// side is passed.
		data[1] = new Integer(_ctx.size());
		data[2] = new Vector();
		data[3] = null;

		// type-check the new function expression
		cond = (BinOpEqual) cond.accept(Visitors.TypesVisitorVar, data);

		// The condition is replaced on the VC object stored in the container before the mapping
		// engine is told about it.
		vc.setCondition(cond);


		_mapEng.updateVCExpr(vc, _ctx, batch, getMaxRecursiveDepth());
	}

	/** Retrieves a Vector of IValueCorrespondence objects, one for each
	 * VC declaration in the container.
	 */
	public Vector getValueCorrespondences() {
		Vector retVCs = new Vector();
		for (int i=0; i<_vcc.size(); i++) {
			VCDeclaration vd = _vcc.elementAt(i);
			Vector strVal = vd.getVC().toXPath(_ctx);
			// From toXPath, positions 0, 1 and 3 are the source paths, the target path and the
			// function.
			IValueCorrespondence valueCorr = new IValueCorrespondence((Vector)strVal.elementAt(0),
			(String)strVal.elementAt(1),
			(String)strVal.elementAt(3));
			retVCs.addElement(valueCorr);
		}
		return retVCs;
	}

	/** Retrieves the VC with the given name as an IValueCorrespondence.
	 */
	public IValueCorrespondence getValueCorrespondence(String name) {
		// The name must be present in the container.
		Vector vcStr = _vcc.getVC(name).toXPath(_ctx);
		return new IValueCorrespondence((Vector)vcStr.elementAt(0),
		(String)vcStr.elementAt(1),
		(String)vcStr.elementAt(3));
	}

	/** Adds a batch of VCs, clustered by target, and updates the
	  * dirty skeletons once at the end.
	  */
	public void addBatchValueCorrespondences(Vector vcs) {
		WallClock.createAndStartClock("VC Batch");
		// The copy is sorted, so VCs sharing a target prefix become adjacent for clustering.
		// Registration below walks the caller's vector in its original order.
		Vector byTarget = new Vector(vcs);
		Collections.sort(byTarget, new VCComparatorByTarget());

		int sz = vcs.size();
		System.out.println(EngineResources.getString(3, new Integer(sz)));

		clusterAddVCs(byTarget);
		WallClock.dumpClock("VC Batch");

		WallClock.createAndStartClock("Updating the Engine");
		// Registration and function updates run only after every cluster is in the engine. Passing
		// batch=true defers skeleton work to the single updateDirtySkeletons call that follows.
		for (int i = 0; i<sz; i++) {
			ValueCorrespondence vc = (ValueCorrespondence) vcs.elementAt(i);

			String funcExpr = vc.getFunctionBody();
			if (vc.getVC().hasFunction()) {
				updateVCFunction(vc.getName(), funcExpr, true);
			}
		}
		WallClock.dumpClock("Updating the Engine");

		WallClock.createAndStartClock("Updating dirty skeletons");
		_mapEng.updateDirtySkeletons(_ctx, getMaxRecursiveDepth());
		WallClock.dumpClock("Updating dirty skeletons");

		// Only the VCs some query holds are registered; the others were refused and leave the
		// container, as a refused single add does.
		Vector held = new Vector();
		for (int q = 0; q < _mapEng.getNumOfQueries(); q++) {
			held.addAll(_mapEng.getVCNamesForQuery(q));
		}
		for (int i = 0; i<sz; i++) {
			ValueCorrespondence vc = (ValueCorrespondence) vcs.elementAt(i);
			if (held.contains(vc.getName())) {
				getEngineWrapper().register(vc);
			} else {
				_vcc.remove(new VCDeclaration(vc.getName(), null));
			}
		}
	}

	/** Input: a list of ValueCorrespondence, sorted so that those that have
	  * the same target suffix are adjacent.
	  */
	public void clusterAddVCs(Vector sortedVCs) {
		String targetSuffix = "";
		String sourceSuffix = "";
		Vector vcCluster = null;
		int s = sortedVCs.size();
		for (int i = 0; i < s; i++) {
			ValueCorrespondence eVC = (ValueCorrespondence)sortedVCs.elementAt(i);
			IValueCorrespondence vc = eVC.getVC();

			//***** Target suffix
			String trgPath = vc.getTargetPath();
			String currentTrgSuffix = "";
			int sharpIndex = trgPath.lastIndexOf("#");
			if (sharpIndex >= 0) {
				sharpIndex = trgPath.indexOf("/", sharpIndex+2);
				if (sharpIndex < 0)
					sharpIndex = trgPath.length();
			}
			
			int suffixEndIndex = Math.max(trgPath.lastIndexOf("*"), sharpIndex);
			if (suffixEndIndex < 0) {
				currentTrgSuffix = trgPath;
			} else {
				currentTrgSuffix = trgPath.substring(0, suffixEndIndex);
			}
			
			//***** Single source suffix

			String currentSrcSuffix = "";
			// Only single-source VCs get a source key. Multi-source VCs keep "" and always begin a
			// new cluster.
			if (vc.getSourcePaths().size() == 1) {
				String srcPath = vc.getSourcePath(0);
				int sharpSrcIndex = srcPath.lastIndexOf("#");
				if (sharpSrcIndex >= 0) {
					sharpSrcIndex = srcPath.indexOf("/", sharpSrcIndex+2);
					if (sharpSrcIndex < 0)
						sharpSrcIndex = srcPath.length();
				}
			
				int srcSuffIndex = Math.max(srcPath.lastIndexOf("*"), sharpSrcIndex);
				if (srcSuffIndex < 0) {
					currentSrcSuffix = srcPath;
				} else {
					currentSrcSuffix = srcPath.substring(0, srcSuffIndex);
				}
			}

			// start a new cluster for multi-source vcs or when a suffix changes
			
			if (vc.getSourcePaths().size() > 1 || !currentTrgSuffix.equals(targetSuffix) || !currentSrcSuffix.equals(sourceSuffix)) {
				if (vcCluster != null) {
					addVCCluster(vcCluster);
				}
				vcCluster = new Vector();
				targetSuffix = currentTrgSuffix;
				sourceSuffix = currentSrcSuffix;
			}

			vcCluster.add(vc);
		}
		
		// The loop only flushes a cluster when the next one starts, so the last cluster is added
		// here.
		if (vcCluster != null) {
			addVCCluster(vcCluster);
		}
		
	}

	/**
	 * Add the VC between the given source and target path expressions.
	 * @param valueCorr contains the vc to be added.
	 * @return true if the vc was added.
	 */
	public boolean addValueCorrespondence(IValueCorrespondence valueCorr) {
		return addValueCorrespondence(valueCorr, false);
	}

	/** Add a user-defined function.
	 *  @param name fully-qualified name of a function.
	 *  @param body Body of the function.
	 *  @return true on success.
	 * 
	 */
	public boolean addFunction(String name, String body) {
		return _funcs.insert(name, body);
	}

	/**
	 * Remove a given VC
	 * @param valueCorr the VC to remove
	 * @return false if no VC with that name exists
	 */
	public boolean removeValueCorrespondence(IValueCorrespondence valueCorr) {
		VC vc = _vcc.getVC(valueCorr.getName());

		if (vc == null) {
			return false;
		}

		VCDeclaration vcDecl = new VCDeclaration(valueCorr.getName(), vc);

		_vcc.remove(vcDecl);
		_mapEng.removeValueCorrespondence(vc, _ctx, getMaxRecursiveDepth());

		return true;
	}


	public Expression parseExpression(String strExpression) {
		try {
			Statements stmts = null;
			StringReader reader = new StringReader(strExpression);
			// ReInit and top are called on the class, so parsing uses class-level parser state
			// shared by every engine. The static field and the token source are only tested for null.
			if (_parser == null && CodiParser.token_source == null) {
				_parser = new CodiParser (reader);
			} else {
				CodiParser.ReInit(reader);
			}
			SimpleNode n = CodiParser.top();

			// convert the parse tree into an expression
			return (Expression)n.jjtAccept(new CodiTreeVisitor(), null);
		}
		catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	// create the meaningful transformation object
	private VCDeclaration getVCDeclaration(IValueCorrespondence valueCorr) {
		Vector srcVars = new Vector();
		Vector srcPaths = new Vector();
		// Each path takes a block of generator-count + 1 variable numbers, and the target starts
		// after all sources. For example, sources with 2 and 0 generators start at 0 and 3, and
		// the target starts at 4.
		int usedVars = 0;
		int initVar = 0;

		// check the source paths
		for (int i = 0; i < valueCorr.getSourcePaths().size(); i++) {
			String strPath = valueCorr.getSourcePath(i);
			Path tmpPath = new Path(strPath, usedVars);
			ExpressionVariable tmpSrcVar = new ExpressionVariable(tmpPath.getVar());
			srcVars.add(tmpSrcVar);
			srcPaths.addElement(tmpPath);

			if (i == 0)
				initVar = usedVars;
			usedVars += tmpPath.getGenerators().size() + 1;
		}

		// the singular target path
		Path trgPath = new Path(valueCorr.getTargetPath(), usedVars);
		ExpressionVariable targetVar = new ExpressionVariable(trgPath.getVar());

		// determine the source function
		Expression sourceFunc = null;
		int srcpathsSize = srcPaths.size();
		// Several sources are combined as a call to "functionOf", with arguments in source-path
		// order. At least one source path is required, because elementAt(0) throws on an empty
		// vector.
		if (srcpathsSize > 1) {

			// compute the function expression to be applied
			ExpressionFunCall funcall = new ExpressionFunCall(new ExpressionVariable("functionOf"));

			// push all source vars as arguments to the fun call
			for (int i = 0; i < srcpathsSize; i++) {

				funcall.pushArgValue(new ExpressionVariable(((Path) srcPaths.elementAt(i)).getVar()));
			}

			sourceFunc = funcall;
		} else {
			sourceFunc = new ExpressionVariable(((Path) srcPaths.elementAt(0)).getVar());
		}


		// sanity check - a target without generators cannot take source paths with generators
		if (trgPath.getGenerators().size() == 0) {
			// check the source paths
			for (int i = 0; i < srcpathsSize; i++) {
				Path srcPath = (Path) srcPaths.elementAt(i);
				if (srcPath.getGenerators().size() > 0) {
					throw new RuntimeException(EngineResources.getString(4, valueCorr)+"\n"+
					    				   EngineResources.getString(5));
				}
			}
		}

		VC vc = new VC(valueCorr.getName(), srcPaths, trgPath, new BinOpEqual(targetVar, sourceFunc));
		VCDeclaration vcDecl = new VCDeclaration(valueCorr.getName(), vc);

		// semantic checks against the global context
		Object[] state = new Object[5];
		// The check runs against the global context and container, with side 0. Callers then fetch
		// the VC from _vcc by name, relying on this pass having inserted it.
		state[0] = _ctx;
		state[1] = _vcc;
		state[2] = _funcs;
		state[3] = new Vector();
		state[4] = new Integer(0);
		vcDecl = (VCDeclaration) vcDecl.accept(Visitors.MainVisitorVar, state);

		return vcDecl;
	}

	private void addVCCluster(Vector cluster) {
		Vector vccCluster = new Vector(cluster.size());

		int s = cluster.size();
		for (int i = 0; i < s; i++) {
			IValueCorrespondence valueCorr = (IValueCorrespondence) cluster.elementAt(i);

			// The returned declaration is not used. The VC is read back from the container
			// instead.
			getVCDeclaration(valueCorr);

			// fetch the compiled VC from the container
			VC vc = _vcc.getVC(valueCorr.getName());

			vccCluster.add(vc);
		}

		_mapEng.addVCCluster(vccCluster, _ctx, getMaxRecursiveDepth());
	}

	private boolean addValueCorrespondence(IValueCorrespondence valueCorr, boolean batch) {

		// A duplicate name is refused without touching the container or the engine.
		if (_vcc.getVC(valueCorr.getName()) != null) {
			return false;
		}

		VCDeclaration vcDecl = getVCDeclaration(valueCorr);

		// fetch the compiled VC from the container
		VC vc = _vcc.getVC(valueCorr.getName());


		boolean vcAdded = _mapEng.myAddVC(valueCorr.getName(), vc, _ctx, false, getMaxRecursiveDepth());

		// remove the vc from the container if the mapping engine rejected it
		if (!vcAdded) {
			// If the mapping engine rejects the VC, it is also taken out of the container, so the
			// two stay in step.
			_vcc.remove(vcDecl);
		}

		return vcAdded;
	}


	//////////////////////////////////////////////////////////////////////
	/////  Support for Query processing, Coverage/paint functionality  /////
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * Retrieve the rules of all queries in the currently selected cover.
	 * @return String The query rules, or an empty string if no cover is selected
	 */
	public String getRuleQueriesForCurrentCover() {
		Cover cover = getCoverManager().getSelectedCover();
	
		if (cover != null) {
			int[] indexes = cover.getIndex();
	
			return _mapEng.getQueryRules(indexes, _ctx);
		}

		return "";
	}
	
	/**
	 * Get the query graph of the query with the given index.
	 * @param index Index of query.
	 * @return The query graph.
	 */
	public QueryGraph getQueryGraph(int index) {
		return _mapEng.getQueryGraph(index);
	}
	

	/** Retrieves the query graphs.
	 * @return An array of QueryGraph objects
	 */
	public QueryGraph[] getQueryGraphs() {
		return _mapEng.getQueryGraphs();
	}
	
	/** Retrieves the set of query graphs at the given positions.
	 * @param indexes The positions of the wanted graphs
	 * @return An array of QueryGraph objects
	 */
	public QueryGraph[] getQueryGraphs(int[] indexes) {
		return _mapEng.getQueryGraphs(indexes);
	}
	
	public QuerySkeleton getQuerySkeleton(int index){
		return getEngineWrapper().getQuerySkeleton(index);
	}
	
	/**
	 * Step to the next query state.
	 **/
	public void nextQueryState() {
		_mapEng.nextQueryState(_ctx, getMaxRecursiveDepth());
	}

	/**
	 * Reset query evaluation to start.
	 */
	public void resetQueryState() {
		_mapEng.resetQueryState(_ctx, getMaxRecursiveDepth());
	}
	
	/**
	 * Returns the current number of query evaluation steps.
	 * @return Number of states.
	 */
	public int getNumOfStates() {
		return _mapEng.getNumOfStates();
	}
	
	/**
	 * Returns the number of queries in the mapping.
	 * @return Number of queries.
	 */
	public int getNumOfQueries() {
		return _mapEng.getNumOfQueries();
	}
	
	public FunContainer getUserDefinedFunctions() {
		return _funcs;
	}

	public void setUserDefinedFunctions(FunContainer funcs) {
	    _funcs = funcs;
	}

	
	/**
	 * A service that allows viewing of the state of the engine for debugging purposes.
	 * The following strings are supported:
	 * <br><i>Context</i>
	 * <br><i>VCs</i>
	 * <br><i>Functions</i>
	 * <br><i>Skeletons</i>
	 * <br><i>Tableaux</i>
	 * <br><i>DumpQueryGraphs</i>
	 * <br><i>GetMapConfState</i>
	 */
	public void debugPrint(String info, StringBuffer buf) {
		// Any string not listed above throws a RuntimeException.
		if (info.equals("Context"))
			_ctx.toString(buf);
	
		else if (info.equals("VCs"))
			_vcc.toString(0,buf, _ctx);
	
		else if (info.equals("Functions"))
			_funcs.toString(0,buf);
		
		else if (info.equals("Skeletons"))
			_mapEng.debugPrint("Skeletons", buf, _ctx);
	
		else if (info.equals("Tableaux"))
			_mapEng.debugPrint("Tableaux", buf, _ctx);
	
		else if (info.equals("DumpQueryGraphs"))
			_mapEng.debugPrint("DumpQueryGraphs", buf, _ctx);
	
		else if (info.equals("GetMapConfState"))
			_mapEng.debugPrint("GetMapConfState", buf, _ctx);
	
		else
			throw new RuntimeException("Unknown info to print");
	}
}
