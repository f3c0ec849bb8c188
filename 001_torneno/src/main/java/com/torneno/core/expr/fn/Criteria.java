/*
 * Parses a criteria string such as ">= 5" into a comparison operator and a right-hand expression
 * tree, then tests values against it. The constructor fixes the operator once. Each eval call
 * wraps the tested value as a literal left operand, builds the matching comparison tree and
 * evaluates it to a boolean.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.Lexer;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.tree.Eq;
import com.torneno.core.expr.tree.Ge;
import com.torneno.core.expr.tree.Gt;
import com.torneno.core.expr.tree.Le;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.expr.tree.Lt;
import com.torneno.core.expr.tree.Ne;

public class Criteria {

  private Lex.Token comparison;
  private Tree right;

  public Criteria(String criteria, ExpressionEnvironment expressionEnvironment) throws ScriptException {
    Lex lex = Lexer.lex(criteria, expressionEnvironment);
    TokenCollection tokens = lex.getTokens();

    if (tokens.size() > 0) {
      Object otoken = tokens.getFirst().getToken();

      if (otoken instanceof Lex.Token) {
        Lex.Token token = (Lex.Token)otoken;

        // A leading comparison token is removed, and the remaining tokens are re-lexed and parsed
        // as the right side; ">= 5" gives GE with right side 5.
        if (token.isComparison()) {
          tokens.removeFirst();
          lex = Lexer.lex(tokens, Lex.LexExceptionHandler.THROW_LEX_EXCEPTION);
          Parse parse = ParseFactory.create(lex,expressionEnvironment); 
          right = parse.getParseTree();
          comparison = token;
        }
      }
    }

    // Without a leading operator, the whole lexed input becomes the right side and equality is
    // assumed, so "10" means "= 10".
    if (comparison == null) {
      comparison = Lex.Token.EQ;
      Parse parse = ParseFactory.create(lex,expressionEnvironment); 
      right = parse.getParseTree();
    }
  }

  public boolean eval(Value value, AppianScriptContext context) throws ScriptException {
    Literal left = new Literal(new TokenText(value.toString()), value);
    Tree tree = null;

    switch(comparison) {
      // EL, EG and NEQ are handled as LE, GE and NE. Any other comparison token reaches default
      // and raises a FunctionException.
      case LE:
      case EL:
        tree = new Le(new TokenText("<="), left, right);
        break;
      case LT:
        tree = new Lt(new TokenText("<"), left, right);
        break;
      case GT:
        tree = new Gt(new TokenText(">"), left, right);
        break;
      case GE:
      case EG:
        tree = new Ge(new TokenText(">="), left, right);
        break;
      case EQ:
        tree = new Eq(new TokenText("="), left, right);
        break;
      case NE:
      case NEQ:
        tree = new Ne(new TokenText("<>"), left, right);
        break;
      default:
        throw new FunctionException("Invalid comparator for criteria: " + comparison);
    }

    // Evaluate with a fresh eval path so no state from a parent evaluation is shared
    return tree.eval(EvalPath.init(), context).booleanValue();
  }

}
