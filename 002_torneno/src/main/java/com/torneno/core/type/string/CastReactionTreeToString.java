/*
 * Casts a ReactionTree value to a string; the result is exactly the tree's own toString text, with
 * no mask or session formatting applied.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.reaction.ReactionTree;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

/**
 * Casts a reaction tree to its string form.
 */
public class CastReactionTreeToString
  extends Cast
{
  @Override
  public <T> T cast(Type<T> to, Type from, Object value,Session session) {
    ReactionTree saveTree = (ReactionTree) value;
    return (T) saveTree.toString();
  }
}
