/*
 * Builds the shared inputs for the chase tests: a typed context, tableaux parsed from short text,
 * constraints, canonical databases, and the indexed expressions those databases are searched with.
 * Tableaux are first written with named variables and then typed. After that, the tests look up
 * their parts by index through at.
 */
package com.ibm.clio.nrengine.chase;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.deBruijn.TypeAbbBind;
import com.ibm.clio.nrengine.deBruijn.VarBind;
import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.BinOpEqual;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.LocalVariable;
import com.ibm.clio.nrengine.syntax.exp.SchemaVariable;
import com.ibm.clio.nrengine.syntax.exp.SetGenerator;
import com.ibm.clio.nrengine.syntax.exp.StringValue;
import com.ibm.clio.nrengine.syntax.exp.UnOpProj;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.util.Visitors;

import java.util.Vector;

/**
 * A source context: S = Rcd[orders: {Rcd[cid, total]}, customers: {Rcd[id, name]}] and a
 * recursive R = {Part}, Part = Rcd[name, sub: Part]. Tableaux are written as text ("a:S.orders
 * b:S.customers", "a.cid=b.id") and typed by the program's typesVisitor.
 */
class Fixture {

  /**
   * Adds S, Part and R in that order, so at can name S as 0 and R as 2; the Part type variable is
   * given index 1, the binding between them.
   */
  static Context context() {
    Context ctx = new Context();
    RecordType s = new RecordType();
    s.addField(new AtomicLabel("orders"), new SetType(record("cid", "total")));
    s.addField(new AtomicLabel("customers"), new SetType(record("id", "name")));
    ctx.addBinding("S", new VarBind(s, 1));
    TypeVariable part = new TypeVariable("Part");
    part.setIndex(1);
    RecordType partType = record("name");
    partType.addField(new AtomicLabel("sub"), part);
    ctx.addBinding("Part", new TypeAbbBind(partType, 1));
    ctx.addBinding("R", new VarBind(new SetType(part), 1));
    return ctx;
  }

  /**
   * Every field gets AtomicType(0), so all leaf values share one atomic type.
   */
  static RecordType record(String... fields) {
    RecordType r = new RecordType();
    for (String f : fields)
      r.addField(new AtomicLabel(f), new AtomicType(0));
    return r;
  }

  /** "a.b.c" or "\"text\"". */
  static Expression exp(String text) {
    // A quoted text becomes a string constant without its quotes. Otherwise the first step is a
    // named variable and each later step a projection, so "a.cid" gives UnOpProj(a, cid).
    if (text.startsWith("\""))
      return new StringValue(text.substring(1, text.length() - 1));
    String[] steps = text.split("\\.");
    Expression e = new ExpressionVariable(steps[0]);
    for (int i = 1; i < steps.length; i++)
      e = new UnOpProj(e, new AtomicLabel(steps[i]));
    return e;
  }

  static AtomicTableau tableau(String gens, String conds) {
    GeneratorList g = new GeneratorList();
    // Generators are split on whitespace and each at the colon into name and path; trimming and
    // the length test let an empty string give an empty list.
    for (String gen : gens.trim().split("\\s+"))
      if (gen.length() > 0)
        g.addGenerator(new SetGenerator(gen.split(":")[0], exp(gen.split(":")[1])));
    ConditionList c = new ConditionList();
    // Conditions are split on commas and each at '=' into an equality of its first two pieces;
    // blank pieces are skipped.
    for (String cond : conds.split(","))
      if (cond.trim().length() > 0)
        c.addCondition(new BinOpEqual(exp(cond.split("=")[0].trim()), exp(cond.split("=")[1].trim())));
    return new AtomicTableau(g, c);
  }

  /** Typed as compileSchema types a tableau. */
  static Node typed(Node n, Context ctx) {
    // The visitor runs against ctx.clone() rather than ctx itself, with the context size, an empty
    // vector and 1 as its other arguments.
    Object[] args = { ctx.clone(), new Integer(ctx.size()), new Vector(), new Integer(1) };
    return (Node) n.accept(Visitors.TypesVisitorVar, args);
  }

  static AtomicTableau typed(String gens, String conds, Context ctx) {
    return (AtomicTableau) typed(tableau(gens, conds), ctx);
  }

  static AtomicConstraint constraint(AtomicTableau premise, AtomicTableau... conclusions) {
    Vector seconds = new Vector();
    for (AtomicTableau t : conclusions)
      seconds.add(t);
    return new AtomicConstraint(premise, seconds);
  }

  static CanDB db(AtomicTableau t, Context ctx, int depth) {
    // build fills the database from the tableau, expanding records up to depth levels.
    CanDB db = new CanDB();
    db.build(t, ctx, depth);
    return db;
  }

  /**
   * The expression a database looks up, written with indices: "x1.cid" is LocalVariable(1).cid,
   * "S.orders" is SchemaVariable(0).orders ("R" is position 2).
   */
  static Expression at(String text) {
    String[] steps = text.split("\\.");
    // A first step of "x" plus a number becomes that LocalVariable. Any other first step is
    // SchemaVariable 0 if it is "S" and 2 otherwise, so only S and R can be named.
    Expression e = steps[0].startsWith("x") ? new LocalVariable(Integer.parseInt(steps[0].substring(1)))
        : new SchemaVariable(steps[0].equals("S") ? 0 : 2);
    for (int i = 1; i < steps.length; i++)
      e = new UnOpProj(e, new AtomicLabel(steps[i]));
    return e;
  }
}
