/*
 * Tests the translation of an XML Schema into the engine's statements and constraint information.
 * Loading gives the declarations in order, with recursion broken through type variables, and three
 * vectors of keys, uniques and foreign keys. The last test runs the declarations through the main
 * visitor and turns the foreign keys into constraints that a second typing pass accepts.
 */
package com.ibm.clio.nrengine.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.clio.nrengine.ConstraintGenerator;
import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.main.FunContainer;
import com.ibm.clio.nrengine.main.VCContainer;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.meta.ConstraintDeclaration;
import com.ibm.clio.nrengine.syntax.meta.SchemaDeclaration;
import com.ibm.clio.nrengine.syntax.meta.Statements;
import com.ibm.clio.nrengine.syntax.meta.TypeDeclaration;
import com.ibm.clio.nrengine.syntax.meta.TypeNameDeclaration;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.ComplexType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.syntax.types.UnionType;
import com.ibm.clio.nrengine.util.Pair;
import com.ibm.clio.nrengine.util.Visitors;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** db.xsd through XSDSchemaImpl.loadSchemaRoot, and its keyrefs through ConstraintGenerator. */
public class Dom2ApiSchemaTranslatorTest {

  Statements stmts;
  Vector[] constraints;

  @Before
  public void load() throws Exception {
    XSDSchemaImpl schema = new XSDSchemaImpl(Engine.createEngine(), getClass().getResource("/schemas/db.xsd"));
    // The Pair holds the statements first and the array of constraint vectors second; index 0
    // holds keys, 1 uniques and 2 foreign keys.
    Pair p = schema.loadSchemaRoot("db", "db", 1, false, null);
    stmts = (Statements) p.getFirst();
    constraints = (Vector[]) p.getSecond();
  }

  /** The field of t named name; "dummy" finds the first anonymous field. */
  static Type field(Type t, String name) {
    ComplexType c = (ComplexType) t;
    for (int i = 0; i < c.getFieldSize(); i++) {
      String n = ((AtomicLabel) c.getKey(i)).getName();
      // Generated field names begin with dummy and end in a number, so asking for "dummy" takes
      // the first such field in order.
      if (n.equals(name) || (name.equals("dummy") && n.startsWith("dummy")))
        return (Type) c.getElement(i);
    }
    throw new AssertionError("no field " + name + " in " + t);
  }

  static AtomicLabel label(Type t, String name) {
    ComplexType c = (ComplexType) t;
    // The label object itself, found by its position, carries the attribute and optional flags the
    // tests check.
    return (AtomicLabel) c.getKey(c.getFieldNum(new AtomicLabel(name)));
  }

  static Type members(Type set) {
    return ((SetType) set).getCollectionType();
  }

  @Test
  public void statementsComeInTheirOrder() {
    // There are five declarations: two recursion names, Person, the note type and the db schema.
    assertEquals(5, stmts.size());
    // the element recursions (note inside note, db inside db) are cut off and declared by name first
    TypeNameDeclaration noteRec = (TypeNameDeclaration) stmts.getElement(0);
    TypeNameDeclaration rec = (TypeNameDeclaration) stmts.getElement(1);
    assertTrue(rec.getName().endsWith("_ClioRecursiveType_"));
    // the named type refers to itself through a type variable
    TypeDeclaration person = (TypeDeclaration) stmts.getElement(2);
    assertEquals("Person", person.getName());
    // The manager field is a TypeVariable named Person, and its label marks it optional.
    assertEquals(new TypeVariable("Person"), field(person.getType(), "manager"));
    assertTrue(label(person.getType(), "manager").isOptional());
    // a cut below the root names the type it was cut off from, which is declared
    TypeDeclaration note = (TypeDeclaration) stmts.getElement(3);
    // The recursion name is the note type's name plus _ClioRecursiveType_, and the note field
    // inside note refers to it.
    assertEquals(noteRec.getName(), note.getName() + "_ClioRecursiveType_");
    assertEquals(noteRec.getName(), ((TypeVariable) field(note.getType(), "note")).getName());
    SchemaDeclaration db = (SchemaDeclaration) stmts.getElement(4);
    assertEquals("db", db.getName());
    // Schema type 1 is the number passed to loadSchemaRoot.
    assertEquals(1, db.getSchemaType());
    assertEquals(rec.getName(), ((TypeVariable) field(db.getType(), "db")).getName());
  }

