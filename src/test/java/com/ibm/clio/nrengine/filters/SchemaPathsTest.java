/*
 * Loads db.xsd into a new engine before each test and checks the internal paths the engine builds
 * for it. The recursion depth is lowered to one before loading, and the value read when the
 * instance was built is written back after each test. Most tests turn an external path into an
 * internal one with internalize, cut it back to a prefix, and look that prefix up in the engine's
 * path tables. Other tests resolve XPath over the processed schema DOM, and load small schemas
 * from filters/ into the same engine.
 */
package com.ibm.clio.nrengine.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.clio.ClioOptions;
import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.IEngine;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.ComplexType;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.util.AssociativeArray;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/** Internal and external paths of db.xsd (and of the small schemas under filters/) loaded as the source of an engine. */
public class SchemaPathsTest {

  /**
   * Regex for the generated step names: "dummy" followed by digits. Splicing it into the patterns
   * below lets the checks pass whatever numbers the engine assigns.
   */
  static final String D = "dummy\\d+";
  ClioOptions options = new ClioOptions();
  /**
   * Read when the instance is built, before load lowers the value, so restore can put back what
   * was there.
   */
  int depth = options.getMaxRecursiveDepth();
  Engine engine;
  XSDSchemaImpl schema;

  @Before
  public void load() throws Exception {
    // Set before the schema loads. The later tests expect recursion to be cut after one level, for
    // example manager under boss appearing only as a TypeVariable.
    options.setMaxRecursiveDepth(1);
    engine = Engine.createEngine();
    schema = (XSDSchemaImpl) engine.openXSDSchema(getClass().getResource("/schemas/db.xsd").toString());
    // The final 1 here is the same 1 that every later internalize, externalize and getAllXPaths
    // call passes.
    assertNotNull(engine.loadXSDSchema(schema, "db", 1, null));
  }

  @After
  public void restore() {
    options.setMaxRecursiveDepth(depth);
  }

  /**
   * Asserts that internalize succeeds, using the external path as the failure message. Externalize
   * must give the external path back, and getRealXPath must recover it without the engine. Returns
   * the internal path so callers can test its shape.
   */
  String roundTrip(String external) {
    String internal = engine.internalize(external, 1);
    assertNotNull(external, internal);
    assertEquals(external, engine.externalize(internal, 1));
    assertEquals(external, XPathEngineOld.getRealXPath(internal));
    return internal;
  }

  @Test
  public void internalPathsAddSetChoiceAndDummySteps() {
    assertTrue(roundTrip("/db/dept/@did").matches("/db/" + D + "/\\*/dept/@did"));
    // Each level inserts its own generated step. Under emp, phone is reached through a # step
    // instead of *.
    assertTrue(roundTrip("/db/dept/emp/phone").matches("/db/" + D + "/\\*/dept/" + D + "/\\*/emp/" + D + "/#/phone"));
    // Only the tail is checked, because the number of steps inserted before boss is not pinned
    // here.
    assertTrue(roundTrip("/db/dept/emp/boss/manager/name").endsWith("/emp/boss/manager/name"));
    // A trailing generated step with nothing after it is dropped entirely, leaving /db.
    assertEquals("/db", XPathEngineOld.getRealXPath("/db/dummy4"));
  }

  @Test
  public void allPathsStopAtTheRecursionDepth() {
    AssociativeArray all = engine.getInternalEngine().getAllXPaths(1);
    // only leaves are internalized (TransformXPathsVisitor)
    String boss = engine.internalize("/db/dept/emp/boss/name", 1).replace("/name", "");
    assertTrue(all.getElement(boss + "/name") instanceof AtomicType);
    // At depth one, manager under boss is recorded only as a TypeVariable, and getKeyPosition
    // returns -1 because no path is listed below it.
    assertTrue(all.getElement(boss + "/manager") instanceof TypeVariable);
    assertEquals(-1, all.getKeyPosition(boss + "/manager/name"));
    assertTrue(all.containsKey(engine.internalize("/db/dept/emp/email", 1)));
  }

  /** A cut of note inside dept's note expands (as the tree inlines it) to note, not to db. */
  @Test
  public void aNestedRecursionExpandsToTheTypeItCut() {
    // Same trick as above: the internal prefix of note comes from its text leaf.
    String note = engine.internalize("/db/dept/note/text", 1).replace("/text", "");
    AssociativeArray all = engine.getInternalEngine().getAllXPaths(1);
    // The inner note is inlined one level, so note/note/text is a listed path.
    assertTrue(all.containsKey(note + "/note/text"));
    // One level deeper, note/note/note is a cut TypeVariable. Expanding it must give a type with a
    // text field, meaning note's own type; getFieldNum returns -1 when the label is absent.
    ComplexType cut = (ComplexType) engine.expandType((TypeVariable) all.getElement(note + "/note/note"));
    assertNotEquals(-1, cut.getFieldNum(new AtomicLabel("text")));
  }

