/*
 * Parses function bodies with a fresh engine's internal parseExpression and checks the expression
 * classes, operator nesting and literal types that result. A body that fails to parse must surface
 * as a RuntimeException wrapping the ParseException, with the same message. After that failure,
 * parsing must still work.
 */
package com.ibm.clio.nrengine.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.syntax.exp.BinOpAdd;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionFunCall;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.Null;
import com.ibm.clio.nrengine.syntax.exp.BinOpSub;
import com.ibm.clio.nrengine.syntax.exp.StringValue;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.TypeConstants;

import org.junit.Test;

/** Function bodies through IEngine.parseExpression, as the Expression Editor and state loads use it. */
public class ParseExpressionTest {

  /**
   * Each call creates a new engine. The body is wrapped in "@[" and "]@" before it reaches the
   * parser.
   */
  static Expression parse(String body) {
    return Engine.createEngine().getInternalEngine().parseExpression("@[" + body + "]@");
  }

  @Test
  public void turnsBodiesIntoExpressions() {
    Expression e = parse("$1");
    assertEquals(ExpressionVariable.class, e.getClass());
    assertEquals("$1", ((ExpressionVariable) e).getName());

    // After Java unescaping, the body's middle argument is the literal " \"", a space followed by
    // a quote. Arguments are indexed from 0, so index 1 is that literal and index 2 is $2.
    e = parse("concat($1, \" \\\"\", $2)");
    assertEquals(ExpressionFunCall.class, e.getClass());
    assertEquals("concat", ((ExpressionFunCall) e).getName());
    assertEquals(" \"", ((StringValue) ((ExpressionFunCall) e).getArgValue(1)).getValue());
    assertEquals("$2", ((ExpressionVariable) ((ExpressionFunCall) e).getArgValue(2)).getName());

    e = parse("$1 * 2 + 1");
    assertEquals(BinOpAdd.class, e.getClass());
    // The parenthesised toString shows that * binds tighter than +.
    assertEquals("(($1 * 2) + 1)", e.toString());
    // The integer literal 1 on the right of + is typed int.
    assertEquals(TypeConstants.indexOf("int"), ((AtomicType) ((BinOpAdd) e).getRight().getType()).getTypeID());

    e = parse("\"const\"");
    assertEquals("const", ((StringValue) e).getValue());
    assertEquals("x.a.b", parse("x.a.b").toString());
    e = parse("(2.5 - false)");
    assertEquals("(2.5 - false)", e.toString());
    // The literal false is typed BOOLEAN, and subtraction keeps it as the right operand without
    // changing its type.
    assertEquals(TypeConstants.BOOLEAN, ((AtomicType) ((BinOpSub) e).getRight().getType()).getTypeID());
    assertEquals(Null.class, parse("?").getClass());
  }

  @Test
  public void refusesABodyWithTheParsersMessage() {
    // A good parse runs first, so the failure below follows a successful one.
    parse("$1");
    try {
      parse("concat($1 % 2)");
      fail("accepted");
    } catch (RuntimeException e) {
      assertTrue(e.getCause() instanceof ParseException);
      // The wrapper copies the cause's message, and that message names the offending %.
      assertEquals(e.getCause().getMessage(), e.getMessage());
      assertTrue(e.getMessage(), e.getMessage().contains("%"));
    }
    // the shared parser is still usable after the error, from a further engine
    assertEquals("$2", parse("$2").toString());
  }
}
