package com.ibm.clio.nrengine;

import com.ibm.clio.ClioOptions;
import com.ibm.clio.covers.CoverManager;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.filters.XSDSchema;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.typecheck.typesVisitor;

import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

/**
 * The external interface ("wrapper") of the mapping engine. It speaks in external paths
 * ("/Root/a/@b"); the internal engine (IEngine) it owns speaks in internal ones. Sides: 1 source,
 * 2 target.
 */
public class Engine
{
	/** The event log, shared by every engine */
	static EventManager eventLog = new EventManager(System.out);
	
	/** The internal engine */
	IEngine _iEngine;
	
	/** Loaded schemas, value correspondences and path translations */
	EngineLibrary _library;
	
	/** The options; their values are shared by every ClioOptions object */
	ClioOptions _options;
	
	protected Engine()
	{
		// The library asks for the internal engine while it is built.
		_iEngine = new IEngine(this);
		_library = new EngineLibrary(this);
		_options = new ClioOptions();
	}
	
	/** Creates a new, empty engine */
	public static Engine createEngine()
	{
		return new Engine();
	}
	
	public static EventManager getEventManager()
	{
		return eventLog;
	}
	
	/**
	 * Records the event in the log. Nothing is thrown: callers go on and return what they
	 * could produce.
	 */
	public static void LOG(EngineException event) throws EngineException
	{
		eventLog.add(event);
	}
	
	/** Records a message (severity 0) in the log */
	public static void LOG(String message)
	{
		eventLog.add(new EngineException(message, "", 0));
	}
	
	public ClioOptions getOptions()
	{
		return _options;
	}
	
	public IEngine getInternalEngine()
	{
		return _iEngine;
	}
	
	public CoverManager getCoverManager()
	{
		return _iEngine.getCoverManager();
	}
	
	/** Number of queries (query graphs) of the mapping */
	public int getQueryCount()
	{
		return _iEngine.getNumOfQueries();
	}
	
	/**
	 * The query with the given global index, outside any cover.
	 */
	public QuerySkeleton getQuerySkeleton(int index)
	{
		return new QuerySkeleton(_iEngine.getQueryGraph(index), this, null, index);
	}
	
	/** The registered value correspondences */
	public Collection getValueCorrespondences()
	{
		return _library.getValueCorrespondences();
	}
	
	void register(ValueCorrespondence vc)
	{
		_library.register(vc);
	}
	
	/** External to internal path; null when no loaded schema of that side has the path */
	public String internalize(String eXPath, int side)
	{
		return _library.internalize(eXPath, side);
	}
	
	/** Internal to external path */
	public String externalize(String iXPath, int side)
	{
		return _library.externalize(iXPath, side);
	}
	
	/** The type a type variable stands for */
	public Type expandType(TypeVariable tv)
	{
		return typesVisitor.completelyExposeTypeVariable(tv, _iEngine.getContext());
	}
	
	//////////////////////////////////////////////////////////////////////
	/////  Schemas                                                   /////
	//////////////////////////////////////////////////////////////////////
	
	public XSDSchema openXSDSchema(String schemaURL) throws IOException, EngineException
	{
		return _iEngine.openXSDSchema(schemaURL);
	}
	
	/**
	 * Loads the schema with the given root on the given side. The root keeps its name unless a
	 * loaded root already has it; then a number is added. Returns null when loading failed (the
	 * reason is in the log).
	 */
	public Schema loadXSDSchema(XSDSchema schema, String rootElementName, int side, EngineCallBackInterface callBack)
	{
		Context ctx = _iEngine.getContext();
		String desiredName = rootElementName;
		int k = 1;
		while (ctx.lookupVarBind(desiredName, 1) != -1 || ctx.lookupVarBind(desiredName, 2) != -1)
		{
			desiredName = rootElementName + k;
			k++;
		}
		
		Schema s = _iEngine.loadSchema(schema, rootElementName, desiredName, side, callBack);
		if (s != null)
		{
			_library.register(schema, rootElementName, s, side);
		}
		return s;
	}
	
	//////////////////////////////////////////////////////////////////////
	/////  Value correspondences                                     /////
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * Builds (does not add) a value correspondence from external paths. A source that starts
	 * with a quote is a constant and is kept as it is.
	 * @throws RuntimeException when a path is not found in the loaded schemas
	 */
	public ValueCorrespondence createCorrespondence(Vector srcPaths, String trgPath, String function)
	{
		if (function == null)
			function = "";
		Vector iSrcPaths = new Vector(srcPaths.size());
		for (int i=0; i<srcPaths.size(); i++)
		{
			String eXPath = (String)srcPaths.elementAt(i);
			if (eXPath.startsWith("\""))
			{
				iSrcPaths.add(eXPath);
				continue;
			}
			String iXPath = internalize(eXPath, 1);
			if (iXPath == null)
			{
				throw new RuntimeException("The source path " + eXPath + " is not in a loaded source schema.");
			}
			iSrcPaths.add(iXPath);
		}
		
		String iTrgPath = internalize(trgPath, 2);
		if (iTrgPath == null)
		{
			throw new RuntimeException("The target path " + trgPath + " is not in a loaded target schema.");
		}
		
		IValueCorrespondence ivc = new IValueCorrespondence(iSrcPaths, iTrgPath, function);
		return new ValueCorrespondence(new Vector(srcPaths), trgPath, function, ivc);
	}
	
	/**
	 * Builds a value correspondence from a line written by ValueCorrespondence.toFile().
	 */
	public ValueCorrespondence createCorrespondence(String line)
	{
		String[] fields = line.split("\t", -1);
		int n = Integer.parseInt(fields[0].trim());
		Vector srcPaths = new Vector(n);
		for (int i=0; i<n; i++)
		{
			srcPaths.add(fields[1+i]);
		}
		String trgPath = fields[1+n];
		String function = (fields.length > 2+n) ? fields[2+n] : "";
		return createCorrespondence(srcPaths, trgPath, function);
	}
	
	/**
	 * Adds the correspondence, with its function if it has one. It is registered only when the
	 * engine took it.
	 * @return true if it was added
	 */
	public boolean addValueCorrespondence(ValueCorrespondence vc)
	{
		// a body that does not parse is refused (with the parser's message) before the engine
		// takes the correspondence
		if (vc.getVC().hasFunction())
		{
			_iEngine.parseExpression("@[" + vc.getFunctionBody() + "]@");
		}
		boolean added = _iEngine.addValueCorrespondence(vc.getVC());
		if (added)
		{
			if (vc.getVC().hasFunction())
			{
				_iEngine.updateVCFunction(vc.getName(), vc.getFunctionBody(), false);
			}
			register(vc);
		}
		return added;
	}
	
	/** Adds many correspondences at once (a loaded state) */
	public void addBatch(Vector vcs)
	{
		_iEngine.addBatchValueCorrespondences(vcs);
	}
	
	/**
	 * @return false if the engine does not hold the correspondence
	 */
	public boolean removeValueCorrespondence(ValueCorrespondence vc)
	{
		boolean removed = _iEngine.removeValueCorrespondence(vc.getVC());
		if (removed)
		{
			_library.remove(vc);
		}
		return removed;
	}
	
	/**
	 * Gives the correspondence a new function body.
	 * @throws RuntimeException when the body does not parse
	 */
	public void updateFunction(ValueCorrespondence vc, String functionBody)
	{
		_iEngine.updateVCFunction(vc.getName(), functionBody, false);
		vc.setFunctionBody(functionBody);
	}
}

// EOF
