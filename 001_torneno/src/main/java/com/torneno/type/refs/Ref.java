/*
 * Pairs an id with a uuid, and build makes a ref from both.
 */
package com.torneno.type.refs;

import com.torneno.type.Id;
import com.torneno.type.Uuid;

public interface Ref<I, U> extends Id<I>, Uuid<U> {
  @Override
  U getUuid();

  @Override
  I getId();

  Ref<I, U> build(I id, U uuid);
}