  @Test
  public void depthTwoGivesTheDirectChildren() {
    IEngine iEngine = engine.getInternalEngine();
    String dept = engine.internalize("/db/dept/@did", 1).replace("/@did", "");
    AssociativeArray leaves = iEngine.getDirectLeafChildren(dept, 1);
    // Exactly one direct leaf child, @did, so dept's other children are not direct leaves of this
    // internal path.
    assertEquals(1, leaves.size());
    assertEquals(dept + "/@did", leaves.keyAt(0));
    String emp = engine.internalize("/db/dept/emp/@eid", 1).replace("/@eid", "");
    // The parent of emp's internal path is everything before "/emp", so the inserted steps between
    // dept and emp belong to the parent and dept itself is not returned.
    assertEquals(emp.substring(0, emp.lastIndexOf("/emp")), iEngine.getParent(emp, 1));
  }

  /** The subset of XPath the WSDL filter resolves identity constraints with. */
  @Test
  public void resolvesConstraintPathsOverTheNestedDom() throws Exception {
    Node nsd = schema.getProcessedSchema();
    Node root = nsd.getFirstChild();
    XPathEngineOld xpath = new XPathEngineOld();
    // Each match is returned as a Vector of nodes running from the context to the matched element.
    Vector found = xpath.resolveXPath(".//emp", root, nsd);
    assertEquals(1, found.size());
    Vector path = (Vector) found.elementAt(0);
    // dummy set, record, dept, dummy set, record, emp
    assertEquals(6, path.size());
    assertEquals("emp", ((Element) path.lastElement()).getAttribute("name"));
    Node emp = (Node) path.lastElement();
    // A relative attribute step from the emp node finds the single @eid.
    assertEquals(1, xpath.resolveXPath("@eid", emp, nsd).size());
    // A union counts the matches of both branches: one node for boss/name and one for salary/@cur.
    assertEquals(2, xpath.resolveXPath("boss/name|salary/@cur", emp, nsd).size());
    // dept is not a child of emp, so the result is empty, not an error.
    assertEquals(0, xpath.resolveXPath("dept", emp, nsd).size());
  }

  @Test
  public void thePublicConstructorReadsTheSchema() throws Exception {
    XSDFilter filter = new XSDFilter(getClass().getResource("/schemas/db.xsd"));
    // The processed schema keeps xs:schema as its root node name.
    assertEquals("xs:schema", filter.getSchema().getProcessedSchema().getNodeName());
  }

  /**
   * Loads a schema from /filters/ into the same engine that already holds db, under the given root
   * element.
   */
  XSDSchemaImpl load(String file, String root) throws Exception {
    XSDSchemaImpl other = (XSDSchemaImpl) engine.openXSDSchema(getClass().getResource("/filters/" + file).toString());
    assertNotNull(engine.loadXSDSchema(other, root, 1, null));
    return other;
  }

  /** An import with a namespace alone (no schemaLocation) is passed over. */
  @Test
  public void anImportWithoutALocationIsSkipped() throws Exception {
    load("noloc.xsd", "note");
    // The root still internalizes, showing the schema loaded despite the import that has no
    // location.
    assertNotNull(engine.internalize("/note", 1));
  }

  /** nested.xsd includes nested1.xsd by a name relative to its own folder; that includes nested2.xsd (type Addr). */
  @Test
  public void relativeAndNestedIncludesAreKept() throws Exception {
    XSDSchemaImpl nested = load("nested.xsd", "order");
    // memo comes from an included file, yet it is listed among the root elements.
    assertTrue(nested.getRootElements().contains("memo"));
    // Reaching city depends on type Addr from the second-level include resolving.
    roundTrip("/order/to/city");
  }

  @Test
  public void minAndMaxLengthSetNoExactLength() throws Exception {
    // The first simpleType in the processed facets schema carries the facets as attributes.
    Element simple = (Element) ((Element) load("facets.xsd", "codes").getProcessedSchema()).getElementsByTagName("simpleType").item(0);
    assertEquals("2", simple.getAttribute("minLength"));
    assertEquals("8", simple.getAttribute("maxLength"));
    assertFalse(simple.hasAttribute("length"));
  }

  @Test
  public void aFullCopyKeepsTextAsText() {
    // The copy's first child must stay a Text node and carry the same value as the source's first
    // child.
    Node copy = DOMUtil.copyTree(schema.getSchemaNode(), false);
    assertTrue(copy.getFirstChild() instanceof Text);
    assertEquals(schema.getSchemaNode().getFirstChild().getNodeValue(), copy.getFirstChild().getNodeValue());
  }
}
