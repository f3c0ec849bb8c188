/*
 * Less-than operator node. RelationalOperator performs the evaluation and type conversions, and
 * this class only maps the comparison result to boolean storage. The with* and defer0 methods
 * return new nodes instead of changing this one.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;

/**
 * Less than processor handling relevant type conversions
 * and default-value semantics.
 *
 */
public final class Lt
  extends RelationalOperator
{
  public Lt (final TokenText source,
    final Tree x,
    final Tree y)
  {
    this(null,null,source,x,y);
  }

  private Lt(final EvalPath lexicalEvalPath,
             final AppianScriptContext lexicalContext,
             final TokenText source,
             final Tree x,
             final Tree y)
  {
    super(lexicalEvalPath,lexicalContext,source,x,y);
  }
  
  protected Lt(final Lt copy,
               final Type castType)
  {
    super(copy,castType);
  }
  
  private Lt(final Lt copy,
             final Tree[] body)
  {
    super(copy,body);
  }

  @Override
  public Lt withChildren(final Tree[] body)
  {
    return new Lt(this,body);
  }
  
  @Override
  public Lt withCastType(final Type castType)
  {
    return sameCastType(castType) ? this : new Lt(this,castType);
  }

  @Override
  protected Lt defer0(final EvalPath lexicalEvalPath,
                      final AppianScriptContext lexicalContext)
  {
    // Assumes the body holds exactly the two operands, left then right.
    final Tree[] body = getBody();
    return new Lt(lexicalEvalPath,lexicalContext,source,body[0],body[1]);
  }
  
  @Override protected Integer compare(final int comparison) {
    // A comparison of -1 gives BOOLEAN_TRUE. A comparison of 0 gives BOOLEAN_FALSE, so equal
    // operands are not less-than, and any positive result also gives false.
    return comparison < 0 ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
  }
}
