/*
 * A literal for an argument left out of a partial call, written as "_", whose value is a null of
 * type DEFERRED. Choose in this package rejects such a value as its index. getInstance hands out
 * one shared instance, and lifting turns it into a dedicated lifted node.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedDeferredArgumentLiteral;
import com.torneno.core.expr.signal.LiftedTree;

public class DeferredArgumentLiteral extends Literal implements IsDeferredArgumentLiteral
{
  private static final TokenText UNDERSCORE = new TokenText("_");
  /**
   * Null value of type DEFERRED shared by every instance, whatever its source token.
   */
  private static final Value<Object> DEFERRED = Type.DEFERRED.valueOf(null);
  /**
   * Shared instance with "_" as its source; the public constructor can still build instances with
   * other source tokens.
   */
  private static final DeferredArgumentLiteral INSTANCE = new DeferredArgumentLiteral(UNDERSCORE);

  public DeferredArgumentLiteral(final TokenText source)
  {
    super(source, DEFERRED);
  }
  
  public static DeferredArgumentLiteral getInstance()
  {
    return INSTANCE;
  }
  
  @Override
  public LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    return new LiftedDeferredArgumentLiteral(this, withBindingId, loadBindingId);
  }
}
