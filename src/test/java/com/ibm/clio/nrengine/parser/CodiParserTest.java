package com.ibm.clio.nrengine.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

/** The generated parser on function bodies, as IEngine.parseExpression uses it. */
public class CodiParserTest {

  /** The parser is static: it is built once, then re-initialised. */
  static SimpleNode parse(String text) throws ParseException {
    StringReader reader = new StringReader(text);
    if (CodiParser.token_source == null) {
      new CodiParser(reader);
    } else {
      CodiParser.ReInit(reader);
    }
    return CodiParser.top();
  }

  @Test
  public void acceptsAFunctionCall() throws Exception {
    SimpleNode top = parse("@[concat($1, \"x\")]@");
    Node call = top.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0);
    assertEquals(AST_NFunCall.class, call.getClass());
    assertEquals("concat", ((SimpleNode) call).jjtGetValue());
    Node args = call.jjtGetChild(0);
    assertEquals(2, args.jjtGetNumChildren());
    assertEquals(AST_NArgumentRef.class, args.jjtGetChild(0).jjtGetChild(0).getClass());
    assertEquals(AST_NStringValue.class, args.jjtGetChild(1).jjtGetChild(0).getClass());
  }

  @Test
  public void refusesAnOpenCall() {
    try {
      parse("@[concat(]@");
      fail("accepted an open call");
    } catch (ParseException e) {
    }
  }
}
