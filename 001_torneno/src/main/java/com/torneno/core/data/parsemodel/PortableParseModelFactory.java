/*
 * Builds a model of type T from a parse, taking a path of model ids and two flags that are passed
 * straight to the implementation.
 */
package com.torneno.core.data.parsemodel;

import com.torneno.core.expr.Parse;

import java.util.List;

import javax.annotation.Nonnull;

public interface PortableParseModelFactory<T extends BaseParseModel<?>> {
  public T createModel(
      @Nonnull Parse parse,
      List<Integer> modelIdPath,
      boolean needsUnlimitedVariant,
      boolean cardinalityNoteRemoved);
}
