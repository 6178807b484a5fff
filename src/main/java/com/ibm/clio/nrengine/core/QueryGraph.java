/*
 * Builds a graph of query nodes from a constraint whose two tableaux are joined into one canonical
 * database, then gives each equivalence class of nodes a value: either an expression spread
 * through the graph or a Skolem function over the values that reach it. The constructor runs its
 * steps in a fixed order. It builds the nodes, collects the classes, spreads seed values by
 * traversal and fills the remaining classes with fresh Skolem functions. It then finds the target
 * root, simplifies and de-duplicates Skolem arguments, creates identifiers for target set nodes,
 * and computes the needed and materialized flags. Later calls such as evaluate, toRule and the
 * condition getters only read the arrays those steps fill. They tell source nodes from target
 * nodes by climbing to the root schema variable, and a node's position in _qnodes indexes every
 * parallel flag array.
 */
package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.MapRepresentation;
import com.ibm.clio.nrengine.UIFunction;
import com.ibm.clio.nrengine.chase.CanDB;
import com.ibm.clio.nrengine.chase.QNode;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.deBruijn.VarBind;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.AtomicValue;
import com.ibm.clio.nrengine.syntax.exp.BinOpEqual;
import com.ibm.clio.nrengine.syntax.exp.BinaryOperatorArith;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionFunCall;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.LocalVariable;
import com.ibm.clio.nrengine.syntax.exp.SchemaVariable;
import com.ibm.clio.nrengine.syntax.exp.SkolemFunction;
import com.ibm.clio.nrengine.syntax.exp.UnOpChoice;
import com.ibm.clio.nrengine.syntax.exp.UnOpProj;
import com.ibm.clio.nrengine.syntax.types.AnyType;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.CollectionType;
import com.ibm.clio.nrengine.syntax.types.ComplexType;
import com.ibm.clio.nrengine.syntax.types.FreshType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.syntax.types.UnionType;
import com.ibm.clio.nrengine.typecheck.typesVisitor;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.Visitors;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Extends CanDB, whose build fills the node table that this class reads through getQNodes,
 * getQNode, getEqClasses and the inherited Table; all fields below are filled during construction.
 */
public class QueryGraph extends CanDB {
	
	
	/**
	 * Nodes in the order getQNodes returned them; an index into this array is also the index into
	 * _isNeeded, _isMaterialized and the visited arrays used by traverse.
	 */
	private QNode[] _qnodes;
	/**
	 * Representative node of each equivalence class; entry i pairs with _eqClassVal[i], and
	 * lookups match a node's find() result against these entries by identity.
	 */
	private QNode[] _eqClass;
	/**
	 * Value of each class: an expression reached by traversal or a SkolemFunction; the constructor
	 * replaces every remaining null with a fresh Skolem function.
	 */
	private Expression[] _eqClassVal;
	//Holds Skolem Function for each set node
	private AssociativeArray _setNodeIds;
	private AssociativeArray _localIds;
	//Skolem index
	private static int _skolemIndex = 0;
	
	// root node of target
	private QNode _targetRoot;

	/**
	 * Kept so that getTargetConditions and getSourceToTargetConditions can read the conditions of
	 * its second tableau.
	 */
	private AtomicConstraint _constraint;
	
	// Holding the isNeeded boolean flags of qNodes
	private boolean[] _isNeeded;
	// Holding the isMaterialized boolean flags of qNodes
	private boolean[] _isMaterialized;

	/**
	 * Reads the map built by setIdGenerator, which is keyed by QNode.
	 */
	public SkolemFunction getGlobalIdForNode(QNode n) {
		return (SkolemFunction)_setNodeIds.getElement(n);
	}
	
	/**
	 * Returns the live array, so writes by a caller change this graph's class values.
	 */
	public Expression[] getEqClassVal(){
		return _eqClassVal;
	}
	
	
	
