package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Eq;
import com.torneno.core.expr.tree.Ge;
import com.torneno.core.expr.tree.Gt;
import com.torneno.core.expr.tree.Le;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.expr.tree.Lt;
import com.torneno.core.expr.tree.Ne;

/**
 * A criteria string, optionally starting with a comparison operator, that values can be
 * evaluated against. Without a leading comparison, equality is assumed.
 */
public class Criteria {
  /**
   * This is set in the constructor to the leading comparison token, or to EQ when there is none.
   */
  private Lex.Token comparison; 
  private com.torneno.core.expr.Tree right;

  /**
   * Populate the right-hand side of a comparison in the criteria.
   */
  public Criteria(String criteria) throws ScriptException {
    Lex lex = new Lex(criteria);
    //If the criteria begins with a token like '<>' this will be stored in 
    //the list of lexical tokens. 
    TokenList tokens = lex.getTokens();

    //If there is a comparison among the first tokens, they must identify an eq/ne/lt/le/gt/ge comparison
    if (tokens.size() > 0) {
      // Only the first token is examined. ">=10" compares with GE against 10, while "abc" is
      // parsed whole as the right side of an equality.
      Object first = tokens.get(0).getToken();
      
      //Is the first token a comparison token?
      if (first instanceof Lex.Token && ((Lex.Token)first).isComparison()) {
        //It was a comparison token.  Remove it from the token list.
        tokens.remove(0);
        //Build a new lex without the comparison token, and parse the remainder, which may be the criteria,
        //but does not have to be (perhaps it starts with a numeric constant for example). 
        //Be sure to throw an exception if the tree is invalid.
        lex = new Lex(tokens, Lex.LexExceptionHandler.THROW_LEX_EXCEPTION);
        Parse parse = ParseFactory.create(lex);
        //After parsing tree, save it.
        right = parse.getParseTree();
        /* Store for later. */
        comparison = (Lex.Token) first;
      }
    }

    //If a comparison token was not found, assume that the current input string is 
    //by definition the entire criteria string.
    if (comparison == null) {
      // An empty criteria string also takes this path.
      comparison = Lex.Token.EQ;
      // Parse
      Parse parse = ParseFactory.create(lex);
      // Tree
      right = parse.getParseTree();
    }    
  }

  public boolean eval(Value value, AppianScriptContext context) throws ScriptException {
    
    // A fresh comparison tree is built per call with the value as a literal left side. The parsed
    // right side is reused across calls.
    Literal left = new Literal(new TokenText(value.toString()), value);
    Tree tree = null;

    switch (comparison) {
    case LE:
    // EL builds the same tree as LE, EG the same as GE, and NEQ the same as NE.
    case EL:
      tree = new Le(new TokenText("<="),left,right);
      break;
    case LT:
      tree = new Lt(new TokenText("<"),left,right);
      break;
    case GT:
      tree = new Gt(new TokenText(">"),left,right);
      break;
    case GE:
    case EG:
      tree = new Ge(new TokenText(">="),left,right);
      break;
    case EQ:
      tree = new Eq(new TokenText("="),left,right);
      break;
    case NE:
    case NEQ:
      tree = new Ne(new TokenText("<>"),left,right);
      break;
    default:
      // Any other comparison token is rejected only here at evaluation, not in the constructor.
      throw new FunctionException("Invalid comparator for criteria: " + comparison);
    }    
    // Each evaluation starts from a fresh root eval path.
    return tree.eval(EvalPath.init(), context).booleanValue();
  }
}
