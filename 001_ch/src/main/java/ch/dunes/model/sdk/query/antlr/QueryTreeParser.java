/*
 * Turns a query syntax tree of OR, AND, MATCHS, NOT_MATCHS, CONTAINS, STARTS_WITH and ENDS_WITH
 * operator nodes over IDENTIFIER leaves into a QElement object tree. The expr method recurses once
 * per node and hands its finishing position back through the inherited _retTree field, which each
 * caller reads to reach the next operand. _tokenNames supplies readable names for error reports.
 */
package ch.dunes.model.sdk.query.antlr;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;

import ch.dunes.model.sdk.query.objs.QElement;
import ch.dunes.model.sdk.query.objs.QExpressionContains;
import ch.dunes.model.sdk.query.objs.QExpressionEndsWith;
import ch.dunes.model.sdk.query.objs.QExpressionMatchs;
import ch.dunes.model.sdk.query.objs.QExpressionNotMatchs;
import ch.dunes.model.sdk.query.objs.QExpressionStartsWith;
import ch.dunes.model.sdk.query.objs.QOperatorAnd;
import ch.dunes.model.sdk.query.objs.QOperatorOr;
import ch.dunes.model.sdk.query.objs.QString;

/**
 * Walks the query AST and builds the matching QElement tree.
 */
public class QueryTreeParser extends TreeParser implements QueryTreeParserTokenTypes
 {

/**
 * Installs the name table so reported errors show token names instead of bare numbers.
 */
public QueryTreeParser() {	
			tokenNames = _tokenNames;
}

	/**
	 * Builds the QElement for the subtree at _t and leaves _retTree on that subtree's next
	 * sibling, so callers can read sibling operands in order.
	 */
	public final QElement  expr(AST _t) throws RecognitionException {
		QElement r = null;		
		
		AST expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST i = null;
		
		try {      // for error handling
			// A null node becomes ASTNULL so getType can be called; its type matches no case and
			// ends in the default branch.
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case OR:
			{
				AST __t3 = _t;
				AST tmp1_AST_in = (AST)_t;
				match(_t,OR);
				// Step into the operator's children: the left operand is the first child, and the
				// right operand is the sibling that the left call leaves in _retTree.
				_t = _t.getFirstChild();
				QElement leftExpr=expr(_t);
				_t = _retTree;
				QElement rightExpr=expr(_t);
				_t = _retTree;
				// Return to the operator node and move past it, so the caller continues after the
				// whole subtree rather than inside it.
				_t = __t3;
				_t = _t.getNextSibling();
				
				// Example: OR with leaves a and b yields QString a, then QString b, combined into
				// QOperatorOr(a, b).
				r = new QOperatorOr(leftExpr,rightExpr);
				
				break;
			}
			case AND:
			{
				AST __t4 = _t;
				AST tmp2_AST_in = (AST)_t;
				match(_t,AND);
				_t = _t.getFirstChild();
				QElement leftExpr=expr(_t);
				_t = _retTree;
				QElement rightExpr=expr(_t);
				_t = _retTree;
				_t = __t4;
				_t = _t.getNextSibling();
				
				r = new QOperatorAnd(leftExpr,rightExpr);
				
				break;
			}
			case MATCHS:
			{
				AST __t5 = _t;
				AST tmp3_AST_in = (AST)_t;
				match(_t,MATCHS);
				_t = _t.getFirstChild();
				QElement leftExpr=expr(_t);
				_t = _retTree;
				QElement rightExpr=expr(_t);
				_t = _retTree;
				_t = __t5;
				_t = _t.getNextSibling();
				
				r = new QExpressionMatchs(leftExpr,rightExpr);
				
				break;
			}
			case NOT_MATCHS:
			{
				AST __t6 = _t;
				AST tmp4_AST_in = (AST)_t;
				match(_t,NOT_MATCHS);
				_t = _t.getFirstChild();
				QElement leftExpr=expr(_t);
				_t = _retTree;
				QElement rightExpr=expr(_t);
				_t = _retTree;
				_t = __t6;
				_t = _t.getNextSibling();
				
				r = new QExpressionNotMatchs(leftExpr,rightExpr);
				
				break;
			}
			case CONTAINS:
			{
				AST __t7 = _t;
				AST tmp5_AST_in = (AST)_t;
				match(_t,CONTAINS);
				_t = _t.getFirstChild();
				QElement leftExpr=expr(_t);
				_t = _retTree;
				QElement rightExpr=expr(_t);
				_t = _retTree;
				_t = __t7;
				_t = _t.getNextSibling();
				
				r = new QExpressionContains(leftExpr,rightExpr);
				
				break;
			}
			case STARTS_WITH:
			{
				AST __t8 = _t;
				AST tmp6_AST_in = (AST)_t;
				match(_t,STARTS_WITH);
				_t = _t.getFirstChild();
				QElement leftExpr=expr(_t);
				_t = _retTree;
				QElement rightExpr=expr(_t);
				_t = _retTree;
				_t = __t8;
				_t = _t.getNextSibling();
				
				r = new QExpressionStartsWith(leftExpr,rightExpr);
				
				break;
			}
			case ENDS_WITH:
			{
				AST __t9 = _t;
				AST tmp7_AST_in = (AST)_t;
				match(_t,ENDS_WITH);
				_t = _t.getFirstChild();
				QElement leftExpr=expr(_t);
				_t = _retTree;
				QElement rightExpr=expr(_t);
				_t = _retTree;
				_t = __t9;
				_t = _t.getNextSibling();
				
				r = new QExpressionEndsWith(leftExpr,rightExpr);
				
				break;
			}
			case IDENTIFIER:
			{
				i = (AST)_t;
				match(_t,IDENTIFIER);
				_t = _t.getNextSibling();
				
				// Identifiers are leaves with no children; their text becomes the operand value.
				r = new QString(i.getText()); 
				
				break;
			}
			default:
			{
				// LPAREN, RPAREN, WS and any unknown type are rejected here.
				throw new NoViableAltException(_t);
			}
			}
		}
		catch (RecognitionException ex) {
			// The error is reported rather than thrown, the bad node is skipped, and r stays null,
			// so a parent operator receives a null operand.
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return r;
	}
	
	
	/**
	 * Indexed by token type, so index 6 is "OR" to match OR = 6.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"LPAREN",
		"RPAREN",
		"OR",
		"AND",
		"MATCHS",
		"NOT_MATCHS",
		"CONTAINS",
		"STARTS_WITH",
		"ENDS_WITH",
		"IDENTIFIER",
		"WS"
	};
	
	}