	/**
	 * Throws RuntimeException when build fails, when the first target generator does not start
	 * with a schema variable, or when no target root can be found.
	 */
	public QueryGraph(AtomicConstraint c, Context ctx, int maxRecDepth) {
		//Get the first tableau of the constraint and append 
		//the second tableau in it
		AtomicTableau newTableau=c.getFirstTableau().append(c.getSecondTableau(0));
		//Build the canDB for the canzed tableau
		try {
			build(newTableau, ctx, maxRecDepth);
		}
		catch (Exception e) {
			// A failed build ends the construction; the caller drops the query.
			throw new RuntimeException(e.getMessage(), e);
		}
		//build the query graph
		_constraint = c;
		// Generators of the first tableau come first in the appended tableau, so this count marks
		// where the second tableau's generators begin; getEqClassValue receives it.
		int sourceTargetBorder = c.getFirstTableau().getGenerators().size();
		// The Vector is copied into an array so that later passes can index nodes by position.
		Vector qnodesV = getQNodes();
		_qnodes = new QNode[qnodesV.size()];
		for(int i=0, j = _qnodes.length; i < j; i++) {
			_qnodes[i] = (QNode)qnodesV.elementAt(i);
		}
		_eqClass = getEqClasses();
		//eqClassVal contain my value for each equivalence class 
		//e.g. for A.x$=B.x$, one of these values should be the Skolem function Sk1(A.x$) or Sk(B.x$)
		_eqClassVal=getEqClassValue(sourceTargetBorder, _eqClass, ctx);
		
		
		// Snapshot of the seed values taken before traversal, because traverse writes into
		// _eqClassVal and may turn empty slots into Skolem functions; seeding from the snapshot
		// propagates only the values present at the start.
		Expression[] eqClassValTmp=new Expression[_eqClassVal.length];
		int eqClassValCount = _eqClassVal.length;
		for(int i=0;i<eqClassValCount;i++){
			eqClassValTmp[i]=_eqClassVal[i];
		}
		int eqClassCount = _eqClass.length;
		for(int i=0;i<eqClassCount;i++){
			if(eqClassValTmp[i]!=null){
				// A fresh visited array per seed lets each seed reach nodes already reached by
				// another seed, which is how a Skolem class gathers one argument per distinct
				// seed: seeds x and y both reaching an empty class give Sk5(x) and then Sk5(x, y).
				boolean[] visited = new boolean[qnodesV.size()];
				for (int l=0,k=visited.length;l<k;l++) {
					visited[l]=false;
				}
				traverse(_eqClass[i],eqClassValTmp[i], visited);
			}
		}
		// Classes that no seed reached get a Skolem function with no arguments, named from the
		// shared counter; when the counter reaches 10000 it restarts at 0, so names cycle through
		// Sk0 to Sk9999.
		for(int i=0;i<eqClassValCount;i++){
			if(_eqClassVal[i] == null){
				_eqClassVal[i]=new SkolemFunction((new StringBuffer("Sk").append(_skolemIndex++)).toString(), _eqClass[i].getExp().getType());
				if(_skolemIndex==10000)
					_skolemIndex=0;
			}
		}
		
		//find the source and target root nodes
		AtomicTableau left = c.getFirstTableau();
		AtomicTableau right = c.getSecondTableau(0);
		
		left.getGenerators();
		GeneratorList rightGenList = right.getGenerators();
		
		//get the first expression of right tableau
		if(rightGenList.size() <= 0){
			//We do not have generator in the denial constraint... so the schema root should be a target var
			int imax=_qnodes.length;
			// Takes the first SchemaVariable node, in _qnodes order, whose binding marks a target
			// schema.
			for(int i=0;i<imax;i++){
				QNode curQNode=_qnodes[i];
				Expression curExp = curQNode.getExp();
				if(curExp instanceof SchemaVariable){
					SchemaVariable schemaVar = (SchemaVariable)curExp;
					int stype = ((VarBind)ctx.getBinding(schemaVar.getIndex())).getSchemaType();
					// 2 marks a target schema
					if(stype == 2){
						_targetRoot = curQNode;
						break;
					}
				}
			}
		}
		else{
			// The leading variable of the first target generator must be a SchemaVariable, and its
			// node becomes the target root.
			Expression exp0 = rightGenList.getGenerator(0).getExpression();
			ExpressionVariable expVar = (ExpressionVariable)exp0.accept(new GetFirstElementVisitor(), null);
			if(expVar == null || !(expVar instanceof SchemaVariable)){
				throw new RuntimeException("The target generators do not start with schema variables");
			}
			SchemaVariable targetSchema = (SchemaVariable)expVar;
			_targetRoot = getQNode(targetSchema);
		}
		
		if(_targetRoot == null){
			throw new RuntimeException("Target root node couldn't be found");
		}
		SkolemArgDisolveVisitor skolemArgDisolveVisitor = new SkolemArgDisolveVisitor();
		
		//First the eqClassVal should be updated if the associated qnode is not a collection or complexType
		//Disolve the arguments of the upper level bind nodes in EqClass
		for(int i=0, imax = _eqClassVal.length; i < imax; i++){
			Type type = _eqClass[i].getExp().getType();
			if(type instanceof TypeVariable){
				type = typesVisitor.completelyExposeTypeVariable((TypeVariable)type, ctx);
			}
			if(!(type instanceof ComplexType) && !(type instanceof CollectionType)){
				_eqClassVal[i] = (Expression)_eqClassVal[i].accept(skolemArgDisolveVisitor, Boolean.FALSE);
			}
		}
		
		// Get rid of the duplicates in Skolem functions
		for (int i = 0; i < eqClassValCount; i++) {
			Expression exp = _eqClassVal[i];
			if (exp instanceof SkolemFunction) {
				Type type = _eqClass[i].getExp().getType();
				if(type instanceof TypeVariable){
					type = typesVisitor.completelyExposeTypeVariable((TypeVariable)type, ctx);
				}
				if(!(type instanceof ComplexType) && !(type instanceof CollectionType)){
					SkolemFunction skf = (SkolemFunction) exp;
					Vector args = skf.getArgs();
					if (args != null) {
						int argNum = args.size();
						// Walks backwards so that removing an argument does not shift the earlier
						// ones still to be checked; the first occurrence survives, e.g. [a, b, a]
						// becomes [a, b].
						for (int candidate=argNum-1;candidate>=0;candidate--) {
							Expression candExp = (Expression) args.elementAt(candidate);
							for (int op=candidate-1;op>=0;op--) {
								if (candExp.equals(args.elementAt(op))) {
									args.remove(candidate);
									break;
								}
							}
						}
						// Dissolving runs again after duplicates are removed.
						_eqClassVal[i] = (Expression)_eqClassVal[i].accept(skolemArgDisolveVisitor, Boolean.FALSE);
					}
				}
			}
		}		
		
		//Set the global identifiers for the target nodes. 
		//To do this first find any QNode which is a child of bind
		//and then generate its SkolemFunction and finally disolve all function arguments
		//in a preceding bind.
		_setNodeIds = setIdGenerator(_targetRoot, ctx, maxRecDepth);
		
		//Compute the isNeeded boolean flags
		computeIsNeeded(ctx);
		computeIsMaterialized(ctx);
	}
	
