/*
 * Represents a path as a tableau with no conditions: generators bind the intermediate variables
 * v<n>, and a final variable name and expression give the path's end. The string constructor
 * parses a slash-separated path into that form. toXPath turns the path back into a string through
 * Expr2StringVisitor, and equals compares paths by those strings.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.util.Visitors;

import java.util.StringTokenizer;

//A path expression
public class Path extends AtomicTableau
{
	private String _var;
	private Expression _exp;

    public Path(GeneratorList gens, String var, Expression exp)
    {
    	super(gens, new ConditionList());
    	_var= var;
    	_exp = exp;
    }

	public void setVar(String var)
	{
		_var=var;
	}
    
    
    public Path(String xpath, int counterOrigin)
    {
    	// The lists passed to super are placeholders, because the parsed generators and a fresh
    	// condition list are assigned directly after parsing.
    	super(null, null);
		GeneratorList gens = new GeneratorList();
    	boolean firstTime=true;
    	int counter=0;
    	Expression exp=null;
		// a quoted source is one constant, so it is kept whole even when it holds a "/"
		StringTokenizer stringTokenizer= new StringTokenizer(xpath, xpath.startsWith("\"") ? "" : "/");
		
		try
		{
			while ( stringTokenizer.hasMoreTokens() ) 
			{
				String token= stringTokenizer.nextToken();
			    
			    if (token.equals("*"))
			    {
			    	gens.addGenerator(new SetGenerator(new String("v").concat(Integer.toString(counter+counterOrigin)), exp));
			    	exp = new ExpressionVariable(new String("v").concat(Integer.toString(counter+counterOrigin)));
			    	counter++;
			    	continue;
			    }
			    
			    if (firstTime)
			    {
			    	exp = new ExpressionVariable(token);
			    	firstTime=false;
			    	continue;
			    }
	
			    // "#" consumes the following token as a choice label, so "x/#/a" adds a
			    // ChoiceGenerator v<n> over the choice of a from x and continues from the variable
			    // v<n>.
			    if (token.equals("#"))
			    {
			    	token= stringTokenizer.nextToken();
			    	exp = new UnOpChoice(exp, new AtomicLabel(token));
			    	gens.addGenerator(new ChoiceGenerator(new String("v").concat(Integer.toString((counter+counterOrigin))), exp));
			    	exp = new ExpressionVariable(new String("v").concat(Integer.toString((counter+counterOrigin))));	
				
			    	counter++;
			    	
			    }
			    else
			    	exp = new UnOpProj(exp, new AtomicLabel(token));	    
			}
		}
		catch (Exception e)
		{
			// If the tokenizer fails, for example on a trailing "#" with no label, the error is
			// printed and the fields below are still set from whatever had been parsed.
			System.out.println("Tokenization failed :(");
			e.printStackTrace();
		}
		
		_gens=gens;
		_conds = new ConditionList();
		// The final variable takes the next number after the last generator, e.g. v2 when
		// counterOrigin is 0 and two generators were created.
		_var= new String(new String("v").concat(Integer.toString(counter+counterOrigin)));
		_exp = exp;
    }
	
	public String getVar()
	{
		return _var;
	}
	
	public Expression getExpression()
	{
		return _exp;
	}
	
	public Object accept(Visitor visitor, Object data)
    {
    	return visitor.visit(this, data);
    }
    
    public String toString()
    {
		StringBuffer buf = new StringBuffer();
		toString(0,buf,null);
		return buf.toString();
    }

    public void toString(int indent, StringBuffer buf, Object data)
    {
		int i;
		
		//Add appropriate indentation
		for(i=0;i<indent;i++)
	    	buf.append("    ");
    
		// Prints as { generators ; _ = expression }.
		buf.append("{");
		
		this.getGenerators().toString(0,buf,0,data);
    
		buf.append(" ; _ = ");	
		_exp.toString(0,buf,data);
		
		buf.append(" }");
    }
    
    
    public String toXPath(Context ctx)
    {
    	String xpath = new String();

    	GeneratorList genList = this.getGenerators();
	Object[] arg = new Object[2];
	Boolean shouldAvoidStar = Boolean.FALSE;
	arg[0] = shouldAvoidStar;
	arg[1] = ctx;
	for (int i=0; i<genList.size(); i++)
    	{
    		Generator gen = genList.getGenerator(i);
		
    		xpath = xpath.concat((String)gen.getExpression().accept(Visitors.Expr2StringVisitorVar, arg));
		
		if (gen instanceof ChoiceGenerator)
		    shouldAvoidStar = Boolean.TRUE;
		else
		    shouldAvoidStar = Boolean.FALSE;
		arg[0] = shouldAvoidStar;
    	}
    	
	arg[0] = shouldAvoidStar;
	arg[1] = ctx;
    	xpath = xpath.concat((String)_exp.accept(Visitors.Expr2StringVisitorVar, arg));
    	
    	return xpath;
    }

    public boolean equals(Object arg){
	if (!(arg instanceof Path))
	    return false;
	Path p = (Path) arg;
	// Both sides are rendered with a null context, so schema variables are compared in their
	// S-plus-index form.
	String xpath1 = this.toXPath(null);
	String xpath2 = p.toXPath(null);
	
	if(xpath1.equals(xpath2))
	    return true;
	else
	    return false;
    }
    
}
