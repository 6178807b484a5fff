package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;

public class Expr2StringVisitor extends VisitorImpl{

	    public Expr2StringVisitor() {
	    }

	    public Object visit(Node node, Object data)
	    {
	    	throw new RuntimeException("No visit method defined for node " +
	    	    			   node.getClass().getName() + " In Expr2StringVisitor ");
	    }
	    
	    public Object visit(UnOpProj projOp, Object data)
	    {
	    	String childVal = (String)projOp.getExp().accept(this, data);
	    	String toReturnStr = childVal.concat("/");
	    	toReturnStr = toReturnStr.concat(projOp.getLabel().getName());
	    	return toReturnStr;
	    }

	    public Object visit(UnOpChoice choiceOp, Object data)
	    {
	    	String childVal = (String)choiceOp.getExp().accept(this, data);
	    	// A choice on label a over child text x renders as x/#/a.
	    	String toReturnStr = childVal.concat("/#/");
	    	toReturnStr = toReturnStr.concat(choiceOp.getLabel().getName());
	    	return toReturnStr;
	    }

	    public Object visit(SchemaVariable expVar, Object data)
	    {	
	    	// The context may be null, in which case getRealName falls back to the S-plus-index
	    	// form.
	    	Context ctx = (Context) ((Object[])data)[1];
	    	return ( new String("/").concat(expVar.getRealName(ctx)));
	    }
	    
	    public Object visit(LocalVariable expVar, Object data)
	    {
	    	Boolean shouldAvoidStar = (Boolean) ((Object [])data)[0];
	    	
	    	if (shouldAvoidStar.booleanValue())
	    		return ( new String(""));
	    	else
	    		return ( new String("/*"));
	    }
}
