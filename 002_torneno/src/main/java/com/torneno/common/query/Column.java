package com.torneno.common.query;

import java.util.Objects;

/**
 * A field a query returns, under an alias; a column that is not visible is fetched (for example
 * to sort by) but not shown.
 */
public class Column {
  private final String field;
  private final String alias;
  private final boolean visible;

  public Column(String field, String alias, boolean visible) {
    this.field = field;
    this.alias = alias;
    this.visible = visible;
  }

  public String getField() {
    return field;
  }

  public String getAlias() {
    return alias;
  }

  public boolean isVisible() {
    return visible;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    Column other = (Column) o;
    return visible == other.visible && Objects.equals(field, other.field) && Objects.equals(alias, other.alias);
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, alias, visible);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[field=" + field + ", alias=" + alias + ", visible=" + visible + "]";
  }
}