	/**
	 * Walks the target root's type with SetIdArgCollectorVisitorVar, which records in idSets each
	 * node it finds together with its argument vector; one Skolem identifier is then generated per
	 * recorded node and copied into a fresh array keyed by node. The eight data slots are read by
	 * the visitor by position, so their order must not change.
	 */
	private AssociativeArray setIdGenerator(QNode targetSchemaRoot, Context ctx, int maxRecDepth){
		AssociativeArray idSets=new AssociativeArray();
		Vector currList=new Vector();
		Object[] data=new Object[8];
		data[0]=this;
		data[1]=currList;
		data[2]=idSets;
		data[3]=targetSchemaRoot;
		data[4]=Boolean.TRUE;
		data[5]=new AssociativeArray();
		data[6]=new Integer(maxRecDepth);
		data[7]=ctx;
		Type t=targetSchemaRoot.getExp().getType();
		if(t instanceof TypeVariable){
			t=typesVisitor.completelyExposeTypeVariable((TypeVariable)t, ctx);
		}
		t.accept(Visitors.SetIdArgCollectorVisitorVar,data);
		// Both arrays are indexed by key position in idSets and shared with generateSetIdForNode,
		// which uses them to memoise results across recursive calls.
		boolean[] visited=new boolean[idSets.size()];
		for(int i=0,imax=visited.length;i<imax;i++){
			visited[i]=false;
		}
		SkolemFunction[] setIds=new SkolemFunction[idSets.size()];
		for(int i=0,idCount=idSets.size();i<idCount;i++){
			generateSetIdForNode((QNode)idSets.keyAt(i), idSets, setIds, visited, ctx);
		}
		//Put the results in a properly formatted AssociativeArray
		AssociativeArray retVal=new AssociativeArray();
		for(int i=0,retCount=idSets.size();i<retCount;i++){
			// A failed addElement is printed and that node is left out of the returned map.
			try {
				retVal.addElement(idSets.keyAt(i),setIds[i]);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}
	
	/**
	 * Memoised by the node's key position. The name is "Sk_" followed by getIdForQNode, e.g. a
	 * node reached by projecting field 1 and then field 0 from schema variable S gets the printed
	 * name of S followed by "_1_0".
	 */
	private SkolemFunction generateSetIdForNode(QNode n, AssociativeArray localArg, SkolemFunction[] setIds, boolean[] visited, Context ctx){
		SkolemFunction parentId=null, retId;
		int nodePos=localArg.getKeyPosition(n);
		if(visited[nodePos]){
			return setIds[nodePos];
		}
		
		// climb to the top node, passing through binds to choices
		QNode parent=n;
		// Climbs parent links to the top; if that top is bound to a choice node, the climb
		// continues from the choice, and it stops at the first top whose bind is absent or is not
		// a choice.
		while(true){
			while(parent.getParent1()!=null){
				parent=parent.getParent1();
			}
			QNode bind = parent.getBind();
			if(bind == null || !(bind.getExp() instanceof UnOpChoice)){
				break;
			}
			parent = bind;
		}
		
		// When the climb ends on a bound variable rather than a schema root, the identifier of its
		// enclosing collection is computed first, so an inner set's identifier takes the outer one
		// as its last argument.
		if (!(parent.getExp() instanceof SchemaVariable)) {
			parentId = generateSetIdForNode(parent.getBind(), localArg, setIds, visited, ctx);
		}
		String skolemName = (new StringBuffer("Sk_").append(getIdForQNode(n,ctx))).toString();
		Vector args = (Vector)localArg.elementAt(nodePos);
		if (parentId != null) {
			// Clone before appending so that the argument vector stored in localArg is not changed
			// for other users; a set stored without arguments takes the enclosing id alone.
			args=(args == null ? new Vector() : (Vector)args.clone());
			args.add(parentId);
		}
		// A node recorded with no argument vector and no enclosing identifier gets a Skolem
		// function with no argument list.
		if (args == null) {
			retId = new SkolemFunction(skolemName, new AnyType());
		}
		else {
			retId = new SkolemFunction(skolemName, new AnyType(), args);
		}
		// The node is marked only after the enclosing identifier has been resolved, and the result
		// is stored for later lookups.
		visited[nodePos]=true;
		setIds[nodePos]=retId;
		return retId;
	}
	
	public QNode getTargetRoot(){
		return _targetRoot;
	}
	
	/**
	 * A root has neither a parent nor a bind; only schema variables whose binding has schema type
	 * 1 are kept.
	 */
	public Vector getSourceRoots(Context ctx){
		Vector v = new Vector();
		for(int i=0, imax=_qnodes.length;i<imax;i++){
			QNode n = _qnodes[i];
			//check if this is a root node
			if(n.getParent1() == null && n.getBind() == null){
				Expression exp = n.getExp();
				if(exp instanceof SchemaVariable){
					int stype = ((VarBind)ctx.getBinding(((SchemaVariable)exp).getIndex())).getSchemaType();
					// 1 marks a source schema
					if(stype == 1){
						//We have a source root node
						v.add(n);
					}
				}
			}
		}
		return v;
	}
	
	/**
	 * Same root test as getSourceRoots but with no schema type filter, so source and target roots
	 * are both returned.
	 */
	public Vector getRoots(Context ctx){
		Vector v = new Vector();
		for(int i=0, imax=_qnodes.length;i<imax;i++){
			QNode n = _qnodes[i];
			//check if this is a root node
			if(n.getParent1() == null && n.getBind() == null){
				Expression exp = n.getExp();
				if(exp instanceof SchemaVariable){
					v.add(n);
				}
			}
		}
		return v;
	}
	
	public AtomicConstraint getConstraint() {
		return _constraint;
	}

	/**
	 * Spreads exp from node over the graph: up to its parent or through a choice bind, down to
	 * children and bound variables, and across to the other members of its equivalence class. Each
	 * node is handled once per seed. On a conflict the node is marked visited, but its neighbours
	 * are not explored from it. Recursion depth grows with the size of the graph.
	 */
	private void traverse(QNode node, Expression exp, boolean[] visited) {
		
		int qnodeIndex = -1, i, j;
		// Linear search for the node's index, repeated on every call.
		for (i=0,j=_qnodes.length;i<j;i++) {
			if (node == _qnodes[i]) {
				qnodeIndex=i;
			}
		}
		
		if (qnodeIndex == -1) {
			throw new RuntimeException((new StringBuffer("Qnode ")).append(node).append(" not found").toString());
		}
		
		if (visited[qnodeIndex]) {
			return;
		}

		boolean status = appendValue2NodeClass(node, exp);

		// Marking before any recursion stops cycles through parent, child and class links.
		visited[qnodeIndex] = true;
		
		if(!status){
			return;
		}

		// Upward moves follow the parent first; the bind is followed only for a node without a
		// parent, and only when that bind is a choice, so values do not climb out of a collection
		// through an ordinary bind.
		QNode parent = node.getParent1();
		
		if(parent != null) {
			traverse(parent, exp, visited);
		}
		else{
			//check if the parent relation exists thanks to the bind field
			QNode bind = node.getBind();
			if(bind != null){
				Expression pexp = bind.getExp();
				if(pexp instanceof UnOpChoice){
					traverse(bind, exp, visited);
				}
			}
		}
	
		// now children
		for (i=0,j=_qnodes.length;i<j;i++) {
			// A child is any node whose parent or bind is this node.
			if (_qnodes[i].getParent1() == node || _qnodes[i].getBind() == node) {
				traverse(_qnodes[i], exp, visited);
			}
		}
		
		// now traverse to the siblings in the same equivalence class
		QNode eqClass = node.find();
		Vector partners = eqClass.eqclass();
		int partnerCount = partners.size();
		for (i=0;i<partnerCount;i++) {
			QNode partner = (QNode) partners.elementAt(i);
			if (partner != node) {
				traverse(partner, exp, visited);
			}
		}
	}
	
	// return false if there is a conflict
	private boolean appendValue2NodeClass(QNode node, Expression exp) {
		int i, j;
		QNode eqClass = node.find();
		
		for (i=0,j=_eqClass.length;i<j;i++) {
			if (eqClass == _eqClass[i]) {
				break;
			}
		}
		if (i == j) {
			throw new RuntimeException(
					(new StringBuffer("EqClass not found for the qnode ")).append(node.getExp()).append(" with eqClass ").append(eqClass).toString());
		}
		
		// no value yet, or a Skolem function collecting the arguments
		if (_eqClassVal[i] == null || _eqClassVal[i] instanceof SkolemFunction) {
			SkolemFunction sk = (SkolemFunction) _eqClassVal[i];
			if (sk == null) {
				sk= new SkolemFunction((new StringBuffer("Sk")).append(_skolemIndex++).toString(),
						node.getExp().getType());
				if(_skolemIndex==10000)
					_skolemIndex=0;
				_eqClassVal[i] = sk;
				sk.addArg(exp);
			}
			else {
				// add only unique arguments to the Skolem function
				boolean found = false;
				// Arguments are compared by identity, so equal but distinct objects are both kept
				// here.
				for (int k=0,l2=sk.argSize();k<l2;k++) {
					if (sk.getArg(k) == exp) {
						found = true;
						break;
					}
				}
				if (!found) {
					sk.addArg(exp);
				}
			}
		}
		else {
			Expression exp2 = _eqClassVal[i];
			// A non-Skolem value conflicts with any other object, even an equal one.
			if (exp2 != exp) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Delegates to CanDB.printCanDB with the class representatives, their values and the set
	 * identifiers.
	 */
	public void  toFile(String filename) {
		super.printCanDB(filename, _eqClass, _eqClassVal, _setNodeIds);	
	}

	// it returns a vector of QNodes
	private Vector pathEvaluation(Vector v, int position, QNode n, Context ctx) {
		String label;
		Vector retV = new Vector();
		String pathElement = (String)v.elementAt(position);
		Expression exp = n.getExp();
		
		if (exp instanceof LocalVariable) {
			QNode parent = n.getBind();
			Expression pExp = parent.getExp();
			if (pathElement.equals("*")) {
				Type pType = pExp.getType();
				if(pType instanceof TypeVariable){
					pType = typesVisitor.completelyExposeTypeVariable((TypeVariable)pType, ctx);
				}
				if (!(pType instanceof CollectionType)) {
					// An empty vector means this branch has no match.
					return new Vector();
				}
			}
			else {
				// A named element on a variable matches only when the variable is bound to a
				// choice whose label equals that name.
				if (!(pExp instanceof UnOpChoice)) {
					return new Vector();
				}
				label = ((UnOpChoice)pExp).getLabel().getName();
				if (!label.equals(pathElement)) {
					return new Vector();
				}
				if (position == (v.size() - 1)) {
					retV.add(n);
					return retV;
				}
			}
		}
		else {
			if (exp instanceof SchemaVariable  ) {
				label = ((SchemaVariable)exp).getRealName(ctx);
			}
			else if (exp instanceof UnOpProj) {
				label = ((UnOpProj)exp).getLabel().getName();
			}
			else if(exp instanceof UnOpChoice){ 
				
				label = ((UnOpChoice)exp).getLabel().getName();
				if (!pathElement.equals("#")) {
					return retV;
				}
				//skip the special "#" path element that marks the choice of a union member
				pathElement = (String)v.elementAt(position + 1);
			}
			else {
				throw new RuntimeException((new StringBuffer("Cannot handle class ")).append(exp.getClass().getName()).toString());
			}
			if (!label.equals(pathElement)) {
				return retV;
			}
			int vsize = v.size();
			// A choice that matches on the second-to-last element ends the path, because its "#"
			// and label together use the last two elements.
			if (position == (vsize - 1) || 
				(exp instanceof UnOpChoice && position==(vsize - 2))) 
			{
				retV.add(n);
				return retV;
			}
		}
	
		// Children are any nodes whose parent or bind is n; matches from all of them are
		// concatenated in _qnodes order.
		int iMax=_qnodes.length;
		for (int i=0; i< iMax; i++) {
			QNode node = _qnodes[i];
			if(node.getParent1() == n || node.getBind() == n){
				Vector res = pathEvaluation(v, position + 1, node, ctx);
				
				for (int k = 0; k < res.size(); k++) {
					retV.add(res.elementAt(k));
				}
				
			}
		}
		return retV;
	}
	
	/**
	 * Gives one MapRepresentation per node matched by path from the target root. If nothing
	 * matches, a single entry with code -1 is returned instead of an empty array. Codes used here:
	 * 2 when another target node shares a class with no source member (a Skolem value), 1 for an
	 * atomic value, 3 for a built function, and -1 when no value is mapped.
	 */
	public MapRepresentation[] evaluate(Vector path, Context ctx) {
		Vector v = pathEvaluation(path, 0, _targetRoot, ctx);
		MapRepresentation[] retVals;
		if (v.size() == 0) {
			retVals = new MapRepresentation[1];
			retVals[0] = new MapRepresentation(null, -1, 0, false, true);
			return retVals;
		}
		
		retVals = new MapRepresentation[v.size()];
		for (int i=0,imax=v.size();i<imax;i++) {
			QNode q= (QNode) v.elementAt(i);

			// A matched choice node is replaced by the first node bound to it, which carries the
			// chosen member's value; if none exists, InternalError is thrown.
			if(q.getExp() instanceof UnOpChoice){
				QNode node=null, bindVar=null;
				for(int k=0,kmax=_qnodes.length;k<kmax;k++){
					bindVar = _qnodes[k].getBind();
					if(bindVar != null && bindVar == q){
						node = _qnodes[k];
						break;
					}
				}
				if(node == null){
					throw new InternalError();
				}
				else{
					q = node;
				}
			}
			
			// Finds the class index of the node's representative; a missing class is an error.
			QNode rep = q.find();
			boolean valueInEqClass = false;
			int k=0;
			
			while (k<_eqClass.length &&
					_eqClass[k] != rep) {
				k++;
			}
			if (k == _eqClass.length) {
				throw new RuntimeException( (new StringBuffer("EqClass ") ).append(rep).append(" not found").toString() );
			}
			
			Expression expVal = _eqClassVal[k];
			
			// Looks for another target-side member of the same class listed after q.
			QNode nextTargetQNodeInEqClass = getNextTargetQNode(q, ctx);
				
			// With a Skolem value and another target member, the mapping points at that member's
			// path, code 2; for a variable member, the path of its choice bind is used instead,
			// and the label gives nullability.
			if (nextTargetQNodeInEqClass != null && expVal instanceof SkolemFunction) {
				String qnodePath = CanDB.qnode2XPath(nextTargetQNodeInEqClass, ctx);
				Expression nextExp = nextTargetQNodeInEqClass.getExp();
				AtomicLabel label = null;
				if(nextExp instanceof UnOpProj){
					label = (AtomicLabel)((UnOpProj)nextExp).getLabel();
				}
				else if(nextExp instanceof LocalVariable){
					QNode parent = nextTargetQNodeInEqClass.getBind();
					Expression parentExp = parent.getExp();
					qnodePath = CanDB.qnode2XPath(parent, ctx);
					if(parentExp instanceof UnOpChoice){
						label = (AtomicLabel)((UnOpChoice)parentExp).getLabel();
					}
				}
				if(label==null){
					throw new RuntimeException(new StringBuffer().append(nextExp).append(" is neither UnOpProj nor LocalVariable bound to UnOpChoice").toString());
				}
				retVals[i] = new MapRepresentation(qnodePath, 2, 0, true, label.isNullable());
				continue;
			} else if (expVal instanceof SkolemFunction) {
				retVals[i] = null;
				Expression qExp = q.getExp();
				AtomicLabel label = null;
				if(qExp instanceof UnOpProj){
					label = (AtomicLabel)((UnOpProj)qExp).getLabel();
				}
				else if(qExp instanceof LocalVariable){
					QNode parent = q.getBind();
					Expression parentExp = parent.getExp();

					if(parentExp instanceof UnOpChoice){
						label = (AtomicLabel)((UnOpChoice)parentExp).getLabel();
					}
				}
				if(label==null){
					throw new RuntimeException(new StringBuffer().append(q.getExp()).append(" is neither UnOpProj nor LocalVariable bound to UnOpChoice").toString());
				}
				Type qExpT = qExp.getType();
				if(qExpT instanceof TypeVariable){
					qExpT = typesVisitor.completelyExposeTypeVariable((TypeVariable)qExpT, ctx);
				}
				if(qExpT instanceof FreshType){
					//this field is fresh
					retVals[i] = new MapRepresentation(null, -1, 0, false, label.isNullable());
				}
				else if(label.isOptional()){
					//this field is optional
					retVals[i] = new MapRepresentation(null, -1, 0, false, label.isNullable());
				}
				if(!isMaterialized(q) ){
					retVals[i] = new MapRepresentation(null, -1, 0, false, label.isNullable());
					continue; 
				}
				else if(retVals[i] != null){ 
					continue; 
				}
			} else if (expVal instanceof AtomicValue) {
				// A constant gives code 1 with its text; the fourth argument is true only when the
				// graph has more than one class.
				retVals[i] = new MapRepresentation(expVal.toString(), 1, 0, (_eqClass.length>1), true);
				continue;
			} 
			Vector paths = new Vector();
			Object[] data = new Object[3];
			data[0] = paths;
			data[1] = this;
			data[2] = ctx;
			// Renders the value into a string and gathers the paths of its arguments into data[0];
			// for a Skolem value the gathered paths are dropped and an empty vector is used.
			String uiStr=(String)expVal.accept(Visitors.Qnode2XPathVisitorVar, data);
			UIFunction uif = null;
			
			if (expVal instanceof SkolemFunction) {
				uif = new UIFunction(uiStr, new Vector(), 0);
			}
			else {
				uif = new UIFunction(uiStr, (Vector) data[0], 0);
			}
			Expression qExp = q.getExp();
			AtomicLabel label = null;
			if(qExp instanceof UnOpProj){
				label = (AtomicLabel)((UnOpProj)qExp).getLabel();
			}
			else if(qExp instanceof LocalVariable){
				QNode parent = q.getBind();
				Expression parentExp = parent.getExp();
				if(parentExp instanceof UnOpChoice){
					label = (AtomicLabel)((UnOpChoice)parentExp).getLabel();
				}
			}
			if(label==null){
				throw new RuntimeException(new StringBuffer().append(qExp).append(" is neither UnOpProj nor LocalVariable bound to UnOpChoice").toString());				
			}
			
			// The fourth argument is true when q has children.
			boolean partOfEqClass = q.noChildren()> 0;
			retVals[i] = new MapRepresentation(uif, 3, 0, partOfEqClass, label.isNullable());
		}
		return retVals;
	}
	
	/**
	 * Scans n's class list from just after n's own position and returns the first member that is
	 * not source-side, is not bound to n and is not n's bind. Members listed before n are never
	 * returned, and n must appear in its own class list, because the first loop reads elements
	 * until it meets n.
	 */
	private QNode getNextTargetQNode(QNode n, Context ctx){
		Vector eqclass = n.eqclass();
		int i=0, s=eqclass.size();
		QNode n1 = null;
		while (n1 != n) {
			n1 = (QNode) eqclass.elementAt(i);
			i++;
		}
		while (i < s) {
			n1 = (QNode) eqclass.elementAt(i);
			QNode bind=n1.getBind();
			QNode nBind = n.getBind();
			if ((!isSourceQNode(n1, ctx)) && (bind == null || bind != n) && (nBind == null || nBind != n1)) {
				return n1;
			}
			i++;
		}
		return null;
	}
	/**
	 * This function returns a vector of vectors where each leaf vector contains
	 * paths corresponding to the QNodes that belongs to the same equivalence classes 
	 * and belong to the same side (either source or target)
	 */
	public Vector getEqSAndTClasses(int side, Context ctx){
		Vector ret, result = new Vector();
		for(Enumeration e=Table.elements();e.hasMoreElements();){
			AssociativeArray entries = (AssociativeArray)e.nextElement();
			QNode node, node1;
			for(int i=0, j=entries.size();i<j;i++){
				node = (QNode)entries.elementAt(i);
				//Find the parent of this node
				if(node.getParent() == null){
					//it is a root node
					Vector eqclass = node.eqclass();
					int s = eqclass.size();
					if(s > 1){
						ret = new Vector();
						for(int k=0;k<s;k++){
							node1 = (QNode)eqclass.elementAt(k);
							Expression nodeExp = node1.getExp();
							if((nodeExp instanceof ExpressionFunCall) || (nodeExp instanceof BinaryOperatorArith)
									|| (nodeExp instanceof AtomicValue)){
								//we'll skip any path with Function call or arithmetic expressions
								continue;				
							}
							String xpath = CanDB.qnode2XPath(node1, ctx);
							if(isSourceQNode(node1, ctx)){
								if(side == 1)
									ret.addElement(xpath);
							}
							else{
								if(side == 2)
									ret.addElement(xpath);
							}
						}
						if(ret.size() > 1)
							result.addElement(ret);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Same walk as getEqSAndTClasses, but it keeps only target-side members and does not skip
	 * function calls, arithmetic or constants.
	 */
	public Vector getTargetEqClasses(Context ctx){
		Vector ret, result = new Vector();
		for(Enumeration e=Table.elements();e.hasMoreElements();){
			AssociativeArray entries = (AssociativeArray)e.nextElement();
			QNode node, node1;
			for(int i=0, j=entries.size();i<j;i++){
				node = (QNode)entries.elementAt(i);
				//Find the parent of this node
				if(node.getParent() == null){
					//it is a root node
					Vector eqclass = node.eqclass();
					int s = eqclass.size();
					if(s > 1){
						ret = new Vector();
						for(int k=0;k<s;k++){
							node1 = (QNode)eqclass.elementAt(k);
							if(isSourceQNode(node1, ctx)){
								continue;
							}
							String xpath = CanDB.qnode2XPath(node1, ctx);
							ret.addElement(xpath);
						}
						if(ret.size() > 1)
							result.addElement(ret);
					}
				}
			}			
		}
		return result;
	}
	
	/**
	 * Chains the source members of each multi-member class pairwise in list order: members a, b
	 * and c give a = b and b = c, while one source member gives no condition.
	 */
	public ConditionList getSourceConditions(Context ctx){
		ConditionList result = new ConditionList();
		for(Enumeration e=Table.elements();e.hasMoreElements();){
			AssociativeArray entries = (AssociativeArray)e.nextElement();
			QNode node, node1;
			for(int i=0, j=entries.size();i<j;i++){
				node = (QNode)entries.elementAt(i);
				//Find the parent of this node
				if(node.getParent() == null){
					//it is a root node
					Vector eqclass = node.eqclass();
					int s = eqclass.size();
					if(s > 1){
						Expression prevExp=null;
						for(int k=0;k<s;k++){
							node1 = (QNode)eqclass.elementAt(k);
							if(isSourceQNode(node1, ctx)){
								Expression exp1 = node1.getExp();								
								if(prevExp != null){
									BinOpEqual newCond = new BinOpEqual(prevExp, exp1);
									result.addCondition(newCond);
								}
								prevExp=exp1;
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Every condition of the second tableau is cast to BinOpEqual and mapped to nodes on both
	 * sides; it is kept, as the same object, only when neither side is source-side.
	 */
	public ConditionList getTargetConditions(Context ctx){
		ConditionList result = new ConditionList();
		//get the conditions from the denial constraint tableau2		
		ConditionList conds = _constraint.getSecondTableau(0).getConditions();
		for(int i=0, s=conds.size();i<s;i++){
			BinOpEqual cond = (BinOpEqual)conds.getCondition(i);
			Expression exp1 = cond.getLeft();
			Expression exp2 = cond.getRight();
			QNode node1 = getQNode(exp1);
			QNode node2 = getQNode(exp2);
			
			if(isSourceQNode(node1, ctx) || isSourceQNode(node2, ctx)){
				//the condition involves a source node, skip it
				continue;
			}
			result.addCondition(cond);
		}
		return result;
	}
	
	//collect the conditions between source and target nodes, source side first
	public ConditionList getSourceToTargetConditions(Context ctx){
		// A condition with both sides on the same side is dropped, and a target-first condition is
		// rebuilt with its sides swapped.
		ConditionList result = new ConditionList();
		//get the conditions from the denial constraint tableau2		
		ConditionList conds = _constraint.getSecondTableau(0).getConditions();
		for(int i=0, s=conds.size();i<s;i++){
			BinOpEqual cond = (BinOpEqual)conds.getCondition(i);
			Expression exp1 = cond.getLeft();
			Expression exp2 = cond.getRight();
			QNode node1 = getQNode(exp1);
			QNode node2 = getQNode(exp2);
			
			BinOpEqual newCond;
			if(isSourceQNode(node1, ctx) && !isSourceQNode(node2, ctx)){
				//we have a source to target condition
				newCond = new BinOpEqual(exp1, exp2);
				result.addCondition(newCond);
			}
			else if(isSourceQNode(node2, ctx) && !isSourceQNode(node1, ctx)){
				//we have a target to source condition... change the side
				newCond = new BinOpEqual(exp2, exp1);
				result.addCondition(newCond);
			}
		}
		return result;
	}

	/**
	 * Climbs by parent, or by bind when there is no parent, until neither exists. A root that is a
	 * function call, a constant or arithmetic counts as source. A schema variable is source unless
	 * its schema type is 2, and any other root throws.
	 */
	private boolean isSourceQNode(QNode n, Context ctx){
		QNode curr=n;
		QNode parent=null;
		parent = curr.getParent1();
		if(parent == null){
			parent = curr.getBind();
		}
		while(parent != null){
			curr = parent;
			parent = curr.getParent1();
			if(parent == null){
				parent = curr.getBind();
			}
		}
		//We are now in the root of a schema
		Expression exp = curr.getExp();
		if((exp instanceof ExpressionFunCall) || (exp instanceof AtomicValue) 
				|| (exp instanceof BinaryOperatorArith)){
			return true;
		}
		else if(exp instanceof SchemaVariable){
			SchemaVariable v = (SchemaVariable)exp;
			int stype = ((VarBind)ctx.getBinding(v.getIndex())).getSchemaType();
			// 2 marks a target schema
			if(stype == 2){
				return false;
			}
			return true;
		}
		else{
			throw new RuntimeException(new StringBuffer("The root QNode ").append(curr).append(" of the query graph is not a Schema Variable").toString());
		}
	}
	
	// returns a vector of QNodes
	private Vector getMappedQNodes(Context ctx){
		int i, imax;
		Vector sourceQNodes = new Vector();
		for(i=0, imax=_qnodes.length;i<imax;i++){
			if(isSourceQNode(_qnodes[i], ctx)){
				//check the equivalence class of this QNode, it should at least contain one 
				//non-source QNode 
				Vector eqClass = _qnodes[i].eqclass();
				if(eqClass.size() == 1){
					//eqclass contains only itself
					continue;
				}
				else{
					boolean exists = false;
					int k, kmax;
					for(k=0, kmax=eqClass.size();k<kmax;k++){
						QNode q = (QNode)eqClass.elementAt(k);
						if(!isSourceQNode(q, ctx)){
							exists = true;
							break;
						}
					}
					if(exists){
						sourceQNodes.add(_qnodes[i]);
					}
				}
			}
		}
		return sourceQNodes;
	}
	
	/**
	 * Builds "Q(" followed by the rendered mapped source nodes joined by commas, then ") -> " and
	 * each rule from QGraphToRulesVisitorVar on its own indented line. Lines are separated by " ,"
	 * and the text ends with a newline, e.g. rules r1 and r2 give "Q(x,y) -> \n  r1 ,\n  r2\n".
	 * Both data arrays are read by their visitors by position.
	 */
	public String toRule(Context ctx){
		StringBuffer buf = new StringBuffer();
		Vector mappedQNodes = getMappedQNodes(ctx);
		
		Object[] data=new Object[3];
		data[0]=new Vector();
		data[1]=this;
		data[2]=ctx;		
		
		buf.append("Q(");
		String s;
		int i, imax;
		for(i = 0, imax = mappedQNodes.size();i<imax;i++){
			if(i != 0){
				buf.append(",");
			}
			QNode qn = (QNode)mappedQNodes.elementAt(i);
			Expression exp = qn.getExp();
			s=(String)exp.accept(Visitors.Qnode2XPathVisitorVar,data);
			buf.append(s);
		}
		buf.append(") -> ");
		Vector rules=new Vector();
		QNode root = getTargetRoot();
		
		Object[] dataArr=new Object[8];
		dataArr[0]=rules;
		dataArr[1]=new Integer(1);
		dataArr[2]=root;
		dataArr[3]=this;
		// The root label is built from the root expression's text with all three flags false.
		dataArr[4]=new AtomicLabel(root.getExp().toString(), false, false, false);
		dataArr[5]=Boolean.TRUE;
		dataArr[6]=ctx;
		dataArr[7]=new AssociativeArray();
		Type rootExpT = root.getExp().getType();
		if(rootExpT instanceof TypeVariable){
			rootExpT = typesVisitor.completelyExposeTypeVariable((TypeVariable)(rootExpT), ctx);
		}
		rootExpT.accept(Visitors.QGraphToRulesVisitorVar,dataArr);
		for(i=0, imax=rules.size();i<imax;i++){
			buf.append((new StringBuffer("\n  ")).append((String)rules.elementAt(i)).toString());
			if(i < imax-1){
				buf.append(" ,");
			}
			else{
				buf.append("\n");
			}
		}
		return buf.toString();
	}
	
	/**
	 * A projection or choice gets its parent's id plus "_" plus its field position in the parent's
	 * complex type. A variable takes its bind's id, and a schema variable its printed form. It
	 * throws when the parent is not complex, when the label is missing, when a variable has no
	 * bind, or when the expression kind is unsupported.
	 */
	public String getIdForQNode(QNode n, Context ctx){
		Expression exp = n.getExp();
		AtomicLabel label;
		if(exp instanceof UnOpProj || exp instanceof UnOpChoice){
			if(exp instanceof UnOpProj){
				label = (AtomicLabel)((UnOpProj)exp).getLabel();
			}
			else{
				label = (AtomicLabel)((UnOpChoice)exp).getLabel();
			}
			QNode parent = n.getParent1();
			Expression parExp = parent.getExp();
			Type t = parExp.getType();
			if(t instanceof TypeVariable){
				t=typesVisitor.completelyExposeTypeVariable((TypeVariable)t, ctx);
			}
			if(!(t instanceof ComplexType)){
				throw new RuntimeException(new StringBuffer().append(n.getExp()).append(" has a parent but the parent ")
						.append(parExp).append(" is of type ").append(t.getClass().getName()).toString());
			}
			ComplexType ct = (ComplexType)t;
			int position = ct.getFieldNum(label);
			if(position == -1){
				throw new RuntimeException(new StringBuffer().append(parExp).append(" seems not to have a child labeled ").append(label).toString());
			}
			String parId = getIdForQNode(parent, ctx);
			return (new StringBuffer(parId)).append("_").append(position).toString();
		}
		else if(exp instanceof SchemaVariable){
			StringBuffer buf = new StringBuffer();
			exp.toString(0, buf, ctx);
			return buf.toString();
		}
		else if(exp instanceof LocalVariable){
			QNode par = n.getBind();
			if(par == null){
				throw new RuntimeException((new StringBuffer("Bin of ")).append(n).append(" should not be null").toString());
			}
			return getIdForQNode(par, ctx);
		}
		else{
			throw new RuntimeException(new StringBuffer("Type ").append(exp.getClass().getName()).append(" of exp ")
					.append(exp).append(" is not supported").toString());
		}
	}
	
	/**
	 * Returns the live array; its order matches the indexes of the flag arrays.
	 */
	public QNode[] getQNodesAsArr(){
		return _qnodes;
	}
	
	/*******************Code about Needed Function********************/
	
	private void collectNeededNodesFromComplexExp(Expression exp, Vector retV){
		if(exp instanceof ExpressionFunCall){
			ExpressionFunCall f = (ExpressionFunCall)exp;
			for(int i=0, imax=f.getArgs().size();i<imax;i++){
				collectNeededNodesFromComplexExp(f.getArgValue(i), retV);
			}
			return;
		}
		else if(exp instanceof BinaryOperatorArith){
			BinaryOperatorArith bin = (BinaryOperatorArith)exp;
			collectNeededNodesFromComplexExp(bin.getLeft(), retV);
			collectNeededNodesFromComplexExp(bin.getRight(), retV);
		}
		else if(exp instanceof AtomicValue){
			return;
		}
		else{
			QNode n = getQNode(exp);
			if(n == null){
				return;
			}
			retV.add(n);
		}
	}

	
	/**
	 * Operands of computed nodes are collected first, then each schema root is walked with a fresh
	 * cycle map and the inherited recursion limit; the result can hold the same node more than
	 * once.
	 */
	public Vector findNeededQNodes(Context ctx){
		Vector retV = new Vector();
		for(int i=0, imax=_qnodes.length;i<imax;i++){
			Expression exp = _qnodes[i].getExp();
			if(exp instanceof BinaryOperatorArith || exp instanceof ExpressionFunCall){
				collectNeededNodesFromComplexExp(exp, retV);
			}
		}
		Vector sroots = getRoots(ctx);
		for(int i=0, imax=sroots.size(); i< imax;i++){
			QNode r = (QNode)sroots.elementAt(i);
			findIfNeeded(r, retV, ctx, new AssociativeArray(),_maxRecDepth);
		}
		return retV;
	}
	
	/**
	 * Returns whether a subtree holds a needed node and adds the needed nodes to retV. An atomic
	 * node is needed when it is already listed or when its class has other members. A record is
	 * needed when any projected child is, and a collection when some node is bound to it, whatever
	 * that walk finds. A union is needed when some member has a bound node, and fresh or
	 * unresolved types are not needed.
	 */
	private boolean findIfNeeded(QNode n, Vector retV, Context ctx, AssociativeArray recursions, int maxRecDepth){
		Expression exp = n.getExp();
		Type t=exp.getType();
		if(t instanceof TypeVariable){
			t=typesVisitor.completelyExposeTypeVariableWithCycleDetection((TypeVariable)t, ctx, recursions, maxRecDepth);
		}
		if(t instanceof AtomicType){
			QNode tmpNode=null;
			for(int i=0, imax=retV.size();i<imax;i++){
				if(retV.elementAt(i) == n){
					tmpNode = n;
					break;
				}
			}
			if(tmpNode != null){
				return true;
			}
			//a node sharing its equivalence class with other nodes is needed
			int members = getEqClassMembersSize(n.find());
			if(members != 1){
				retV.add(n);
				return true;
			}
			//the node is alone in its equivalence class, so it is not needed
			return false;
		}
		else if(t instanceof RecordType){
			boolean isNeeded = false;
			RecordType rcdT = (RecordType)t;
			AssociativeArray fields = rcdT.getFields();
			for(int i=0, imax=fields.size();i<imax;i++){
				AtomicLabel l = (AtomicLabel)fields.keyAt(i);
				QNode childNode = n.getProj(l);
				// Each record field gets its own copy of the cycle map, so cycles seen in one
				// sibling branch do not cut off the others.
				AssociativeArray newRecursions=(AssociativeArray)recursions.clone();
				if(childNode != null){
					// The recursive call comes before the || so that every field is walked even
					// after one has proved needed.
					isNeeded = findIfNeeded(childNode, retV, ctx, newRecursions,maxRecDepth) || isNeeded;
				}
			}
			if(isNeeded)
				retV.add(n);
			return isNeeded;
		}
		else if(t instanceof CollectionType){
			QNode bindNode=null;
			for(int i=0, imax = _qnodes.length;i<imax;i++){
				//check if there is a bind node associated with this qnode
				QNode bind = _qnodes[i].getBind();
				if(bind != null && bind == n){
					bindNode = _qnodes[i];
					// Every node bound to this collection is walked, and the collection is added
					// once for each such node.
					findIfNeeded(bindNode, retV, ctx,recursions, maxRecDepth);
					retV.add(n);
				}
			}
			if(bindNode != null){
				return true;
			}
			else{
				return false;
			}
		}
		else if(t instanceof UnionType){
			boolean isNeeded = false;
			UnionType unionT = (UnionType)t;
			AssociativeArray fields = unionT.getFields();
			for(int i=0, imax=fields.size();i<imax;i++){
				AtomicLabel l = (AtomicLabel)fields.keyAt(i);
				QNode childNode = n.getProj(l);
				QNode bindNode=null;
				for(int k=0, kmax = _qnodes.length;k<kmax;k++){
					//check if there is a bind node associated with this qnode
					QNode bind = _qnodes[k].getBind();
					if(bind != null && bind == childNode){
						findIfNeeded(_qnodes[k], retV, ctx, recursions, maxRecDepth);
						bindNode = childNode;
						break;
					}
				}
				if(bindNode != null){
					isNeeded = true;
					// The union member's node, not the union node itself, is added to the result.
					retV.add(childNode);					
				}
			}
			return isNeeded;
		}
		else if(t instanceof FreshType){
			return false;
		}
		else if(t instanceof TypeVariable){
			return false; 
		}
		else{
			throw new RuntimeException(new StringBuffer("Type ").append(t).append(" of ").append(t.getClass().getName()).append(" not supported").toString());
		}
	}
	
	/**
	 * Source-side nodes are always needed; target nodes are judged by isNeeded.
	 */
	private void computeIsNeeded(Context ctx){
		_isNeeded = new boolean[_qnodes.length];
		for(int i=0; i< _qnodes.length;i++){
			QNode n = _qnodes[i];
			if(isSourceQNode(n, ctx)){
				_isNeeded[i] = true;
			}
			else if(isNeeded(n,ctx)){
				_isNeeded[i] = true;
			}
			else{
				_isNeeded[i] = false;
			}
		}
	}
	
	/**
	 * Applies the same type rules as findIfNeeded without collecting anything, and a choice defers
	 * to the variable bound to it. An atomic node whose class has only itself gives false, e.g. a
	 * target field equated with nothing.
	 */
	private boolean isNeeded(QNode n, Context ctx){
		Expression exp = n.getExp();
		if(exp instanceof UnOpChoice){
			QNode node=null, bindVar=null;
			for(int k=0,kmax=_qnodes.length;k<kmax;k++){
				bindVar = _qnodes[k].getBind();
				if(bindVar != null && bindVar == n){
					node = _qnodes[k];
					break;
				}
			}
			if(node == null){
				throw new InternalError();
			}
			return isNeeded(node,ctx);
		}
		Type t=exp.getType();
		
		if(t instanceof TypeVariable){
			t=typesVisitor.completelyExposeTypeVariable((TypeVariable)t, ctx);
		}
		
		if(t instanceof FreshType){
			return false;
		}
		else if(t instanceof TypeVariable){
			return false;
		}
		else if(t instanceof AtomicType){
			//a node sharing its equivalence class with other nodes is needed
			int members = getEqClassMembersSize(n.find());
			if(members != 1){
				return true;
			}
			//the node is alone in its equivalence class, so it is not needed
			return false;
		}
		else if(t instanceof RecordType){
			boolean tmpNeeded = false;
			RecordType rcdT = (RecordType)t;
			AssociativeArray fields = rcdT.getFields();
			for(int i=0, imax=fields.size();i<imax;i++){
				AtomicLabel l = (AtomicLabel)fields.keyAt(i);
				QNode childNode = n.getProj(l);
				if(childNode != null){
					// The recursive call comes first so that every field is evaluated.
					tmpNeeded = isNeeded(childNode, ctx) || tmpNeeded;
				}
			}
			return tmpNeeded;
		}
		else if(t instanceof CollectionType){
			QNode bindNode=null;
			for(int i=0, imax = _qnodes.length;i<imax;i++){
				//check if there is a bind node associated with this qnode
				QNode bind = _qnodes[i].getBind();
				if(bind != null && bind == n){
					bindNode = _qnodes[i];
				}
			}
			if(bindNode != null){
				return true;
			}
			else{
				return false;
			}
		}
		else if(t instanceof UnionType){
			UnionType unionT = (UnionType)t;
			AssociativeArray fields = unionT.getFields();
			for(int i=0, imax=fields.size();i<imax;i++){
				AtomicLabel l = (AtomicLabel)fields.keyAt(i);
				QNode childNode = n.getProj(l);
				QNode bindNode=null;
				for(int k=0, kmax = _qnodes.length;k<kmax;k++){
					//check if there is a bind node associated with this qnode
					QNode bind = _qnodes[k].getBind();
					if(bind != null && bind == childNode){
						bindNode = childNode;
						break;
					}
				}
				if(bindNode != null){
					return true;
				}
			}
			return false;
		}
		else{
			throw new RuntimeException(new StringBuffer("Type ").append(t).append(" of ").append(t.getClass().getName()).append(" not supported").toString());
		}
	}
	

	/*******************Code about Materialized Function********************/
	public boolean isMaterialized(QNode n){
		int indexOfN = -1;
		for(int i=0; i<_qnodes.length;i++){
			if(_qnodes[i] == n){
				indexOfN = i;
				break;
			}
		}
		return _isMaterialized[indexOfN];
	}
	
	/**
	 * Source-side nodes are always materialized; this must run after computeIsNeeded because the
	 * private check reads _isNeeded.
	 */
	private void computeIsMaterialized(Context ctx){
		_isMaterialized = new boolean[_qnodes.length];
		for(int i=0; i< _qnodes.length;i++){
			QNode n = _qnodes[i];
			if(isSourceQNode(n, ctx)){
				_isMaterialized[i] = true;
			}
			else if(isMaterialized(n,ctx)){
				_isMaterialized[i] = true;
			}
			else{
				_isMaterialized[i] = false;
			}
		}		
	}
	
	/**
	 * Climbs parents from n itself. The node is not materialized when any projection met on the
	 * way is both not needed and labelled optional. The climb returns true at the first
	 * non-projection or at the top, e.g. in T.a.b, an optional a that is not needed leaves b
	 * unmaterialized even when b is needed.
	 */
	private boolean isMaterialized(QNode n, Context ctx){
		QNode p = n;
		while (p != null) {
			Expression exp = p.getExp();
			if(!(exp instanceof UnOpProj)) {
				return true;
			} else {
				UnOpProj unOpProj = (UnOpProj)exp;
				AtomicLabel label = (AtomicLabel)unOpProj.getLabel();
				int indexOfP = -1;
				for(int i=0; i<_qnodes.length;i++){
					if(_qnodes[i] == p){
						indexOfP = i;
						break;
					}
				}
				if (! _isNeeded[indexOfP] && label.isOptional()) {
					return false;
				}
			}
			p = p.getParent1();
		}
		return true;
	}
}
