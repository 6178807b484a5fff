/*
 * Walks a parsed syntax tree and prints it as an indented outline on standard output, one line per
 * node. Every typed visit overload forwards to defVisit, which prints the data argument as a
 * prefix followed by the node's string form, then passes this visitor and a prefix two spaces
 * longer to the node's children. The data argument therefore acts as the current indentation, so a
 * walk should start with an empty string. Every method returns null, so nothing is gathered during
 * the walk. Subclasses can override single overloads to handle particular node types while all
 * other types keep the printing behaviour.
 */
package com.ibm.clio.nrengine.parser;

/** Default visitor implementation */
public class CodiParserVisitorImpl implements CodiParserVisitor
{

  /**
   * Fallback for a node that reaches the untyped overload: it prints a fixed notice and returns
   * null without visiting the node's children, so any subtree below such a node is left out of the
   * outline.
   */
  public Object visit(SimpleNode node, Object data){
			// The notice goes to the same standard output as the outline, so it appears inline
			// among the node lines.
			System.out.println("Acceptor not implemented in subclass");
			return null;
	}

	// basic traversal: prints each node indented by depth
	protected Object defVisit(SimpleNode node, Object data)
    {
		// Concatenating with an empty string turns data into text even when it is null, in which
		// case Java prints the word null as the prefix; the node itself is rendered through its
		// toString.
		System.out.println(data + "" + node);
		// A new, longer prefix string is built for the children while data itself is left
		// unchanged, so siblings share one indentation. Starting from an empty string, the root
		// prints at column 0, its children after two spaces and grandchildren after four.
		node.childrenAccept(this, data + "  ");
		// The result of childrenAccept is discarded and null is always returned, so no value flows
		// back up the walk; a subclass that needs results must override the relevant overloads.
		return null;
	}
	
	/**
	 * Each overload below only forwards to defVisit; overriding one of them replaces the printing
	 * for that node type, and the override descends into children only if it calls childrenAccept
	 * or defVisit itself.
	 */
	public Object visit(AST_top node, Object data){ return defVisit(node,data);}
	public Object visit(AST_StatementList node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NConsDec node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NFuncDec node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NSchemaDec node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NVCDeclaration node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NTypeDec node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NResTypeDef node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NListOfProperties node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NListofValues node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NProperty node, Object data) { return defVisit(node,data);}
	public Object visit(AST_black_box node, Object data) { return defVisit(node,data);}
	/**
	 * These overloads get no special handling, so an expression subtree prints as nested lines in
	 * the order each node holds its children.
	 */
	public Object visit(AST_NCplxMathExp node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NAdd node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NSub node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NMul node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NDiv node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NArgumentRef node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NSource node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NTarget node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NUnknown node, Object data) { return defVisit(node,data);}
	public Object visit(AST_vc node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NonFinal node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NFunCall node, Object data) { return defVisit(node,data);}

	/**
	 * For a node with no children, childrenAccept adds nothing, so each of these overloads prints
	 * a single line unless the node holds children.
	 */
	public Object visit(AST_NPath node, Object data) {return defVisit(node,data);}
	public Object visit(AST_NIntValue node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NFloatValue node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NStringValue node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NCharValue node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NTrue node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NFalse node, Object data) { return defVisit(node,data);}
	public Object visit(AST_args_values node, Object data) { return defVisit(node,data);}
	public Object visit(AST_empty node, Object data) { return defVisit(node,data);}
	public Object visit(AST_args_type node, Object data) { return defVisit(node,data);}
	public Object visit(AST_arg_type node, Object data) { return defVisit(node,data);}
	public Object visit(AST_atomic_label node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NNull node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NOptional node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NAttr node, Object data) { return defVisit(node,data);}
	/**
	 * Every overload from here on behaves identically; the printed text for each comes solely from
	 * that node class's toString.
	 */
	public Object visit(AST_Nstring node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NnormalizedString node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Ntoken node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Nbyte node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NunsignedByte node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Nbase64Binary node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NhexBinary node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Ninteger node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NpositiveInteger node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NnegativeInteger node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NnonNegativeInteger node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NnonPositiveInteger node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NunsignedInt node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Nlong node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NunsignedLong node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Nshort node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NunsignedShort node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Ndecimal node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Nfloat node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Ndouble node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Nboolean node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Ntime node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NdateTime node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Nduration node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Ndate node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NgMonth node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NgYear node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NgYearMonth node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NgDay node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NgMonthDay node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NName node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NQName node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NNCName node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NanyURI node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Nlanguage node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NID node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NIDREF node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NIDREFS node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NENTITY node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NENTITIES node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NNOTATION node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NNMTOKEN node, Object data) { return defVisit(node,data);}
	public Object visit(AST_NNMTOKENS node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Nchar node, Object data) { return defVisit(node,data);}
	public Object visit(AST_Nimage node, Object data) { return defVisit(node,data);}
	/**
	 * These overloads are also plain forwards, so each node's children appear beneath it one
	 * indentation step deeper.
	 */
	public Object visit(AST_record_type node, Object data) { return defVisit(node,data);}
	public Object visit(AST_variant_type node, Object data) { return defVisit(node,data);}
	public Object visit(AST_set_type node, Object data) { return defVisit(node,data);}
	public Object visit(AST_bag_type node, Object data) { return defVisit(node,data);}
	public Object visit(AST_list_type node, Object data) { return defVisit(node,data);}
	public Object visit(AST_constraint node, Object data) { return defVisit(node,data);}
	public Object visit(AST_bindings node, Object data) { return defVisit(node,data);}
	public Object visit(AST_conjunction node, Object data) { return defVisit(node,data);}
	public Object visit(AST_tab_generators node, Object data) { return defVisit(node,data);}
	public Object visit(AST_tab_generator node, Object data) { return defVisit(node,data);}
	public Object visit(AST_tab_condition node, Object data) { return defVisit(node,data);}
	public Object visit(AST_id node, Object data) { return defVisit(node,data);}
	public Object visit(AST_paths node, Object data) { return defVisit(node,data);}
	/**
	 * Last overload; a node class added to the visitor interface needs a matching method here, or
	 * this class no longer compiles.
	 */
	public Object visit(AST_path node, Object data) { return defVisit(node,data);}
	
}
