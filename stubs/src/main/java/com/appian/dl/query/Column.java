package com.appian.dl.query;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.Column): a selected field,
 * the alias it is returned under, and whether it is returned at all.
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
}
