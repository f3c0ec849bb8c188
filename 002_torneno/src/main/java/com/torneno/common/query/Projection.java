/*
 * Keeps a query's returned columns in a list of its own.
 */
package com.torneno.common.query;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns a query returns.
 */
public abstract class Projection<C extends Column> {
  private final List<C> columns;

  protected Projection(List<? extends C> columns) {
    // The list is copied, so the caller's later changes don't reach it. getColumns hands out this
    // copy itself.
    this.columns = new ArrayList<C>(columns);
  }

  public List<C> getColumns() {
    return columns;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + columns;
  }
}
