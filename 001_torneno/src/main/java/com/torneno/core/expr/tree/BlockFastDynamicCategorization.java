/*
 * Wraps one argument expression so that it is evaluated with the BLOCK_FAST_DYNAMIC_CATEGORIZATION
 * flag set on its evaluation path and the function name added to that path as a keyword. The
 * factory reports it as a let function. Unlike the two sibling special functions, defer0 is
 * supported and returns a new instance bound to the given lexical path and context. Evaluation
 * from pre-evaluated values is rejected because setting the flag needs the argument as an
 * unevaluated tree.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Special function that takes a single argument and blocks fast-dynamic categorization
 */
public class BlockFastDynamicCategorization extends SpecialFunction {

  public static final String FN_NAME = "blockFastDynamicCategorization";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new BlockFastDynamicCategorization();
      }
      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new BlockFastDynamicCategorization(source, id, args);
      }
      // Every instance this factory builds reports true here.
      @Override
      public boolean isLetFunction() {
        return true;
      }
    };
  }

  public BlockFastDynamicCategorization() {
    // Starts with no lexical path or context; defer0 is the route that supplies them.
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public BlockFastDynamicCategorization(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private BlockFastDynamicCategorization(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected BlockFastDynamicCategorization(BlockFastDynamicCategorization copy, Type castType) {
    super(copy, castType);
  }
  private BlockFastDynamicCategorization(BlockFastDynamicCategorization copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public BlockFastDynamicCategorization withChildren(Tree[] body) {
    return new BlockFastDynamicCategorization(this, body);
  }

  @Override
  public BlockFastDynamicCategorization withCastType(Type castType) {
    if (sameCastType(castType)) return this;
    return new BlockFastDynamicCategorization(this, castType);
  }

  @Override
  protected BlockFastDynamicCategorization defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // The copy carries over source, id and args and adds only the lexical scope.
    return new BlockFastDynamicCategorization(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Only body[0] is evaluated, and any further elements are ignored. The path handed to it
    // carries both the flag and the function name keyword.
    EvalPath overriddenPath = evalPath.setFlag(EvalPath.BLOCK_FAST_DYNAMIC_CATEGORIZATION);
    return body[0].eval(overriddenPath.addKeyword(FN_NAME), context);
  }

  @Override
  public final Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Always throws, because by the time the values exist the argument has been evaluated without
    // the flag.
    throw new ParseTreeException("Cannot evaluate the " + FN_NAME
            + " function with pre-evaluated " + "parameters");
  }
}
