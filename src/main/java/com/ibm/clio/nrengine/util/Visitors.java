/*
 * Holds one shared instance of each of sixteen visitor classes as public static fields, so code
 * anywhere can reach a visitor without building its own. All sixteen are created together, in
 * declaration order, when this class is first initialized.
 */
package com.ibm.clio.nrengine.util;

import com.ibm.clio.nrengine.ClioUIExpressionVisitor;
import com.ibm.clio.nrengine.Qnode2XPathVisitor;
import com.ibm.clio.nrengine.chase.shiftGlobalVisitorNoClone;
import com.ibm.clio.nrengine.chase.shiftLocalVisitor;
import com.ibm.clio.nrengine.chase.shiftLocalVisitorNoClone;
import com.ibm.clio.nrengine.collectXPathsVisitor;
import com.ibm.clio.nrengine.core.GeneratorListSchemaVisitor;
import com.ibm.clio.nrengine.core.GetFirstElementVisitor;
import com.ibm.clio.nrengine.core.QGraphToRulesVisitor;
import com.ibm.clio.nrengine.core.SetIdArgCollectorVisitor;
import com.ibm.clio.nrengine.core.VarNameSubstitutionVisitor;
import com.ibm.clio.nrengine.main.mainVisitor;
import com.ibm.clio.nrengine.pcutil.collectVisitor;
import com.ibm.clio.nrengine.syntax.exp.Expr2StringVisitor;
import com.ibm.clio.nrengine.syntax.exp.ParamLiberatorVisitor;
import com.ibm.clio.nrengine.typecheck.typesVisitor;

/**
 * Container class. Contains all static fields for the 
 * shared visitor objects.
 * Make sure to add new visitor fields below.
 *
 */
public class Visitors {

	/**
	 * Each field names one object that every caller reuses, so any state a visitor keeps between
	 * calls is seen by all users of that field. The fields are not final, so any code can replace
	 * an instance, and later reads of that field get the replacement.
	 */
	public static mainVisitor MainVisitorVar = new mainVisitor();
	public static typesVisitor TypesVisitorVar = new typesVisitor();
	public static Expr2StringVisitor Expr2StringVisitorVar = new Expr2StringVisitor();
	public static collectXPathsVisitor CollectXPathsVisitorVar = new collectXPathsVisitor(); 
	public static ParamLiberatorVisitor ParamLiberatorVisitorVar = new ParamLiberatorVisitor();
	public static shiftGlobalVisitorNoClone ShiftGlobalVisitorNoCloneVar = new shiftGlobalVisitorNoClone();
	public static VarNameSubstitutionVisitor VarNameSubstitutionVisitorVar = new VarNameSubstitutionVisitor();
	public static ClioUIExpressionVisitor ClioUIExpressionVisitorVar = new ClioUIExpressionVisitor();
	public static Qnode2XPathVisitor  Qnode2XPathVisitorVar = new Qnode2XPathVisitor();
	public static GeneratorListSchemaVisitor GeneratorListSchemaVisitorVar = new GeneratorListSchemaVisitor();
	public static GetFirstElementVisitor GetFirstElementVisitorVar = new GetFirstElementVisitor();
	/**
	 * The local shift visitor and its NoClone form are two separate instances, and callers pick
	 * one by choosing the field.
	 */
	public static shiftLocalVisitor ShiftLocalVisitorVar = new shiftLocalVisitor(); 
	public static shiftLocalVisitorNoClone ShiftLocalVisitorNoCloneVar = new shiftLocalVisitorNoClone();
	public static collectVisitor CollectVisitorVar = new collectVisitor();
	public static QGraphToRulesVisitor QGraphToRulesVisitorVar = new QGraphToRulesVisitor();
	public static SetIdArgCollectorVisitor SetIdArgCollectorVisitorVar = new SetIdArgCollectorVisitor();
	
}
