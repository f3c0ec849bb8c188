/*
 * Models the underscore placeholder as a literal whose value is a deferred-type value built from
 * null.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A literal which is an underscore for a deferred function argument
 */
public class DeferredArgumentLiteral extends Literal {
  private static final TokenText UNDERSCORE = new TokenText("_"); 
  private static final Value DEFERRED = Type.DEFERRED.valueOf(null); 
  /**
   * One shared instance built from the "_" token is returned by getInstance. The public
   * constructor lets other source text carry the same deferred value.
   */
  private static final DeferredArgumentLiteral INSTANCE = new DeferredArgumentLiteral(UNDERSCORE); 

  public DeferredArgumentLiteral(TokenText source) {
    super(source, DEFERRED);
  }

  protected DeferredArgumentLiteral(DeferredArgumentLiteral copy, Type castType) {
    super(copy, castType);
  }

  private DeferredArgumentLiteral(DeferredArgumentLiteral copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public DeferredArgumentLiteral withChildren(Tree[] body) {
    return new DeferredArgumentLiteral(this, body);
  }

  @Override
  public DeferredArgumentLiteral withCastType(Type castType) {
    // An unchanged cast type returns this node, so the shared instance stays shared.
    if (sameCastType(castType)) {
      return this;
    }
    return new DeferredArgumentLiteral(this, castType);
  }

  public static DeferredArgumentLiteral getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean isDeferred() {
    return true;
  }
}