  @Test
  public void setsChoicesAttributesAndSimpleContent() {
    Type root = ((SchemaDeclaration) stmts.getElement(stmts.size() - 1)).getType();
    // The root's anonymous field is a set whose members hold dept, and dept's anonymous set holds
    // emp.
    Type dept = field(members(field(root, "dummy")), "dept");
    assertTrue(label(dept, "@did").isAttribute());
    Type emp = field(members(field(dept, "dummy")), "emp");
    assertTrue(emp instanceof RecordType);
    UnionType choice = (UnionType) field(emp, "dummy");
    // The choice in emp becomes a union of its two alternatives.
    assertEquals(2, choice.getFieldSize());
    assertEquals(new AtomicType(0), field(choice, "email"));
    // the text of an element with attributes gets the value label
    Type salary = field(emp, "salary");
    assertEquals(new AtomicType(0), field(salary, XSDFilter.VALUE));
    assertTrue(label(salary, "@cur").isAttribute());
    assertEquals(new TypeVariable("Person"), field(emp, "boss"));
    // Attribute types keep their numeric type id; @eid is required and @mgr optional.
    assertEquals(12, ((AtomicType) field(emp, "@eid")).getTypeID());
    assertTrue(label(emp, "@mgr").isOptional());
    assertTrue(!label(emp, "@eid").isOptional());
  }

  @Test
  public void keysUniquesAndForeignKeysGoToTheirVectors() {
    // Each key prints as its name and field paths.
    assertEquals("[deptKey[/db/dept/@did], empKey[/db/dept/emp/@eid]]", constraints[0].toString());
    XSDKeyInfo unique = (XSDKeyInfo) constraints[1].elementAt(0);
    assertEquals("empU", unique.getName());
    assertEquals("/db//emp", unique.getSelectorXPath());
    XSDForeignKeyInfo fk = (XSDForeignKeyInfo) constraints[2].elementAt(0);
    assertEquals("empDept", fk.getName());
    assertEquals("deptKey", fk.getRefersTo());
    assertEquals("/db//emp", fk.getSelectorXPath());
    assertEquals("[@did]", fk.getFields().toString());
    // The second foreign key is mgrRef, checked by name after constraint generation.
    assertEquals(2, constraints[2].size());
  }

  /** As IEngine.prepareContext: declarations typed, constraints generated, typed again. */
  @Test
  public void foreignKeysBecomeConstraintsTheTypeCheckerAccepts() throws Exception {
    Context ctx = new Context();
    // The state array is read back after the visit: index 0 is the context being filled and index
    // 3 the vector handed to backPatch.
    Object[] state = { ctx, new VCContainer(), new FunContainer(), new Vector(), Integer.valueOf(1) };
    stmts.accept(Visitors.MainVisitorVar, state);
    // backPatch runs after all declarations are visited, with the same context and vector.
    Visitors.MainVisitorVar.backPatch(ctx, (Vector) state[3], 1);

    // The constraint generator reads the three vectors against the typed context; two foreign keys
    // give two declarations.
    Statements cons = new ConstraintGenerator().generateStatements(constraints, ctx, 1);
    assertEquals(2, cons.size());
    ConstraintDeclaration empDept = (ConstraintDeclaration) cons.getElement(0);
    assertEquals("db.empDept", empDept.getName());
    AtomicConstraint ac = empDept.getConstraint();
    // for each emp (".//emp") of each dept ...
    AtomicTableau first = ac.getFirstTableau();
    assertEquals(2, first.getGenerators().size());
    assertEquals(0, first.getConditions().size());
    // ... there is a dept with the same did
    AtomicTableau second = ac.getSecondTableau(0);
    assertEquals(1, second.getGenerators().size());
    // The conclusion's generator ranges over a generated set field of db and is tied to the
    // premise by one condition.
    assertTrue(second.getGenerators().getGenerator(0).getExpression().toString().matches("db\\.dummy\\d+"));
    assertEquals(1, second.getConditions().size());
    // a key declared in dept is looked for in the same dept
    AtomicTableau sameDept = ((ConstraintDeclaration) cons.getElement(1)).getConstraint().getSecondTableau(0);
    // The second constraint's conclusion starts from x0.dept, a path through the premise's first
    // variable, instead of from the db root.
    assertTrue(sameDept.getGenerators().getGenerator(0).getExpression().toString().matches("x0\\.dept\\.dummy\\d+"));

    // The second pass types the generated constraints with a fresh state over a clone of the
    // context, the same way as the declarations.
    Object[] check = { ctx.clone(), new VCContainer(), new FunContainer(), new Vector(), Integer.valueOf(1) };
    cons.accept(Visitors.MainVisitorVar, check);
    Visitors.MainVisitorVar.backPatch((Context) check[0], (Vector) check[3], 1);
    // Both constraints end up bound by name in the checked context; -1 is the result the
    // assertions rule out.
    assertNotEquals(-1, ((Context) check[0]).lookupConstraintAbbBind("db.empDept", 1));
    assertNotEquals(-1, ((Context) check[0]).lookupConstraintAbbBind("db.mgrRef", 1));
  }
}
